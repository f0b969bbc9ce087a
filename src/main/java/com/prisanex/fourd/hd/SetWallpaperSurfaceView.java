/*
 * A GLSurfaceView that owns a ParallaxRenderer and offers small wrappers so an activity can pause,
 * resume and release it, forward touches and register a theme-loaded listener. The constructor
 * sets up an OpenGL ES 2.0 context and installs the renderer, which starts the GL thread.
 */
package com.prisanex.fourd.hd;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SetWallpaperSurfaceView extends GLSurfaceView {
    private final ParallaxRenderer renderer;

    public SetWallpaperSurfaceView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SetWallpaperSurfaceView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet);
        // GLSurfaceView requires setEGLContextClientVersion to be called before setRenderer.
        setEGLContextClientVersion(2);
        // Keeping the EGL context across pauses, where the device allows it, spares GL resources
        // from being rebuilt on resume.
        setPreserveEGLContextOnPause(true);
        renderer = new ParallaxRenderer(context, null, true);
        setRenderer(renderer);
    }

    public void release() {
        if (renderer != null) {
            renderer.releaseResources();
        }
    }

    public void pauseRenderer() {
        // Pauses the GL thread as well as the renderer's own work.
        onPause();
        if (renderer != null) {
            renderer.onPause();
        }
    }

    public void resumeRenderer() {
        onResume();
        if (renderer != null) {
            renderer.onResume();
        }
    }

    public void handleTouch(MotionEvent motionEvent) {
        renderer.onTouchEvent(motionEvent);
    }

    public void setOnThemeLoadedListener(OnThemeLoadedListener onThemeLoadedListener) {
        if (renderer != null) {
            renderer.setThemeListener(onThemeLoadedListener);
        }
    }
}
