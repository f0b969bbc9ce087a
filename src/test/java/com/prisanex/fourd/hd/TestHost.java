package com.prisanex.fourd.hd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part before each test, as a fresh app process would have it: Android creates the
 * manifest's PicassoProvider, and no static state of an earlier test lives on (Robolectric keeps
 * the classes, and so Picasso's singleton and ButterKnife's click debouncer, across tests).
 */
final class TestHost {
    static void start() {
        ReflectionHelpers.setStaticField(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.prisanex.fourd.hd.com.squareup.picasso");
    }

    /** Launches the launcher activity as the app starts it. */
    static OpenActivity launch() {
        OpenActivity a = Robolectric.buildActivity(OpenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Runs the main looper until done holds: network answers and Picasso arrive on other threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
