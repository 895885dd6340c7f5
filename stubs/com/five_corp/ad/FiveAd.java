// Stand-in for the Five ad SDK's FiveAd, which the Five SDK brings to the game. It keeps the
// configuration that initialize was given and the sound setting; no ad network is reached, so
// there is no loading to turn on or off.
package com.five_corp.ad;

import android.content.Context;

public class FiveAd {
    private static FiveAd sSingleton;

    final FiveAdConfig config;
    private boolean mSoundEnabled;

    private FiveAd(FiveAdConfig config) {
        this.config = config;
    }

    public static void initialize(Context context, FiveAdConfig config) {
        sSingleton = new FiveAd(config);
    }

    public static FiveAd getSingleton() {
        return sSingleton;
    }

    public void enableLoading(boolean enabled) {
    }

    public void enableSound(boolean enabled) {
        mSoundEnabled = enabled;
    }

    public boolean isSoundEnabled() {
        return mSoundEnabled;
    }
}
