/*
 * Builds the three AdMob formats in the constructor and starts loading each at once, so they are
 * ready when the game asks to show them. The banner is added hidden to the bottom centre of the
 * given layout and is only toggled visible. The interstitial is requested again when closed, and
 * the rewarded video after each close. Every request comes from buildRequest, whose
 * personalisation follows the last consent passed to setGDPRConsentStatus and starts
 * non-personalised.
 */
package com.talrira.game.firebase;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * AdMob ads: a banner at the bottom of the game's layout, an interstitial and a rewarded video,
 * each loaded again after it is shown. Their events go to the activity, a FirebaseAdListener.
 * Without the player's consent, ads are requested non-personalised.
 */
public class Ads {

    // Google's sample ad units
    private static final String BANNER_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    private static final String VIDEO_AD_UNIT_ID = "ca-app-pub-3940256099942544/5224354917";

    private final FirebaseAdListener mListener;
    private final AdView mAdView;
    private final InterstitialAd mInterstitialAd;
    private final RewardedVideoAd mRewardedVideoAd;

    private boolean mPersonalisedAds = false;
    private boolean mRewarded = false;

    public Ads(Activity activity, AdSize bannerSize, RelativeLayout layout) {
        // The activity must implement FirebaseAdListener, or this cast throws ClassCastException.
        mListener = (FirebaseAdListener) activity;

        mAdView = new AdView(activity);
        mAdView.setAdSize(bannerSize);
        mAdView.setAdUnitId(BANNER_AD_UNIT_ID);
        mAdView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(mAdView, params);
        // Loaded while still hidden, so showBanners only has to change visibility.
        mAdView.loadAd(buildRequest());

        mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mListener.onInterstitialAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mListener.onInterstitialAdFailed();
            }

            @Override
            public void onAdOpened() {
                mListener.onInterstitialAdViewed();
            }

            @Override
            public void onAdClosed() {
                // Only a closed interstitial triggers a new request; a failed load is reported but
                // not retried here.
                mInterstitialAd.loadAd(buildRequest());
            }
        });
        mInterstitialAd.loadAd(buildRequest());

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                mListener.onVideoAdAvailable();
            }

            @Override
            public void onRewarded(RewardItem reward) {
                // Set by the reward callback between show and close; showVideoAd clears it first,
                // so each showing starts unrewarded.
                mRewarded = true;
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // A video closed after its reward counts as viewed, and one closed before it as
                // cancelled.
                if (mRewarded) {
                    mListener.onVideoAdViewed();
                } else {
                    mListener.onVideoAdCancelled();
                }
                // Loading after the close keeps a video ready for hasVideoCampaigns.
                loadVideoAd();
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                mListener.onVideoAdFailed();
            }
        });
        loadVideoAd();
    }

    private AdRequest buildRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Without consent, the AdMob adapter gets the "npa" extra set to "1", its flag for
        // non-personalised ads.
        if (!mPersonalisedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    public void showBanners() {
        mAdView.setVisibility(View.VISIBLE);
    }

    public void hideBanners() {
        mAdView.setVisibility(View.GONE);
    }

    public void showInterstitial() {
        // Does nothing when no interstitial is loaded yet.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    public void loadVideoAd() {
        // Skips the request while a video is already loaded, so repeated calls don't replace a
        // ready one.
        if (!mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.loadAd(VIDEO_AD_UNIT_ID, buildRequest());
        }
    }

    public boolean hasVideoCampaigns() {
        return mRewardedVideoAd.isLoaded();
    }

    /**
     * Shows the loaded video; false when none is loaded.
     */
    public boolean showVideoAd() {
        if (!hasVideoCampaigns()) {
            return false;
        }
        mRewarded = false;
        mRewardedVideoAd.show();
        return true;
    }

    /**
     * Later requests are personalised only with consent; a withdrawn consent also requests the
     * banner and the interstitial again.
     */
    public void setGDPRConsentStatus(boolean consent, boolean withdrawn) {
        // Set before the reloads below so they already use the new setting; the rewarded video is
        // not requested again and keeps its old request until its next load.
        mPersonalisedAds = consent;
        if (withdrawn) {
            mAdView.loadAd(buildRequest());
            mInterstitialAd.loadAd(buildRequest());
        }
    }

    public void onPause() {
        // Pause, resume and destroy reach only the banner view.
        mAdView.pause();
    }

    public void onResume() {
        mAdView.resume();
    }

    public void onDestroy() {
        mAdView.destroy();
    }
}
