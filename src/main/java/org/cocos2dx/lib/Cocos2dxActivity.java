/*
 * Keeps the most recently created instance in a static field, so static entry points called by the
 * engine can reach it. The main-looper handler passes each message's what and String obj to
 * onMessage. showMessageBox posts a dialog to the main thread, and the music methods delegate to a
 * Cocos2dxMusic made in onCreate. The window is kept in immersive fullscreen by hiding the system
 * bars again when focus returns and, once registerUiChangeListener is called, whenever the bars
 * reappear. Subclasses supply message handling and the purchase requests.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

/**
 * Base activity of the game: holds the GL view, hands the engine's messages to the running
 * activity's onMessage, and offers the engine its background music through static methods.
 */
public abstract class Cocos2dxActivity extends Activity {

    private static final String TAG = "Cocos2dxActivity";

    /**
     * This field is not assigned in this class. Cocos2dxGLSurfaceView's static keyboard methods
     * read it, so it must hold the view before the engine opens or closes the keyboard.
     */
    protected static Cocos2dxGLSurfaceView mGLView;

    /**
     * Package-private so that Cocos2dxUserDefault can use it as its Context. It is set in
     * onCreate, so the instance created last wins.
     */
    static Cocos2dxActivity sActivity;

    private static Cocos2dxMusic sBackgroundMusic;

    /**
     * Being bound to the main looper lets any thread send messages that are handled on the UI
     * thread. Messages arriving before any onCreate are dropped, and msg.obj must be a String or
     * null because of the cast.
     */
    public static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (sActivity != null) {
                sActivity.onMessage(msg.what, (String) msg.obj);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        // The static music methods dereference this object, so they need onCreate to have run
        // first.
        sBackgroundMusic = new Cocos2dxMusic(this);
    }

    public abstract void onMessage(int msgType, String msg);

    public abstract void onRequestGooglePlayIAP(String productId, String payload);

    public abstract void onRequestGooglePlayIAP(String productId);

    public abstract void onRequestGooglePlayIAPRestore();

    public abstract void onRequestGetJarIAP(String productId, String productName, String productDescription, int amount);

    protected void setPackageName(String packageName) {
        try {
            // Passes the filesystem path of the installed APK of the given package to native code.
            // An unknown package is only logged, and nothing is passed.
            nativeSetApkPath(getPackageManager().getApplicationInfo(packageName, 0).sourceDir);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to locate the APK of " + packageName, e);
        }
    }

    public static void showMessageBox(final String title, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // sActivity is read when the posted task runs, so the dialog belongs to whichever
                // instance is current at that moment.
                new AlertDialog.Builder(sActivity).setTitle(title).setMessage(message).setPositiveButton("Ok", null).show();
            }
        });
    }

    protected void registerUiChangeListener() {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // the system bars came back: hide them again
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideSystemUI();
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again each time the window regains focus, for example after a dialog
        // closes or the user returns from another app.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        // IMMERSIVE_STICKY lets a swipe reveal the bars only briefly. The LAYOUT flags lay the
        // content out as if the bars were hidden, so showing them does not resize the view.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // Background music, called by the engine

    public static void preloadBackgroundMusic(String path) {
        // These music methods run on the caller's thread and are not posted to the handler.
        sBackgroundMusic.preloadBackgroundMusic(path);
    }

    public static void playBackgroundMusic(String path, boolean isLoop) {
        sBackgroundMusic.playBackgroundMusic(path, isLoop);
    }

    public static void stopBackgroundMusic() {
        sBackgroundMusic.stopBackgroundMusic();
    }

    public static void pauseBackgroundMusic() {
        sBackgroundMusic.pauseBackgroundMusic();
    }

    public static void resumeBackgroundMusic() {
        sBackgroundMusic.resumeBackgroundMusic();
    }

    public static void rewindBackgroundMusic() {
        sBackgroundMusic.rewindBackgroundMusic();
    }

    public static boolean isBackgroundMusicPlaying() {
        return sBackgroundMusic.isBackgroundMusicPlaying();
    }

    public static void end() {
        // Delegates to Cocos2dxMusic.end on the same shared instance, after which further use
        // depends on that class.
        sBackgroundMusic.end();
    }

    public static float getBackgroundMusicVolume() {
        return sBackgroundMusic.getBackgroundVolume();
    }

    public static void setBackgroundMusicVolume(float volume) {
        sBackgroundMusic.setBackgroundVolume(volume);
    }

    private static native void nativeSetApkPath(String apkPath);
}
