package com.google.android.gms.ads.reward;

/**
 * Stand-in for the AdMob SDK's rewarded video listener (ad services are not rebuilt here).
 */
public interface RewardedVideoAdListener {

    void onRewardedVideoAdLoaded();

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
