/*
 * Robolectric tests of MainActivity's ad, consent and analytics calls. Most tests start from
 * Game.launchWithAds, which resets MainActivity's process-wide statics, launches the activity and
 * waits until slot 0 reports a loaded video (hasVideoCampaigns(0) == 1). The tests drive the
 * activity the way the engine does, through onMessage handler codes and MainActivity's static
 * methods. Results are checked in the views, in MainActivity's getters and Cocos2dxUserDefault, in
 * the engine call log, and in the library log lines read through ShadowLog. Waits go through
 * Device.idleUntil, either directly or through Game.logged and Game.engineReceived, and the
 * assertTrue around each wait requires its condition to have become true.
 */
package com.talrira.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.cocos2dx.lib.Cocos2dxUserDefault;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Counts every log line under the tag whose message contains the text, where Game.logged only
     * asks whether one exists; it reads the logs at once without waiting, so callers idle first
     * when the count depends on queued work.
     */
    private static long countLogs(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
    }

    /**
     * The banner comes from Game.findView, the first AdView among the direct children of the
     * activity's root layout; it starts hidden and then follows HANDLER_START_ADVIEW and
     * HANDLER_STOP_ADVIEW, sent as the engine would send them.
     */
    @Test
    public void analyticsStartWithoutAUserAndAdmobIsSetUpOnceWithTheBannerTheEngineShowsAndHides() throws Exception {
        MainActivity activity = Game.launchWithAds();
        // "setUserId null" shows that analytics was started before any user id was set.
        assertTrue(Game.logged("FirebaseAnalytics", "setUserId null"));
        AdView banner = Game.findView(activity, AdView.class);
        assertEquals(View.GONE, banner.getVisibility());

        activity.onMessage(MainActivity.HANDLER_START_ADVIEW, null);
        assertEquals(View.VISIBLE, banner.getVisibility());
        activity.onMessage(MainActivity.HANDLER_STOP_ADVIEW, null);
        assertEquals(View.GONE, banner.getVisibility());
        // Game.idle runs the main looper's queued tasks so the ad size is logged before counting;
        // expecting exactly 1 also shows that showing and hiding the banner did not set it up a
        // second time.
        Game.idle();
        // the default screen is under 5 inches wide: the standard banner
        assertEquals(1, countLogs("AdMob", "AdView.setAdSize BANNER 320x50"));
    }

    @Test
    public void watchedVideosRewardCoinsGemsOrTheCustomReward() throws Exception {
        MainActivity activity = Game.launchWithAds();
        // playVideoAd(0, false) credits coins; the wait also needs slot 0 to report a video
        // campaign again after the one just played.
        MainActivity.playVideoAd(0, false);
        assertTrue(Device.idleUntil(() -> MainActivity.getIAPCoins() == 20000 && MainActivity.hasVideoCampaigns(0) == 1));

        // The true flag switches the reward to gems: coins stay at 20000 while gems reach 25.
        MainActivity.playVideoAd(0, true);
        assertTrue(Device.idleUntil(() -> MainActivity.getIAPGems() == 25 && MainActivity.hasVideoCampaigns(0) == 1));

        // Slot 2 is the custom reward: the engine is told through
        // setCustomRewardVideoAdCompleted(), and coins do not rise past 20000.
        MainActivity.playVideoAd(2, false);
        assertTrue(Game.engineReceived("setCustomRewardVideoAdCompleted()"));
        assertEquals(1, MainActivity.isCustomRewardVideoAdCompleted());
        assertEquals(20000, MainActivity.getIAPCoins());

        // a double-coins video closed before its end rewards nothing
        Game.clearEngineCalls();
        MainActivity.playVideoAdAfterMopubGDPR(1, false);
        // onVideoAdCancelled is called here the way the ad closing early would call it.
        activity.onVideoAdCancelled();
        // The flag reads 0 even though slot 2 set it to 1 above, so it does not survive this new
        // play.
        assertEquals(0, MainActivity.isCustomRewardVideoAdCompleted());
        assertFalse(Game.engineCalls().contains("setCustomRewardVideoAdCompleted()"));
    }

    @Test
    public void leavingTheGameShowsTheInterstitial() throws Exception {
        MainActivity activity = Game.launchWithAds();
        // Entering in-game is not needed before this message; the interstitial is checked through
        // its line under the hcr log tag.
        activity.onMessage(MainActivity.HANDLER_LEAVE_INGAME, null);
        assertTrue(Game.logged("hcr", "Interstitial show"));
    }

    @Test
    public void gdprRules() throws Exception {
        // before the ads are set up a status is only kept, and no dialog is due
        Device.stopLiveopsServer();
        // With the liveops server stopped, launchWithoutServer only resets the statics and
        // launches, so the ad setup that launchWithAds waits for has not happened yet.
        Game.launchWithoutServer();
        MainActivity.setPlayerGDPRStatus(true);
        assertFalse(MainActivity.shouldShowGDPRDialog());

        // the first setup on this device resets the consent; the dialog is due until marked shown
        MainActivity activity = Game.launchWithAds();
        // -1 is the default returned for a missing key, so 0 proves the key was written rather
        // than absent.
        assertEquals(0, Cocos2dxUserDefault.getIntegerForKey("GDPR_consent", -1));
        assertTrue(MainActivity.shouldShowGDPRDialog());
        MainActivity.markConsentDialogShown();
        assertFalse(MainActivity.shouldShowGDPRDialog());
        // Until consent is given, requests are logged with npa=1; these lines are counted again
        // after the withdrawal below.
        assertTrue(countLogs("AdMob", "npa=1") > 0);

        // consent: personalised requests, kept for the next start
        MainActivity.passGDPRToNative("explicit_yes");
        // Consent is kept in three places: GDPR_consent in Cocos2dxUserDefault, and the two
        // mediation flags in MainActivity's local values.
        assertEquals(1, Cocos2dxUserDefault.getIntegerForKey("GDPR_consent", -1));
        assertTrue(Game.engineCalls().contains("userHasGivenConsentForTargetedAds()"));
        assertEquals(1, MainActivity.getLocalValueInt(activity, "fs_admob_mediation_gdpr_accepted", -1));
        assertEquals(1, MainActivity.getLocalValueInt(activity, "fs_mopub_mediation_gdpr_accepted", -1));
        MainActivity.playVideoAd(0, false);
        // With consent, the rewarded video request carries an empty extras bundle, with no npa
        // entry.
        assertTrue(Game.logged("AdMob", "RewardedVideoAd.loadAd ca-app-pub-3940256099942544/5224354917 AdRequestBundle[{}]"));

        // withdrawal: the banner and interstitial are requested again, non-personalised
        long nonPersonalised = countLogs("AdMob", "npa=1");
        MainActivity.setPlayerGDPRStatus(false);
        assertEquals(nonPersonalised + 2, countLogs("AdMob", "npa=1"));
        assertEquals(0, MainActivity.getLocalValueInt(activity, "fs_admob_mediation_gdpr_accepted", -1));

        // passGDPRToNative("no") writes 0 back to GDPR_consent and to the second mediation flag,
        // and sends the engine the opposite call to the one for explicit_yes.
        MainActivity.passGDPRToNative("no");
        assertEquals(0, Cocos2dxUserDefault.getIntegerForKey("GDPR_consent", -1));
        assertTrue(Game.engineCalls().contains("userHasNotGivenConsentForTargetedAds()"));
        assertEquals(0, MainActivity.getLocalValueInt(activity, "fs_mopub_mediation_gdpr_accepted", -1));

        // Marking the dialog shown for AdMob sets its status flag to 1 but leaves the accepted
        // flag at the 0 from the withdrawal, so being shown and being accepted are stored apart.
        MainActivity.markConsentDialogShownForAdmob();
        assertEquals(1, MainActivity.getLocalValueInt(activity, "fs_admob_mediation_gdpr_status", -1));
        assertEquals(0, MainActivity.getLocalValueInt(activity, "fs_admob_mediation_gdpr_accepted", -1));
    }

    @Test
    public void analyticsCallsReachFirebaseAndTheRemoteConfigGivesItsValuesOrTheDefaults() throws Exception {
        Game.launchWithAds();
        // The map becomes the Bundle in the logEvent line; the expected text holds its single
        // entry, track=hills.
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("track", "hills");
        MainActivity.trackEvent("race_finished", attributes);
        MainActivity.trackUserProperty("garage", "3");
        MainActivity.setAnalyticsUserId("player-7");
        assertTrue(Game.logged("FirebaseAnalytics", "logEvent race_finished Bundle[{track=hills}]"));
        assertTrue(Game.logged("FirebaseAnalytics", "setUserProperty garage=3"));
        assertTrue(Game.logged("FirebaseAnalytics", "setUserId player-7"));

        // setValueForTest overrides the remote value; the finally block clears it with null, so a
        // failed assert does not leave the value set for the default checks below.
        FirebaseRemoteConfig.getInstance().setValueForTest("ui_version", "1");
        try {
            // The string "1" is read as the int 1, as true by the bool getter, and unchanged by
            // the string getter.
            assertEquals(1, MainActivity.getFirebaseRemoteConfigInt("ui_version", 5));
            assertTrue(MainActivity.getFirebaseRemoteConfigBool("ui_version", false));
            assertEquals("1", MainActivity.getFirebaseRemoteConfigString("ui_version", "x"));
        } finally {
            FirebaseRemoteConfig.getInstance().setValueForTest("ui_version", null);
        }
        // With the value cleared, each getter returns the default passed to it.
        assertEquals(5, MainActivity.getFirebaseRemoteConfigInt("ui_version", 5));
        assertFalse(MainActivity.getFirebaseRemoteConfigBool("ui_version", false));
        assertEquals("x", MainActivity.getFirebaseRemoteConfigString("ui_version", "x"));
    }

    @Test
    public void goingOnlineWithNoVideoLoadedLoadsOne() throws Exception {
        MainActivity activity = Game.launchWithAds();
        // onFinishedAssetLoader comes first; playVideoAd(0, false) then uses up the one loaded
        // video, so slot 0 reports 0.
        MainActivity.onFinishedAssetLoader();
        MainActivity.playVideoAd(0, false);
        assertEquals(0, MainActivity.hasVideoCampaigns(0));

        // A connectivity broadcast while nothing is loaded makes the activity load ads again,
        // which shows in the hcr log.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Game.logged("hcr", "Load ads after network offline"));
    }
}
