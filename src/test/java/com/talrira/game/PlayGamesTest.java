/*
 * Checks Play Games sign-in, achievements, cloud sync, the UUID box and activity lifecycle
 * forwarding through MainActivity's static entry points. Results are read from the engine calls
 * Game records and from exact log lines under the PlayGames tag. signIn() runs the main looper
 * until sign-in is done and no sync is running, so each step starts from a settled state. Synced
 * data comes back to the engine as gzip bytes written in hex, which gunzipHex turns back into
 * text.
 */
package com.talrira.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.games.Games;
import com.google.games.basegameutils.GameHelper;
import com.talrira.utils.CloudHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.util.zip.GZIPInputStream;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

    private static void signIn() throws Exception {
        MainActivity.signInGoogle();
        // idleUntil returns false after 10 s, so a stuck sign-in fails here instead of hanging.
        assertTrue(Device.idleUntil(() -> MainActivity.isGoogleSignedIn() && !MainActivity.isGoogleSynchronizing()));
    }

    private static String gunzipHex(String hex) throws Exception {
        // The leading 01 byte keeps BigInteger from dropping leading zero bytes or adding a sign
        // byte; the stream then starts at offset 1. For example, hex 0001 alone would give only
        // [01], but with the prefix it gives [01, 00, 01], of which 00 01 is read.
        byte[] bytes = new BigInteger("01" + hex, 16).toByteArray();
        return new String(new GZIPInputStream(new ByteArrayInputStream(bytes, 1, bytes.length - 1)).readAllBytes(), "UTF-8");
    }

    private static long logCount(String text) {
        // Messages must match exactly, so a test can tell that a call reached the service once and
        // not twice.
        return ShadowLog.getLogsForTag("PlayGames").stream().filter(log -> log.msg.equals(text)).count();
    }

    @Test
    public void signInTellsTheEngineAndSignOutSignsOut() throws Exception {
        Game.launch();
        signIn();
        assertTrue(Game.engineCalls().contains("nativeOnSignInCompleted(true)"));

        MainActivity.signOutGoogle();
        assertFalse(MainActivity.isGoogleSignedIn());
    }

    @Test
    public void achievementsShowAndReachTheServiceOnlyWhenSignedIn() throws Exception {
        MainActivity activity = Game.launch().get();
        // This unlock happens before sign-in; with the count of 1 checked below, only the
        // signed-in unlock may reach the service.
        MainActivity.unlockAchievement("first_flip");
        signIn();
        MainActivity.showAchievements();
        Game.idle();
        // The achievements screen is expected to be started for a result, with the Play Games view
        // action.
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        MainActivity.unlockAchievement("first_flip");
        MainActivity.setAchievementSteps("distance", 40);
        assertEquals(1, logCount("unlock first_flip"));
        assertEquals(1, logCount("setSteps distance 40"));
    }

    @Test
    public void uploadedSyncDataIsLoadedBackAtTheNextSignIn() throws Exception {
        Game.launch();
        signIn();
        MainActivity.uploadSyncData("{\"coins\":120}", "{\"garage\":2}", false);
        // Waits for the upload's sync to end before signing out.
        assertTrue(Device.idleUntil(() -> !MainActivity.isGoogleSynchronizing()));

        // Clearing the recorded calls makes sure the split below finds the load from the second
        // sign-in.
        Game.clearEngineCalls();
        MainActivity.signOutGoogle();
        signIn();
        // Takes the first nativeOnDeviceDataLoaded( call and splits its arguments on ", ": index 0
        // is the device, and 1 and 2 are the two payloads in hex, which holds neither ")" nor ",
        // ".
        String[] loaded = Game.engineCalls().split("nativeOnDeviceDataLoaded\\(")[1].split("\\)")[0].split(", ");
        assertEquals("{\"coins\":120}", gunzipHex(loaded[1]));
        assertEquals("{\"garage\":2}", gunzipHex(loaded[2]));
    }

    @Test
    public void loadingTakesTheNewestDevicesWithinTheSyncWindowAndTheWhitelistedOnes() throws Exception {
        Activity activity = Game.launch().get();
        GameHelper gameHelper = new GameHelper(activity, 1);
        gameHelper.setup(null);
        long now = System.currentTimeMillis();
        String[] devices = {"whitelisted-old", "newest", "newer", "new", "stale"};
        // Ages are in minutes: 2 days, then 1, 2, 3 and 120. Each snapshot file is backdated by
        // age × 60000 ms, so 120 min gives now - 7,200,000.
        long[] ageMinutes = {2 * 24 * 60, 1, 2, 3, 2 * 60};
        for (int i = 0; i < devices.length; i++) {
            Games.Snapshots.write(gameHelper.getApiClient(), devices[i], new byte[]{(byte) i});
            new File(activity.getFilesDir(), "play_games_snapshots/" + devices[i]).setLastModified(now - ageMinutes[i] * 60000);
        }

        // The asserts read this as a 3600 s window, at most 2 devices and one listed device.
        // newest and newer fill the 2 slots, new is left out by the count, stale falls outside the
        // hour, and whitelisted-old is loaded despite being 2 days old.
        CloudHelper cloudHelper = new CloudHelper(activity, 60 * 60, 2, "whitelisted-old");
        cloudHelper.loadDevicesData(gameHelper);
        assertTrue(Device.idleUntil(() -> !cloudHelper.isSynchronizing()));
        String calls = Game.engineCalls();
        // Each device wrote the single byte of its index, which reads back as two hex digits, so
        // whitelisted-old gives 00.
        assertTrue(calls.contains("nativeOnDeviceDataLoaded(whitelisted-old, 00, null)"));
        assertTrue(calls.contains("nativeOnDeviceDataLoaded(newest, 01, null)"));
        assertTrue(calls.contains("nativeOnDeviceDataLoaded(newer, 02, null)"));
        assertFalse(calls.contains("(new, "));
        assertFalse(calls.contains("(stale, "));
    }

    @Test
    public void theUuidBoxShowsThisInstallsIdKeptAcrossStarts() throws Exception {
        Game.launch();
        signIn();
        MainActivity.showUserUUID();
        Game.idle();
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        String uuid = shadowOf(box).getMessage().toString();
        // The UUID text form: 36 characters of hex digits and dashes.
        assertTrue(uuid.matches("[0-9a-f-]{36}"));

        // A second launch must show the same id, so the id is kept across starts.
        Game.launch();
        signIn();
        MainActivity.showUserUUID();
        Game.idle();
        assertEquals(uuid, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void activityResultsStartsAndStopsReachTheGameHelper() throws Exception {
        ActivityController<MainActivity> controller = Game.launch();
        signIn();
        // Request code 5 and RESULT_OK (-1) must reach the helper unchanged.
        controller.get().onActivityResult(5, Activity.RESULT_OK, null);
        assertEquals(1, logCount("onActivityResult 5 -1"));

        // Stopping must forward onStop and drop the sign-in; the restart must forward onStart and
        // sign in again.
        controller.pause().stop();
        assertEquals(1, logCount("onStop"));
        assertFalse(MainActivity.isGoogleSignedIn());

        controller.restart();
        assertEquals(1, logCount("onStart"));
        assertTrue(MainActivity.isGoogleSignedIn());
    }
}
