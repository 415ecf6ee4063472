/*
 * Tests of what MainActivity does with the liveops service: settings from the server, the server
 * time, the EULA, the cross promotion and rating dialogs, and the advertising id. Game.launch
 * starts the liveops server before launching, launchWithSettings also waits until the
 * reward.fblike setting arrives, and launchWithoutServer after Device.stopLiveopsServer covers the
 * server being down. Dialog buttons are pressed through click, which idles the main looper so that
 * work posted by the click handlers has run before the asserts.
 */
package com.talrira.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.talrira.hillclimb.R;
import com.talrira.liveops_sdk.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class LiveopsTest {

    private static void click(int button) {
        // Acts only on the latest AlertDialog, so it must follow the call that shows the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Game.idle();
    }

    @Test
    public void settingsFromTheServerReachApplicationSettingsAndStartThePopupOffers() throws Exception {
        MainActivity activity = Game.launchWithSettings();
        // The server's 3 replaces the default of 5 even when read through ApplicationSettings
        // directly.
        assertEquals(3, ApplicationSettings.getValueInt(activity, "cloud.maxDevices", 5));
        // An empty string from the server is returned as is, not replaced by the null default.
        assertEquals("", MainActivity.getSettingString("cloud.whitelist", null));

        MainActivity.checkAndstartPopupOfferHandler();
        assertTrue(Game.engineCalls().contains("startPopupOfferHandler()"));
    }

    @Test
    public void theServerTimeReachesTheEngineOnStart() throws Exception {
        Game.launch();
        // The matcher is reset against the current call log on each check, and the successful
        // find() leaves group(1) set for the line below.
        Matcher sent = Pattern.compile("setServerTime\\((\\d+)\\)").matcher("");
        assertTrue(Device.idleUntil(() -> sent.reset(Game.engineCalls()).find()));
        // The server time is in seconds and must be within 5 of the local clock.
        assertTrue(Math.abs(Long.parseLong(sent.group(1)) - System.currentTimeMillis() / 1000) < 5);
    }

    @Test
    public void withTheServerDownTheDefaultsStayUntilALaterStart() throws Exception {
        Device.stopLiveopsServer();
        Game.launchWithoutServer();
        assertTrue(Game.logged("hcr", "onLiveopsSdkInitialized"));
        // With no server, the setting returns the default the caller passes.
        assertEquals(5000, MainActivity.getSettingInt("reward.fblike", 5000));
        assertFalse(Game.engineCalls().contains("startPopupOfferHandler()"));
        // three tries for the server time, then none
        assertTrue(Game.engineReceived("setServerTime(null)"));
        // equals rather than contains, so only the exact start lines are counted.
        assertEquals(3, ShadowLog.getLogsForTag("hcr").stream().filter(log -> log.msg.equals("Server time refresh start")).count());

        // A later launch with the server up replaces the default with 7500.
        Game.launchWithSettings();
        assertEquals(7500, MainActivity.getSettingInt("reward.fblike", 5000));
    }

    @Test
    public void eulaAcceptTellsTheEngineAndIsKeptDeclineClosesTheGame() throws Exception {
        MainActivity activity = Game.launch().get();
        assertFalse(MainActivity.hasEulaBeenAccepted());

        MainActivity.showEULA();
        assertEquals(activity.getString(R.string.eula_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Accepting tells the engine, and hasEulaBeenAccepted reports the acceptance afterwards.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Game.engineCalls().contains("eulaHasBeenAccepted(true)"));
        assertTrue(MainActivity.hasEulaBeenAccepted());

        MainActivity.showEULA();
        // Declining on a second showing asks the engine to close.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Game.engineCalls().contains("closeWithEulaDecline(true)"));
    }

    @Test
    public void theCrossPromotionShowsForTheEventsTheSettingsNameAndIsThenDismissed() throws Exception {
        MainActivity activity = Game.launchWithSettings();
        // Event 1 is not one the settings name, so no dialog appears and the promo state stays
        // unchanged.
        MainActivity.showCrossPromotion(1);
        Game.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(MainActivity.isCrossPromoActiveAndDismissed());

        MainActivity.showCrossPromotion(0);
        // Event 0 is named: the dialog takes its title from the settings, and accepting opens the
        // promoted app's store page, closes the dialog and tells the engine.
        AlertDialog promotion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Canyon Bikes", shadowOf(promotion).getTitle().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.example.canyonbikes", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(promotion.isShowing());
        assertTrue(MainActivity.isCrossPromoActiveAndDismissed());
        assertTrue(Game.engineCalls().contains("setPromoClosed(true)"));
    }

    @Test
    public void theRatingDialogOpensTheStorePageAndTheAdvertisingIdIsRead() throws Exception {
        MainActivity activity = Game.launch().get();
        activity.onMessage(MainActivity.HANDLER_ASK_RATING, null);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.talrira.hillclimb", shadowOf(activity).getNextStartedActivity().getDataString());

        String id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        // MainActivity's advertising id is waited for until it equals the one AdvertisingIdClient
        // returns.
        assertTrue(Device.idleUntil(() -> MainActivity.getAdvertisingId().equals(id)));
    }
}
