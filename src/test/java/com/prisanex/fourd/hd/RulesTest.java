/*
 * Checks OpenActivity's start-up branches, its interstitial and reward rules and the remote config
 * step at launch. Each test starts the host, clears the event list that the analytics class
 * exposes and resets the static interstitial counter, which every OpenActivity instance shares.
 * Remote config failure is switched on through FirebaseRemoteConfig.setFetchFails, and tearDown
 * always switches it back off so one test cannot affect the next. Results are read from
 * preferences, the fragment manager and the recorded event names.
 */
package com.prisanex.fourd.hd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** J1 branches, J19 ad and reward rules, J20 remote config at start. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    SharedPreferences prefs;
    List<String> events;

    @Before public void setUp() {
        TestHost.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext());
        // events is the live list that analytics appends to; it is cleared so events from earlier
        // tests cannot satisfy contains.
        events = FirebaseAnalytics.getInstance(MyApp.getAppContext()).events;
        events.clear();
        OpenActivity.interstitialCount = 0;
    }

    @After public void tearDown() {
        FirebaseRemoteConfig.setFetchFails(false);
    }

    @Test public void termsReadShowsLoadingUntilRemoteConfigAnswers() {
        prefs.edit().putBoolean("key_terms_read", true).commit();
        // Only create runs at first, so the loading fragment can be seen before the later idle
        // lets remote config answer.
        ActivityController<OpenActivity> c = Robolectric.buildActivity(OpenActivity.class).create();
        OpenActivity a = c.get();
        FragmentManager fm = a.getSupportFragmentManager();
        fm.executePendingTransactions();
        assertTrue(fm.findFragmentByTag("fragment_loading_tag") instanceof LoadingFragment);
        assertNull(shadowOf(a).getNextStartedActivity());       // terms already read
        c.start().resume().visible();
        // Idling delivers the remote config result, which removes the loading fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("fragment_loading_tag"));
        assertTrue(events.contains("remote_config_success_no_value"));
    }

    @Test public void pendingOpenAdGivesUpOnTheLoadingScreenAfterSixSeconds() {
        // A launch count of 1 and a stored open ad id make start-up wait for an open ad.
        prefs.edit().putBoolean("key_terms_read", true).putInt("key_app_launch_cnt", 1)
                .putString("pref_ap_op_id", "open-ad").commit();
        OpenActivity a = Robolectric.buildActivity(OpenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = a.getSupportFragmentManager();
        assertTrue(fm.findFragmentByTag("fragment_loading_tag") instanceof LoadingFragment);  // waits for the ad
        // Six seconds of looper time with no ad drops the loading screen and logs the timeout
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(fm.findFragmentByTag("fragment_loading_tag"));
        assertTrue(events.contains("open_ad_startup_fail_over_time"));
    }

    @Test public void remoteConfigSuccessSeedsAutoMoveOnce() {
        // Reset to false so the later true can only come from remote config.
        OpenActivity.uploadEnabled = false;
        Robolectric.buildActivity(OpenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(OpenActivity.uploadEnabled);                    // from res/xml/remote_config_defaults.xml
        assertTrue(OpenActivity.fullPreviewEnabled);
        assertFalse(OpenActivity.subsPreviewEnabled);
        assertEquals("", prefs.getString("pref_ap_op_id", null)); // open ads off
        assertFalse(prefs.getBoolean("autoMove", true));           // seeded from auto_move_default
        // A value the user already has must survive the next start, because seeding does not
        // overwrite it.
        prefs.edit().putBoolean("autoMove", true).commit();
        Robolectric.buildActivity(OpenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("autoMove", false));           // never overwritten
        assertFalse(events.contains("remote_config_fail"));
    }

    @Test public void remoteConfigFailureLeavesStoredValues() {
        // A failed fetch with nothing cached logs both failure events, writes no ad id and still
        // removes loading, so start-up continues.
        FirebaseRemoteConfig.setFetchFails(true);
        prefs.edit().putBoolean("key_terms_read", true).commit();
        OpenActivity a = Robolectric.buildActivity(OpenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("remote_config_fail"));
        assertTrue(events.contains("remote_config_fail_no_cache_available"));
        assertFalse(prefs.contains("pref_ap_op_id"));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("fragment_loading_tag"));
    }

    @Test public void interstitialCountingWithTenSecondGap() {
        OpenActivity a = Robolectric.buildActivity(OpenActivity.class).setup().get();
        // The arguments are a theme id and a launch count: distinct themes add to the count,
        // repeats do not, and a show happens on an even count above launch 3 only when 10 s have
        // passed since the last show.
        assertFalse(a.shouldShowInterstitial(5, 4));     // count 1
        assertTrue(a.shouldShowInterstitial(7, 4));      // count 2, first show passes the gap
        assertFalse(a.shouldShowInterstitial(7, 4));     // same theme: not counted
        assertFalse(a.shouldShowInterstitial(8, 4));     // count 1
        assertFalse(a.shouldShowInterstitial(9, 4));     // count 2 but within 10 s
        // Moves the last show 11 seconds back instead of waiting.
        ReflectionHelpers.setField(a, "lastInterstitialTime", System.currentTimeMillis() - 11000);  // 11 s later
        assertFalse(a.shouldShowInterstitial(10, 4));    // count 3: odd
        assertTrue(a.shouldShowInterstitial(11, 4));     // count 4, gap passed
        // The gap is cleared, so only the launch count of 3 blocks the show.
        ReflectionHelpers.setField(a, "lastInterstitialTime", 0L);
        assertFalse(a.shouldShowInterstitial(12, 3));    // launch 3 or less: never
        assertFalse(a.shouldShowInterstitial(13, 3));
    }

    @Test public void rewardRules() {
        OpenActivity a = Robolectric.buildActivity(OpenActivity.class).setup().get();
        // With 0 as the second argument, -1 and 4 require an ad while 6 and 0 do not.
        assertTrue(a.shouldWatchRewardedAd(-1, 0));
        assertTrue(a.shouldWatchRewardedAd(4, 0));
        assertFalse(a.shouldWatchRewardedAd(6, 0));
        assertFalse(a.shouldWatchRewardedAd(0, 0));
        // Positions 0 and 2 require an ad and position 1 does not.
        assertTrue(a.shouldWatchRewardedAdByPosition(0));
        assertTrue(a.shouldWatchRewardedAdByPosition(2));
        assertFalse(a.shouldWatchRewardedAdByPosition(1));
        // The test host has no subscription, so the ad rules above apply.
        assertFalse(a.isSubscribed());
    }
}
