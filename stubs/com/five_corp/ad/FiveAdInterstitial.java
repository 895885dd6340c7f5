// Stand-in for the Five ad SDK's interstitial ad. No ad network runs here: in test mode a test ad
// loads and plays through at once; out of test mode there is no ad to fill.
package com.five_corp.ad;

import android.app.Activity;

public class FiveAdInterstitial implements FiveAdInterface {
    private final String mSlotId;
    private FiveAdListener mListener;
    private FiveAdState mState = FiveAdState.NOT_LOADED;

    public FiveAdInterstitial(Activity activity, String slotId) {
        mSlotId = slotId;
    }

    @Override
    public String getSlotId() {
        return mSlotId;
    }

    public void setListener(FiveAdListener listener) {
        mListener = listener;
    }

    public FiveAdState getState() {
        return mState;
    }

    public void loadAd() {
        FiveAd fiveAd = FiveAd.getSingleton();
        if (fiveAd != null && fiveAd.config.isTest) {
            mState = FiveAdState.LOADED;
            mListener.onFiveAdLoad(this);
        } else {
            mState = FiveAdState.ERROR;
            mListener.onFiveAdError(this, FiveAdListener.ErrorCode.NO_AD);
        }
    }

    public boolean show() {
        if (mState != FiveAdState.LOADED) {
            return false;
        }
        mListener.onFiveAdStart(this);
        mListener.onFiveAdViewThrough(this);
        mState = FiveAdState.CLOSED;
        mListener.onFiveAdClose(this);
        return true;
    }
}
