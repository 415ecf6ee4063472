/*
 * Passes rendering, input and lifecycle events from a GL surface view to native engine code.
 * onSurfaceCreated starts the engine with the size set through setScreenWidthAndHeight, so that
 * call must come first or nativeInit receives 0 by 0. onSurfaceChanged only records a new size,
 * and the next onDrawFrame sends it to nativeResize before rendering. setScreenWidthAndHeight also
 * computes a tap rectangle in static fields. handleActionDown checks each tap against that
 * rectangle and may message the activity handler, limited by the stored hour and minute.
 */
package org.cocos2dx.lib;

import android.util.Log;

import com.talrira.game.FSGLSurfaceView;
import com.talrira.game.MainActivity;

import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements FSGLSurfaceView.Renderer {
    // ===========================================================
    // Constants
    // ===========================================================

    private final static long NANOSECONDSPERSECOND = 1000000000L;
    private final static long NANOSECONDSPERMILLISECOND = 1000000;
    /**
     * Frame period in nanoseconds. The default of 1/60 s truncates to 16,666,666.
     */
    private static long animationInterval = (long)(1.0 / 60 * Cocos2dxRenderer.NANOSECONDSPERSECOND);

    // ===========================================================
    // Fields
    // ===========================================================

    private long last;

    private int screenWidth;
    private int screenHeight;

    private boolean surfaceChanged = false;
    private boolean initialized = false;

    boolean firstDrawCalled =false;

    //保存上次的 时和分
    static int Hour=0;
    static int Minute=0;
    //设置 点击的范围

    //四个点获取的坐标
    static float  x1;
    static float  x2;
    static float  y1;
    static float  y2;

    /**
     * Copies of the size with width and height swapped, used only for the tap rectangle. Like the
     * rectangle fields, they are static and so shared by every renderer.
     */
    static int screenWidths;
    static int screenHeights;

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        
        
        Log.d("cocos2d-x", "nativeInit(" + this.screenWidth + ", " + this.screenHeight + ")");
        Cocos2dxRenderer.nativeInit(this.screenWidth, this.screenHeight);
        
        
        this.initialized = true;
    }
    public void setScreenWidthAndHeight(final int pWidth, final int pHeight) {
        this.screenWidth = pWidth;
        this.screenHeight = pHeight;
        
        //使用 宽高来获取点击区域
        screenWidths = pHeight;
        screenHeights = pWidth;
        //根据宽高 来计算点击区域的坐标距离
        x1 = (screenWidths*70/1440);
        y1 = (screenHeights*1700/2560);

        x2 = (screenWidths*165/1440);
        y2 = (screenHeights*1900/2560);
        
        Log.e("x1",String.valueOf(x1));
        Log.e("x2",String.valueOf(x2));
        Log.e("y1",String.valueOf(y1));
        Log.e("y2",String.valueOf(y2));
        
    }
    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        // The new size is only stored here, and the flag defers nativeResize to the next
        // onDrawFrame.
        this.last = System.nanoTime();

        this.screenWidth = width;
        this.screenHeight = height;
        this.surfaceChanged = true;
    }

    @Override
    public void onDrawFrame(final GL10 gl) {
        // The flag passes the size recorded in onSurfaceChanged to the native side once, before
        // the frame that first uses it.
        if (this.surfaceChanged) {
            Cocos2dxRenderer.nativeResize(this.screenWidth, this.screenHeight);
            this.surfaceChanged = false;
        }

        Cocos2dxRenderer.nativeRender();
    }


    // ===========================================================
    // Methods
    // ===========================================================
    public void handleActionUp(final int id, final float x, final float y) {
        Cocos2dxRenderer.nativeTouchesEnd(id, x, y);
        Log.e("handleActionUp:",String.valueOf(id));
        Log.e("handleActionUp:",String.valueOf(x));
        Log.e("handleActionUp:",String.valueOf(y));
    }

    public void handleActionCancel(final int[] ids, final float[] xs, final float[] ys) {
        Cocos2dxRenderer.nativeTouchesCancel(ids, xs, ys);
    }

    public void handleActionMove(final int[] ids, final float[] xs, final float[] ys) {
        Cocos2dxRenderer.nativeTouchesMove(ids, xs, ys);
        
        Log.d("handleActionMove:","call");
    }

    public void handleKeyDown(final int keyCode) {
        // The boolean result of nativeKeyDown is dropped, so callers cannot learn whether the key
        // was handled.
        Cocos2dxRenderer.nativeKeyDown(keyCode);
        Log.d("handleKeyDown:","call");
    }


    public void handleOnPause() {
        Log.d("Cocos2dxRenderer","handleOnPause");
        Cocos2dxRenderer.nativeOnPause();
        Log.d("Cocos2dxRenderer","handleOnPause DONE");
    }

    public void handleOnResume() {
        Log.d("Cocos2dxRenderer","handleOnResume");
        Cocos2dxRenderer.nativeOnResume();
    }

    public static void setAnimationInterval(final double interval) {
        // Converts seconds to nanoseconds with truncation, so 1/30 s gives 33,333,333. The field
        // is static, so the value applies to every renderer.
        Cocos2dxRenderer.animationInterval = (long)(interval * Cocos2dxRenderer.NANOSECONDSPERSECOND);
    }


    public void handleInsertText(final String text) {
        Cocos2dxRenderer.nativeInsertText(text);
    }

    public void handleDeleteBackward() {
        Cocos2dxRenderer.nativeDeleteBackward();
    }

    public String getContentText() {
        return Cocos2dxRenderer.nativeGetContentText();
    }

    private static native void nativeTouchesBegin(final int id, final float x, final float y);
    private static native void nativeTouchesEnd(final int id, final float x, final float y);
    private static native void nativeTouchesMove(final int[] ids, final float[] xs, final float[] ys);
    private static native void nativeTouchesCancel(final int[] ids, final float[] xs, final float[] ys);
    private static native boolean nativeKeyDown(final int keyCode);
    private static native void nativeRender();
    //周期内开始
    private static native void nativeBeginFrame();
    //周期内结束
    private static native void nativeEndFrame(final long liveTime);
    private static native void nativeSleep(final long sleepNanos);
    private static native void nativeSyncFrameTiming(final long liveTime);
    private static native void nativeInit(final int w, final int h);
    private static native void nativeResize(final int w, final int h);
    private static native void nativeOnPause();
    private static native void nativeOnResume();

    private static native void nativeInsertText(final String text);
    private static native void nativeDeleteBackward();
    private static native String nativeGetContentText();

    /**
     * The touch is forwarded first. A tap strictly inside the rectangle from
     * setScreenWidthAndHeight may then send HANDLER_LEAVE_INGAME to the activity handler.
     */
    public void handleActionDown(int id, float fx, float fy) {
        Cocos2dxRenderer.nativeTouchesBegin(id, fx, fy);

        Log.e("fx",String.valueOf(fx));
        Log.e("fy",String.valueOf(fy));

        // 宽高已互换：fx 与 y1/y2 比较，fy 与 x1/x2 比较
        if((y1<fx)&&(fx<y2)&&(x1<fy)&&(fy<x2)){
            // 分钟变化时才再次发送消息
            Date date = new Date();
            // Date reads the device clock in the default time zone, so hour and minute are local
            // time.
            int hours =date.getHours();
            int minites = date.getMinutes();
            // A stored hour or minute of 0 counts as first use, so every tap sends while it stays
            // 0. Below, a tap in another hour or minute than the stored one sends and stores it:
            // after 9:59, a tap at 10:05 sends.
            if((Hour==0)||(Minute==0)){
                // This test runs before the change test. A first tap stores the current time here,
                // so the second test finds no difference and does not send a second message.
                Cocos2dxActivity.handler.sendEmptyMessage(MainActivity.HANDLER_LEAVE_INGAME);
                Hour=hours;
                Minute=minites;
            }
            if((Hour!=hours)||(Minute!=minites)){
                Hour=hours;
                Minute=minites;
                Cocos2dxActivity.handler.sendEmptyMessage(MainActivity.HANDLER_LEAVE_INGAME);
            }


        }
    }
}
