/*
 * Tests of the game view: touches, keys and typed text reaching the engine through
 * Cocos2dxGLSurfaceView, the in-game screen state, and what happens when OpenGL ES 2.0 is missing.
 * touch builds one-pointer MotionEvents at the given coordinates and dispatches them to the view
 * that Game.findView returns. Entering in-game turns keep-screen-on on, and a tap inside the
 * renderer's rectangle turns it off, which the tests wait for with Device.idleUntil. The keyboard
 * is opened and closed through Cocos2dxGLSurfaceView's static calls, and Game.idle runs their
 * queued work before each check.
 */
package com.talrira.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {

    private static void touch(Cocos2dxGLSurfaceView view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; the single pointer arrives as id 0, as
        // the engine lines show.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void aTapInsideTheRendererRectangleLeavesInGame() throws Exception {
        MainActivity activity = Game.launch().get();
        Cocos2dxGLSurfaceView view = Game.findView(activity, Cocos2dxGLSurfaceView.class);
        activity.onMessage(MainActivity.HANDLER_ENTER_INGAME, null);
        // HANDLER_ENTER_INGAME turns keep-screen-on on until in-game is left.
        assertTrue(view.getKeepScreenOn());

        // the renderer swaps width and height: x within width * 1700..1900 / 2560, y within height * 70..165 / 1440
        float insideX = view.getWidth() * 1800 / 2560;
        float insideY = view.getHeight() * 117 / 1440;
        // y is a quarter of insideY: 117 / 4 ≈ 29 parts of 1440, below the lower edge of 70, so
        // the touch reaches the engine but the screen stays on.
        touch(view, MotionEvent.ACTION_DOWN, insideX, insideY / 4);
        // Only the part up to x is matched, so the check does not depend on how y is passed on.
        assertTrue(Game.engineReceived("nativeTouchesBegin(0, " + (int) insideX + ", "));
        // Flushes the main looper so any keep-screen-on change would already show.
        Game.idle();
        assertTrue(view.getKeepScreenOn());

        // This tap falls inside both ranges, so the game leaves in-game and keep-screen-on turns
        // off.
        touch(view, MotionEvent.ACTION_DOWN, insideX, insideY);
        assertTrue(Device.idleUntil(() -> !view.getKeepScreenOn()));

        // after a tap stored at minute 59 of another hour, a tap now leaves again
        activity.onMessage(MainActivity.HANDLER_ENTER_INGAME, null);
        // Hour and Minute are the renderer's stored time of the last tap; they are set by
        // reflection here.
        Field hour = Cocos2dxRenderer.class.getDeclaredField("Hour"), minute = Cocos2dxRenderer.class.getDeclaredField("Minute");
        hour.setAccessible(true);
        minute.setAccessible(true);
        // getHours() % 23 + 1 is never the current hour: hours 0 to 21 give the next hour, 22
        // gives 23 and 23 gives 1.
        hour.setInt(null, new Date().getHours() % 23 + 1);
        minute.setInt(null, 59);
        touch(view, MotionEvent.ACTION_DOWN, insideX, insideY);
        assertTrue(Device.idleUntil(() -> !view.getKeepScreenOn()));

        // leaving in-game hides the system bars, and hides them again when they come back
        View decor = activity.getWindow().getDecorView();
        // Leaving in-game set SYSTEM_UI_FLAG_FULLSCREEN on the decor view.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        decor.setSystemUiVisibility(0);
        // Clearing the flags and dispatching the change is what the system bars coming back looks
        // like; the listener sets fullscreen again.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void withoutOpenGlEs2TheGameSaysSoAndFinishes() {
        // Built with create() only, without Game.launch and its Device.prepare; here the activity
        // shows the OpenGL ES 2.0 toast and finishes.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("Your device doesn't support OpenGLES 2.0", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchesKeysAndTypingReachTheEngine() throws Exception {
        MainActivity activity = Game.launch().get();
        Cocos2dxGLSurfaceView view = Game.findView(activity, Cocos2dxGLSurfaceView.class);

        touch(view, MotionEvent.ACTION_DOWN, 5, 6);
        touch(view, MotionEvent.ACTION_MOVE, 7, 8);
        touch(view, MotionEvent.ACTION_UP, 7, 8);
        // Down, move and up reach the engine as begin, move and end, in that order; the move line
        // joins its fields with colons.
        assertTrue(Game.engineReceived("nativeTouchesBegin(0, 5, 6)\nnativeTouchesMove(0:7:8)\nnativeTouchesEnd(0, 7, 8)"));

        // keys come through the game's window
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(Game.engineReceived("nativeKeyDown(23)"));
        assertTrue(Game.engineCalls().contains("onControllerKeyEvent(23, true)"));
        assertTrue(Game.engineCalls().contains("onControllerKeyEvent(23, false)"));

        // the engine opens the keyboard, gets what is typed, and closes it
        Cocos2dxEditText textField = Game.findView(activity, Cocos2dxEditText.class);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // openIMEKeyboard queues its work, so Game.idle runs it before focus and keyboard
        // visibility are checked.
        Cocos2dxGLSurfaceView.openIMEKeyboard();
        Game.idle();
        assertTrue(textField.hasFocus());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        textField.append("Ace");
        // Deleting the last character after the append sends delete-backward right after the
        // insert.
        textField.getText().delete(textField.length() - 1, textField.length());
        assertTrue(Game.engineReceived("nativeInsertText(Ace)\nnativeDeleteBackward()"));
        Cocos2dxGLSurfaceView.closeIMEKeyboard();
        Game.idle();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // opened again, the field shows the engine's text, which is not typed back to it
        Cocos2dxGLSurfaceView.openIMEKeyboard();
        Game.idle();
        // "Ace" minus the deleted "e" leaves "Ac", which the reopened field ends with.
        assertTrue(textField.getText().toString().endsWith("Ac"));
        textField.append("e");
        assertTrue(Game.engineReceived("nativeInsertText(e)"));
        // A new Cocos2dxRenderer returns the field's full text, so the content text is shared
        // across renderer instances.
        assertEquals(textField.getText().toString(), new Cocos2dxRenderer().getContentText());
        Cocos2dxGLSurfaceView.closeIMEKeyboard();
        Game.idle();

        Game.clearEngineCalls();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // KEYCODE_BUTTON_A is 96; after the keyboard is closed, keys again reach nativeKeyDown.
        assertTrue(Game.engineReceived("nativeKeyDown(96)"));
    }
}
