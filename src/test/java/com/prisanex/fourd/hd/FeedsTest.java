/*
 * Robolectric tests of the featured (Browse) and recent theme feeds, theme downloads and deleting
 * a theme from the Browse grid, all run against the local ThemeServer that setUp starts. Each test
 * launches OpenActivity through TestHost, reaches the two feed fragments through the pager
 * adapter, and polls with waitFor until the asynchronous loads settle. The grid helpers lay out
 * the window first so that tiles exist as children, then map a theme id to its grid position past
 * the two header cells. Downloads are picked out of the services the app started and run
 * synchronously by calling onHandleIntent on the test thread.
 */
package com.prisanex.fourd.hd;

import static org.junit.Assert.*;
import static com.prisanex.fourd.hd.TestHost.launch;
import static com.prisanex.fourd.hd.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.prisanex.fourd.hd.adapter.MainPagerAdapter;
import com.prisanex.fourd.hd.server.ThemeServer;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** J3 featured feed, J4 recent feed, J5 theme download, J10 delete from a feed grid; against the theme server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    Application app;
    /**
     * Extracted themes land under this folder in the app's external files folder, one subfolder
     * per theme id, and tests both seed and check files here.
     */
    File parallax;

    /**
     * Starts TestHost and ThemeServer before every test, ahead of any launch, then resolves the
     * parallax folder for the test's application.
     */
    @Before public void setUp() throws Exception {
        TestHost.start();
        ThemeServer.start();
        app = RuntimeEnvironment.getApplication();
        parallax = new File(app.getExternalFilesDir(null), "parallax");
    }

    /**
     * Measures and lays out the whole window at exactly 480 by 1600 pixels, because grid children
     * exist only after a layout pass and the tall height leaves room for the rows that tile()
     * reads.
     */
    static void layout(OpenActivity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    /**
     * Pages 0 and 1 of the pager adapter are cast to the Browse and Recent fragments, so a change
     * in page order fails here with ClassCastException.
     */
    static Fragment0 tabs(OpenActivity a) {
        MainPagerAdapter p = (MainPagerAdapter) ((ViewPager) a.findViewById(R.id.view_pager)).getAdapter();
        return new Fragment0((BrowseThemesFragment) p.getFragment(0), (RecentThemesFragment) p.getFragment(1));
    }

    /**
     * Holds both feed fragments of one activity so that a test can wait on both lists together.
     */
    static class Fragment0 {
        final BrowseThemesFragment browse; final RecentThemesFragment recent;
        Fragment0(BrowseThemesFragment b, RecentThemesFragment r) { browse = b; recent = r; }
    }

    /**
     * Scans in list order and returns the first result whose folder name equals id, or -1 when
     * none matches. id must not be null, while a null folder name simply never matches.
     */
    static int indexOf(List<SearchResult> list, String id) {
        for (int i = 0; i < list.size(); i++) if (id.equals(list.get(i).getFolderName())) return i;
        return -1;
    }

    /**
     * Drains the queue of started services, dropping any that are not DownloadServiceZip, and
     * returns the first download intent. Every intent it reads is consumed, so a second call
     * yields the next download, and an empty queue fails the test.
     */
    Intent nextDownload() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (i.getComponent().getClassName().equals(DownloadServiceZip.class.getName())) return i;
        fail("no DownloadServiceZip started");
        return null;
    }

    /**
     * Builds the service through Robolectric and calls onHandleIntent on the test thread, so the
     * whole download and extraction has finished by the time this returns.
     */
    void runDownload(Intent i) {
        Robolectric.buildService(DownloadServiceZip.class, i).create().get().onHandleIntent(i);
    }

    /** The tile of theme id in the Browse grid (the header takes the first row of 2 cells). */
    static View tile(OpenActivity a, BrowseThemesFragment f, String id) {
        layout(a);
        // Child index = result index + 2 header cells - first visible position. For example, theme
        // 201 at index 1 with the grid at the top is child 3. An absent id gives index -1 and so
        // lands on a header child.
        return f.gridView.getChildAt(indexOf(f.mainResults, id) + 2 - f.gridView.getFirstVisiblePosition());
    }

    void tapTile(OpenActivity a, BrowseThemesFragment f, String id) {
        // The adapter position also counts the two header cells, so index 1 becomes position 3,
        // the same cell that tile() returns.
        int pos = indexOf(f.mainResults, id) + 2;
        f.gridView.performItemClick(tile(a, f, id), pos, 0);
    }

    @Test public void j3_featuredFeed() throws Exception {
        OpenActivity a = launch();
        BrowseThemesFragment f = tabs(a).browse;
        // The 14 entries include the My Wallpaper entry at index 0, and the grid only turns
        // visible once loading ends.
        waitFor(() -> f.mainResults.size() == 14 && f.gridView.getVisibility() == View.VISIBLE);
        assertTrue(f.mainResults.get(0).isMyWallpaper());
        // sorted by rank, the pro 4D theme 301 (not in the plain order) at the ninth place
        String[] order = {"mywall", "201", "101", "102", "103", "104", "105", "401", "106", "301", "107"};
        // Only the first eleven entries are checked. 301 sits at index 9, the pro 4D slot, and the
        // other entries follow rank.
        for (int i = 0; i < order.length; i++) assertEquals(order[i], f.mainResults.get(i).getFolderName());
        // The thumbnail is built from the static baseUrl plus featured/<id>/small_version/3.jpg.
        assertEquals(BrowseThemesFragment.baseUrl + "featured/201/small_version/3.jpg", f.mainResults.get(1).getImgSrcThumb());
        // Polls until the image loader has set a drawable on the 201 tile, which shows that the
        // thumbnail URL is actually fetched.
        waitFor(() -> ((ImageView) tile(a, f, "201").findViewById(R.id.grid_image)).getDrawable() != null);
    }

    @Test public void j3_serverUnreachable_bundledList() throws Exception {
        // baseUrl is a static field and http.proxyPort is a JVM-wide property, so both are saved
        // here and restored in finally; otherwise later tests in the same JVM would inherit this
        // offline setup.
        String oldBase = BrowseThemesFragment.baseUrl, oldPort = System.getProperty("http.proxyPort");
        int dead;
        // Binds an ephemeral port and closes it at once, which leaves a port number with no
        // listener behind it.
        try (ServerSocket s = new ServerSocket(0)) { dead = s.getLocalPort(); }
        BrowseThemesFragment.baseUrl = "http://offline.example/files/";
        System.setProperty("http.proxyPort", "" + dead);
        try {
            BrowseThemesFragment f = tabs(launch()).browse;
            // bundled list: 5 plain, one free 4D (shown), one pro 4D (only at a ninth place, not reached)
            waitFor(() -> f.mainResults.size() == 7);
            assertEquals("201", f.mainResults.get(1).getFolderName());
            // 301 is absent because seven entries never reach index 9, yet the static pro 4D pool
            // still holds it. No error panel shows because the bundled list is shown instead.
            assertEquals(-1, indexOf(f.mainResults, "301"));
            assertEquals(1, BrowseThemesFragment.pro4DResults.size());
            assertEquals(View.GONE, f.errorContainer.getVisibility());
        } finally {
            BrowseThemesFragment.baseUrl = oldBase;
            System.setProperty("http.proxyPort", oldPort);
        }
    }

    @Test public void j3_rules_oneItemAndNinthPlace() throws Exception {
        OpenActivity a = launch();
        BrowseThemesFragment f = tabs(a).browse;
        waitFor(() -> f.mainResults.size() == 14);
        List<SearchResult> in = new ArrayList<>();
        // Twenty plain themes with ids and ranks 0 to 19, then three pro 4D themes, 90, 91 and 92,
        // with ranks 50 to 52.
        for (int i = 0; i < 20; i++) in.add(result("" + i, i, 0, 0));
        for (int i = 0; i < 3; i++) in.add(result("9" + i, 50 + i, 1, 1));
        in.add(result("80", 100, 1, 0)); // pro, not 4D: a plain tile
        in.add(result("81", 5, 0, 1));   // free 4D: a plain tile
        // The input is shuffled so that the checked order can only come from the fragment's
        // sorting, never from the input order.
        Collections.shuffle(in);
        f.onResults(in);
        List<SearchResult> r = f.mainResults;
        assertEquals(1 + 22 + 2, r.size()); // the third pro 4D would go to place 27
        assertEquals("mywall", r.get(0).getFolderName());
        // Theme 80 is pro but not 4D, so it is sorted as a plain tile, and its rank of 100 puts it
        // first after mywall.
        assertEquals("80", r.get(1).getFolderName());
        // The pro 4D themes fill every ninth place by rank: 92 (rank 52) at index 9, 91 (rank 51)
        // at index 18, and 90 would need index 27 in a list of 25.
        assertEquals("92", r.get(9).getFolderName());
        assertEquals("91", r.get(18).getFolderName());
        // Rank must never rise between neighbours, except in the four comparisons that touch index
        // 9 or 18.
        for (int i = 2; i < r.size() - 1; i++)
            if (i != 8 && i != 9 && i != 17 && i != 18) assertTrue(r.get(i).getRank() >= r.get(i + 1).getRank());
        // All three pro 4D themes stay in the static pool, including the one that got no place.
        assertEquals(3, BrowseThemesFragment.pro4DResults.size());

        // A single result makes the fragment show the force_update dialog and empty its list.
        f.onResults(Collections.singletonList(result("1", 1, 0, 0)));
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.force_update), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // r still refers to the list object read earlier, so a size of 0 shows that mainResults
        // was cleared in place rather than replaced.
        assertEquals(0, r.size());
    }

    /**
     * Builds a bare SearchResult. The tests use pro and mask as 0/1 flags: pro 1 with mask 1 gives
     * a pro 4D theme, and any other pair gives a plain tile.
     */
    static SearchResult result(String id, int rank, int pro, int mask) {
        SearchResult s = new SearchResult();
        s.setFolderName(id); s.setRank(rank); s.setIsPro(pro); s.setMask1Mode(mask);
        return s;
    }

    @Test public void j4_recentFeed() throws Exception {
        OpenActivity a = launch();
        Fragment0 t = tabs(a);
        RecentThemesFragment f = t.recent;
        // Both feeds must be loaded first; the sample data gives the recent list four themes.
        waitFor(() -> t.browse.mainResults.size() == 14 && f.recentThemes.size() == 4 && f.gridView.getVisibility() == View.VISIBLE);
        // the banner takes a pro 4D theme of the featured list: reload the recent list once that
        // list stands, into a list that records who refills it (the main thread only, as the grid)
        List<Thread> writers = Collections.synchronizedList(new ArrayList<>());
        // Swaps in a list that logs the thread of every clear(), then triggers a reload by calling
        // loadThemes through reflection.
        f.recentThemes = new ArrayList<SearchResult>() {
            @Override public void clear() { writers.add(Thread.currentThread()); super.clear(); }
        };
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(f, "loadThemes");
        waitFor(() -> f.recentThemes.size() == 4);
        // Exactly one clear, and on the main thread: a second refill, or a clear from a worker
        // thread, fails here.
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), writers);
        assertEquals("501", f.recentThemes.get(0).getFolderName());
        // The recent thumbnail is full_themes/<id>/3.jpg under the 4dwallpaper folder, including
        // the double slash as the fragment builds it.
        assertEquals("http://themes.example//4dwallpaper/full_themes/501/3.jpg", f.recentThemes.get(0).getImgSrcThumb());
        layout(a);
        ImageView banner = a.findViewById(R.id.banner_header);
        waitFor(() -> banner.getDrawable() != null && banner.hasOnClickListeners());
        // the banner row stays in the page through a further layout pass of the grid
        f.gridView.requestLayout();
        // Advances the main looper by 100 ms so that the requested layout pass runs before the
        // banner is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The same view instance, still attached and with a height, shows that the banner row was
        // neither recreated nor collapsed.
        assertSame(banner, f.getView().findViewById(R.id.banner_header));
        assertTrue(banner.isAttachedToWindow() && banner.getHeight() > 0);
        banner.performClick();
        Intent dl = nextDownload();
        String id = "" + dl.getIntExtra("themeId", 0);
        // Either pro 4D theme of the featured list may back the banner, so both ids are accepted.
        assertTrue(id.equals("301") || id.equals("302"));
        // A banner download comes from featured/<id>.zip, not from the full_themes path the recent
        // themes use.
        assertEquals("http://themes.example/4dwallpaper/featured/" + id + ".zip", dl.getStringExtra("pathFolderName"));
    }

    @Test public void j4_bannerPickedWhenFeaturedArrivesLast() throws Exception {
        OpenActivity a = launch();
        Fragment0 t = tabs(a);
        waitFor(() -> t.browse.mainResults.size() == 14 && t.recent.recentThemes.size() == 4);
        // Copies the loaded lists so that replaying them does not hand each fragment its own live
        // list.
        List<SearchResult> featured = new ArrayList<>(t.browse.mainResults), recent = new ArrayList<>(t.recent.recentThemes);
        ImageView banner = a.findViewById(R.id.banner_header);
        // Cancels any pending image request on the banner before blanking it, so a late load
        // cannot refill the banner and let the check below pass by accident.
        Picasso.get().cancelRequest(banner);
        banner.setImageDrawable(null);
        banner.setOnClickListener(null);
        // as the app meets them: the recent results while the pro 4D pool is still empty, then the featured ones
        BrowseThemesFragment.pro4DResults.clear();
        t.recent.onResults(recent);
        t.browse.onResults(featured);
        layout(a);
        // Passes only if the featured results, arriving second, lead to the banner choice that the
        // empty pool skipped earlier.
        waitFor(() -> banner.getDrawable() != null && banner.hasOnClickListeners());
    }

    @Test public void j5_downloadTheme() throws Exception {
        OpenActivity a = launch();
        BrowseThemesFragment f = tabs(a).browse;
        waitFor(() -> f.mainResults.size() == 14);
        // Tapping a tile that is not yet downloaded marks it as downloading and starts a download.
        tapTile(a, f, "201");
        assertTrue(f.mainResults.get(1).isDownloading());
        // This intent is kept to run later. The permission callback below starts a second download
        // of the same theme.
        Intent dl = nextDownload();
        // the storage permission granted at the end of its request (code 2) downloads the tapped theme
        f.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals(201, nextDownload().getIntExtra("themeId", 0));
        // Runs the first download intent to completion on this thread.
        runDownload(dl);
        File dir = new File(parallax, "201");
        // The extracted folder must hold the layer images, the thumbnail and both data files, and
        // the downloaded zip must be gone.
        for (String n : new String[]{"back.jpg", "middle.png", "top.png", "thumb.jpg", "data1", "data"})
            assertTrue(n, new File(dir, n).isFile());
        assertFalse(new File(dir, "201.zip").exists());
        assertEquals("Waterfall 4D", ((SearchResult) BitmapLoader.loadObject(dir + "/data")).getTitle());
        // Idles the main looper so that work posted by the download reaches the activity, which
        // then shows PreviewThemeFragment and marks the tile downloaded.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.edit_theme_fragment_container) instanceof PreviewThemeFragment);
        assertTrue(f.mainResults.get(1).isDownloaded());
    }

    @Test public void j5_downloadFails_404() throws Exception {
        OpenActivity a = launch();
        BrowseThemesFragment f = tabs(a).browse;
        waitFor(() -> f.mainResults.size() == 14);
        tapTile(a, f, "102"); // the sample data has no zip for 102
        // The server has no zip for 102, so this download fails inside the service.
        runDownload(nextDownload());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.theme_download_error), ShadowToast.getTextOfLatestToast());
        assertFalse(f.mainResults.get(indexOf(f.mainResults, "102")).isDownloading());
        // The folder may be removed after the toast appears, so it is polled rather than asserted
        // once.
        waitFor(() -> !new File(parallax, "102").exists());
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.edit_theme_fragment_container));
    }

    @Test public void j5_rules_recentRenaming_zipSlip() throws Exception {
        // a plain recent theme: 0.jpg 1.png 2.png 3.jpg become back, middle, top, thumb
        Intent i = new Intent(app, DownloadServiceZip.class).putExtra("themeId", 501).putExtra("isRecent", true)
                .putExtra("baseUrl", "http://themes.example/").putExtra("searchResult", (android.os.Parcelable) result("501", 1, 0, 0))
                .putExtra("pathFolderName", "http://themes.example/4dwallpaper/full_themes/501/501.zip");
        // With isRecent set, the numbered layer files are renamed, and exactly five files must
        // remain: the four renamed layers plus data.
        runDownload(i);
        assertEquals(5, new File(parallax, "501").list().length);
        for (String n : new String[]{"back.jpg", "middle.png", "top.png", "thumb.jpg", "data"})
            assertTrue(n, new File(parallax, "501/" + n).isFile());

        // an entry that climbs out of parallax/ is skipped
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("../../evil.txt")); z.write(1); z.closeEntry();
            z.putNextEntry(new ZipEntry("77/thumb.jpg")); z.write(2); z.closeEntry();
        }
        // and a zip cut short, whose extraction fails
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(whole)) {
            // Random bytes from a fixed seed barely compress, so the entry stays near 20000 bytes
            // and cutting the archive at 5000 bytes ends it in the middle of its data.
            byte[] noise = new byte[20000];
            new java.util.Random(1).nextBytes(noise);
            z.putNextEntry(new ZipEntry("78/thumb.jpg")); z.write(noise); z.closeEntry();
        }
        byte[] cut = java.util.Arrays.copyOf(whole.toByteArray(), 5000);
        // A local HTTP server on an ephemeral loopback port: paths ending in 78.zip get the cut
        // archive, and every other path gets the first one.
        HttpServer evil = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        evil.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().endsWith("78.zip") ? cut : zip.toByteArray();
            ex.sendResponseHeaders(200, body.length); ex.getResponseBody().write(body); ex.close();
        });
        evil.start();
        List<String> outcomes = new ArrayList<>();
        // Records the success and failure broadcasts together with their theme ids, in arrival
        // order.
        IntentFilter outcome = new IntentFilter("message_success");
        outcome.addAction("message_fail");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { outcomes.add(i.getAction() + " " + i.getIntExtra("themeId", 0)); }
        }, outcome);
        try {
            String base = "http://127.0.0.1:" + evil.getAddress().getPort() + "/";
            for (int id : new int[]{77, 78})
                runDownload(new Intent(app, DownloadServiceZip.class).putExtra("themeId", id).putExtra("baseUrl", base)
                        .putExtra("searchResult", (android.os.Parcelable) result("" + id, 1, 0, 0)).putExtra("pathFolderName", base + id + ".zip"));
        } finally { evil.stop(0); }
        assertTrue(new File(parallax, "77/thumb.jpg").isFile());
        // Taken from the parallax folder, ../../evil.txt would land two levels up, so no file may
        // exist there.
        assertFalse(new File(parallax.getParentFile().getParentFile(), "evil.txt").exists());
        shadowOf(Looper.getMainLooper()).idle();
        // 77 succeeds despite its skipped entry, and 78 fails; the order matches the order of the
        // runDownload calls.
        assertEquals(java.util.Arrays.asList("message_success 77", "message_fail 78"), outcomes);
        // A failed extraction leaves no folder for the theme.
        waitFor(() -> !new File(parallax, "78").exists());
    }

    @Test public void j10_deleteFromGrid() throws Exception {
        // Seeds folder 101 with a thumbnail before launch, so the grid finds theme 101 already
        // downloaded.
        File dir = new File(parallax, "101");
        dir.mkdirs();
        new File(dir, "thumb.jpg").createNewFile();
        List<Integer> deleted = new ArrayList<>();
        // The receiver is registered before launch so that no theme_deleted broadcast can be
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { deleted.add(i.getIntExtra("themeId", -1)); }
        }, new IntentFilter("theme_deleted"));
        OpenActivity a = launch();
        BrowseThemesFragment f = tabs(a).browse;
        waitFor(() -> f.mainResults.size() == 14 && f.mainResults.get(indexOf(f.mainResults, "101")).isDownloaded());
        // A downloaded tile shows a delete icon; tapping it opens a confirm dialog whose positive
        // button deletes the theme.
        View icon = tile(a, f, "101").findViewById(R.id.delete_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // tile() lays out again, so the rebound tile reflects the cleared downloaded state.
        assertEquals(View.GONE, tile(a, f, "101").findViewById(R.id.delete_icon).getVisibility());
        // The folder removal and the broadcast may finish after the looper idles, so both are
        // polled.
        waitFor(() -> !dir.exists() && deleted.contains(101));
    }
}
