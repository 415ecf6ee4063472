package org.cocos2dx.lib;

import android.content.Context;
import android.widget.EditText;

/**
 * The text field whose typing Cocos2dxGLSurfaceView hands to the engine.
 */
public class Cocos2dxEditText extends EditText {

    public Cocos2dxEditText(Context context) {
        super(context);
    }
}
