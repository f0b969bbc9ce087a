/*
 * Hosts a live wallpaper whose engines each run a GLSurfaceView against the wallpaper surface,
 * driven by a ParallaxRenderer. The engine forwards visibility, scroll offsets, touches and
 * destruction to the renderer and the GL view, and keeps their pause and resume order.
 */
package com.prisanex.fourd.hd;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: each engine draws the current theme (current_theme_id) with a
 * ParallaxRenderer on the wallpaper surface.
 */
public class ParallaxWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    public class WallpaperEngine extends Engine {
        WallpaperSurfaceView surfaceView;
        ParallaxRenderer renderer;

        /**
         * A GLSurfaceView that renders into the wallpaper's surface instead of a window's.
         */
        class WallpaperSurfaceView extends GLSurfaceView {
            WallpaperSurfaceView(Context context) {
                super(context);
            }

            /**
             * GLSurfaceView registers its surface callbacks on the holder it gets here, so
             * returning the engine's holder makes the GL thread draw onto the wallpaper.
             */
            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            void onDestroy() {
                // The view is never attached to a window, so this call is what stops its GL
                // thread.
                super.onDetachedFromWindow();
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            surfaceView = new WallpaperSurfaceView(ParallaxWallpaperService.this);
            // GLSurfaceView requires the client version before setRenderer. Preserving the context
            // keeps uploaded textures and programs alive across pauses when the device allows it.
            surfaceView.setEGLContextClientVersion(2);
            surfaceView.setPreserveEGLContextOnPause(true);
            renderer = new ParallaxRenderer(ParallaxWallpaperService.this, this, false);
            surfaceView.setRenderer(renderer);
            setTouchEventsEnabled(true);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // The GL view resumes before the renderer and pauses after it, so the renderer is
            // paused while its thread still runs.
            if (visible) {
                surfaceView.onResume();
                renderer.onResume();
            } else {
                renderer.onPause();
                surfaceView.onPause();
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            renderer.onScroll(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            renderer.onTouchEvent(event);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            renderer.releaseResources();
            surfaceView.onDestroy();
        }
    }
}
