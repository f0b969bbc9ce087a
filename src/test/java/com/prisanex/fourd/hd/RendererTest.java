/*
 * Drives the parallax renderer, the preview and set screens and the wallpaper service under
 * Robolectric, playing the GL thread by hand because no real surface exists. Helpers write a theme
 * folder of small bitmaps and, optionally, a serialized settings file under external files. load
 * then calls the surface callbacks and draws frames until the renderer reports its layers ready.
 * Tests read and replace private renderer fields through ReflectionHelpers, change preferences to
 * make the renderer reload, and compare the resulting modes, move factors and sets of drawn
 * effects. Each test uses its own theme id so folders do not collide.
 */
package com.prisanex.fourd.hd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.prisanex.fourd.hd.utils.WeatherState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/** J6 preview and set, J7 live wallpaper, J8 full preview; the renderer's rules. */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    Context ctx;
    SharedPreferences prefs;

    @Before public void setUp() {
        TestHost.start();
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Terms are marked read so OpenActivity goes straight to its content and does not start
        // another activity for them.
        prefs.edit().putBoolean("key_terms_read", true).commit();
    }

    File theme(int id, String... files) throws Exception {
        // Themes live under parallax/<id> in external files, and the renderer finds them by theme
        // id.
        File dir = new File(ctx.getExternalFilesDir(null), "parallax/" + id);
        dir.mkdirs();
        for (String name : files) {
            // Small solid bitmaps keep the test fast; only the file names and the fact that the
            // files decode matter.
            Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            b.eraseColor(0xff336699);
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                // The extension picks the format, so .png files are real PNGs and every other name
                // is a JPEG at quality 90.
                b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        return dir;
    }

    /**
     * Generic return so callers assign to the field's type without a cast; a wrong type fails with
     * ClassCastException at the call site.
     */
    static <T> T get(Object o, String field) {
        return ReflectionHelpers.getField(o, field);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the GL thread: surface created and sized, frames until the theme's layers exist. */
    static void load(ParallaxRenderer r) {
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 480, 800);
        frames(r);
    }

    static void frames(ParallaxRenderer r) {
        // Layers load off this thread, so frames are drawn until layersReady, with a 10 second
        // limit; the extra frame after the loop draws once with the layers in place.
        long end = System.currentTimeMillis() + 10000;
        while (!(Boolean) get(r, "layersReady")) {
            assertTrue("theme not loaded", System.currentTimeMillis() < end);
            r.onDrawFrame(null);
        }
        r.onDrawFrame(null);
    }

    static void data(File dir, int fx, int mask1, int mask2, int mask3) throws Exception {
        // Saves a SearchResult as the theme's data file with blend modes 1 and 2, the reverse of
        // the 2 and 1 that the legacy fx folder gives, so tests can tell which source was used.
        SearchResult s = new SearchResult();
        s.setSpecialFx(fx);
        s.setBlendMode(1);
        s.setBlendMode2(2);
        s.setMask1Mode(mask1);
        s.setMask2Mode(mask2);
        s.setMask3Mode(mask3);
        BitmapLoader.saveObject(s, new File(dir, "data").getPath());
    }

    @Test public void j6_previewThenSetStartsLiveWallpaper() throws Exception {
        theme(7, "back.jpg", "middle.png", "top.png");
        OpenActivity a = Robolectric.buildActivity(OpenActivity.class).setup().get();
        idle();
        // Drains the activities started during setup so later checks see only what the set button
        // starts.
        while (shadowOf(a).getNextStartedActivity() != null) { }
        SearchResult r = new SearchResult();
        // The folder name "7.zip" is what ties this result to theme folder 7, as the themeId check
        // below confirms.
        r.setFolderName("7.zip");
        r.setDescription("Seven");
        a.openPreview(r, false);
        idle();
        View v = a.getSupportFragmentManager().findFragmentByTag("previewFragment").getView();
        assertEquals("Seven", ((TextView) v.findViewById(R.id.theme_name)).getText().toString());
        assertTrue(((ImageView) v.findViewById(R.id.preview_top)).getDrawable() instanceof BitmapDrawable);
        // For a non-pro theme the set button starts SetWallpaperPreviewActivity for a result with
        // the chooser request code.
        v.findViewById(R.id.set_icon).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        while (shadowOf(a).getNextStartedActivity() != null) { }
        assertEquals(SetWallpaperPreviewActivity.class.getName(), sent.intent.getComponent().getClassName());
        assertEquals(BrowseThemesFragment.REQUEST_CODE_WALLPAPER_CHOOSER, sent.requestCode);

        // The preview is built from the exact intent OpenActivity sent, so it receives the same
        // extras.
        SetWallpaperPreviewActivity preview = Robolectric.buildActivity(SetWallpaperPreviewActivity.class, sent.intent).setup().get();
        ParallaxRenderer renderer = get(preview.surfaceView, "renderer");
        load(renderer);
        idle();
        // Progress is hidden only after the renderer has loaded and the main looper has run the
        // resulting update.
        assertEquals(View.GONE, preview.progressContainer.getVisibility());
        assertEquals(7, (int) (Integer) get(renderer, "themeId"));
        preview.findViewById(R.id.set_icon).performClick();
        // Set in the preview returns RESULT_OK and finishes; OpenActivity reacts only when that
        // result is delivered.
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertTrue(preview.isFinishing());

        // The preview's result is handed to OpenActivity by hand, because the two activities were
        // built separately.
        shadowOf(a).receiveResult(sent.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        idle();
        Intent live = shadowOf(a).getNextStartedActivity();
        // The result opens the system live wallpaper chooser, preset to ParallaxWallpaperService,
        // and stores 7 as current_theme_id.
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", live.getAction());
        assertEquals(new ComponentName(ctx, ParallaxWallpaperService.class),
                live.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
        assertEquals(7, prefs.getInt("current_theme_id", 0));

        // A pro theme for a non-subscriber opens the subscription screen instead
        r.setIsPro(1);
        a.openPreview(r, false);
        idle();
        a.getSupportFragmentManager().findFragmentByTag("previewFragment").getView().findViewById(R.id.set_icon).performClick();
        idle();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void j7_engineLoadsThemeIntoLayersAndEffects() throws Exception {
        // fx mode 1 with every mask at 0; blend modes 1 and 2 come from the data file.
        data(theme(11, "back.jpg", "middle.png", "top.png"), 1, 0, 0, 0);
        prefs.edit().putInt("current_theme_id", 11).commit();
        // The engine is created by hand and given its own surface holder, and becoming visible
        // starts its renderer.
        ParallaxWallpaperService service = Robolectric.buildService(ParallaxWallpaperService.class).create().get();
        ParallaxWallpaperService.WallpaperEngine engine = (ParallaxWallpaperService.WallpaperEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        ParallaxRenderer r = engine.renderer;
        load(r);
        ParallaxLayer[] layers = get(r, "layers");
        for (int i = 0; i < 3; i++) assertTrue(layers[i].loaded);
        assertEquals(1, (int) (Integer) get(r, "specialFxMode"));
        assertEquals(1, (int) (Integer) get(r, "blendMode"));
        assertEquals(2, (int) (Integer) get(r, "blendMode2"));
        // fx mode 1 is a rain mode, so the splash emitter exists.
        assertNotNull(get(r, "rainSplashEmitter"));
        // Launcher offsets turn on touch scrolling.
        engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
        assertTrue((Boolean) get(r, "hasTouchScroll"));
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
        // Hiding and destroying the engine unloads the layers on another thread, so the test polls
        // for up to 5 seconds before asserting.
        engine.onVisibilityChanged(false);
        engine.onDestroy();
        long end = System.currentTimeMillis() + 5000;
        while (layers[0].loaded && System.currentTimeMillis() < end) Thread.sleep(10);
        assertFalse(layers[0].loaded);
    }

    @Test public void j8_fullPreviewHidesProgressAndLoadsFilledLayers() throws Exception {
        theme(21, "back.jpg", "middle.png", "top.png");
        // The full preview reads current_preview_id, not current_theme_id.
        prefs.edit().putInt("current_preview_id", 21).commit();
        // isEdit together with the per-layer filled flags makes the renderer load only the layers
        // the editor marks as filled.
        Intent intent = new Intent(ctx, FullPreviewActivity.class).putExtra("isEdit", true)
                .putExtra("isLayer1Filled", true).putExtra("isLayer2Filled", false).putExtra("isLayer3Filled", true);
        FullPreviewActivity a = Robolectric.buildActivity(FullPreviewActivity.class, intent).setup().get();
        // The progress view stays visible until the first load completes.
        assertEquals(View.VISIBLE, a.progressContainer.getVisibility());
        ParallaxRenderer r = get(a.surfaceView, "renderer");
        load(r);
        idle();
        assertEquals(View.GONE, a.progressContainer.getVisibility());
        ParallaxLayer[] layers = get(r, "layers");
        assertTrue(layers[0].loaded);
        assertFalse(layers[1].loaded);   // middle.png is on disk, but the editor marks layer 2 empty
        assertTrue(layers[2].loaded);
    }

    @Test public void dataFileWinsOverLegacyFxAndNameFolders() throws Exception {
        File dir = theme(31, "back.jpg");
        new File(dir, "fx").mkdir();
        new File(dir, "fx/6").createNewFile();
        new File(dir, "name").mkdir();
        new File(dir, "name/Sunset21").createNewFile();
        // The fx/6 entry and the stored fx mode 3 disagree, so the result shows which one is used;
        // the name folder has one entry.
        prefs.edit().putInt("current_preview_id", 31).putInt("current_theme_fx_mode", 3).commit();
        ParallaxRenderer r = new ParallaxRenderer(ctx, null, true);
        load(r);
        // Mode 6 comes from the fx folder, and blend modes 2 and 1 are the values used for a theme
        // without a data file.
        assertEquals(6, (int) (Integer) get(r, "specialFxMode"));
        assertEquals(2, (int) (Integer) get(r, "blendMode"));
        assertEquals(1, (int) (Integer) get(r, "blendMode2"));
        // Mode 6 is at least 5, so the overlay slot is filled.
        assertNotNull(((ParallaxLayer[]) get(r, "layers"))[3]);   // the ray overlay

        r.setFxDisabled(true);      // fx folder ignored: the stored FX mode applies
        r.refresh();
        frames(r);
        assertEquals(3, (int) (Integer) get(r, "specialFxMode"));

        // With a data file present it wins over both the fx folder and the preference: mode 8,
        // blend mode 1, and is4D false because every mask is 0.
        data(dir, 8, 0, 0, 0);
        r.refresh();
        frames(r);
        assertEquals(8, (int) (Integer) get(r, "specialFxMode"));
        assertEquals(1, (int) (Integer) get(r, "blendMode"));
        assertFalse((Boolean) get(r, "is4D"));
    }

    @Test public void maskModesScaleWithBgColorButNotBelowTheirValue() throws Exception {
        // Masks 800 and 900 on layers 1 and 3, 0 on layer 2, with bgColorPref at 200.
        data(theme(32, "back.jpg"), 0, 800, 0, 900);
        prefs.edit().putInt("current_preview_id", 32).putInt("bgColorPref", 200).commit();
        ParallaxRenderer r = new ParallaxRenderer(ctx, null, true);
        load(r);
        // At 200 the stored 800 and 900 both become 180 higher, 980 and 1080, while a 0 mask stays
        // 0; at 255 they stay at their stored values, never below them.
        assertEquals(980, (int) (Integer) get(r, "mask1Mode"));
        assertEquals(0, (int) (Integer) get(r, "mask2Mode"));
        assertEquals(1080, (int) (Integer) get(r, "mask3Mode"));
        // At 200 the move factors are 0.95 and 4.5; at 255 layer 1 drops to 0.55.
        assertEquals(0.95f, (Float) get(r, "layer1MoveFactor"), 0f);
        assertEquals(4.5f, (Float) get(r, "layer3MoveFactor"), 0f);
        // A non-zero mask makes the theme 4D.
        assertTrue((Boolean) get(r, "is4D"));

        prefs.edit().putInt("bgColorPref", 255).commit();   // reloads the theme
        frames(r);
        assertEquals(800, (int) (Integer) get(r, "mask1Mode"));
        assertEquals(900, (int) (Integer) get(r, "mask3Mode"));
        assertEquals(0.55f, (Float) get(r, "layer1MoveFactor"), 0f);
    }

    @Test public void eachFxModeDrawsItsEffects() throws Exception {
        theme(33, "back.jpg", "middle.png", "top.png");
        prefs.edit().putInt("current_preview_id", 33).putInt("current_theme_fx_mode", 0).commit();
        ParallaxRenderer r = new ParallaxRenderer(ctx, null, true);
        load(r);
        final Set<String> drawn = new TreeSet<>();
        // Each effect field is replaced by a subclass whose draw only records its name, so one
        // onDrawFrame shows which effects a mode draws without GL.
        for (final String name : new String[]{"rainLayerA", "rainLayerB", "slowRainLayerA", "slowRainLayerB",
                "bubblesLayerA", "bubblesLayerB", "starsEmitter", "dustLayerA", "dustLayerB"}) {
            // The constructor arguments do not matter, since draw is overridden.
            ReflectionHelpers.setField(r, name, new WeatherRenderer(ctx, 0, 1, WeatherState.NORMAL_RAIN) {
                @Override public void draw(float[] m, float zoom) { drawn.add(name); }
            });
        }
        ReflectionHelpers.setField(r, "lightFx", new LightFx(ctx) {
            @Override public void draw(float[] m, float zoom) { drawn.add("lightFx"); }
        });
        ReflectionHelpers.setField(r, "dustLayerC", new DustEmitter(ctx, 0, 9, WeatherState.DUST) {
            @Override public void draw(float[] m, float zoom) { drawn.add("dustLayerC"); }
        });
        ReflectionHelpers.setField(r, "rainSplashEmitter", new RainSplashEmitter(ctx, 0, 1, WeatherState.NORMAL_RAIN) {
            @Override public void draw(float[] m) { drawn.add("splash"); }
        });
        // The row index is the fx mode: 0 draws nothing, 1 and 2 draw rain with splashes, 3 and 4
        // draw light (4 adds stars), 5 draws bubbles and 9 dust, and modes 5 to 9 also draw the
        // overlay layer.
        String[][] expected = {
                {},
                {"rainLayerA", "rainLayerB", "splash"},
                {"slowRainLayerA", "slowRainLayerB", "splash"},
                {"lightFx"},
                {"lightFx", "starsEmitter"},
                {"bubblesLayerA", "bubblesLayerB", "overlay"},
                {"overlay"},
                {"overlay"},
                {"overlay"},
                {"dustLayerA", "dustLayerB", "dustLayerC", "overlay"},
        };
        for (int mode = 0; mode <= 9; mode++) {
            prefs.edit().putInt("current_theme_fx_mode", mode).commit();
            // refresh followed by frames rebuilds the layers for the new mode, which is why the
            // overlay stub is installed only after they load.
            r.refresh();
            frames(r);
            ParallaxLayer[] layers = get(r, "layers");
            // The overlay layer exists for exactly the modes 5 and up.
            assertEquals("overlay of mode " + mode, mode >= 5, layers[3] != null);
            if (layers[3] != null) {
                layers[3] = new ParallaxLayer(0, 0, 0, 1, 1, null, null, 0) {
                    @Override public void draw(float[] m, int blend, float x, float y) { drawn.add("overlay"); }
                };
            }
            // Cleared just before a single frame, so only that frame's draws are counted.
            drawn.clear();
            r.onDrawFrame(null);
            assertEquals("mode " + mode, new TreeSet<>(Arrays.asList(expected[mode])), drawn);
        }
    }

    @Test public void invertTrailsAndScrollPreferencesApply() throws Exception {
        theme(34, "back.jpg", "middle.png", "top.png");
        prefs.edit().putInt("current_preview_id", 34).commit();
        // With a gyroscope the trails preference decides; without one trails are always on
        shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        ParallaxRenderer r = new ParallaxRenderer(ctx, null, true);
        load(r);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // A reading of 10 on the first axis with trailsPref2 off.
        r.onSensorChanged(SensorEventBuilder.newBuilder(acc, new float[]{10, 0, 0}).build());
        assertEquals(0f, (Float) get(r, "currentAngleY"), 0f);          // no trails: the reading is only stored

        prefs.edit().putBoolean("trailsPref2", true).commit();
        r.onSensorChanged(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, 0}).build());   // baseline
        r.onSensorChanged(SensorEventBuilder.newBuilder(acc, new float[]{10, 0, 0}).build());
        assertEquals(-0.5f, (Float) get(r, "currentAngleY"), 1e-4f);     // low-pass: 5 % of the step
        assertEquals(0f, (Float) get(r, "currentAngleX"), 0f);

        // With invert on, the same reading moves currentAngleX instead of currentAngleY.
        prefs.edit().putBoolean("invert", true).commit();
        r.onSensorChanged(SensorEventBuilder.newBuilder(acc, new float[]{10, 0, 0}).build());
        assertEquals(-0.975f, (Float) get(r, "currentAngleX"), 1e-4f);   // inverted: axes swapped

        // A scroll offset of 0.25 sets the camera shift at the next frame; turning scrollEnabled2
        // off brings it back to 0 at the following frame.
        r.onScroll(0.25f, 0, 0.25f, 0, 0, 0);
        r.onDrawFrame(null);
        assertEquals(0.29375f, (Float) get(r, "cameraShift"), 1e-5f);
        prefs.edit().putBoolean("scrollEnabled2", false).commit();
        r.onDrawFrame(null);
        assertEquals(0f, (Float) get(r, "cameraShift"), 0f);
    }

    @Test public void hideAppDisablesAndEnablesThisAppsLauncher() {
        // A live renderer is what reacts to hideApp changes here; the final assertNotNull keeps r
        // in use until the checks have run.
        ParallaxRenderer r = new ParallaxRenderer(ctx, null, true);
        ComponentName launcher = new ComponentName(ctx, OpenActivity.class);
        prefs.edit().putBoolean("hideApp", true).commit();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, ctx.getPackageManager().getComponentEnabledSetting(launcher));
        prefs.edit().putBoolean("hideApp", false).commit();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, ctx.getPackageManager().getComponentEnabledSetting(launcher));
        assertNotNull(r);
    }
}
