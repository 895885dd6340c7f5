// Stand-in for the Five ad SDK's FiveAd, which the Five SDK brings to the game. It keeps what
// initialize was given and the loading and sound settings; no ad network is reached.
package com.five_corp.ad;

import android.content.Context;

public class FiveAd {
    private static FiveAd sSingleton;

    final Context context;
    final FiveAdConfig config;
    private boolean mLoadingEnabled;
    private boolean mSoundEnabled;

    private FiveAd(Context context, FiveAdConfig config) {
        this.context = context;
        this.config = config;
    }

    public static void initialize(Context context, FiveAdConfig config) {
        sSingleton = new FiveAd(context, config);
    }

    public static FiveAd getSingleton() {
        return sSingleton;
    }

    public void enableLoading(boolean enabled) {
        mLoadingEnabled = enabled;
    }

    public void enableSound(boolean enabled) {
        mSoundEnabled = enabled;
    }

    public boolean isSoundEnabled() {
        return mSoundEnabled;
    }
}
