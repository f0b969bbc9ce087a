/*
 * A GLSurfaceView that uses an OpenGL ES 2.0 context and keeps that context across pauses. It
 * builds one ParallaxRenderer in its constructor and passes every public call on to it, so
 * lifecycle, touch, refresh, screenshot, layer, edit-mode and listener settings all reach that
 * renderer. The owning activity calls pauseRenderer and resumeRenderer from its own lifecycle, and
 * releaseResources when it is destroyed.
 */
package com.prisanex.fourd.hd;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FullPreviewSurfaceView extends GLSurfaceView {

    private final ParallaxRenderer renderer;

    public FullPreviewSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FullPreviewSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        // The client version must be set before setRenderer, because setRenderer starts the GL
        // thread.
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        // The renderer is final and set only here, so it is never null after construction.
        this.renderer = new ParallaxRenderer(context, null, true);
        setRenderer(this.renderer);
    }

    public void releaseResources() {
        if (this.renderer != null) {
            this.renderer.releaseResources();
        }
    }

    public void pauseRenderer() {
        // Pauses the GL thread as well as the renderer's own work.
        onPause();
        if (this.renderer != null) {
            this.renderer.onPause();
        }
    }

    public void resumeRenderer() {
        // The GL thread is resumed before the renderer's own resume work runs.
        onResume();
        if (this.renderer != null) {
            this.renderer.onResume();
        }
    }

    public void handleTouchEvent(MotionEvent event) {
        this.renderer.onTouchEvent(event);
    }

    public void refresh() {
        if (this.renderer != null) {
            this.renderer.refresh();
        }
    }

    public void requestScreenshot() {
        if (this.renderer != null) {
            // Passes false to the renderer's screenshot request.
            this.renderer.requestScreenshot(false);
        }
    }

    public void setLayersFilled(boolean isLayer1Filled, boolean isLayer2Filled, boolean isLayer3Filled) {
        if (this.renderer != null) {
            this.renderer.setLayersFilled(isLayer1Filled, isLayer2Filled, isLayer3Filled);
        }
    }

    public void setIsEditMode(boolean isEditMode) {
        if (this.renderer != null) {
            this.renderer.setIsEditMode(isEditMode);
        }
    }

    public void setOnSaveTextureFinishedListener(OnSaveTextureFinishedListener listener) {
        if (this.renderer != null) {
            this.renderer.setThumbnailCallback(listener);
        }
    }

    public void setOnThemeLoadedListener(OnThemeLoadedListener listener) {
        if (this.renderer != null) {
            this.renderer.setThemeListener(listener);
        }
    }
}
