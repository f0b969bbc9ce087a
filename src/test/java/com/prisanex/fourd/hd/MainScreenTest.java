/*
 * Robolectric tests of the main screen reached through TestHost.launch. They cover the title, the
 * four tabs and add button, the editor that button opens, the downloads list with preview, delete
 * and reload, the settings page, sharing, and leaving with back. setUp reads the default shared
 * preferences, which tests use both to seed state before a launch and to check what the app wrote.
 * Most interactions post work to the main looper, so tests idle it or poll with waitFor before
 * asserting.
 */
package com.prisanex.fourd.hd;

import static org.junit.Assert.*;
import static com.prisanex.fourd.hd.TestHost.launch;
import static com.prisanex.fourd.hd.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.prisanex.fourd.hd.adapter.MainPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** J1, J9, J14, J17, J18: the main screen as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Default shared preferences of the app context. Values written here are seen by the activity
     * launched afterwards.
     */
    SharedPreferences prefs;

    @Before public void setUp() {
        TestHost.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext());
    }

    /**
     * Adapter of the main ViewPager; getFragment returns the page fragment for tab index 0 to 3.
     */
    static MainPagerAdapter pager(OpenActivity a) {
        return (MainPagerAdapter) ((ViewPager) a.findViewById(R.id.view_pager)).getAdapter();
    }

    /**
     * Lays the window out at exactly 480 by 800 so the RecyclerView binds its rows, since
     * findViewHolderForAdapterPosition returns null for a row that was never laid out.
     */
    static void layout(OpenActivity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    @Test public void j1_mainScreenFirstRun() {
        OpenActivity a = launch();
        assertNotNull(a.getSupportActionBar());
        assertEquals("4D Parallax Wallpaper", a.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.share_txt).getVisibility());
        TabLayout tabs = a.findViewById(R.id.sliding_tabs);
        // Four tabs, each with an icon, one per pager fragment checked below.
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) assertNotNull(tabs.getTabAt(i).getIcon());
        MainPagerAdapter p = pager(a);
        assertTrue(p.getFragment(0) instanceof BrowseThemesFragment);
        assertTrue(p.getFragment(1) instanceof RecentThemesFragment);
        assertTrue(p.getFragment(2) instanceof DownloadedThemesFragment);
        assertTrue(p.getFragment(3) instanceof SettingsFragment);
        assertTrue(((FloatingActionButton) a.findViewById(R.id.fab_add_theme)).isOrWillBeShown());
        // first run: the terms dialog opens
        assertEquals(TermsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // a tab is coloured on selection
        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) a.findViewById(R.id.view_pager)).getCurrentItem());
        assertNotNull(tabs.getTabAt(1).getIcon().getColorFilter());
    }

    @Test public void j1_addButtonOpensEditorAndSavedThemeClosesIt() {
        OpenActivity a = launch();
        FloatingActionButton fab = a.findViewById(R.id.fab_add_theme);
        fab.performClick();
        // The button hides at once, while the editor fragment is only added on the next looper
        // pass.
        assertTrue(fab.isOrWillBeHidden());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.edit_theme_fragment_container) instanceof CreateThemeFragment);
        // After onAdLoadedState(-2) and an idle, the editor container must be empty and the add
        // button shown again.
        a.onAdLoadedState(-2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.edit_theme_fragment_container));
        assertTrue(fab.isOrWillBeShown());
    }

    @Test public void j9_myDownloads() throws Exception {
        // The disk layout the downloads list reads: 42 holds a serialized record titled Lake, 7
        // holds only a name/Sunset_1 folder, and 9.zip is a plain file that must not be listed.
        File base = new File(MyApp.getAppContext().getExternalFilesDir(null), "parallax");
        new File(base, "42").mkdirs();
        SearchResult r = new SearchResult();
        r.setFolderName("42");
        r.setTitle("Lake");
        BitmapLoader.saveObject(r, base + "/42/data");
        new File(base, "7/name/Sunset_1").mkdirs();
        new File(base, "9.zip").createNewFile();
        // Marks the terms as read before launch, unlike the first-run test.
        prefs.edit().putBoolean("key_terms_read", true).commit();
        OpenActivity a = launch();
        DownloadedThemesFragment f = (DownloadedThemesFragment) pager(a).getFragment(2);
        RecyclerView rv = f.listView;
        // Two items means 9.zip was skipped, and the hidden progress panel means the load has
        // finished.
        waitFor(() -> rv.getAdapter().getItemCount() == 2 && f.progressContainer.getVisibility() == View.GONE);
        assertEquals(View.GONE, f.emptyList.getVisibility());
        layout(a);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < 2; i++)
            titles.append(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.themeNameText)).getText()).append(';');
        // The list order is not fixed, so both titles are looked for; Sunset comes from the folder
        // name Sunset_1.
        assertTrue(titles.toString(), titles.toString().contains("Lake;") && titles.toString().contains("Sunset;"));
        // The adapter position of Lake, reused below for the tap and for the trash button.
        int lake = titles.toString().startsWith("Lake") ? 0 : 1;

        // tap -> preview of that theme
        rv.findViewHolderForAdapterPosition(lake).itemView.findViewById(R.id.downloaded_themes_item_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, prefs.getInt("current_preview_id", 0));
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("previewFragment") instanceof PreviewThemeFragment);
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("previewFragment"));

        // trash -> confirm -> folder removed, list reloaded
        layout(a);
        // Lays the window out again so the rows are bound before their trash button is looked up.
        rv.findViewHolderForAdapterPosition(lake).itemView.findViewById(R.id.image_trash).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !new File(base, "42").exists() && rv.getAdapter().getItemCount() == 1 && f.progressContainer.getVisibility() == View.GONE);
        // A delete also sets key_delete_needs_reload.
        assertTrue(prefs.getBoolean("key_delete_needs_reload", false));

        // the editor reports a saved theme through removeDownloadedTheme: the downloads list reloads
        prefs.edit().putBoolean("key_delete_needs_reload", false).commit();
        a.removeDownloadedTheme(0);
        assertTrue(prefs.getBoolean("key_delete_needs_reload", false));

        // overlapping reloads (a broadcast while a delete reloads) list each theme once
        for (int i = 100; i < 130; i++) {
            r.setFolderName("" + i);
            new File(base, "" + i).mkdirs();
            BitmapLoader.saveObject(r, base + "/" + i + "/data");
        }
        f.reloadThemes();
        f.reloadThemes();
        waitFor(() -> rv.getAdapter().getItemCount() == 31);
        // The sleep and the idle give a slower second reload time to finish, so a duplicate
        // listing would show up in the final count.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31, rv.getAdapter().getItemCount());
    }

    @Test public void j9_emptyMessage() throws Exception {
        OpenActivity a = launch();
        DownloadedThemesFragment f = (DownloadedThemesFragment) pager(a).getFragment(2);
        // no theme on disk, as after a fresh install (Robolectric may hand the activity an earlier
        // test's external folder); the list first loads 1500 ms after its view is created
        deleteRecursively(new File(a.getExternalFilesDir(null), "parallax"));
        waitFor(() -> f.emptyList.getVisibility() == View.VISIBLE);
        assertEquals(0, f.listView.getAdapter().getItemCount());
    }

    @Test public void j14_settings() {
        OpenActivity a = launch();
        // Consumes the terms activity started on this first run, so the reads below get the
        // activities that the settings start.
        shadowOf(a).getNextStartedActivity();
        ((TabLayout) a.findViewById(R.id.sliding_tabs)).getTabAt(3).select();
        // Selecting the settings tab hides the add button.
        assertTrue(((FloatingActionButton) a.findViewById(R.id.fab_add_theme)).isOrWillBeHidden());
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment s = (SettingsFragment) pager(a).getFragment(3);
        // The version summary is the app name, then v. and the package versionName.
        assertEquals("4D Parallax Wallpaper v.1.0", s.findPreference("key_version").getSummary().toString());
        // renderer options land under the keys ParallaxRenderer reads
        s.findPreference("trailsPref2").performClick();
        s.findPreference("invert").performClick();
        ((SeekBarPreference) s.findPreference("bgColorPref")).setValue(120);
        assertTrue(prefs.getBoolean("trailsPref2", false));
        assertTrue(prefs.getBoolean("invert", false));
        assertEquals(120, prefs.getInt("bgColorPref", 0));
        // links open their intents
        s.findPreference("key_terms").performClick();
        assertEquals("http://feed.example/4dwallpaper/terms/terms.html", shadowOf(a).getNextStartedActivity().getDataString());
        s.findPreference("key_privacy").performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        s.findPreference("key_miui").performClick();
        // key_miui starts two activities in an order the test does not fix, so both actions are
        // read and checked together.
        String both = shadowOf(a).getNextStartedActivity().getAction() + " " + shadowOf(a).getNextStartedActivity().getAction();
        assertTrue(both, both.contains("miui.intent.action.POWER_HIDE_MODE_APP_LIST") && both.contains(Intent.ACTION_VIEW));
    }

    @Test public void j14_versionSummaryAndFallback() {
        OpenActivity a = launch();
        // Changes versionName in Robolectric's package manager before a fresh SettingsFragment
        // reads it.
        PackageInfo info = shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName());
        info.versionName = "2.5";
        SettingsFragment s = new SettingsFragment();
        // commitNow attaches the fragment synchronously, so its preferences exist for
        // findPreference right away.
        a.getSupportFragmentManager().beginTransaction().add(R.id.preview_fragment_container, s).commitNow();
        assertEquals("4D Parallax Wallpaper v.2.5", s.findPreference("key_version").getSummary().toString());
        // With the package removed, the lookup fails and the summary falls back to v.1.0.
        shadowOf(a.getPackageManager()).removePackage(a.getPackageName());
        SettingsFragment s2 = new SettingsFragment();
        a.getSupportFragmentManager().beginTransaction().add(R.id.preview_fragment_container, s2).commitNow();
        assertEquals("4D Parallax Wallpaper v.1.0", s2.findPreference("key_version").getSummary().toString());
    }

    @Test public void j17_shareApp() {
        OpenActivity a = launch();
        // Drains the terms activity first, so the next started activity is the share chooser.
        shadowOf(a).getNextStartedActivity();
        a.findViewById(R.id.share_txt).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text ends with the store details link for this package id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.prisanex.fourd.hd"));
    }

    @Test public void j18_backAndExit() {
        OpenActivity a = launch();
        FloatingActionButton fab = a.findViewById(R.id.fab_add_theme);
        fab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.onBackPressed();                       // pops the editor
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(fab.isOrWillBeShown());
        // A rate dialog already shown means back at the root asks for confirmation.
        prefs.edit().putBoolean("showedRateDialog", true).commit();
        a.onBackPressed();                       // root, rated: confirm dialog
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button keeps the activity. The next back shows a fresh dialog whose
        // positive button finishes it.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // Removing the flag sends a new activity's back at the root through the path that finishes
        // at once.
        prefs.edit().remove("showedRateDialog").commit();
        OpenActivity b = launch();
        b.onBackPressed();                       // root, not rated: the exit-ad path (no ads) leaves
        assertTrue(b.isFinishing());
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty folder. listFiles gives null
     * for a plain file or a missing path, so those are deleted directly, and any failed delete is
     * ignored.
     */
    static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        file.delete();
    }
}
