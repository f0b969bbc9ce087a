/*
 * Draws a tilt-driven parallax live wallpaper with OpenGL ES 2. Up to three image layers and an
 * optional overlay quad are moved, rotated and scaled every frame from smoothed device angles,
 * with rain, light, bubble, star and dust effects drawn between them. onSurfaceCreated builds the
 * effect objects and calls reloadTheme. Its background thread decodes the theme images and raises
 * themeLoadPending, and the next onDrawFrame builds the layers through loadSprites on the GL
 * thread. Angles come from the gyroscope listener, polled each frame, or from accelerometer
 * callbacks passed through a low-pass filter, and preference changes update cached flags or
 * restart the theme load.
 */
package com.prisanex.fourd.hd;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;

import app.sensor.rotation.BaseSensorListener;
import app.sensor.rotation.GyroRotationSensor;
import app.sensor.rotation.Quaternion;

import com.prisanex.fourd.hd.utils.WeatherState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.Timer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Parallax wallpaper renderer.
 *
 * <p>Rendering pipeline (per frame):</p>
 * <ol>
 *   <li>The gyroscope listener (or the filtered accelerometer in trails mode)
 *       delivers tilt angles.</li>
 *   <li>{@link #onDrawFrame} eases the current angles towards the target angles,
 *       then rotates / translates / scales each {@link ParallaxLayer} accordingly.</li>
 *   <li>Depending on the theme's FX mode, particle and light overlays are drawn
 *       between the layers.</li>
 * </ol>
 */
public class ParallaxRenderer implements GLSurfaceView.Renderer, SensorEventListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    // ─────────────────────────────────────────────────────────────────────────
    // Static state
    // ─────────────────────────────────────────────────────────────────────────

    /** How many depth layers are drawn per frame. */
    private static int maxLayers = 3;

    /** Target size used when decoding the theme bitmaps. */
    public static int screenSize;

    /** Global tick: drives every time-dependent effect (wobble, auto move). */
    private static float globalTime;

    /** Low-pass smoothing factor for the accelerometer filter. */
    static float smoothingFactor = 0.05f;

    // ─────────────────────────────────────────────────────────────────────────
    // Timing / frame pacing
    // ─────────────────────────────────────────────────────────────────────────

    private long frameTimeNow;       // System.currentTimeMillis() at the top of onDrawFrame
    /**
     * Because this is taken after the sleep, the next frameDelta counts only the time spent since
     * the previous sleep ended, not the sleep itself.
     */
    private long lastFrameTime;      // System.currentTimeMillis() after the frame pacing sleep
    /**
     * For example, if 10 ms passed since the last frame with trails off, onDrawFrame sleeps 5 ms.
     * This caps drawing at roughly 66 frames per second, or about 33 with trails on.
     */
    private int  frameDelay;         // Minimum ms per frame: 30 with trails, 15 without
    private long frameDelta;         // frameTimeNow - lastFrameTime
    /**
     * Updated on every touch event, not only on ACTION_DOWN. So an ACTION_DOWN within 200 ms of
     * any earlier event, a MOVE included, counts as the double tap.
     */
    private long lastTouchTime;      // Timestamp of last MotionEvent (for double-tap sensor restart)

    // ─────────────────────────────────────────────────────────────────────────
    // Theme flags
    // ─────────────────────────────────────────────────────────────────────────

    private boolean is4D;                     // Theme uses the 4D layer movement
    /**
     * Read only from the data file, where a value of 1 turns it on. loadSprites passes it to each
     * of the three image layers.
     */
    private boolean newShader;                // Theme uses the new layer shader

    // ─────────────────────────────────────────────────────────────────────────
    // Sensor / orientation state
    // ─────────────────────────────────────────────────────────────────────────

    // currentAngle  → what is actually applied to the scene this frame (smoothed)
    // targetAngle   → where the sensor says we want to be
    // rotationSpeed → step per frame used to close the gap
    private float currentAngleX, currentAngleY;
    /**
     * In gyroscope mode onDrawFrame rewrites these every frame from the listener. They are also
     * clamped to ±35, zeroed for a screenshot, and handed to every layer draw call.
     */
    private float targetAngleX,  targetAngleY;
    /**
     * Recomputed every frame as a fixed fraction of the remaining gap, so the easing slows down as
     * the current angle closes in on the target.
     */
    private float rotationSpeedX, rotationSpeedY;

    /**
     * In trails mode the current angle is this baseline minus the filtered reading. filterSensor
     * captures the baseline again whenever onSurfaceChanged clears sensorInitialized.
     */
    private float initialSensorX, initialSensorY; // First accelerometer reading after a surface change

    private float wobbleX;           // Horizontal auto-move oscillation: sin(globalTime/2)*1.8
    private float wobbleY;           // Vertical auto-move oscillation: cos(globalTime/2)*1.5
    /**
     * sin(globalTime) lies in [-1, 1] and is divided per layer: 28.5 for the loading quad, 18 for
     * the backdrop, 8.5 for the middle layer and 5 for the front layers. At 1, the top layer's
     * scale therefore gains 0.2 while the backdrop gains about 0.056.
     */
    private float idleWobble;        // Oscillation added to every layer's scale

    /**
     * Set in onSurfaceChanged when width exceeds height. It swaps which sensor axis drives X and
     * Y, adds sizeBoost, and turns off the scroll shift.
     */
    private boolean isLandscape;

    boolean sensorInitialized = false;          // Baseline of the accelerometer filter was captured
    /**
     * Starts as zeros, so the filtered values climb from zero by 5% of the gap on each reading.
     */
    float[] lastSensorValues = new float[3];    // Low-pass filter state

    private SensorManager sensorManager;
    /**
     * Created in onResume only when a gyroscope exists, and again on a double tap. onDrawFrame
     * polls it instead of receiving callbacks.
     */
    private BaseSensorListener gyroListener;
    /**
     * Filled by copyOrientation each frame, while the Euler angles actually used are read into
     * sensorRotation.
     */
    private final Quaternion orientationData = new Quaternion();
    float[] sensorRotation = new float[4];      // Euler angles delivered by the gyroscope listener

    private float[] accelValues = new float[3];     // Last accelerometer reading
    private float[] magnetValues = new float[3];    // Last magnetometer reading
    private float[] rotationMatrix = new float[9];  // 3×3 rotation matrix, starts as identity
    private float[] tiltValues = new float[3];

    /**
     * Set by onResume. The first frame that has a layers array zeroes the current angles, so
     * easing starts from the centre after a resume.
     */
    boolean needsAngleReset = true;   // Resets the current angles on the next frame
    /**
     * Decided once in the constructor. It selects the gyroscope listener or accelerometer
     * registration in onResume and onPause, whether the easing step runs, and the moveSpeed
     * formula.
     */
    boolean hasGyroscope;             // Runtime detection

    // ─────────────────────────────────────────────────────────────────────────
    // Scroll / camera
    // ─────────────────────────────────────────────────────────────────────────

    private float scrollOffset;       // Last X offset passed to onScroll
    /**
     * Nothing in this class sets it back to false. Once armed, it keeps scroll shifting possible
     * and moves the backdrop eye from z -3 to z -5 in setOrthoProjection.
     */
    private boolean hasTouchScroll;   // Becomes true once a scroll offset other than 0 or 0.5 arrives
    /**
     * Recomputed per layer with a different divisor each. With scrollOffset 0 it is 0.5 for the
     * backdrop and 0.575 for the middle and top layers; with scrollOffset 1 it is -0.5125, about
     * -0.492 and -0.55.
     */
    private float cameraShift;        // Horizontal offset of the current layer derived from scrollOffset
    private float sizeBoost;          // Extra layer scale in landscape
    private float projectionOffset;   // Widens the orthographic projection
    /**
     * Width over height of back.jpg, set in loadThemeBitmaps. It picks the horizontal extent of
     * the backdrop's orthographic projection.
     */
    private double aspectRatio;       // Aspect ratio of back.jpg

    // ─────────────────────────────────────────────────────────────────────────
    // Layer rendering
    // ─────────────────────────────────────────────────────────────────────────

    private final int layerCount = 5;
    /**
     * reloadTheme swaps in a fresh empty array of layerCount slots. Slots 0–2 are filled by
     * loadSprites with the image layers, and slot 3 only by the ray, flare and neon modes.
     */
    private ParallaxLayer[] layers;          // All depth layers (index 3 holds the FX overlay)
    private ParallaxLayer currentLayer;      // The layer currently being drawn
    private ParallaxLayer loadingLayer;      // Quad shown while the theme is loading
    /**
     * False from reloadTheme until the end of loadSprites. Meanwhile onDrawFrame shows the loading
     * quad, outside preview, instead of the stack.
     */
    private boolean layersReady;             // Layers were created and can be drawn

    /**
     * Raised by the background decode in loadLoadingBitmap. onDrawFrame then builds the quad on
     * the GL thread, and loadingLayerCreated keeps that to once.
     */
    private boolean loadingBitmapReady;
    private boolean loadingLayerCreated;
    private Bitmap loadingBitmap;

    // ── Per-theme artwork textures (loaded on a background thread) ───────────
    Bitmap backBitmap = null;    // back.jpg   → backdrop layer
    Bitmap middleBitmap = null;  // middle.png → middle layer
    Bitmap topBitmap = null;     // top.png    → top layer

    // ── Per-theme mask textures ──────────────────────────────────────────────
    Bitmap data1Bitmap = null;   // data1 → backdrop mask
    Bitmap data2Bitmap = null;   // data2 → middle mask
    Bitmap data3Bitmap = null;   // data3 → top mask

    private SearchResult spriteData;   // Deserialised theme data file

    /**
     * Taken from the data file, or from the last two characters of a file name in the legacy
     * "name" folder. The backdrop always draws with mode 0.
     */
    private int blendMode;             // Blend mode for layer 1 (middle.png)
    private int blendMode2;            // Blend mode for layer 2 (top.png)
    private int blendModeCurrent;      // Blend mode used by the layer being drawn

    /**
     * After loadSprites each mask mode is at least its minimum. For example, a file value of 500
     * with bgColor 200 becomes 500 − (−10 × 18) = 680, while with bgColor 250 it would compute
     * −220 and is raised back to 500.
     */
    private int mask1Min;              // Mask modes as read from the data file; lower bound after scaling
    private int mask2Min;
    private int mask3Min;
    private int mask1Mode;             // mask1 == back.jpg
    private int mask2Mode;             // mask2 == middle.png
    private int mask3Mode;             // mask3 == top.png

    /**
     * Multiplied with moveSpeed to form a divisor, so a larger factor means less movement. When
     * the file leaves them at 0, the defaults are 0.55 or 0.95 for layer 1, 1.3 or 1.9 for layer
     * 2, and 4.5 for layer 3.
     */
    private float layer1MoveFactor;    // Per-layer translation divisor used by 4D themes
    private float layer2MoveFactor;
    private float layer3MoveFactor;

    // 1=rain, 2=slow rain, 3=light, 4=light+stars, 5=bubbles+ray, 6/7=ray, 8=flare, 9=neon+dust
    private int specialFxMode;

    // ─────────────────────────────────────────────────────────────────────────
    // Matrices / GL state
    // ─────────────────────────────────────────────────────────────────────────
    private final float[] modelViewMatrix  = new float[16];  // projectionMatrix * viewMatrix (rebuilt per layer)
    private final float[] projectionMatrix = new float[16];  // Ortho or frustum projection
    private final float[] viewMatrix       = new float[16];  // Camera LookAt
    private float[] layerMatrix = new float[16];             // Per-layer model transform
    private float[] savedMatrix = new float[16];             // Copy of modelViewMatrix before the layer transform
    /**
     * Captured in onSurfaceChanged and later handed to each layer's release in releaseResources.
     */
    private GL10 gl;
    private int surfaceWidth;
    private int surfaceHeight;

    // ─────────────────────────────────────────────────────────────────────────
    // Effects
    // ─────────────────────────────────────────────────────────────────────────
    private WeatherRenderer rainLayerA;
    private WeatherRenderer rainLayerB;
    private WeatherRenderer slowRainLayerB;
    private WeatherRenderer bubblesLayerB;
    private WeatherRenderer bubblesLayerA;
    private WeatherRenderer slowRainLayerA;
    private WeatherRenderer starsEmitter;
    /**
     * onTouchEvent subtracts this from the current nanoTime to give the stars emitter a spawn time
     * in seconds on the same origin it was built with.
     */
    private long starsStartTime;     // System.nanoTime() the stars emitter was created with
    private LightFx lightFx;
    private RainSplashEmitter rainSplashEmitter;
    private WeatherRenderer dustLayerB;
    private WeatherRenderer dustLayerA;
    private DustEmitter dustLayerC;

    // ─────────────────────────────────────────────────────────────────────────
    // Misc state
    // ─────────────────────────────────────────────────────────────────────────
    private File nameFile;   // Legacy "name" folder, encodes the blend modes in its file name
    private File fxFile;     // Legacy "fx" folder, encodes the FX mode in its file name
    private String themeDir; // Full path of the active theme 'parallax/id' directory
    /**
     * Read from preferences in loadThemeBitmaps, using current_preview_id in preview. It builds
     * every theme path and is passed to every ParallaxLayer.
     */
    private int themeId;

    /**
     * Must be set before a screenshot is requested, since saveThumbnail calls it without checking
     * for null.
     */
    private OnSaveTextureFinishedListener thumbnailCallback;
    /**
     * Checked for null in loadSprites; when set, it is called once per completed theme build.
     */
    private OnThemeLoadedListener themeListener;

    private boolean screenshotPending;   // Triggers one thumbnail capture at the end of the next frame
    /**
     * Set by every reload trigger and cleared at the top of the next frame.
     */
    private boolean needsReload;
    private boolean themeLoadPending;    // Set after bitmaps load → triggers loadSprites() next frame
    /**
     * When true, the legacy path ignores the fx folder and takes the FX mode from the
     * current_theme_fx_mode preference.
     */
    private boolean fxDisabled;          // Ignore the legacy fx folder
    /**
     * Read only when loadThemeBitmaps runs, so changes take effect on the next reloadTheme.
     */
    private boolean isEditMode;          // Editor preview: only the layers marked filled are loaded
    private boolean layer1Filled, layer2Filled, layer3Filled;

    private SharedPreferences prefs = null;
    float moveSpeed = 0;                 // Divisor for the sensor driven translation

    Context context;
    /**
     * A preview renderer never builds the loading quad and reads its theme from
     * current_preview_id.
     */
    private final boolean isPreview;
    /**
     * Only used to call notifyColorsChanged, and only on API 27 and above.
     */
    private final ParallaxWallpaperService.WallpaperEngine engine;

    // ─────────────────────────────────────────────────────────────────────────
    // User preferences cached from SharedPreferences
    // ─────────────────────────────────────────────────────────────────────────
    private boolean trailsEnabled;     // Accelerometer low-pass mode
    private boolean invertEnabled;     // Flip the tilt direction
    private boolean autoMove;          // Automatic panning
    private boolean cameraReset;       // Zoom wobble after resume
    private boolean scrollEnabled;     // Apply horizontal offset on scroll inputs
    /**
     * Defaults to 200. It feeds moveSpeed, the mask-mode scaling and the layer scale offset in
     * loadSprites, so changing it reloads the theme.
     */
    private int bgColor;
    private int fgColor;

    public ParallaxRenderer(Context context, ParallaxWallpaperService.WallpaperEngine engine, boolean isPreview) {
        new Timer();
        this.context = context;
        this.isPreview = isPreview;
        this.engine = engine;

        this.tiltValues[0] = 0.0F;
        this.tiltValues[1] = 0.0F;
        this.tiltValues[2] = 0.0F;

        // Identity matrix — gives zero initial rotation
        this.rotationMatrix[0] = 1.0F; this.rotationMatrix[1] = 0.0F; this.rotationMatrix[2] = 0.0F;
        this.rotationMatrix[3] = 0.0F; this.rotationMatrix[4] = 1.0F; this.rotationMatrix[5] = 0.0F;
        this.rotationMatrix[6] = 0.0F; this.rotationMatrix[7] = 0.0F; this.rotationMatrix[8] = 1.0F;
        // Allocated here, so the layers != null check in onDrawFrame passes even before any theme
        // has loaded.
        this.layers = new ParallaxLayer[layerCount];
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a gyroscope, which makes the renderer
        // fall back to the accelerometer.
        this.hasGyroscope = (this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        this.prefs = sp;
        // Registered for this renderer's lifetime; releaseResources unregisters it before freeing
        // layers.
        sp.registerOnSharedPreferenceChangeListener(this);

        // Start-up defaults: trails and invert off, camera reset and scrolling on, and both
        // colours 200.
        this.trailsEnabled   = sp.getBoolean("trailsPref2", false);
        this.invertEnabled   = sp.getBoolean("invert", false);
        this.autoMove        = sp.getBoolean("autoMove", false);
        this.cameraReset     = sp.getBoolean("cameraReset", true);
        this.scrollEnabled   = sp.getBoolean("scrollEnabled2", true);
        sp.getBoolean("reset", false);
        this.bgColor         = sp.getInt("bgColorPref", 200);
        this.fgColor         = sp.getInt("fgColorPref", 200);
        sp.getBoolean("force_dark", false);
        // Tells the wallpaper engine to recompute its colours once the cached preferences are in
        // place.
        updateWallpaperColors();
    }

    private void saveThumbnail(int w, int h) {
        // Reads back the frame just drawn, turns it into a Bitmap and stores it as the theme's
        // thumb.jpg. onDrawFrame calls it after all drawing, so the pixels match that frame.
        int[] pixels = new int[h * w];
        int[] flipped = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(pixels);
        ((Buffer) ib).position(0);
        // glReadPixels fills rows from the bottom of the surface upward, which is why each row is
        // written mirrored into flipped.
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
        int i = 0, j = 0;
        // i and j always advance together, so source row i lands in row h−1−i; with h = 4, row 0
        // becomes row 3.
        while (i < h) {
            for (int k = 0; k < w; k++) {
                int pix = pixels[i * w + k];
                // RGBA from GL → ARGB for Bitmap: swap red and blue, flip vertically
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0x00ff0000;
                int pag = (pix & 0xff00ff00);
                // Swaps the byte in bits 0–7 with the byte in bits 16–23 and keeps the other two.
                // For example, 0xFF112233 becomes 0xFF332211.
                flipped[(h - j - 1) * w + k] = pag | pr | pb;
            }
            i++;
            j++;
        }
        Bitmap bmp = Bitmap.createBitmap(flipped, w, h, Bitmap.Config.ARGB_8888);
        // Written inside the same theme folder the images were loaded from.
        File file = new File(context.getExternalFilesDir(null) +
                "/parallax/" + themeId + "/thumb.jpg");
        try (OutputStream fout = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fout);
            fout.flush();
            bmp.recycle();
        } catch (Exception e) { }
        // The callback runs after the try block, so it is reached whether or not the JPEG write
        // succeeded.
        thumbnailCallback.onSaveTextureFinished(file);
    }

    private void setOrthoProjection(boolean back, int mode) {
        // Mode 0 fits the horizontal extent to the backdrop image; mode 1 is a fixed [-1, 1]
        // square that effects use to draw screen-fixed.
        if (mode == 0) {
            // The horizontal extent depends on the aspect ratio of back.jpg
            if (aspectRatio >= 1.3) {
                // The branches widen the view as the image gets narrower. A 1080×1920 back.jpg has
                // ratio 0.5625 and takes the ±0.95 branch.
                Matrix.orthoM(projectionMatrix, 0, -0.35f - projectionOffset, 0.35f, -1.0f, 1.0f, 0.01f, 10000f);
            } else if (aspectRatio >= 1.0) {
                Matrix.orthoM(projectionMatrix, 0, -0.5f - projectionOffset, 0.5f, -1.0f, 1.0f, 0.01f, 10000f);
            } else if (aspectRatio >= 0.9) {
                Matrix.orthoM(projectionMatrix, 0, -0.575f - projectionOffset, projectionOffset + 0.575f, -1.0f, 1.0f, 0.01f, 10000f);
            } else if (aspectRatio >= 0.71) {
                Matrix.orthoM(projectionMatrix, 0, -0.65f - projectionOffset, projectionOffset + 0.65f, -1.0f, 1.0f, 0.01f, 10000f);
            } else if (aspectRatio >= 0.65) {
                Matrix.orthoM(projectionMatrix, 0, -0.75f - projectionOffset, projectionOffset + 0.75f, -1.0f, 1.0f, 0.01f, 10000f);
            } else if (aspectRatio >= 0.6) {
                Matrix.orthoM(projectionMatrix, 0, -0.85f - projectionOffset, projectionOffset + 0.85f, -1.0f, 1.0f, 0.01f, 10000f);
            } else if (aspectRatio >= 0.55) {
                Matrix.orthoM(projectionMatrix, 0, -0.95f - projectionOffset, projectionOffset + 0.95f, -1.0f, 1.0f, 0.01f, 10000f);
            } else if (aspectRatio >= 0.45) {
                Matrix.orthoM(projectionMatrix, 0, -1.0f - projectionOffset, projectionOffset + 1.0f, -1.0f, 1.0f, 0.01f, 10000f);
            } else {
                // Ratios under 0.45 fall back to the same ±1 extent that mode 1 uses.
                Matrix.orthoM(projectionMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, 0.01f, 10000f);
            }
        } else {
            Matrix.orthoM(projectionMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, 0.01f, 10000f);
        }
        // Under an orthographic projection the eye distance does not change the quad's size on
        // screen; it only sets where the quad sits inside the 0.01–10000 depth range.
        if (back && hasTouchScroll) {
            Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, -5.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        } else {
            Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, -3.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        }
        // Callers either use this directly, as the screen-fixed effects do, or multiply it by
        // layerMatrix.
        Matrix.multiplyMM(modelViewMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    }

    /**
     * Frustum projection used by the middle and top layers.
     * Eye is placed 3.2 z-units from the quad; near=3.1, far=7.
     */
    private void setFrustumProjection() {
        // The ratio is width over height; a 1080×2400 surface gives 0.45, so the near plane spans
        // ±0.45 by ±1.
        final float ratio = (float) surfaceWidth / surfaceHeight;
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1.0f, 1.0f, 3.1f, 7.0f);
        // The eye is 3.2 units from the quad at the origin, just beyond the 3.1 near plane. At
        // that depth the visible half-height is 3.2 / 3.1 ≈ 1.03.
        Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, -3.2f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        Matrix.multiplyMM(modelViewMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    }

    private void setAutoMove(boolean value) {
        autoMove = value;
    }

    private void setBgColor(int value) {
        bgColor = value;
        // Update movement speed based on settings
        updateMoveSpeed();
        // A reload is needed because loadSprites reads bgColor for mask scaling and layer scale,
        // not only moveSpeed.
        needsReload = true;
        reloadTheme();
    }

    private void setThemeId(int value) {
        themeId = value;
    }

    private void setCameraReset(boolean value) {
        cameraReset = value;
    }

    private void applyForceDark(boolean forceDark) {
        updateWallpaperColors();
    }

    private void setFgColor(int value) {
        fgColor = value;
        // Update move speed
        updateMoveSpeed();
    }

    private void setHideApp(boolean value) {
        // if value == TRUE  -> disable the "OpenActivity" component
        // if value == FALSE -> enable the "OpenActivity" component
        if (value) {
            // Disabling OpenActivity hides its launcher entry. DONT_KILL_APP keeps the running
            // process, and with it this wallpaper, alive during the switch.
            ComponentName componentName = new ComponentName(context, OpenActivity.class);
            context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } else {
            ComponentName componentName = new ComponentName(context, OpenActivity.class);
            context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    private void setInvert(boolean value) {
        invertEnabled = value;
    }

    private void setScrollEnabled(boolean value) {
        // Zeroing here takes effect at once; onDrawFrame also forces the shift to zero while
        // scrolling is off.
        scrollEnabled = value;
        if (!value)
            cameraShift = 0;
    }

    private void setTrailsEnabled(boolean value) {
        trailsEnabled = value;
    }

    public static float dpToPx(float dp, Context context){
        // densityDpi / 160 is the scale from dp to pixels; at 480 dpi, 10 dp gives 30 px.
        float density = context.getResources().getDisplayMetrics().densityDpi/160f;
        return dp * density;
    }

    private void loadLoadingBitmap() {
        // Runs on the decoding thread; the GL thread sees loadingBitmapReady and builds the quad
        // from this bitmap.
        loadingBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading);
        loadingBitmapReady = true;
    }

    private void createLoadingLayer() {
        // initializes the loading layer
        loadingLayer = new ParallaxLayer(themeId, 0, 0, 0.2f, 0.2f, loadingBitmap, null, 0);
        loadingBitmap.recycle();
        loadingLayerCreated = true;
    }

    public void onScroll(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
        // The offset is always stored. Values of exactly 0 or 0.5 do not arm touch scrolling; the
        // first other value does.
        scrollOffset = xOffset;
        if (hasTouchScroll || xOffset == 0.0f || xOffset == 0.5f) {
            return;
        }
        hasTouchScroll = true;
    }

    public void onPause() {
        // Stops the active sensor
        if (!hasGyroscope) {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        } else {
            if (gyroListener != null) {
                gyroListener.stop();
            }
        }
    }

    public void onResume() {
        // Each resume recentres the angles, starts the matching sensor source, and rewinds
        // globalTime. A new GyroRotationSensor is created every time rather than the old one being
        // restarted.
        needsAngleReset = true;
        if (!hasGyroscope) {
            registerSensor();
        }
        else {
            gyroListener = new GyroRotationSensor(sensorManager, false);
            gyroListener.start();
        }
        // With camera reset on, rewinding to 97.5 gives a short zoom wobble. Each frame adds 0.006
        // + 0.005, so reaching 99 takes about 137 frames, at least 2 s at 15 ms pacing.
        resetTime();
    }

    public void onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (starsEmitter != null) {
                // Seconds since the emitter was created; every move event spawns three batches of
                // 5 particles at that time.
                float starsTime = (System.nanoTime() - starsStartTime) / 1000000000.0f;
                starsEmitter.spawnParticles(starsTime, 5);
                starsEmitter.spawnParticles(starsTime, 5);
                starsEmitter.spawnParticles(starsTime, 5);
            }
        }
        // A double tap restarts the gyroscope listener
        if (event.getAction() == MotionEvent.ACTION_DOWN && System.currentTimeMillis() - lastTouchTime < 200L) {
            if (gyroListener != null) {
                gyroListener.stop();
            }
            // The old listener is stopped before it is replaced, so only one delivers
            // orientations.
            gyroListener = new GyroRotationSensor(sensorManager, false);
            gyroListener.start();
        }
        lastTouchTime = System.currentTimeMillis();
    }

    public void releaseResources() {
        // releases the layers and recycles all bitmaps
        if (prefs != null) {
            // Unregistered first so a late preference change cannot start reloadTheme while
            // resources are being freed.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        Thread destroyMaps = new Thread(new Runnable() {
            @Override
            public void run() {
                if (layers != null) {
                    for (int i = 0; i < layers.length; i++) {
                        if (layers[i] != null) {
                            // Releases each built layer with the GL object captured in
                            // onSurfaceChanged.
                            layers[i].release(gl);
                        }
                    }
                }
                if (backBitmap != null && !backBitmap.isRecycled())
                    backBitmap.recycle();
                if (middleBitmap != null && !middleBitmap.isRecycled())
                    middleBitmap.recycle();
                if (topBitmap != null && !topBitmap.isRecycled())
                    topBitmap.recycle();
                if (data1Bitmap != null && !data1Bitmap.isRecycled())
                    data1Bitmap.recycle();
                if (data2Bitmap != null && !data2Bitmap.isRecycled())
                    data2Bitmap.recycle();
                if (data3Bitmap != null && !data3Bitmap.isRecycled())
                    data3Bitmap.recycle();
            }
        });
        destroyMaps.start();
    }

    public void refresh() {
        // Same path as a colour or theme change: the frame flag is set and a new background decode
        // starts.
        needsReload = true;
        reloadTheme();
    }

    public void resetTime() {
        // 97.5 sits just below the 99 threshold that ends the camera-reset wobble in onDrawFrame.
        globalTime = 97.5f;
    }

    public void requestScreenshot(boolean requestScreenshot) {
        // The thumbnail is captured at the end of the next frame, then the flag is cleared
        screenshotPending = true;
    }

    public void setIsEditMode(boolean isEditMode) {
        // Read by loadThemeBitmaps, so it takes effect on the next reloadTheme.
        this.isEditMode = isEditMode;
    }

    public void setLayersFilled(boolean layer1Filled, boolean layer2Filled, boolean layer3Filled) {
        // With edit mode on, a layer whose flag is false is not decoded, and loadSprites builds it
        // without an image.
        this.layer1Filled = layer1Filled;
        this.layer2Filled = layer2Filled;
        this.layer3Filled = layer3Filled;
    }

    public void setFxDisabled(boolean fxDisabled) {
        this.fxDisabled = fxDisabled;
    }

    public void onSurfaceSettingsChanged(boolean scrollEnabled, boolean autoMove, boolean cameraReset) {
    }

    public void updateMoveSpeed() {
        // Define the speed in which the wallpaper will move
        if (!hasGyroscope) {
            // The value is a divisor for sensor-driven translation, so a larger moveSpeed means a
            // smaller shift. Without a gyroscope it is fixed at 40.
            moveSpeed = 40.0f;
        } else {
            // bgColor 200 gives 195 and bgColor 300 gives 65. At 35° the backdrop then moves 35 /
            // (1.05 × 195) ≈ 0.171 units.
            moveSpeed = (350 - bgColor) * 1.3f;
        }
    }

    public void setThumbnailCallback(OnSaveTextureFinishedListener callback) {
        thumbnailCallback = callback;
    }

    public void setThemeListener(OnThemeLoadedListener callback) {
        themeListener = callback;
    }

    public void filterSensor(SensorEvent event) {
        // Accelerometer filter used in trails mode
        if (!trailsEnabled) {
            return;
        }
        if (event == null) {
            return;
        }
        if (lastSensorValues == null) {
            return;
        }
        // The first reading after a surface change becomes the zero point for both axes.
        if (!sensorInitialized) {
            initialSensorX = event.values[0];
            initialSensorY = event.values[1];
            sensorInitialized = true;
        }
        // lowPass updates lastSensorValues in place and returns the same array, so the filter
        // state carries across readings.
        float[] filtered_values = lowPass(event.values, lastSensorValues);
        lastSensorValues = filtered_values;
        // Allows support for both landscape and portrait orientation
        if (invertEnabled) {
            if (!isLandscape) {
                currentAngleX = initialSensorX - filtered_values[0];
                currentAngleY = initialSensorY - filtered_values[1];
            } else {
                currentAngleY = initialSensorX - filtered_values[0];
                currentAngleX = -initialSensorY + filtered_values[1];
            }
        } else {
            if (isLandscape) {
                currentAngleX = initialSensorX - filtered_values[0];
                currentAngleY = initialSensorY - filtered_values[1];
            } else {
                currentAngleY = initialSensorX - filtered_values[0];
                currentAngleX = initialSensorY - filtered_values[1];
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Each frame contains: background colour, loading-layer quad, and the parallax layer stack.
     *
     * <p>Also handles pending actions in the same frame (theme sprite creation,
     * thumbnail capture) so they run on the GL thread.</p>
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Every frame starts from a cleared black colour and depth buffer, with the stack drawn
        // from the back forward.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Builds the loading quad on the GL thread once the decoding thread has flagged its
        // bitmap.
        if (!isPreview && loadingBitmapReady && !loadingLayerCreated)
            createLoadingLayer();
        // Cleared here, without other effect; the reload itself is driven by themeLoadPending.
        if (needsReload) {
            needsReload = false;
        }
        // loadSprites runs here so the layers are built on the GL thread after the background
        // decode finishes.
        if (themeLoadPending) {
            // Theme bitmaps are decoded, create the layers and special effects
            loadSprites();
            themeLoadPending = false;
        }
        // Frame pacing
        frameTimeNow = System.currentTimeMillis();
        // For example, 8 ms after the previous frame in trails mode, the thread sleeps 22 ms.
        frameDelta = frameTimeNow - lastFrameTime;
        if (trailsEnabled) {
            frameDelay = 30;
        } else {
            frameDelay = 15;
        }
        try {
            if (frameDelta < frameDelay) {
                Thread.sleep(frameDelay - frameDelta);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Taken after the sleep so the next frame's delta excludes it.
        lastFrameTime = System.currentTimeMillis();
        // Loading quad while the layers are not ready
        if (loadingLayer != null && !layersReady && !isPreview) {
            // The quad is scaled to 0.2 plus idleWobble / 28.5, so at wobble 1 it reaches about
            // 0.235.
            Matrix.multiplyMM(modelViewMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
            Matrix.setIdentityM(layerMatrix, 0);
            setFrustumProjection();
            Matrix.scaleM(layerMatrix, 0, loadingLayer.scaleX + idleWobble / 28.5f,
                    loadingLayer.scaleY + idleWobble / 28.5f, 1.0f);
            savedMatrix = modelViewMatrix.clone();
            Matrix.multiplyMM(modelViewMatrix, 0, savedMatrix, 0, layerMatrix, 0);
            loadingLayer.draw(modelViewMatrix, 0, 0f, 0f);
        }
        // The tick grows 0.006 per frame and wraps to 0 after 179. Going from 97.5 to the wrap
        // takes about 13,600 frames without other increments.
        if (layers != null) {
            if (globalTime < 179.0f) {
                globalTime += 0.006f;
            } else {
                globalTime = 0f;
            }
            // Recentring happens before the new target is read, so easing restarts from 0.
            if (needsAngleReset) {
                needsAngleReset = false;
                currentAngleX = 0.0f;
                currentAngleY = 0.0f;
            }
            // Read the gyroscope orientation
            if (gyroListener != null) {
                // The angles are polled here each frame; nothing is pushed to the renderer by the
                // gyroscope.
                gyroListener.copyOrientation(orientationData);
                gyroListener.getOrientation(sensorRotation);
                if (invertEnabled) {
                    if (isLandscape) {
                        // 57.29578 is 180/π, turning the listener's radians into degrees, so the
                        // ±35 clamp below is in degrees. Landscape and invert decide which axis
                        // feeds X and Y.
                        targetAngleX = sensorRotation[1] * 57.29578f;
                        targetAngleY = sensorRotation[2] * 57.29578f;
                    } else {
                        targetAngleX = sensorRotation[2] * 57.29578f;
                        targetAngleY = sensorRotation[1] * 57.29578f;
                    }
                } else {
                    if (isLandscape) {
                        targetAngleX = -(sensorRotation[2] * 57.29578f);
                        targetAngleY = sensorRotation[1] * 57.29578f;
                    } else {
                        targetAngleX = sensorRotation[1] * 57.29578f;
                        targetAngleY = sensorRotation[2] * 57.29578f;
                    }
                }
            }
            // Ease the current angle towards the target angle
            if (hasGyroscope) {
                if (trailsEnabled) {
                    // Each frame closes the gap by 1/2.9 (about 34%) in trails mode, or 1/1.8
                    // (about 56%) otherwise. With target 20 and current 0 and trails off, the
                    // current angle goes to 11.11, then 16.05, then about 18.2.
                    rotationSpeedX = Math.abs(targetAngleX - currentAngleX) / 2.9f;
                    rotationSpeedY = Math.abs(targetAngleY - currentAngleY) / 2.9f;
                } else {
                    rotationSpeedX = Math.abs(targetAngleX - currentAngleX) / 1.8f;
                    rotationSpeedY = Math.abs(targetAngleY - currentAngleY) / 1.8f;
                }
                // Because the step is a fraction of the gap, each test passes whenever any gap
                // remains, so each axis moves every frame until it reaches the target.
                if (currentAngleY < targetAngleY - rotationSpeedY) {
                    currentAngleY += rotationSpeedY;
                }
                if (currentAngleY > targetAngleY + rotationSpeedY) {
                    currentAngleY -= rotationSpeedY;
                }
                if (currentAngleX < targetAngleX - rotationSpeedX) {
                    currentAngleX += rotationSpeedX;
                }
                if (currentAngleX > targetAngleX + rotationSpeedX) {
                    currentAngleX -= rotationSpeedX;
                }
            }
            // Limits the shifting when the angle is too high
            if (currentAngleX < -35.0f) {
                // The target is clamped too, so the next easing step does not head back past ±35
                // before the gyroscope rewrites it.
                currentAngleX = -35.0f;
                targetAngleX = -35.0f;
            }
            if (currentAngleX > 35.0f) {
                currentAngleX = 35.0f;
                targetAngleX = 35.0f;
            }
            if (currentAngleY < -35.0f) {
                currentAngleY = -35.0f;
                targetAngleY = -35.0f;
            }
            if (currentAngleY > 35.0f) {
                currentAngleY = 35.0f;
                targetAngleY = 35.0f;
            }
            // The thumbnail is taken with a centered view
            if (screenshotPending) {
                // Centring both current and target keeps the easing from moving the view away from
                // centre in the captured frame.
                currentAngleY = 0.0f;
                currentAngleX = 0.0f;
                targetAngleX = 0.0f;
                targetAngleY = 0.0f;
            }
            // Auto move applies only with trails off. Camera reset alone drives the zoom wobble,
            // and with neither the wobble and tick are zeroed.
            if ((autoMove && !trailsEnabled) || cameraReset) {
                // Once globalTime passes 99 without auto move, idleWobble is no longer updated and
                // keeps its last value. After the tick wraps at 179 the wobble resumes.
                if (autoMove || globalTime < 99.0f) {
                    globalTime = globalTime + 0.005f;
                    if (autoMove) {
                        // The offsets are added after the ±35 clamp, so a frame can draw up to
                        // 7.2° past the limit on X and 7.5° on Y.
                        wobbleX = (float) (Math.sin(globalTime / 2.0f) * 1.8f);
                        wobbleY = (float) (Math.cos(globalTime / 2.0f) * 1.5);
                        currentAngleY = currentAngleY + wobbleY * 5;
                        targetAngleY = targetAngleY + wobbleY * 5;
                        currentAngleX = currentAngleX + wobbleX * 4;
                        targetAngleX = targetAngleX + wobbleX * 4;
                    } else {
                        idleWobble = (float) Math.sin(globalTime);
                    }
                }
            } else {
                idleWobble = 0.0f;
                globalTime = 0.0f;
            }

            if (layersReady) {
                // maxLayers comes from the data file and defaults to 3. Being static, it is shared
                // by every renderer instance, preview included.
                for (int i = 0; i < maxLayers; i++) {
                    currentLayer = layers[i];
                    if (currentLayer != null) {
                        // Middle and top layers use their theme blend modes, and the backdrop
                        // always uses 0.
                        if (i == 1) {
                            blendModeCurrent = blendMode;
                        } else if (i == 2) {
                            blendModeCurrent = blendMode2;
                        } else {
                            blendModeCurrent = 0;
                        }
                        // This uses whatever projection the previous layer or effect left. Layers
                        // 0–2 replace it below, while index 3 keeps the one left by index 2.
                        Matrix.multiplyMM(modelViewMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
                        Matrix.setIdentityM(layerMatrix, 0);
                        // The shift is zeroed in landscape, with scrolling off, or before any real
                        // scroll offset has arrived; each layer branch below recomputes it.
                        if (!scrollEnabled || isLandscape) {
                            cameraShift = 0f;
                        }
                        if (!hasTouchScroll) {
                            cameraShift = 0f;
                        }
                        // Landscape enlarges every layer by 0.73 so the content still covers the
                        // wider surface.
                        if (isLandscape) {
                            sizeBoost = 0.73f;
                        } else {
                            sizeBoost = 0;
                        }
                        if (i == 0) {
                            // The backdrop is drawn orthographically with an extent fitted to
                            // back.jpg.
                            setOrthoProjection(true, 0);
                            // At the centre offset 0.5 this gives −0.00625, so the backdrop barely
                            // shifts. At offset 0 it gives 0.5.
                            if (scrollEnabled && hasTouchScroll && !isLandscape && !is4D) {
                                cameraShift = -scrollOffset + 0.5f - (scrollOffset / 80f);
                            } else {
                                cameraShift = 0f;
                            }
                            if (is4D) {
                                // 4D themes scale the shift per layer through layer1MoveFactor;
                                // other themes use a fixed 1.05, the largest shift of the three
                                // image layers.
                                Matrix.translateM(layerMatrix, 0, currentLayer.posX - cameraShift + currentAngleY / (moveSpeed * layer1MoveFactor), currentLayer.posY - currentAngleX / (moveSpeed * layer1MoveFactor), 0);
                            } else {
                                Matrix.translateM(layerMatrix, 0, currentLayer.posX - cameraShift + currentAngleY / (1.05f * moveSpeed), currentLayer.posY - currentAngleX / (moveSpeed * 1.05f), 0);
                            }
                            // Tilt only moves the backdrop; it is never rotated.
                            Matrix.scaleM(layerMatrix, 0, currentLayer.scaleX + sizeBoost + idleWobble / 18f, currentLayer.scaleY + sizeBoost + idleWobble / 18f, 1.0f);
                        }
                        if (i == 1) {
                            if (scrollEnabled && hasTouchScroll && !isLandscape && !is4D) {
                                cameraShift = 0.075f - scrollOffset + 0.5f - (scrollOffset / 15f);
                            } else {
                                cameraShift = 0f;
                            }
                            // The middle layer uses the perspective frustum, so rotation produces
                            // visible depth.
                            setFrustumProjection();
                            if (is4D) {
                                // A 35° tilt rotates the layer by 35 / 6.5 ≈ 5.4° about each axis.
                                Matrix.rotateM(layerMatrix, 0, currentAngleY / 6.5f, 0f, 1f, 0f);
                                Matrix.rotateM(layerMatrix, 0, currentAngleX / 6.5f, 1f, 0f, 0f);
                                Matrix.translateM(layerMatrix, 0, currentLayer.posX - cameraShift + currentAngleY / (moveSpeed * layer2MoveFactor), currentLayer.posY - currentAngleX / (moveSpeed * layer2MoveFactor), 0);
                            } else {
                                Matrix.translateM(layerMatrix, 0, currentLayer.posX - cameraShift + currentAngleY / (moveSpeed * 1.8f), currentLayer.posY - currentAngleX / (moveSpeed * 1.8f), 0);
                            }
                            Matrix.scaleM(layerMatrix, 0, currentLayer.scaleX + sizeBoost + idleWobble / 8.5f, currentLayer.scaleY + sizeBoost + idleWobble / 8.5f, 1.0f);
                        }
                        if (i == 2) {
                            // At offset 0.5 this is 0.0125, and at offset 0 it is 0.575.
                            if (scrollEnabled && hasTouchScroll && !isLandscape && !is4D) {
                                cameraShift = 0.075f - scrollOffset + 0.5f - (scrollOffset / 8f);
                            } else {
                                cameraShift = 0f;
                            }
                            setFrustumProjection();
                            if (is4D) {
                                Matrix.rotateM(layerMatrix, 0, currentAngleY / 6.5f, 0f, 1f, 0f);
                                Matrix.rotateM(layerMatrix, 0, currentAngleX / 6.5f, 1f, 0f, 0f);
                                // The signs are reversed relative to layers 0 and 1, so in 4D
                                // themes the top layer slides against the tilt while the deeper
                                // layers follow it.
                                Matrix.translateM(layerMatrix, 0, currentLayer.posX - cameraShift - currentAngleY / (moveSpeed * layer3MoveFactor), currentLayer.posY + currentAngleX / (moveSpeed * layer3MoveFactor), 0);
                            } else {
                                // Non-4D themes divide by 4.8 × moveSpeed, so the top layer moves
                                // about a fifth as far as the backdrop.
                                Matrix.translateM(layerMatrix, 0, currentLayer.posX - cameraShift + currentAngleY / (4.8f * moveSpeed), currentLayer.posY - currentAngleX / (moveSpeed * 4.8f), 0);
                            }
                            Matrix.scaleM(layerMatrix, 0, currentLayer.scaleX + sizeBoost + idleWobble / 5f, currentLayer.scaleY + sizeBoost + idleWobble / 5f, 1.0f);
                        }
                        if (i == 3) {
                            // Slot 3 only gets this transform when maxLayers exceeds 3; otherwise
                            // the FX branches draw it with other matrices.
                            if (scrollEnabled && hasTouchScroll && !isLandscape && !is4D) {
                                cameraShift = 0.075f - scrollOffset + 0.5f - (scrollOffset / 8f);
                            } else {
                                cameraShift = 0f;
                            }
                            // Rotation here is stronger, 35 / 3.5 = 10°, and the shift uses a 0.9
                            // divisor with reversed signs.
                            Matrix.rotateM(layerMatrix, 0, currentAngleY / 3.5f, 0f, 1f, 0f);
                            Matrix.rotateM(layerMatrix, 0, currentAngleX / 3.5f, 1f, 0f, 0f);
                            Matrix.translateM(layerMatrix, 0, currentLayer.posX - cameraShift - currentAngleY / (0.9f * moveSpeed), currentLayer.posY + currentAngleX / (moveSpeed * 0.9f), 0);
                            Matrix.scaleM(layerMatrix, 0, currentLayer.scaleX + sizeBoost + idleWobble / 5f, currentLayer.scaleY + sizeBoost + idleWobble / 5f, 1.0f);
                        }

                        // A copy is needed because multiplyMM's result must not share storage with
                        // its inputs.
                        savedMatrix = modelViewMatrix.clone();
                        Matrix.multiplyMM(modelViewMatrix, 0, savedMatrix, 0, layerMatrix, 0);

                        // Slot 3 is never drawn here, only by the FX branches below. Layers
                        // receive the target angles rather than the eased ones.
                        if (currentLayer != null && currentLayer.loaded && i != 3) {
                            currentLayer.draw(modelViewMatrix, blendModeCurrent, targetAngleX, targetAngleY);
                        }
                        if (this.specialFxMode == 1) {
                            // Rain A uses the backdrop's matrix and so moves with it. Its second
                            // argument, idleWobble × 3 + 5, stays within 2 to 8.
                            if (i == 0) {
                                rainLayerA.draw(modelViewMatrix, idleWobble * 3 + 5);
                            }
                            if (i == 2) {
                                // This replaces the top layer's matrix with the plain ±1 ortho, so
                                // rain B and the splashes stay fixed on screen in front of the top
                                // layer.
                                setOrthoProjection(true, 1);
                                rainLayerB.draw(modelViewMatrix, idleWobble * 5 + 5);
                                rainSplashEmitter.draw(modelViewMatrix);
                            }
                        }
                        if (this.specialFxMode == 2) {
                            if (i == 0) {
                                slowRainLayerA.draw(modelViewMatrix, idleWobble * 3 + 5);
                            }
                            if (i == 2) {
                                setOrthoProjection(true, 1);
                                slowRainLayerB.draw(modelViewMatrix, idleWobble * 5 + 5);
                                rainSplashEmitter.draw(modelViewMatrix);
                            }
                        }
                        // The light effect follows the backdrop's transform and is drawn just
                        // above it.
                        if (this.specialFxMode == 3 && i == 0) {
                            lightFx.draw(modelViewMatrix, idleWobble * 3 + 5);
                        }
                        if (this.specialFxMode == 4 && i == 0) {
                            // Mode 4 adds the touch-spawned stars to the light effect, both bound
                            // to the backdrop.
                            lightFx.draw(modelViewMatrix, idleWobble * 3 + 5);
                            starsEmitter.draw(modelViewMatrix, 0f);
                        }
                        if (this.specialFxMode == 5) {
                            if (i == 0) {
                                // One bubble field moves with the backdrop, while the other is
                                // drawn screen-fixed above the top layer.
                                bubblesLayerA.draw(modelViewMatrix, idleWobble * 1 + 2);
                            }
                            if (i == 2) {
                                setOrthoProjection(true, 1);
                                bubblesLayerB.draw(modelViewMatrix, idleWobble * 10 + 9);
                            }
                        }
                        // i >= 0 holds for every loop index, so the ray overlay is drawn after
                        // each layer with that layer's matrix, and screen-fixed after the top
                        // layer.
                        if (this.specialFxMode == 7 && i >= 0 && layers[3] != null) {
                            blendModeCurrent = 1;
                            if (i == 2) {
                                setOrthoProjection(true, 1);
                            }
                            layers[3].draw(modelViewMatrix, blendModeCurrent, targetAngleX, targetAngleY);
                        }
                        // Modes 5 and 6 draw the ray overlay only after index 2, and after index 3
                        // when maxLayers allows it.
                        if ((this.specialFxMode == 5 || this.specialFxMode == 6) && i > 1 && layers[3] != null) {
                            blendModeCurrent = 1;
                            layers[3].draw(modelViewMatrix, 1, targetAngleX, targetAngleY);
                        }

                        // The matrix becomes the fitted backdrop ortho times the current layer's
                        // transform. Each dust field then follows its layer's movement without
                        // perspective.
                        if (this.specialFxMode == 9) {
                            setOrthoProjection(true, 0);
                            savedMatrix = modelViewMatrix.clone();
                            Matrix.multiplyMM(modelViewMatrix, 0, savedMatrix, 0, layerMatrix, 0);
                            if (i == 0) {
                                dustLayerA.draw(modelViewMatrix, idleWobble * 3 + 1);
                            }
                            if (i == 2) {
                                dustLayerB.draw(modelViewMatrix, idleWobble * 10 + 30);
                                dustLayerC.draw(modelViewMatrix, idleWobble * 10 + 90);
                            }
                        }
                    }
                }

                // Drawn once after the stack, on top of the projection × view copy saved by the
                // last layer. A 35° Y target moves it 0.4375 left and shrinks it by the same
                // amount, while a 35° X target raises it 0.175.
                if (this.specialFxMode == 8 && layers != null && layers[3] != null) { // flare_fx
                    Matrix.multiplyMM(modelViewMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
                    Matrix.setIdentityM(layerMatrix, 0);
                    Matrix.translateM(layerMatrix, 0, -targetAngleY / 80f, targetAngleX / 200f, 0);
                    Matrix.scaleM(layerMatrix, 0, layers[3].scaleX - targetAngleY / 80f, layers[3].scaleY - targetAngleY / 80f, 1.0f);
                    Matrix.multiplyMM(modelViewMatrix, 0, savedMatrix, 0, layerMatrix, 0);
                    blendModeCurrent = 1;
                    layers[3].draw(modelViewMatrix, 1, targetAngleX, targetAngleY);
                }

                // The neon overlay is only scaled, by targetAngleY / 150, so 35° shrinks it by
                // about 0.233, and it stays centred.
                if (this.specialFxMode == 9 && layers != null && layers[3] != null) { // neon fx sizing
                    Matrix.multiplyMM(modelViewMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
                    Matrix.setIdentityM(layerMatrix, 0);
                    Matrix.scaleM(layerMatrix, 0, layers[3].scaleX - targetAngleY / 150f, layers[3].scaleY - targetAngleY / 150f, 1.0f);
                    Matrix.multiplyMM(modelViewMatrix, 0, savedMatrix, 0, layerMatrix, 0);
                    blendModeCurrent = 1;
                    layers[3].draw(modelViewMatrix, 1, targetAngleX, targetAngleY);
                }
            }
        }
        // Captured after everything is drawn, using the size stored by onSurfaceChanged.
        if (screenshotPending) {
            saveThumbnail(surfaceWidth, surfaceHeight);
            screenshotPending = false;
        }
    }

    /**
     * Stores magnetometer readings; accelerometer readings are filtered in trails mode
     * and stored otherwise.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the accelerometer is registered by registerSensor. Its readings go through the
        // low-pass filter in trails mode and are stored raw otherwise.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, magnetValues, 0, 3);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                if (trailsEnabled) {
                    filterSensor(event);
                } else {
                    System.arraycopy(event.values, 0, accelValues, 0, 3);
                }
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key comes when the preferences are cleared, so every cached setting is re-read.
        // Setting the background colour this way also reloads the theme.
        if(key == null) {
            setTrailsEnabled(sharedPreferences.getBoolean("trailsPref2", true));
            setThemeId(sharedPreferences.getInt("current_theme_id", 0));
            setFgColor(sharedPreferences.getInt("fgColorPref", fgColor));
            setBgColor(sharedPreferences.getInt("bgColorPref", bgColor));
            setInvert(sharedPreferences.getBoolean("invert", false));
            setHideApp(sharedPreferences.getBoolean("hideApp", false));
            setAutoMove(sharedPreferences.getBoolean("autoMove", false));
            setCameraReset(sharedPreferences.getBoolean("cameraReset", true));
            setScrollEnabled(sharedPreferences.getBoolean("scrollEnabled2", true));
        } else if(key.equals("trailsPref2")) {
            setTrailsEnabled(sharedPreferences.getBoolean("trailsPref2", true));
        }
        else if(key.equals("current_theme_id")) {
            // A theme change must rebuild the layers, so it goes through the same async reload as
            // refresh.
            setThemeId(sharedPreferences.getInt("current_theme_id", 0));
            needsReload = true;
            reloadTheme();
        }
        else if(key.equals("bgColorPref")) {
            setBgColor(sharedPreferences.getInt("bgColorPref", bgColor));
        }
        else if(key.equals("fgColorPref")) {
            setFgColor(sharedPreferences.getInt("fgColorPref", fgColor));
        }
        else if(key.equals("invert")) {
            setInvert(sharedPreferences.getBoolean("invert", false));
        }
        else if(key.equals("hideApp")) {
            setHideApp(sharedPreferences.getBoolean("hideApp", false));
        }
        else if(key.equals("autoMove")) {
            setAutoMove(sharedPreferences.getBoolean("autoMove", false));
        }
        else if(key.equals("cameraReset")) {
            setCameraReset(sharedPreferences.getBoolean("cameraReset", true));
        }
        else if(key.equals("scrollEnabled2")) {
            setScrollEnabled(sharedPreferences.getBoolean("scrollEnabled2", true));
        }

        // Force dark only triggers a colour update; the flag value itself is not stored.
        if(key == null || key.equals("force_dark")) {
            applyForceDark(sharedPreferences.getBoolean("force_dark", false));
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The surface restarted, the accelerometer baseline is captured again
        sensorInitialized = false;
        // The GL object is kept for releaseResources.
        this.gl = gl;
        surfaceWidth  = width;
        surfaceHeight = height;
        // These objects are created in onSurfaceCreated, which GLSurfaceView always calls before
        // this method.
        rainLayerA.setViewport(gl, surfaceWidth, surfaceHeight);
        rainLayerB.setViewport(gl, surfaceWidth, surfaceHeight);
        slowRainLayerA.setViewport(gl, surfaceWidth, surfaceHeight);
        starsEmitter.setViewport(gl, surfaceWidth, surfaceHeight);
        lightFx.setViewport(gl, surfaceWidth, surfaceHeight);
        slowRainLayerB.setViewport(gl, surfaceWidth, surfaceHeight);
        rainSplashEmitter.setViewport(gl, surfaceWidth, surfaceHeight);
        // Landscape swaps the sensor axes
        if (width > height) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        sensorInitialized = false;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Create effect instances
        rainLayerA = new WeatherRenderer(context, System.nanoTime(), 1, WeatherState.NORMAL_RAIN);
        rainLayerB = new WeatherRenderer(context, System.nanoTime(), 2, WeatherState.NORMAL_RAIN);
        slowRainLayerA = new WeatherRenderer(context, System.nanoTime(), 1, WeatherState.SLOW_MOTION_RAIN);
        // The time is stored before the emitter is built so touch spawns share its clock.
        starsStartTime = System.nanoTime();
        starsEmitter = new WeatherRenderer(context, starsStartTime, 7, WeatherState.FALLING_STARS);
        slowRainLayerB = new WeatherRenderer(context, System.nanoTime(), 2, WeatherState.SLOW_MOTION_RAIN);
        rainSplashEmitter = new RainSplashEmitter(context, System.nanoTime(), 1, WeatherState.NORMAL_RAIN);

        lightFx = new LightFx(context);

        bubblesLayerB = new WeatherRenderer(context, System.nanoTime(), 8, WeatherState.BUBBLES);
        bubblesLayerA = new WeatherRenderer(context, System.nanoTime(), 8, WeatherState.BUBBLES);

        dustLayerB = new WeatherRenderer(context, System.nanoTime(), 9, WeatherState.DUST);
        dustLayerA = new WeatherRenderer(context, System.nanoTime(), 9, WeatherState.DUST);
        dustLayerC = new DustEmitter(context, System.nanoTime(), 9, WeatherState.DUST);

        // Without a gyroscope, trails mode is forced on, because onSensorChanged filters
        // accelerometer data only in that mode.
        if (!hasGyroscope) {
            trailsEnabled = true;
        }

        if (trailsEnabled) {
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        // moveSpeed depends on hasGyroscope, and every new surface starts a fresh theme load.
        updateMoveSpeed();
        reloadTheme();
    }

    public void registerSensor() {
        if (sensorManager == null && context != null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager != null) {
            // Registered only from onResume when no gyroscope exists; SENSOR_DELAY_FASTEST
            // delivers readings as often as the device allows.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    public void reloadTheme() {
        // Clearing the stack first makes onDrawFrame show the loading quad, or nothing in preview,
        // until loadSprites finishes.
        layersReady = false;
        layers = new ParallaxLayer[layerCount];

        // Decode the bitmaps off the GL thread
        Thread bitmapReaders = new Thread(new Runnable() {
            @Override
            public void run() {
                // Preview skips the loading bitmap, so it never shows the loading quad.
                if (!isPreview) {
                    loadLoadingBitmap();
                }
                loadThemeBitmaps();
            }
        });
        bitmapReaders.start();
    }

    /**
     * Each call moves output 5% of the way toward input and returns the same array. With output 2
     * and input 4 the result is 2.1, and a null output returns input unfiltered.
     */
    protected float[] lowPass(float[] input, float[] output) {
        if (output == null) return input;
        for( int i = 0; i < input.length; i++ ) {
            if( i < input.length && i < output.length ) {
                output[i] += smoothingFactor * (input[i] - output[i]);
            }
        }
        return output;
    }

    public void destroy() {
        // Teardown is the same as releaseResources.
        releaseResources();
    }

    private void updateWallpaperColors() {
        // notifyColorsChanged exists only from API 27, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (engine != null) {
                engine.notifyColorsChanged();
            }
        }
    }

    /**
     * Runs on the background thread started by {@link #reloadTheme()}.
     *
     * <p>Load order matters:</p>
     * <ol>
     *   <li>CPU-decode all bitmaps via {@link BitmapLoader} (safe off GL thread)</li>
     *   <li>Raise {@code themeLoadPending} → the GL thread picks it up on the next frame
     *       and calls {@link #loadSprites()} to create the layers.</li>
     * </ol>
     */
    private void loadThemeBitmaps() {
        // 1. Resolve theme ID and file paths
        if (isPreview) {
            // The preview shows its own theme, stored separately from the applied one.
            this.themeId = this.prefs.getInt("current_preview_id", 0);
        } else {
            this.themeId = this.prefs.getInt("current_theme_id", 0);
        }
        this.nameFile = new File(this.context.getExternalFilesDir(null) + "/parallax/" + themeId + "/name");
        this.fxFile = new File(this.context.getExternalFilesDir(null) + "/parallax/" + themeId + "/fx");
        this.themeDir = this.context.getExternalFilesDir(null) + "/parallax/" + themeId;
        final String backPath = this.themeDir + "/back.jpg";
        final String middlePath = this.themeDir + "/middle.png";
        final String topPath = this.themeDir + "/top.png";
        final String data1Path = this.themeDir + "/data1";
        final String data2Path = this.themeDir + "/data2";
        final String data3Path = this.themeDir + "/data3";

        // 2. Load bitmaps
        // In edit mode a layer the editor has not filled is left out
        this.backBitmap = (!isEditMode || layer1Filled) ? BitmapLoader.decodeBitmap(this.context, backPath, screenSize, true) : null;
        if (this.backBitmap != null) {
            // A 1080×1920 back.jpg gives 0.5625, which setOrthoProjection maps to the ±0.95
            // extent.
            this.aspectRatio = (float) this.backBitmap.getWidth() / this.backBitmap.getHeight();
            Log.d("XXX", "target aspect ratio: " + this.aspectRatio);
        }

        if (middlePath != null && !middlePath.isEmpty()) {
            this.middleBitmap = (!isEditMode || layer2Filled) ? BitmapLoader.decodeBitmap(this.context, middlePath, screenSize, false) : null;
        }

        if (topPath != null && !topPath.isEmpty()) {
            this.topBitmap = (!isEditMode || layer3Filled) ? BitmapLoader.decodeBitmap(this.context, topPath, screenSize, false) : null;

            if (data1Path != null && !data1Path.isEmpty()) {
                this.data1Bitmap = BitmapLoader.decodeBitmap(this.context, data1Path, screenSize, false);
            }

            if (data2Path != null && !data2Path.isEmpty()) {
                this.data2Bitmap = BitmapLoader.decodeBitmap(this.context, data2Path, screenSize, false);
            }

            if (data3Path != null && !data3Path.isEmpty()) {
                this.data3Bitmap = BitmapLoader.decodeBitmap(this.context, data3Path, screenSize, false);
            }
        }
        // The flag is raised even when a decode returned null; the next frame then calls
        // loadSprites on the GL thread.
        this.themeLoadPending = true;
    }

    /**
     * Called on the GL thread (from {@code onDrawFrame}) after {@code themeLoadPending} is set.
     *
     * <p>1. Loads the {@link SearchResult} from {@code /parallax/N/data}
     *    to determine 2D/4D mode, blend modes, and mask parameters; without it the
     *    legacy "fx" and "name" folders are used.<br>
     * 2. Creates the 3-layer stack {@code ([0]=backdrop, [1]=middle, [2]=top)}.<br>
     * 3. Adds a ray, flare or neon overlay layer depending on the FX mode.<br>
     * 4. Fires the {@link OnThemeLoadedListener#onThemeLoaded()} callback.</p>
     */
    private void loadSprites() {
        Log.d("XXX", "loadSprites START ");

        // ── 1. Load SearchResult ──────────────────────────────────────────────
        String dataPath = this.context.getExternalFilesDir(null) + "/parallax/" + themeId + "/data";
        File dataFile = new File(dataPath);
        if (dataFile.exists()) {
            // An unreadable data file leaves no earlier theme's data behind.
            spriteData = null;
            try {
                spriteData = (SearchResult) BitmapLoader.loadObject(dataPath);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        // ── 2. Determine FX mode, blend modes, mask modes from SearchResult or filesystem ──
        if (dataFile.exists() && spriteData != null) {
            specialFxMode = spriteData.getSpecialFx();
            blendMode     = spriteData.getBlendMode();
            blendMode2    = spriteData.getBlendMode2();
            mask1Mode     = spriteData.getMask1Mode();
            mask2Mode     = spriteData.getMask2Mode();
            mask3Mode     = spriteData.getMask3Mode();
            // Store minimums
            mask1Min      = mask1Mode;
            mask2Min      = mask2Mode;
            mask3Min      = mask3Mode;
            // Scale by bgColor
            if (mask1Mode > 0) mask1Mode = mask1Mode - (bgColor - 210) * 18;
            // Testing the minimum here is the same as testing the mode, since both were just
            // copied from the file. Every 1 below 210 in bgColor adds 18 to the mode.
            if (mask2Min > 0) mask2Mode = mask2Mode - (bgColor - 210) * 18;
            if (mask3Min > 0) mask3Mode = mask3Mode - (bgColor - 210) * 18;
            // Ensure values don't drop below their minimums
            if (mask1Mode < mask1Min) mask1Mode = mask1Min;
            if (mask2Mode < mask2Min) mask2Mode = mask2Min;
            if (mask3Mode < mask3Min) mask3Mode = mask3Min;

            is4D      = spriteData.is4D();
            newShader = spriteData.getNewShader() == 1;

            // A stored 0 means the default of three layers.
            maxLayers    = spriteData.getMaxLayers() == 0 ? 3 : spriteData.getMaxLayers();
            // When the file leaves a factor at 0, the default depends on the scaled mask mode. For
            // example, mask1Mode 680 gives 0.55, and 900 or more gives 0.95.
            layer1MoveFactor = spriteData.getLayer1MoveFactor() != 0f ? spriteData.getLayer1MoveFactor() : (mask1Mode < 900 ? 0.55f : 0.95f);
            layer2MoveFactor = spriteData.getLayer2MoveFactor() != 0f ? spriteData.getLayer2MoveFactor() : (mask2Mode < 900 ? 1.3f : 1.9f);
            layer3MoveFactor = spriteData.getLayer3MoveFactor() != 0f ? spriteData.getLayer3MoveFactor() : 4.5f;

        } else {
            // Legacy path: FX mode is the name of the first file in the "fx" folder
            File[] fxFiles = fxFile.listFiles();
            // Whichever entry listFiles returns first is used; a file named "4" selects light plus
            // stars.
            if (fxFiles != null && fxFiles.length > 0 && !fxDisabled) {
                try {
                    specialFxMode = Integer.parseInt(fxFiles[0].getName());
                } catch (NumberFormatException e) {
                    // A non-numeric name turns all effects off.
                    specialFxMode = 0;
                }
            } else {
                specialFxMode = prefs.getInt("current_theme_fx_mode", 0);
            }
            // The last two characters of the first file name are the two blend modes
            File[] nameFiles = nameFile.listFiles();
            if (nameFiles != null && nameFiles.length > 0) {
                String filename = nameFiles[0].getName();
                // A name like "forest12" sets blendMode to 1 and blendMode2 to 2. In "forestA2"
                // the first parse throws, so neither value changes. Names of two characters or
                // fewer are ignored.
                if (filename.length() > 2 && (
                        filename.charAt(filename.length()-1) == '0' ||
                                filename.charAt(filename.length()-1) == '1' ||
                                filename.charAt(filename.length()-1) == '2')) {
                    try {
                        blendMode  = Integer.parseInt(String.valueOf(filename.charAt(filename.length()-2)));
                        blendMode2 = Integer.parseInt(String.valueOf(filename.charAt(filename.length()-1)));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        // ── 3. Create the layer objects ──────────────────────────────────────
        // A lower bgColor shrinks every layer slightly
        float bgOffset = 0f - (255f - bgColor) / 3500f;

        // Layer 1: back.jpg
        layers[0] = new ParallaxLayer(themeId, 0, 0, bgOffset + 1.314f, bgOffset + 1.314f, backBitmap, data1Bitmap, mask1Mode, newShader, 0);

        // Layer 2: middle.png
        if (middleBitmap != null) {
            // bgOffset is −(255 − bgColor) / 3500, so bgColor 200 gives about −0.0157 and the
            // middle layer about 1.364. Front layers are built larger so they can shift without
            // exposing edges.
            layers[1] = new ParallaxLayer(themeId, 0, 0, bgOffset + 1.38f, bgOffset + 1.38f, middleBitmap, data2Bitmap, mask2Mode, newShader, 0);
        } else {
            // A missing middle image still creates a layer, with the backdrop's scale and only its
            // mask.
            layers[1] = new ParallaxLayer(themeId, 0, 0, bgOffset + 1.314f, bgOffset + 1.314f, null, data2Bitmap, mask2Mode, newShader, 0);
        }

        // Layer 3: top.png
        if (topBitmap != null) {
            layers[2] = new ParallaxLayer(themeId, 0, 0, bgOffset + 1.46f, bgOffset + 1.46f, topBitmap, data3Bitmap, mask3Mode, newShader, 0);
        } else {
            layers[2] = new ParallaxLayer(themeId, 0, 0, bgOffset + 1.314f, bgOffset + 1.314f, null, data3Bitmap, mask3Mode, newShader, 0);
        }

        // ── 4. Optional special-FX overlay layer ─────────────────────────────

        // Ray (modes 5, 6, 7)
        if (specialFxMode == 5 || specialFxMode == 6 || specialFxMode == 7) {
            // The ray image becomes the slot 3 overlay, drawn only by the mode 5, 6 and 7 branches
            // of onDrawFrame.
            Bitmap rayBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ray);
            layers[3] = new ParallaxLayer(themeId, 0, 0, bgOffset + 1.45f, bgOffset + 1.45f, rayBitmap, null, mask1Mode);
        }

        // Flare (mode 8)
        if (specialFxMode == 8) {
            // The flare overlay is drawn once after the whole stack, moved and scaled from the
            // target angles.
            Bitmap flareBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.flare_fx);
            layers[3] = new ParallaxLayer(themeId, 0, 0, bgOffset + 1.45f, bgOffset + 1.45f, flareBitmap, null, mask1Mode);
        }

        // Neon (mode 9)
        if (specialFxMode == 9) {
            Bitmap neonBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.neon);
            // The neon overlay is built larger (1.7) and is the only overlay that receives the FX
            // mode.
            layers[3] = new ParallaxLayer(themeId, 0, 0, bgOffset + 1.7f, bgOffset + 1.7f, neonBitmap, null, 0, false, specialFxMode);
        }
        // The listener is called on the GL thread before layersReady is raised, so the new stack
        // is first drawn on the following frame.
        if (themeListener != null) {
            Log.d("XXX", "onThemeLoaded");

            themeListener.onThemeLoaded();
        }

        // From now on onDrawFrame draws the new stack instead of the loading quad.
        layersReady = true;
    }
}
