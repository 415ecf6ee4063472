package com.google.android.gms.ads.reward;

/**
 * Stand-in for the AdMob SDK's reward of a watched video (ad services are not rebuilt here).
 */
public class RewardItem {
}
