package com.prisanex.fourd.hd;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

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
}
