package com.prisanex.fourd.hd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

/** J2 terms dialog, J15 subscription screen, J16 small screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    List<String> events;

    @Before public void setUp() {
        TestHost.start();
        events = FirebaseAnalytics.getInstance(MyApp.getAppContext()).events;
        events.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void j2_termsDialog() {
        TermsActivity t = Robolectric.buildActivity(TermsActivity.class, new Intent()).setup().get();
        t.findViewById(R.id.terms_button).performClick();
        Intent page = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://feed.example//terms/terms.html", page.getDataString());
        idle();
        t.findViewById(R.id.continue_button).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(t).getBoolean("key_terms_read", false));
        assertTrue(t.isFinishing());
        assertNull(shadowOf(t).getNextStartedActivity());

        ShadowBuild.setManufacturer("Xiaomi");
        idle();
        TermsActivity x = Robolectric.buildActivity(TermsActivity.class, new Intent()).setup().get();
        x.findViewById(R.id.continue_button).performClick();
        assertEquals(XiaomiActivity.class.getName(), shadowOf(x).getNextStartedActivity().getComponent().getClassName());
        assertTrue(x.isFinishing());
    }

    @Test public void j15_subscriptionFromMainScreen() {
        OpenActivity a = Robolectric.buildActivity(OpenActivity.class).setup().get();
        shadowOf(a).getNextStartedActivity();
        a.postponeSubscriptionScreen(0);
        idle();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SubscriptionActivity.class.getName(), req.intent.getComponent().getClassName());
        SubscriptionActivity s = Robolectric.buildActivity(SubscriptionActivity.class,
                req.intent.putExtra("price", "$1.99")).setup().get();
        s.findViewById(R.id.okButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        shadowOf(a).receiveResult(req.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertTrue(events.contains("begin_checkout"));
        assertFalse(a.isSubscribed());                                // nothing unlocks
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        assertTrue(events.contains("subscription_not_interested"));
    }

    @Test public void j15_priceAndTrialTexts() {
        SubscriptionActivity trial = Robolectric.buildActivity(SubscriptionActivity.class,
                new Intent().putExtra("price", "$1.99").putExtra("trial", "P3D")).setup().get();
        assertEquals("Free trial, then $1.99 per month", trial.priceText.getText().toString());
        assertEquals(View.VISIBLE, trial.priceText.getVisibility());

        PreferenceManager.getDefaultSharedPreferences(trial).edit().putBoolean("wasTrialUsed", true).commit();
        SubscriptionActivity used = Robolectric.buildActivity(SubscriptionActivity.class,
                new Intent().putExtra("price", "$1.99").putExtra("trial", "P3D")).setup().get();
        assertEquals("Subscribe for $1.99", used.okButton.getText().toString());
        assertEquals(View.GONE, used.priceText.getVisibility());

        Robolectric.buildActivity(SubscriptionActivity.class, new Intent()).setup();
        assertTrue(events.contains("subscription_show_price_fail"));

        SubscriptionActivity c = Robolectric.buildActivity(SubscriptionActivity.class, new Intent()).setup().get();
        idle();
        c.findViewById(R.id.sub_cancel).performClick();
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
    }

    @Test public void j16_smallScreens() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.okButton).performClick();
        assertTrue(intro.isFinishing());
        idle();

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertFalse(help.isFinishing());
        assertNotNull(help.findViewById(android.R.id.content));

        ErrorWebViewActivity web = Robolectric.buildActivity(ErrorWebViewActivity.class,
                new Intent().putExtra("URL", "http://feed.example/error.html")).setup().get();
        assertEquals("http://feed.example/error.html", shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());

        XiaomiActivity ok = Robolectric.buildActivity(XiaomiActivity.class).setup().get();
        ok.findViewById(R.id.okButton).performClick();
        assertTrue(ok.isFinishing());
        idle();
        XiaomiActivity guide = Robolectric.buildActivity(XiaomiActivity.class).setup().get();
        guide.findViewById(R.id.guide_button).performClick();
        Intent page = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("wallpaper-guide.example", page.getData().getHost());
        assertTrue(guide.isFinishing());
    }
}
