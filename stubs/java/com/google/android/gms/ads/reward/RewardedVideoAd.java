package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for the AdMob SDK's rewarded video (ad services are not rebuilt here): a load succeeds,
 * and a shown video reports its reward and then its close, each on the main thread.
 */
public class RewardedVideoAd {

    private static final String TAG = "AdMob";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener mListener;
    private boolean mLoaded = false;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        Log.d(TAG, "RewardedVideoAd.loadAd " + adUnitId + " " + request);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                mListener.onRewardedVideoAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        Log.d(TAG, "RewardedVideoAd.show");
        mLoaded = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onRewarded(new RewardItem());
                mListener.onRewardedVideoAdClosed();
            }
        });
    }
}
