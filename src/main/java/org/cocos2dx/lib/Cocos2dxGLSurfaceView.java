/*
 * Forwards size changes, touches, keys, text edits and lifecycle events to Cocos2dxRenderer,
 * mostly through queueEvent so they run on the GL thread in the order queued. Listener callbacks,
 * resizing and the keyboard methods run on the UI thread. setCocos2dxRenderer must come before any
 * input, resize or resume, since those handlers dereference the renderer. setTextField must come
 * before the static openIMEKeyboard and closeIMEKeyboard, which reach the view through
 * Cocos2dxActivity.mGLView and post their work to the main handler. The same TextWatcher is
 * detached while the engine's own text is loaded into the field.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.talrira.game.FSGLSurfaceView;

/**
 * The game's view: hands its size, touches, key presses and the text field's typing to the
 * renderer, which passes them to the engine on the GL thread. It holds the focus, except while the
 * engine has the keyboard open for the text field.
 */
public class Cocos2dxGLSurfaceView extends FSGLSurfaceView {

    /**
     * Unlike the renderer, which only gets key downs, this listener is called synchronously on the
     * UI thread for both key downs and key ups.
     */
    public interface IKeyEventListener {
        void onKeyPressedEvent(int keyCode, boolean isDown);
    }

    /**
     * Optional. When it is null, key events go only to the renderer and to super.
     */
    public IKeyEventListener mKeyEventListener;

    private Cocos2dxRenderer mCocos2dxRenderer;

    private Cocos2dxEditText mTextField;

    private TextWatcher mTextWatcher;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        // Being focusable in touch mode lets the view take focus back from the text field, so key
        // presses reach onKeyDown and onKeyUp.
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        // Keeps the renderer for the queued handlers and hands it to the superclass's setRenderer.
        mCocos2dxRenderer = renderer;
        setRenderer(renderer);
    }

    public void setTextField(Cocos2dxEditText textField) {
        mTextField = textField;
        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, final int count) {
                // the replaced characters are deleted, then the new ones inserted
                final String text = s.subSequence(start, start + count).toString();
                for (int i = 0; i < before; i++) {
                    // Each deleted character becomes its own queued backspace, and queue order
                    // keeps every backspace ahead of the insert.
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            mCocos2dxRenderer.handleDeleteBackward();
                        }
                    });
                }
                // A pure deletion has count 0 and queues no insert.
                if (count > 0) {
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            mCocos2dxRenderer.handleInsertText(text);
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // The watcher is kept in a field so that openIMEKeyboard can remove and re-add this exact
        // instance.
        textField.addTextChangedListener(mTextWatcher);
    }

    /**
     * Called by the engine: the text field shows the engine's text, takes the focus and opens the
     * soft keyboard.
     */
    public static void openIMEKeyboard() {
        // This requires mGLView to be set and setTextField to have run, because both fields are
        // dereferenced below.
        final Cocos2dxGLSurfaceView view = Cocos2dxActivity.mGLView;
        // The engine's text is read on the calling thread, before the work is posted to the main
        // thread.
        final String text = view.mCocos2dxRenderer.getContentText();
        Cocos2dxActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                // the engine's own text is not typing to hand back to it
                view.mTextField.removeTextChangedListener(view.mTextWatcher);
                view.mTextField.setText(text);
                view.mTextField.addTextChangedListener(view.mTextWatcher);
                // The keyboard is shown only if the text field actually takes the focus.
                if (view.mTextField.requestFocus()) {
                    view.getInputMethodManager().showSoftInput(view.mTextField, 0);
                }
            }
        });
    }

    /**
     * Called by the engine: closes the soft keyboard and gives the focus back to the game's view.
     */
    public static void closeIMEKeyboard() {
        final Cocos2dxGLSurfaceView view = Cocos2dxActivity.mGLView;
        Cocos2dxActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                view.getInputMethodManager().hideSoftInputFromWindow(view.mTextField.getWindowToken(), 0);
                // Returning the focus to this view restores key delivery to onKeyDown and onKeyUp.
                view.requestFocus();
            }
        });
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The resume handler is queued after super.onResume, and the pause handler below is queued
        // before super.onPause, so each is queued while the GL thread is running.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mCocos2dxRenderer.handleOnResume();
            }
        });
    }

    @Override
    public void onPause() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mCocos2dxRenderer.handleOnPause();
            }
        });
        super.onPause();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // This runs directly on the UI thread rather than through queueEvent.
        mCocos2dxRenderer.setScreenWidthAndHeight(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int pointerCount = event.getPointerCount();
        // The pointer data is copied into arrays because the queued runnables read it later on the
        // GL thread, after the MotionEvent has been recycled.
        final int[] ids = new int[pointerCount];
        final float[] xs = new float[pointerCount];
        final float[] ys = new float[pointerCount];
        for (int i = 0; i < pointerCount; i++) {
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }
        // For down and up events, index selects the pointer that changed. With a second finger
        // landing, ids is [0, 1] and index is 1, so handleActionDown gets id 1 and that finger's
        // coordinates.
        final int index = event.getActionIndex();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mCocos2dxRenderer.handleActionDown(ids[index], xs[index], ys[index]);
                    }
                });
                break;

            case MotionEvent.ACTION_MOVE:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Move and cancel pass every pointer, because a single ACTION_MOVE can
                        // report several fingers moving.
                        mCocos2dxRenderer.handleActionMove(ids, xs, ys);
                    }
                });
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mCocos2dxRenderer.handleActionUp(ids[index], xs[index], ys[index]);
                    }
                });
                break;

            case MotionEvent.ACTION_CANCEL:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mCocos2dxRenderer.handleActionCancel(ids, xs, ys);
                    }
                });
                break;
        }
        // Returning true consumes every touch, including action types not handled above, so the
        // view keeps receiving the rest of each gesture.
        return true;
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mCocos2dxRenderer.handleKeyDown(keyCode);
            }
        });
        if (mKeyEventListener != null) {
            mKeyEventListener.onKeyPressedEvent(keyCode, true);
        }
        // Returning super's result rather than true lets keys the superclass does not handle
        // continue on to the activity.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mKeyEventListener != null) {
            mKeyEventListener.onKeyPressedEvent(keyCode, false);
        }
        return super.onKeyUp(keyCode, event);
    }
}
