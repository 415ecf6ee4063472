package com.talrira.game.firebase;

import android.app.Activity;

/**
 * The game's way to Firebase analytics, remote config and AdMob ads.
 */
public class Firebase {

    private final Activity mActivity;
    private Analytics mAnalytics = null;
    private Ads mAds = null;

    /**
     * activity: the activity that the ads report to, a FirebaseAdListener.
     */
    public Firebase(Activity activity) {
        mActivity = activity;
    }

    public void initializeAnalyticsWithUserId(String uid, FirebaseListener listener) {
        mAnalytics = new Analytics(mActivity, listener);
    }

    public Analytics getAnalyticsInstance() {
        return mAnalytics;
    }

    public Ads getAdsInstance() {
        return mAds;
    }

    public void setAdsInstance(Ads ads) {
        mAds = ads;
    }
}
