/*
 * Provides a compile-time constant holding the C2D_MESSAGE permission name as a plain string.
 */
package com.melvodor.lobi.sdk.rec;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "jp.oblevio.seishunexp.permission.C2D_MESSAGE";
  }
}
