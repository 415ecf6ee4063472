package com.talrira.game;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import host.Device;

/**
 * Test helpers: MainActivity launched on the prepared device as the launcher starts it, what reached
 * the engine stand-in, and what the stand-ins logged.
 */
class Game {

    static {
        System.loadLibrary("game");
    }

    /** The calls that reached the engine stand-in, a line each. */
    static native String engineCalls();

    static native void clearEngineCalls();

    /** MainActivity's statics that live as long as the process, as on a fresh start. */
    private static final String[] PROCESS_STATE = {"mGotMediationNetworkSetup", "mediationProviderInUse", "settingsHaveBeenRefreshed",
            "remoteConfigHasBeenRead", "hasReceivedSettingsFromServer", "adInitAttempts", "mGameHelper", "mCloudHelper",
            "mIsCustomRewardVideoAdActive", "mIsCustomRewardVideoAdCompleted", "mIsVideoRewardGems"};

    static ActivityController<MainActivity> launch() throws Exception {
        Device.startLiveopsServer();
        return launchWithoutServer();
    }

    static ActivityController<MainActivity> launchWithoutServer() throws Exception {
        for (String name : PROCESS_STATE) {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : field.getType() == int.class ? (Object) 0 : null);
        }
        Device.prepare();
        clearEngineCalls();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Launched, with the liveops settings arrived. */
    static MainActivity launchWithSettings() throws Exception {
        MainActivity activity = launch().get();
        Device.idleUntil(() -> MainActivity.getSettingInt("reward.fblike", 0) == 7500);
        return activity;
    }

    /** Launched, with the liveops settings and the remote config read and the ads set up. */
    static MainActivity launchWithAds() throws Exception {
        MainActivity activity = launch().get();
        Device.idleUntil(() -> MainActivity.hasVideoCampaigns(0) == 1);
        return activity;
    }

    static boolean engineReceived(String call) throws InterruptedException {
        return Device.idleUntil(() -> engineCalls().contains(call));
    }

    static boolean logged(String tag, String text) throws InterruptedException {
        return Device.idleUntil(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text)));
    }

    static void idle() {
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T findView(Activity activity, Class<T> type) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (type.isInstance(layout.getChildAt(i))) {
                return type.cast(layout.getChildAt(i));
            }
        }
        return null;
    }
}
