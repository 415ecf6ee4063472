package com.talrira.game;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The game's GL surface; its Renderer is GLSurfaceView.Renderer.
 */
public class FSGLSurfaceView extends GLSurfaceView {

    public FSGLSurfaceView(Context context) {
        super(context);
    }
}
