/*
 * Runs the whole launcher flow under Robolectric on a fixed 480×800dp mdpi screen with native
 * graphics, so views really draw into a bitmap. The single test registers Picasso's provider and
 * starts ThemeServer. It builds OpenActivity through create, start and resume, then pumps the main
 * looper while OkHttp threads deliver. Finally it saves the decor view as a PNG and prints the
 * toolbar title, tabs, fragments, add button, grid size and any activity started on top. It
 * asserts nothing; the printed lines are the result.
 */
package com.prisanex.fourd.hd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prisanex.fourd.hd.server.ThemeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start (mvn -B -q test -Dtest=AppStart): does the host's part only. Creates the
 * PicassoProvider, starts the theme server stand-in, launches the launcher activity through its
 * real lifecycle, lets the feed arrive, renders the screen to target/start.png and prints what it
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class AppStart {

    @Test public void start() throws Exception {
        // Creates PicassoProvider under the authority given here, so Picasso has its context
        // before the activity asks it for thumbnails.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.prisanex.fourd.hd.com.squareup.picasso");
        int port = ThemeServer.start();      // points http.proxyHost/http.proxyPort at it
        System.out.println("theme server stand-in on 127.0.0.1:" + port);

        // setup() drives the activity through create, start, postCreate, resume and visible before
        // the test reads it.
        OpenActivity activity = Robolectric.buildActivity(OpenActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // 60 rounds of 200 ms of looper time plus a 100 ms real sleep. That is about 12 s of
        // simulated time and 6 s of wall time for background responses to post back.
        for (int i = 0; i < 60; i++) {       // the feed and thumbnails arrive on OkHttp's threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        // Uses the decor view's laid-out size; at mdpi one dp is one pixel, so this is 480×800.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }

        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        System.out.println("toolbar title: " + activity.getSupportActionBar().getTitle());
        System.out.println("tabs: " + tabs.getTabCount() + ", selected: " + tabs.getSelectedTabPosition());
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            System.out.println("fragment: " + f.getClass().getSimpleName() + (f.getTag() != null ? " (" + f.getTag() + ")" : ""));
        }
        System.out.println("add button shown: " + (activity.findViewById(R.id.fab_add_theme).getVisibility() == View.VISIBLE));
        // The page is looked up only when the pager has children; with no page, countGridItems
        // gets null and prints -1.
        View page = pager.getChildCount() > 0 ? findCurrentPage(pager) : null;
        System.out.println("items in the visible grid: " + countGridItems(page));
        // The next activity this one started during startup, printed by short class name, or
        // "nothing" when there was none.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("started on top: " + (next == null ? "nothing" : next.getComponent() != null ? next.getComponent().getShortClassName() : next.toString()));
        System.out.println("screen rendered to target/start.png");
        ThemeServer.stop();
    }

    private static View findCurrentPage(ViewPager pager) {
        // Asks the pager's adapter for the fragment at the current page; a null fragment gives a
        // null page.
        Fragment f = ((com.prisanex.fourd.hd.adapter.MainPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
        return f == null ? null : f.getView();
    }

    /**
     * Depth-first search that returns the adapter count of the first GridView or RecyclerView
     * found, or -1 when the tree has none. A grid with no adapter counts as 0, which ends the
     * search.
     */
    private static int countGridItems(View v) {
        if (v instanceof GridView) return ((GridView) v).getAdapter() == null ? 0 : ((GridView) v).getAdapter().getCount();
        if (v instanceof RecyclerView) return ((RecyclerView) v).getAdapter() == null ? 0 : ((RecyclerView) v).getAdapter().getItemCount();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                int n = countGridItems(((ViewGroup) v).getChildAt(i));
                if (n >= 0) return n;
            }
        }
        return -1;
    }
}
