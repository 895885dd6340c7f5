/*
 * Holds the package's custom C2D_MESSAGE permission name as a string constant.
 */
package jp.oblevio.seishunexp;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="jp.oblevio.seishunexp.permission.C2D_MESSAGE";
    }
}
