/*
 * Drives the theme editor, CreateThemeFragment, inside OpenActivity under Robolectric, playing the
 * off-main-thread parts by hand. runDownload runs DownloadService's worker for the queued service
 * intent. drawFrame drives the editor's ParallaxRenderer through surface setup and two frames.
 * library runs a BrowseLibraryActivity pick and feeds its result back. Each test starts with
 * TestHost and ThemeServer running, the terms preference set, and a receiver recording
 * theme_created broadcasts. Files land in parallax/<id> under the external files dir, where a new
 * theme gets id -2.
 */
package com.prisanex.fourd.hd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.prisanex.fourd.hd.server.ThemeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipFile;

/** J11 create/edit a theme, J12 upload, J13 layer library. */
@RunWith(RobolectricTestRunner.class)
public class CreateThemeTest {
    private OpenActivity act;
    /**
     * Actions of the theme_created broadcasts, filled by the receiver registered in setUp.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        ThemeServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        // commit writes the value synchronously, so it is in place before the activity is built;
        // the key marks the terms as read.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("key_terms_read", true).commit();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                broadcasts.add(i.getAction());
            }
        }, new IntentFilter("theme_created"));
        // setup runs the full start-up lifecycle; idle then runs whatever that lifecycle posted to
        // the main looper.
        act = Robolectric.buildActivity(OpenActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // Pairs with the ThemeServer.start in setUp, so each test begins with the server freshly
        // started.
        ThemeServer.stop();
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper; unlike idleFor, it does not move the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CreateThemeFragment open(Bundle args) {
        // With no args, this goes through the add-theme button as a user would. With args, it
        // calls onAddThemeClick directly, the way the edit and sub-theme modes are opened.
        if (args == null) act.findViewById(R.id.fab_add_theme).performClick();
        else act.onAddThemeClick(args);
        idle();
        // Null when no editor is in the container, for example after a save has closed it.
        return (CreateThemeFragment) act.getSupportFragmentManager().findFragmentById(R.id.edit_theme_fragment_container);
    }

    private void click(CreateThemeFragment f, int id) {
        f.getView().findViewById(id).performClick();
        idle();
    }

    private File dir(int id) {
        // Theme folder for an id; new themes take negative ids, so dir(-2) is parallax/-2.
        return new File(act.getExternalFilesDir(null), "parallax/" + id);
    }

    private int prefInt(String key) {
        // The default of 99 makes a missing key fail any assertion that expects a real id.
        return PreferenceManager.getDefaultSharedPreferences(act).getInt(key, 99);
    }

    /** Taps an add-layer button and picks grid position pos in the library; returns the library. */
    private BrowseLibraryActivity library(CreateThemeFragment f, int button, int pos) {
        click(f, button);
        // Robolectric records the intent the editor sent for a result without launching anything,
        // so the library is built here from that same intent.
        ShadowActivity.IntentForResult sent = shadowOf(act).getNextStartedActivityForResult();
        BrowseLibraryActivity lib = Robolectric.buildActivity(BrowseLibraryActivity.class, sent.intent).setup().get();
        GridView grid = lib.findViewById(R.id.grid_view);
        // pos is passed as both position and id; the listener does not need a view here.
        grid.performItemClick(null, pos, pos);
        // Hands the library's result code and data back to the activity as if the library had
        // finished.
        shadowOf(act).receiveResult(sent.intent, shadowOf(lib).getResultCode(), shadowOf(lib).getResultIntent());
        idle();
        return lib;
    }

    /** Plays the download service's worker thread for the intent the editor started. */
    private void runDownload() {
        // Started services are only queued by Robolectric; this takes the next one the editor
        // started.
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // onHandleIntent runs on the test thread, so the download is complete before the idle
        // below.
        Robolectric.buildService(DownloadService.class, svc).create().get().onHandleIntent(svc);
        idle();
    }

    /** Plays the GL thread: one frame of the editor's renderer, which saves a pending thumbnail. */
    private void drawFrame(CreateThemeFragment f) throws Exception {
        // The renderer is a private field of FullPreviewSurfaceView, so it is read by reflection
        // from the editor's visualizer view.
        Field field = FullPreviewSurfaceView.class.getDeclaredField("renderer");
        field.setAccessible(true);
        ParallaxRenderer r = (ParallaxRenderer) field.get(f.getView().findViewById(R.id.visualizer));
        // The renderer gets null GL objects and an 8×16 surface.
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 8, 16);
        // Two frames and then an idle; callers expect the thumbnail and the save results to exist
        // afterwards.
        r.onDrawFrame(null);
        r.onDrawFrame(null);
        idle();
    }

    private static boolean shows(View v, String text) {
        // Depth-first search for a TextView whose text equals the given string exactly; used to
        // find snackbar messages.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static void waitFor(File file) throws Exception {
        // Picasso's dispatcher batches on its own looper, whose clock moves with the main one.
        for (int i = 0; i < 200 && !file.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(25);
        }
        idle();
    }

    @Test
    public void themeFromLibraryLayersIsSaved() throws Exception {
        CreateThemeFragment f = open(null);
        File d = dir(-2);
        // Tile 5 fills layer 1 and tile 7 fills layer 2. The progress and preview checks run
        // before the first download, while layer 1 is still loading.
        library(f, R.id.addLayerButton1, 5);
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.progressLayer1).getVisibility());
        assertFalse(f.getView().findViewById(R.id.preview_image).willNotDraw());
        runDownload();
        library(f, R.id.addLayerButton2, 7);
        runDownload();
        // After both downloads, back.jpg and middle.png are non-empty, and layer 1's progress bar
        // is hidden.
        assertTrue(new File(d, "back.jpg").length() > 0 && new File(d, "middle.png").length() > 0);
        assertEquals(View.GONE, f.getView().findViewById(R.id.progressLayer1).getVisibility());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.deleteLayerButton2).getVisibility());

        ((Spinner) f.getView().findViewById(R.id.spefcialFx)).setSelection(2);
        idle();
        // The chosen effect is written to the theme's data file at once, so selection 2 reads back
        // as specialFx 2.
        assertEquals(2, ((SearchResult) BitmapLoader.loadObject(d + "/data")).getSpecialFx());

        // Save, then a frame to write the thumbnail. After that the test expects the fx/2 folder,
        // a name marker, the user theme index, the broadcast and a closed editor.
        click(f, R.id.set_wallpaper_button_vip);
        drawFrame(f);
        assertTrue(new File(d, "thumb.jpg").exists());
        assertTrue(new File(d, "fx/2").isDirectory() && new File(d, "name/myTheme-200").exists());
        assertEquals(-2, prefInt("key_user_theme_index"));
        assertTrue(broadcasts.contains("theme_created"));
        assertNull(act.getSupportFragmentManager().findFragmentById(R.id.edit_theme_fragment_container));
        // The downloads tab lists the new theme.
        androidx.recyclerview.widget.RecyclerView list = act.findViewById(R.id.recyclerView);
        // The downloads list fills in asynchronously; it is polled up to 100 × 20 ms before the
        // test asserts one entry.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void libraryPickReturnsSelectedLayerIdAndRandomizes() {
        CreateThemeFragment f = open(null);
        BrowseLibraryActivity lib = library(f, R.id.addLayerButton3, 12);
        assertEquals(Activity.RESULT_OK, shadowOf(lib).getResultCode());
        // The pick of tile 12 goes on to the service as themeId 12, for layer index 2 (the third
        // button) of theme -2.
        assertEquals(12, shadowOf(lib).getResultIntent().getIntExtra("selectedLayerId", 0));
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(12, svc.getIntExtra("themeId", 0));
        assertEquals(2, svc.getIntExtra("downloadLayerIndex", 0));
        assertEquals(-2, svc.getIntExtra("userThemeIndex", 0));

        Intent bg = new Intent(act, BrowseLibraryActivity.class).putExtra("isLayerSelection", false);
        GridView grid = Robolectric.buildActivity(BrowseLibraryActivity.class, bg).setup().get().findViewById(R.id.grid_view);
        // The two modes list different tile counts: 118 for backgrounds and 125 for layers.
        assertEquals(118, grid.getAdapter().getCount());
        assertEquals(125, ((GridView) lib.findViewById(R.id.grid_view)).getAdapter().getCount());
        // Randomize shuffles the tiles; switching it off puts them back in order.
        android.widget.Switch random = lib.findViewById(R.id.randomize_button);
        GridView layers = lib.findViewById(R.id.grid_view);
        // The tile order is captured as the tiles' drawable ids joined by commas.
        String inOrder = ids(layers);
        random.setChecked(true);
        // The check relies on a shuffle of 125 tiles not landing back in the same order.
        assertNotEquals(inOrder, ids(layers));
        random.setChecked(false);
        assertEquals(inOrder, ids(layers));
    }

    private static String ids(GridView grid) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            b.append(((SearchResult) grid.getAdapter().getItem(i)).getThumbDrawableId()).append(',');
        return b.toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void deviceImageIsTurnedByExifAndSaved() throws Exception {
        CreateThemeFragment f = open(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The library's add-image tile (id 0) leads to the device's picker.
        library(f, R.id.addLayerButton2, 0);
        // The next result request from the activity must be a chooser around the device picker.
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        Bitmap src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        src.setPixel(0, 0, 0xFFFF0000);
        // Each row holds the EXIF orientation, the expected width and height, and where the red
        // corner pixel must land. For example, ROTATE_90 on the 40×20 source gives 20×40, with
        // pixel (0,0) moved to (19,0).
        int[][] cases = {{ExifInterface.ORIENTATION_ROTATE_90, 20, 40, 19, 0}, {ExifInterface.ORIENTATION_ROTATE_180, 40, 20, 39, 19},
                {ExifInterface.ORIENTATION_ROTATE_270, 20, 40, 0, 39}, {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 40, 20, 39, 0},
                {ExifInterface.ORIENTATION_FLIP_VERTICAL, 40, 20, 0, 19}, {ExifInterface.ORIENTATION_NORMAL, 40, 20, 0, 0}};
        for (int[] c : cases) {
            File jpg = new File(act.getCacheDir(), "pic" + c[0] + ".jpg");
            try (FileOutputStream out = new FileOutputStream(jpg)) {
                src.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ExifInterface exif = new ExifInterface(jpg.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
            exif.saveAttributes();
            // Only the orientation tag written into each file decides the turn; src is the same
            // 40×20 bitmap every time.
            Bitmap out = f.fixExifOrientation(src, Uri.fromFile(jpg));
            assertEquals(c[1], out.getWidth());
            assertEquals(c[2], out.getHeight());
            assertEquals(0xFFFF0000, out.getPixel(c[3], c[4]));
        }

        // The picker's result (a content uri): the image is loaded, turned and saved as the layer picked.
        File pic = new File(act.getCacheDir(), "pic6.jpg");
        Uri uri = Uri.parse("content://pictures.example/6");
        shadowOf(act.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(pic);
            } catch (java.io.FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        });
        Intent picked = new Intent().setData(uri);
        // Request code 3 with the content uri is the picker's answer. The image is read through
        // the registered supplier, turned, and saved in the background as middle.png, hence
        // waitFor.
        f.onActivityResult(3, Activity.RESULT_OK, picked);
        File middle = new File(dir(-2), "middle.png");
        waitFor(middle);
        Bitmap saved = BitmapFactory.decodeStream(new java.io.FileInputStream(middle));
        // 1024×2048 even though the turned source is 20×40, so the saved layer is scaled to a
        // fixed size.
        assertEquals(1024, saved.getWidth());
        assertEquals(2048, saved.getHeight());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.deleteLayerButton2).getVisibility());
    }

    @Test
    public void newThemeIdsCountDownFromMinusOne() throws Exception {
        CreateThemeFragment f = open(null);
        // Opening the editor alone assigns id -2 and writes that theme's data file.
        assertEquals(-2, prefInt("current_preview_id"));
        assertTrue(new File(dir(-2), "data").exists());
        new File(dir(-2), "back.jpg").createNewFile();
        // A cancelled editor leaves its id free: the next one takes it again, without the leftovers.
        act.getSupportFragmentManager().popBackStackImmediate();
        f = open(null);
        assertEquals(-2, prefInt("current_preview_id"));
        // The leftover layer file is gone, and the data file is written again.
        assertFalse(new File(dir(-2), "back.jpg").exists());
        assertTrue(new File(dir(-2), "data").exists());
        library(f, R.id.addLayerButton1, 3);
        runDownload();
        click(f, R.id.set_wallpaper_button_vip);
        drawFrame(f);
        f = open(null);
        // Once theme -2 has been saved, the next editor counts down to -3.
        assertEquals(-3, prefInt("current_preview_id"));
    }

    @Test
    public void subThemeSaveOpensLiveWallpaperChooser() throws Exception {
        Bundle args = new Bundle();
        // With isSub, saving opens the live wallpaper chooser for ParallaxWallpaperService, and
        // current_theme_id becomes -2.
        args.putBoolean("isSub", true);
        CreateThemeFragment f = open(args);
        library(f, R.id.addLayerButton1, 3);
        runDownload();
        click(f, R.id.set_wallpaper_button_vip);
        drawFrame(f);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(act, act.getPackageName() + ".ParallaxWallpaperService"),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertEquals(-2, PreferenceManager.getDefaultSharedPreferences(act).getInt("current_theme_id", 0));
    }

    @Test
    public void editModeRestoresLayersAndFx() throws Exception {
        // An existing theme 7 on disk: effect folder 3 and layers 1 and 3 (back.jpg and top.png),
        // with no middle layer.
        File d = dir(7);
        new File(d, "fx/3").mkdirs();
        new File(d, "back.jpg").createNewFile();
        new File(d, "top.png").createNewFile();
        Bundle args = new Bundle();
        args.putBoolean("isEdit", true);
        // The id arrives as the file name 7.zip, and the editor works on folder 7.
        args.putString("themeId", "7.zip");
        CreateThemeFragment f = open(args);
        View v = f.getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.deleteLayerButton1).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.deleteLayerButton2).getVisibility());
        // Layer 3 is filled, so its mask view shows; layer 2 is empty, so its delete button is
        // invisible.
        assertEquals(View.VISIBLE, v.findViewById(R.id.addLayerButton3mask).getVisibility());
        assertEquals(3, ((Spinner) v.findViewById(R.id.spefcialFx)).getSelectedItemPosition());
        assertEquals(7, prefInt("current_preview_id"));

        // saved with another effect: only that effect's folder is left
        ((Spinner) v.findViewById(R.id.spefcialFx)).setSelection(1);
        idle();
        click(f, R.id.set_wallpaper_button_vip);
        // A real 200 ms wait before the folder checks.
        Thread.sleep(200);
        assertTrue(new File(d, "fx/1").isDirectory());
        assertFalse(new File(d, "fx/3").exists());
    }

    @Test
    public void deletingLayersCountsFilledLayers() throws Exception {
        CreateThemeFragment f = open(null);
        View save = f.getView().findViewById(R.id.set_wallpaper_button_vip);
        library(f, R.id.addLayerButton1, 3);
        runDownload();
        // After replacing layer 1 and adding layer 3, two layers are filled.
        library(f, R.id.addLayerButton1, 4); // replacing a layer does not count it twice
        runDownload();
        library(f, R.id.addLayerButton3, 4);
        runDownload();
        click(f, R.id.deleteLayerButton1);
        // Alpha 1 means save is still active, with one layer filled after deleting layer 1;
        // deleting layer 3 as well drops it to 0.5.
        assertEquals(1f, save.getAlpha(), 0);
        assertEquals(View.INVISIBLE, f.getView().findViewById(R.id.deleteLayerButton1).getVisibility());
        click(f, R.id.deleteLayerButton3);
        assertEquals(0.5f, save.getAlpha(), 0);
        Thread.sleep(200);
        assertFalse(new File(dir(-2), "top.png").exists());
        // With no layer left, save does nothing.
        click(f, R.id.set_wallpaper_button_vip);
        // No fx folder appears, so nothing was saved.
        assertFalse(new File(dir(-2), "fx").exists());
    }

    private void confirmUpload(CreateThemeFragment f) {
        // Taps submit, then confirms in the dialog it opens.
        click(f, R.id.submitThemeButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void writeLayers(File d, int bytes) throws Exception {
        byte[] data = new byte[bytes];
        // Random(1) gives the same bytes on every run. Random data barely compresses, so three
        // files of 3,700,000 bytes (11.1 MB) keep the zip over the 10 MB limit.
        new Random(1).nextBytes(data);
        for (String n : new String[]{"back.jpg", "middle.png", "top.png"})
            try (FileOutputStream out = new FileOutputStream(new File(d, n))) {
                out.write(data);
            }
    }

    private void waitSnackbar(CreateThemeFragment f, String text) throws Exception {
        // Polls up to 200 × 25 ms, idling between tries; the expected text doubles as the
        // assertion message.
        for (int i = 0; i < 200 && !shows(f.getView(), text); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(text, shows(f.getView(), text));
    }

    @Test
    public void uploadSendsZipAndFxToServer() throws Exception {
        // Upload must be switched on through this static flag before the editor opens.
        OpenActivity.uploadEnabled = true;
        CreateThemeFragment f = open(null);
        // Without a device-image result the theme counts as fresh, and fresh themes send nothing,
        // as uploadRules shows.
        f.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/x"))); // a device image: not fresh
        idle();
        ((Spinner) f.getView().findViewById(R.id.spefcialFx)).setSelection(4);
        idle();
        // All three layers are written as 100 random bytes each, then submit, then a frame for the
        // thumbnail the zip includes.
        writeLayers(dir(-2), 100);
        confirmUpload(f);
        drawFrame(f);
        waitSnackbar(f, "Theme submitted for review (up to 24 hours). Thanks for sharing!");
        // ThemeServer stores each upload as a .zip, with the effect beside it in a .specialFx
        // file, here "4".
        File[] up = ThemeServer.getUploadDir().listFiles((d, n) -> n.endsWith(".zip"));
        assertEquals(1, up.length);
        try (ZipFile zip = new ZipFile(up[0])) {
            assertNotNull(zip.getEntry("back.jpg"));
            assertNotNull(zip.getEntry("thumb.jpg"));
        }
        assertEquals("4", new String(Files.readAllBytes(new File(up[0].getPath() + ".specialFx").toPath())));
    }

    @Test
    public void uploadRules() throws Exception {
        // A library-only (fresh) theme gets the local confirmation and nothing is sent.
        OpenActivity.uploadEnabled = true;
        CreateThemeFragment f = open(null);
        confirmUpload(f);
        // 1.6 s of looper time lets the local confirmation show without any request being sent.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        assertTrue(shows(f.getView(), "Wallpaper submitted for review (up to 24 hours). Thanks for sharing."));
        assertEquals(0, ThemeServer.getUploadDir().listFiles().length);

        f.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/x")));
        idle();
        // A missing layer stops the upload.
        confirmUpload(f);
        drawFrame(f);
        waitSnackbar(f, "Please add all layers.");
        idle();
        // After a refused upload, the submit button is back and the progress bar is gone.
        View submit = f.getView().findViewById(R.id.submitThemeButton);
        assertEquals(View.VISIBLE, submit.getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.submitProgressbar).getVisibility());

        // A zip over 10 MB is refused before any request.
        writeLayers(dir(-2), 3_700_000);
        confirmUpload(f);
        drawFrame(f);
        waitSnackbar(f, "Total file size exceed 10MB. Please try using smaller files.");
        assertEquals(0, ThemeServer.getUploadDir().listFiles().length);

        // A server that refuses the theme: the failure is shown and the button comes back.
        writeLayers(dir(-2), 100);
        // Port 0 picks a free port. The server drains each request body and answers 500 with no
        // body.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        refusing.start();
        String port = System.getProperty("http.proxyPort");
        // The app reaches its server through the http.proxyPort property, so swapping it sends the
        // upload to the refusing server; the finally block restores the old port.
        System.setProperty("http.proxyPort", "" + refusing.getAddress().getPort());
        try {
            confirmUpload(f);
            drawFrame(f);
            waitSnackbar(f, "Failed to submit. Please try again later.");
        } finally {
            System.setProperty("http.proxyPort", port);
            refusing.stop(0);
        }
        assertEquals(View.VISIBLE, submit.getVisibility());
    }
}
