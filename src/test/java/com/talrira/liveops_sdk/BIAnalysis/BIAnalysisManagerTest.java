/*
 * Checks BIAnalysisManager with AppsFlyer and Facebook attached, judging each send by the log
 * lines the two libraries write under their own tags. Sends go through the manager's event thread,
 * so the @Before hook polls the private mHandler field by reflection and waits until that handler
 * exists before any test sends. Every check then polls the main looper through Device.idleUntil,
 * so work posted back to the main thread can run; a check fails only after 10 s. Purchase
 * validation reports through an IAPValidationListener, and AppsFlyerLib.setValidationResultForTest
 * decides whether validation passes.
 */
package com.talrira.liveops_sdk.BIAnalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class BIAnalysisManagerTest {

    private Activity activity;
    private BIAnalysisManager manager;

    @Before
    public void createManagerWithAppsflyerAndFacebook() throws Exception {
        // A plain Activity, set up through resume, is enough to host the manager.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new BIAnalysisManager(activity).withAppsflyer("dev-key", activity.getApplication()).withFacebook();
        // sends are dropped until the event thread has made its handler
        Field handler = BIAnalysisManager.class.getDeclaredField("mHandler");
        // mHandler is private, so it must be made accessible. A BooleanSupplier cannot throw
        // checked exceptions, which is why the reflective read's IllegalAccessException is
        // rethrown as an AssertionError.
        handler.setAccessible(true);
        assertTrue(Device.idleUntil(() -> {
            try {
                return handler.get(manager) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
    }

    /** Waits for a log of the tag holding every part. */
    private static boolean logged(String tag, String... parts) throws InterruptedException {
        // A message matches when it contains every part, in any order, so messages carrying
        // several values can be checked without relying on their order.
        return Device.idleUntil(() -> ShadowLog.getLogsForTag(tag).stream()
                .anyMatch(log -> Arrays.stream(parts).allMatch(log.msg::contains)));
    }

    @Test
    public void everySendReachesFacebookAndAppsFlyerWithTheValuesItsHandlerMaps() throws Exception {
        manager.sendIAPEvent(0.5f, "USD");
        manager.sendAppsFlyerIAPEvent(2.5f, "EUR", "coins_pack");
        manager.sendFacebookIAPEvent(1.5f, "GBP", "gems_pack");
        manager.sendBannerShownEvent("admob");
        manager.sendInterstitialShownEvent("admob");
        manager.sendVideoShownEvent("admob");
        manager.sendGemsToCoinsEvent(250);
        manager.sendGemsUsedEvent(12);
        manager.sendCoinsUsedEvent(3000);
        manager.sendProgressChangedEvent(40);
        manager.sendVehicleUnlockedEvent("jeep");
        manager.sendVehicleUpgradedEvent("jeep", 3);
        manager.sendLevelUnlockedEvent(7);
        manager.sendTutorialCompletedEvent();
        manager.sendRankChangedEvent(2);
        manager.sendSocialShareEvent();
        manager.sendSocialShareReceivedEvent();
        manager.sendSocialShareReceivedAtFirstStartEvent();
        manager.sendNumberOfFriendsChangedEvent(9);

        // The checks need not follow the order of the sends, because each one polls the logs on
        // its own.
        assertTrue(logged("AppsFlyer", "trackEvent EVENT_NAME_NUM_OF_FRIENDS_CHANGED {af_param_1=9}"));
        assertTrue(logged("Facebook", "logPurchase 0.5 USD"));
        // sendIAPEvent passes no product id, so AppsFlyer is expected to get IAP_ID1 as the
        // content id.
        assertTrue(logged("AppsFlyer", "trackEvent af_purchase", "af_revenue=0.5", "af_content_id=IAP_ID1", "af_currency=USD"));
        assertTrue(logged("AppsFlyer", "trackEvent af_purchase", "af_revenue=2.5", "af_content_id=coins_pack", "af_currency=EUR"));
        assertTrue(logged("Facebook", "logPurchase 1.5 GBP", "iap_id=gems_pack"));
        // Each ad kind maps to EVENT_NAME_<kind>_SHOWN with its provider, sent as a named
        // parameter to Facebook and as af_param_1 to AppsFlyer.
        for (String shown : new String[]{"BANNER", "INTERSTITIAL", "VIDEO"}) {
            assertTrue(logged("Facebook", "logEvent EVENT_NAME_" + shown + "_SHOWN", "provider=admob"));
            assertTrue(logged("AppsFlyer", "trackEvent EVENT_NAME_" + shown + "_SHOWN {af_param_1=admob}"));
        }
        // Counts go to Facebook as a valueToSum double, so 250 prints as 250.0, and to AppsFlyer
        // as af_param_1.
        assertTrue(logged("Facebook", "logEvent EVENT_NAME_GEMS_TO_COINS valueToSum=250.0"));
        assertTrue(logged("AppsFlyer", "trackEvent EVENT_NAME_GEMS_TO_COINS {af_param_1=250}"));
        assertTrue(logged("Facebook", "logEvent EVENT_NAME_GEMS_USED valueToSum=12.0"));
        assertTrue(logged("AppsFlyer", "trackEvent EVENT_NAME_COINS_USED {af_param_1=3000}"));
        assertTrue(logged("Facebook", "logEvent EVENT_NAME_PROGRESS_CHANGED", "progress=40"));
        assertTrue(logged("Facebook", "logEvent EVENT_NAME_VEHICLE_UNLOCKED", "vehicle=jeep"));
        assertTrue(logged("Facebook", "logEvent EVENT_NAME_VEHICLE_UPGRADE", "vehicle=jeep", "upgrade=3"));
        assertTrue(logged("AppsFlyer", "trackEvent EVENT_NAME_VEHICLE_UPGRADE", "af_param_1=jeep", "af_param_2=3"));
        assertTrue(logged("AppsFlyer", "trackEvent EVENT_NAME_LEVEL_UNLOCKED {af_param_1=7}"));
        // Tutorial completion and sharing use each library's own standard event names. AppsFlyer
        // events that carry no values are tracked with a null map, which prints as null.
        assertTrue(logged("Facebook", "logEvent fb_mobile_tutorial_completion"));
        assertTrue(logged("AppsFlyer", "trackEvent af_tutorial_completion null"));
        assertTrue(logged("Facebook", "logEvent EVENT_NAME_RANK_CHANGED", "rank=2"));
        assertTrue(logged("Facebook", "logEvent EVENT_NAME_SOCIAL_SHARE"));
        assertTrue(logged("AppsFlyer", "trackEvent af_share null"));
        assertTrue(logged("AppsFlyer", "trackEvent EVENT_NAME_SOCIAL_SHARE_RECEIVED null"));
        assertTrue(logged("AppsFlyer", "trackEvent EVENT_NAME_SOCIAL_SHARE_AT_FIRST_START null"));
        assertTrue(logged("Facebook", "logEvent EVENT_NAME_NUM_OF_FRIENDS_CHANGED", "numberOfFriends=9"));
    }

    @Test
    public void thePlayerIdAndCustomEventsGoToAppsFlyerOnly() throws Exception {
        manager.setPlayerID("player-1");
        manager.sendCustomEvent("boost_used");
        assertTrue(logged("AppsFlyer", "setCustomerUserId player-1"));
        assertTrue(logged("AppsFlyer", "trackEvent boost_used null"));
        // No Facebook log may mention the custom event's name.
        assertFalse(ShadowLog.getLogsForTag("Facebook").stream().anyMatch(log -> log.msg.contains("boost_used")));
    }

    /** A listener that keeps the outcome it hears. */
    private static IAPValidationListener keepingOutcomeIn(String[] outcome) {
        // The anonymous listener can only capture effectively final variables, so it writes into
        // the caller's one-element array, where null means no outcome yet.
        return new IAPValidationListener() {
            @Override
            public void onIapSuccess() {
                outcome[0] = "success";
            }

            @Override
            public void onIapFailed(String errorMessage) {
                outcome[0] = "failed: " + errorMessage;
            }
        };
    }

    @Test
    public void purchaseValidationFailsUnpaidAndReportsSuccessAndAFacebookPurchaseWhenValid() throws Exception {
        String[] outcome = new String[1];
        IAPValidationListener listener = keepingOutcomeIn(outcome);
        manager.sendTrackAndValidateIapPurchase("key", "signature", "{}", "0.99", "EUR", new HashMap<String, String>(), listener);
        assertTrue(Device.idleUntil(() -> outcome[0] != null));
        // With the default validation result the purchase must fail, with the error message after
        // "failed: ".
        assertTrue(outcome[0].startsWith("failed: "));

        // The try/finally resets the validation result, which is set on the class rather than on
        // this manager and would otherwise carry into later tests.
        AppsFlyerLib.setValidationResultForTest(true);
        try {
            outcome[0] = null;
            manager.sendTrackAndValidateIapPurchase("key", "signature", "{}", "0.99", "EUR", new HashMap<String, String>(), listener);
            assertTrue(Device.idleUntil(() -> outcome[0] != null));
        } finally {
            AppsFlyerLib.setValidationResultForTest(false);
        }
        assertEquals("success", outcome[0]);
        // A validated purchase is also logged to Facebook, with the amount parsed from the string
        // "0.99".
        assertTrue(logged("Facebook", "logPurchase 0.99 EUR"));

        // two purchases sent before either outcome arrives: each listener hears its own
        String[] second = new String[1];
        outcome[0] = null;
        manager.sendTrackAndValidateIapPurchase("key", "signature", "{}", "0.99", "EUR", new HashMap<String, String>(), listener);
        manager.sendTrackAndValidateIapPurchase("key", "signature", "{}", "1.99", "EUR", new HashMap<String, String>(), keepingOutcomeIn(second));
        // both reach AppsFlyer before the main thread lets any outcome through
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && ShadowLog.getLogsForTag("AppsFlyer").stream().noneMatch(log -> log.msg.contains("1.99 EUR")); ) {
            Thread.sleep(20);
        }
        // Only now does the looper run; both arrays must fill, so neither outcome was lost or
        // given to the other listener.
        assertTrue(Device.idleUntil(() -> outcome[0] != null && second[0] != null));
    }

    @Test
    public void aPurchaseWithAnUnknownCurrencyOrNoAmountIsSentInEurAsIapId1() throws Exception {
        // ZZZ is not a known currency, so the amount is kept but the currency becomes EUR and the
        // content id becomes IAP_ID1.
        manager.sendAppsFlyerIAPEvent(1.5f, "ZZZ", "coins_pack");
        // NaN counts as no amount, so Facebook gets 0.0 EUR with IAP_ID1 instead of gems_pack.
        manager.sendFacebookIAPEvent(Float.NaN, "USD", "gems_pack");
        assertTrue(logged("AppsFlyer", "trackEvent af_purchase", "af_revenue=1.5", "af_content_id=IAP_ID1", "af_currency=EUR"));
        assertTrue(logged("Facebook", "logPurchase 0.0 EUR", "iap_id=IAP_ID1"));
    }
}
