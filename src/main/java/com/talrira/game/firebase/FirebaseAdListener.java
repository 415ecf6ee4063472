/*
 * Callbacks through which Ads reports rewarded video and interstitial load and viewing outcomes.
 */
package com.talrira.game.firebase;

public interface FirebaseAdListener {

    void onVideoAdFailed();

    void onVideoAdViewed();

    void onVideoAdAvailable();

    void onVideoAdCancelled();

    void onInterstitialAdLoaded();

    void onInterstitialAdViewed();

    void onInterstitialAdFailed();
}
