package com.talrira.game;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.talrira.game.firebase.Ads;
import com.talrira.game.firebase.Firebase;

/**
 * Sets up this platform's ads: AdMob, through the Firebase wrapper.
 */
public class PlatformConfig {

    /**
     * The banner is a smart banner when useSmartBanners is above 0; else a leaderboard on screens
     * 5 inches wide or wider, a standard banner on narrower ones.
     */
    public static void setupAds(Firebase firebase, MainActivity activity, float screenWidth, int useSmartBanners, RelativeLayout layout) {
        AdSize bannerSize;
        if (useSmartBanners > 0) {
            bannerSize = AdSize.SMART_BANNER;
        } else if (screenWidth >= 5) {
            bannerSize = AdSize.LEADERBOARD;
        } else {
            bannerSize = AdSize.BANNER;
        }
        firebase.setAdsInstance(new Ads(activity, bannerSize, layout));
    }
}
