/*
 * Tests of the in-app purchase flow between MainActivity, the engine and InAppBillingService. A
 * purchase request starts the store's PurchaseActivity for a result; storeAnswers builds that
 * activity from the started intent and feeds its result code and data back to MainActivity, as the
 * device would. InAppBillingService.deliverPurchasesForTest switches between unpaid and delivered
 * answers, and each test that turns it on turns it off again in a finally block. The owned ad_free
 * purchase is consumed at the end so later tests start with none. Results are read through
 * MainActivity's IAP getters, which resetIAP clears.
 */
package com.talrira.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /** The device's part: runs the store's purchase screen and hands its result back. */
    private static void storeAnswers(MainActivity activity) {
        // Takes the next intent started for a result, so exactly one purchase request must come
        // first; if none was started, request is null and the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // create() runs the purchase screen, which sets its own result code and result intent.
        Activity store = Robolectric.buildActivity(InAppBillingService.PurchaseActivity.class, request.intent).create().get();
        // The original request intent is passed so the result is matched to MainActivity's request
        // code.
        shadowOf(activity).receiveResult(request.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }

    @Test
    public void theStoreItemsAndPricesReachTheEngineAtStart() throws Exception {
        Game.launch();
        // The block is matched as one piece, so clearStoreItems(inapp) must come directly before
        // the first item, with that item's price line directly after it.
        assertTrue(Game.engineCalls().contains("clearStoreItems(inapp)\n"
                + "setInAppItem(coins_pack_small, Pile of coins, 50,000 coins, €0.99, coins_pack_small, true, true, false, false, 0)\n"
                + "setInAppItemPrice(coins_pack_small, €0.99)\n"));
        assertTrue(Game.engineCalls().contains("setInAppItem(ad_free, No ads, Removes the ads, €2.99, ad_free, false, true, false, false, 4)"));
    }

    @Test
    public void anUnpaidPurchaseSetsTheErrorAndADeliveredOneCreditsItsCoinsOnce() throws Exception {
        MainActivity activity = Game.launch().get();
        // With purchases not delivered, the store answers unpaid: the error flag becomes 1 and no
        // coins are credited.
        activity.onRequestGooglePlayIAP("coins_pack_small");
        storeAnswers(activity);
        assertEquals(1, MainActivity.getIAPError());
        assertEquals(0, MainActivity.getIAPCoins());
        // Clears the error flag and coins before the delivered purchase is tried.
        MainActivity.resetIAP();

        InAppBillingService.deliverPurchasesForTest(true);
        try {
            // The two-argument form passes "payload" along with the product id.
            activity.onRequestGooglePlayIAP("coins_pack_large", "payload");
            storeAnswers(activity);
        } finally {
            InAppBillingService.deliverPurchasesForTest(false);
        }
        assertEquals(0, MainActivity.getIAPError());
        assertEquals(300000, MainActivity.getIAPCoins());
        // An empty purchase list after crediting shows the coin pack was consumed, so it cannot be
        // credited a second time.
        assertTrue(InAppBillingService.getPurchases().isEmpty());

        MainActivity.resetIAP();
        assertEquals(0, MainActivity.getIAPCoins());
    }

    @Test
    public void adFreeStaysOwnedAndIsCreditedAgainOnlyAfterTheDataIsWiped() throws Exception {
        MainActivity activity = Game.launch().get();
        InAppBillingService.deliverPurchasesForTest(true);
        try {
            // Unlike the coin packs, ad_free is not consumed: it stays in the store's purchases
            // while credited.
            activity.onRequestGooglePlayIAP("ad_free");
            storeAnswers(activity);
        } finally {
            InAppBillingService.deliverPurchasesForTest(false);
        }
        try {
            assertEquals(1, MainActivity.getIAPAdFree());
            assertEquals("[ad_free]", InAppBillingService.getPurchases().values().toString());
            MainActivity.resetIAP();
            // After resetIAP, a relaunch leaves ad_free at 0 as long as the inapp_purchase_store
            // preferences are intact.
            Game.launch();
            assertEquals(0, MainActivity.getIAPAdFree());

            // commit() writes synchronously, so the next launch sees the wiped store and credits
            // the still-owned ad_free again.
            activity.getSharedPreferences("inapp_purchase_store", Context.MODE_PRIVATE).edit().clear().commit();
            Game.launch();
            assertEquals(1, MainActivity.getIAPAdFree());
        } finally {
            // Consuming every owned purchase keeps ad_free ownership from reaching later tests.
            for (String purchaseToken : InAppBillingService.getPurchases().keySet()) {
                InAppBillingService.consumePurchase(purchaseToken);
            }
        }
    }

    @Test
    public void aPurchaseWhileAnotherIsUnderWayIsRefused() throws Exception {
        MainActivity activity = Game.launch().get();
        activity.onRequestGooglePlayIAP("gems_pack_small");
        // This second request comes while the first purchase screen is still under way, so only
        // gems_pack_small starts a store activity and nothing is queued after it.
        activity.onRequestGooglePlayIAP("starter_bundle");
        assertEquals("gems_pack_small", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("productId"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void theFacebookLikeRewardIsCreditedOnce() throws Exception {
        MainActivity activity = Game.launchWithSettings();
        // launchWithSettings waited until reward.fblike reached 7500; the like message opens the
        // like page and credits exactly that many coins.
        activity.onMessage(MainActivity.HANDLER_FACEBOOKLIKE_IAP, null);
        assertEquals("https://touch.facebook.com/examplegames", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(7500, MainActivity.getIAPCoins());
        assertEquals(1, MainActivity.isFacebookLikeIAPPerformed());

        // A second like message leaves the coins unchanged, and the performed flag survives a
        // relaunch, which only resets the statics listed in Game.
        activity.onMessage(MainActivity.HANDLER_FACEBOOKLIKE_IAP, null);
        assertEquals(7500, MainActivity.getIAPCoins());
        Game.launch();
        assertEquals(1, MainActivity.isFacebookLikeIAPPerformed());
    }

    @Test
    public void thePopupOfferPriceReachesTheEngine() throws Exception {
        Game.launch();
        // Clearing the log means the price line found below comes from this call, not from the
        // store list sent at start.
        Game.clearEngineCalls();
        MainActivity.setPopupOfferId("popup_offer");
        // The price is sent for the id given to setPopupOfferId, so that call must come first.
        MainActivity.getPopupOfferPrices();
        assertTrue(Game.engineReceived("setInAppItemPrice(popup_offer, €0.99)"));
    }

    @Test
    public void theInstallRewardOfTheSettingsIsGivenOnce() throws Exception {
        Game.launchWithSettings();
        // The install reward comes from the liveops settings as a string; resetIAP removes it, so
        // it is given only once.
        assertTrue(MainActivity.hasInstallReward());
        assertEquals("10000", MainActivity.getInstallReward());

        MainActivity.resetIAP();
        assertFalse(MainActivity.hasInstallReward());
        assertNull(MainActivity.getInstallReward());
    }
}
