/*
 * Hosts the main screen: a four-tab pager of theme lists, a toolbar with a share icon, a floating
 * add button and overlay containers for the create, preview and loading fragments. onCreate counts
 * launches, wires the tabs to the pager, registers a local receiver for download broadcasts and
 * starts a remote config fetch. When the fetch completes, its listener stores the ad and feature
 * settings and closes the loading overlay unless an open ad is still pending. A download success
 * updates the first two tabs and opens that theme's preview, while a failure updates them and
 * shows a toast. Settings and counters are exposed as public static fields, and the paused flag
 * defers the loading-screen close until fragments resume.
 */
package com.prisanex.fourd.hd;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.prisanex.fourd.hd.adapter.MainPagerAdapter;
import com.prisanex.fourd.hd.utils.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OpenActivity extends AppCompatActivity {

    /**
     * Bound by ButterKnife.bind in onCreate, so these views are null until setContentView and bind
     * have both run.
     */
    @BindView(R.id.adView) View adViewContainer;
    @BindView(R.id.fab_add_theme) FloatingActionButton addThemeButton;

    @BindView(R.id.preview_fragment_container)
    FrameLayout previewFragmentContainer;

    /**
     * Registered with LocalBroadcastManager for message_fail, message_progress and
     * message_success; a progress broadcast matches neither branch below and is ignored.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing themeId extra reads as -1, which skips the success branch, but a fail
            // broadcast without it still reaches both tabs with -1.
            int themeId = intent.getIntExtra("themeId", -1);
            int isPro = intent.getIntExtra("isPro", 0);
            boolean needsReward = intent.getBooleanExtra("needsReward", false);
            String themeName = intent.getStringExtra("themeName");

            // The id is checked first, so a success broadcast that carries no theme id is dropped.
            if (themeId >= 0 && intent.getAction().equals("message_success")) {
                // Pager slots 0 and 1 are cast to the browse and recent fragments; each slot is
                // null-checked before the cast.
                if (pagerAdapter.getFragment(0) != null) {
                    BrowseThemesFragment browseThemesFragment = (BrowseThemesFragment)pagerAdapter.getFragment(0);
                    browseThemesFragment.updateDownloadState(themeId, true);
                }
                if (pagerAdapter.getFragment(1) != null) {
                    RecentThemesFragment recentThemesFragment = (RecentThemesFragment)pagerAdapter.getFragment(1);
                    recentThemesFragment.updateDownloadState(themeId, true);
                }

                // Persists key_list_needs_reload as true; apply writes asynchronously, unlike the
                // commit used in openPreview.
                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
                        .putBoolean("key_list_needs_reload", true)
                        .apply();

                // Builds a SearchResult so the shared openPreview path can be reused; the folder
                // name is the id as digits, e.g. 42 becomes "42", which openPreview strips of
                // ".zip" and parses back to 42.
                SearchResult searchResult = new SearchResult();
                searchResult.setFolderName(themeId + "");
                searchResult.setDescription(themeName);
                searchResult.setIsPro(isPro);
                searchResult.setNeedsReward(needsReward);

                // false marks the preview as not opened from the downloads tab.
                openPreview(searchResult, false);
            }
            if (intent.getAction().equals("message_fail")) {
                // The extra is read again to choose the message: ids above 0 get the theme
                // download error, while 0 or a missing id (-1) get the generic network error.
                Toast.makeText(getBaseContext(),  (intent.getIntExtra("themeId", -1) > 0
                        ? R.string.theme_download_error
                        : R.string.theme_generic_network_error),
                        Toast.LENGTH_SHORT).show();

                // Both list tabs are told the download failed, including when themeId is -1.
                if (pagerAdapter.getFragment(0) != null) {
                    BrowseThemesFragment browseThemesFragment = (BrowseThemesFragment)pagerAdapter.getFragment(0);
                    browseThemesFragment.updateDownloadState(themeId, false);
                }
                if (pagerAdapter.getFragment(1) != null) {
                    RecentThemesFragment recentThemesFragment = (RecentThemesFragment)pagerAdapter.getFragment(1);
                    recentThemesFragment.updateDownloadState(themeId, false);
                }
            }
        }
    };

    /**
     * Assigned in onCreate before initRemoteConfig, whose completion listener logs through it.
     */
    private FirebaseAnalytics analytics;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title) TextView toolbarTitle;
    @BindView(R.id.share_txt) ImageView shareIcon;

    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast: 10 dp at density 2.75 gives
     * 27.5 + 0.5 = 28 px.
     */
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Filled from remote config in the fetch listener; the first three start empty, and
     * admobOpenId starts null.
     */
    private String admobBannerId = "";
    private String admobInterstitialId = "";
    private String admobRewardId = "";
    private String admobOpenId;

    /**
     * Request code sent with both live wallpaper intents in applyLiveWallpaper.
     */
    private int liveWallpaperRequestCode = 1;

    private boolean bannerEnabled = true;
    private boolean autoMoveDefault;
    /**
     * Set from upload_enabled once the fetch completes, on success or failure; false until then.
     */
    public static boolean uploadEnabled;

    /**
     * Set in onCreate from the second launch on when a stored open-ad id exists; while it is true,
     * the remote config listener leaves the loading screen up and the six-second timeout closes it
     * instead.
     */
    private boolean openAdPending = false;

    /**
     * True between onRewardedVideoAdOpened and onRewardedVideoAdClosed; onResume skips the pending
     * ad while it is set.
     */
    private boolean rewardAdOpen;
    /**
     * Counts reward load failures in a row; a successful load resets it to 0, which allows one
     * retry per streak.
     */
    private int rewardFailCount = 0;

    /**
     * Country of the configured locale, attached as "location" to the checkout, sign-up and
     * cancellation events; it is an empty string when the locale has no country.
     */
    private String countryCode;
    private boolean openAdsEnabled;
    /**
     * loadingScreenClosed records that a close was requested; pendingLoadingScreenClose moves the
     * pop to onResumeFragments when the close arrives while paused.
     */
    private boolean loadingScreenClosed = false;
    private boolean pendingLoadingScreenClose;

    /**
     * Time in ms of the last approved interstitial; it starts at 0, so the 10 s gap always holds
     * on the first check.
     */
    private long lastInterstitialTime;

    public static boolean needsRewardedAd;

    /**
     * Initialised to an empty, non-null map, so beginCheckout reaches its toast branch only if the
     * map is later set to null.
     */
    private Map<String, String> purchaseMap = new HashMap<>();

    @BindView(R.id.view_pager) ViewPager viewPager;
    /**
     * One icon per tab, indexed like the pager: 0 home, 1 new, 2 downloads, 3 settings; setupTabs
     * reads exactly these four.
     */
    private int[] tabIcons = {

            R.drawable.ic_home,
            R.drawable.ic_new,
            R.drawable.ic_download,
            R.drawable.icon_settings,

    };

    /**
     * Created in onCreate; the receiver and removeDownloadedTheme look up fragments in its slots
     * 0, 1 and 2.
     */
    private MainPagerAdapter pagerAdapter;
    private TabLayout tabLayout;

    /**
     * Static; onResume clears it after calling showPendingAd, and startAdTimeout clears it for
     * non-interstitial calls that pass the open-ads check.
     */
    public static boolean pendingInterstitial = false;

    /**
     * Id passed to the previous shouldShowInterstitial call; it starts at 0, so a first click on
     * id 0 is not counted.
     */
    private int lastThemeId;

    /**
     * Request code (200) for SubscriptionActivity, matched in onActivityResult.
     */
    public static int subscriptionRequestCode = 200;

    /**
     * Gates ads, interstitials and rewards, and is passed to the create and preview fragments in
     * their arguments.
     */
    private boolean isSubscribed;
    /**
     * True between onPause and onResume; showLoadingScreen checks it so that no fragment
     * transaction runs while paused.
     */
    private boolean paused;

    public static boolean subsPreviewEnabled;

    /**
     * Stored launch count including the current launch; the open-ad wait starts from the second
     * launch.
     */
    private int launchCount;

    private int rewardThemeId;
    /**
     * If rewardPending is set when the rewarded ad closes, applyLiveWallpaper receives
     * rewardThemeId.
     */
    private boolean rewardPending;
    private long lastRewardTime;

    /**
     * Loaded from assets in onCreate and kept static so they are shared.
     */
    public static Typeface robotoTypeface;
    public static Typeface robotoBoldTypeface;

    /**
     * Divisor for the counted clicks: with 2, every second counted click can qualify.
     */
    private static long interstitialFrequency = 2;
    /**
     * Decoded from a string resource in onCreate; it stays null if decoding throws.
     */
    public static String ruleText;

    private FirebaseRemoteConfig remoteConfig;

    /**
     * Default shared preferences, assigned first in onCreate; package-private, so
     * OpenActivityRateListener writes showedRateDialog through it.
     */
    SharedPreferences prefs;
    /**
     * Static, so these counts carry over across activity instances in the same process;
     * shouldShowInterstitial resets interstitialCount to 0 when it approves.
     */
    public static int rewardCount = 0;
    public static int interstitialCount = 0;
    public static int lastClickedPosition;
    /**
     * When false, applyRemoteConfigAds adds npa=1 to the ad options bundle.
     */
    public static boolean personalizedAds = true;

    /**
     * Set from full_preview_enabled after the fetch, on success or failure.
     */
    public static boolean fullPreviewEnabled;

    /**
     * Called by OpenActivityCallback when its step result is 0; builds a one-item list holding
     * "sku_monthly".
     */
    final void addMonthlySku() {
        List<String> skuList = new ArrayList<>();
        skuList.add("sku_monthly");
    }

    public boolean isSubscribed() {
        return this.isSubscribed;
    }

    /**
     * Logs a begin_checkout event tagged with the locale country while purchaseMap is non-null;
     * otherwise it shows a toast asking the user to contact the developer.
     */
    public void beginCheckout(String sku) {
        if (purchaseMap != null) {
            Bundle bundle = new Bundle();
            bundle.putString("location", countryCode);
            analytics.logEvent("begin_checkout", bundle);
        } else {
            Toast.makeText(this, "Couldn't retrieve purchase details. Please contact the developer.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the add button and swaps CreateThemeFragment into the edit container on the back
     * stack, so Back pops it and onBackPressed shows the button again.
     */
    public void onAddThemeClick(Bundle bundle) {

        if (bundle == null) {
            new Bundle().putBoolean("isSub", isSubscribed);
        }

        setAddButtonVisible(false);

        CreateThemeFragment newFragment = new CreateThemeFragment();
        newFragment.setArguments(bundle);

        // Skipped once the activity is finishing; the add button is already hidden by then.
        if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.edit_theme_fragment_container, newFragment, "createThemeFragment")
                    .addToBackStack("createThemeFragment")
                    .commit();
        }
    }

    /**
     * Starts a fragment transaction to show the PreviewThemeFragment
     * @param bundle the bundle containing arguments to pass to the fragment
     */
    public void openPreviewFragment(Bundle bundle) {
        // Hides the add button while the preview covers the lists; Back restores it.
        setAddButtonVisible(false);

        PreviewThemeFragment newFragment = new PreviewThemeFragment();
        newFragment.setArguments(bundle);

        if (!isFinishing()) {
            // replace removes whatever occupies the edit container, such as a create screen,
            // before adding the preview.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.edit_theme_fragment_container, newFragment, "previewFragment")
                    .addToBackStack(PreviewThemeFragment.TAG)
                    .commit();
        }


    }

    /**
     * Logs sign_up with the country only once analytics exists, so a call before onCreate does
     * nothing.
     */
    public void logSignUp() {
        if (analytics != null) {
            Bundle params = new Bundle();
            params.putString("location", countryCode);
            analytics.logEvent("sign_up", params);
        }
    }

    /**
     * Turns a list entry into preview arguments: folder "123.zip" or "123" yields themeId 123,
     * while a non-numeric name throws NumberFormatException.
     */
    public void openPreview(SearchResult result, boolean fromDownloads) {
        String folderName = result.getFolderName();
        String description = result.getDescription();
        String themeIdString = folderName.replace(".zip", "");
        int themeId = Integer.parseInt(themeIdString);
        // commit writes synchronously, so current_preview_id is stored before the fragment opens;
        // onActivityResult reads it to apply the wallpaper once the chooser returns OK.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt("current_preview_id", themeId)
                .commit();

        Bundle bundle = new Bundle();
        bundle.putInt("themeId", themeId);
        bundle.putString("themeName", description);
        bundle.putBoolean("needsReward", result.isNeedsReward());
        // Any isPro above 0 marks a VIP theme, e.g. isPro 1 gives needsVip true.
        bundle.putBoolean("needsVip", result.getIsPro() > 0);
        bundle.putBoolean("isVipSubscription", isSubscribed);
        bundle.putBoolean("isFromMyDownloads", fromDownloads);
        openPreviewFragment(bundle);
    }

    /**
     * Forwards a deletion to the downloads tab in pager slot 2, if that fragment exists.
     */
    public void removeDownloadedTheme(int themeId) {
        if (pagerAdapter.getFragment(2) != null) {
            DownloadedThemesFragment downloadedThemesFragment = (DownloadedThemesFragment)pagerAdapter.getFragment(2);
            downloadedThemesFragment.onThemeDeleted(themeId);
        }
    }

    /**
     * Deletion runs on a background thread and this returns at once, so files may still exist when
     * it returns.
     */
    public void deleteThemeFolder(int themeId) {
        deleteThemeFiles(themeId);
    }

    /**
     * Converts 26 dp bottom and 16 dp right to pixels with the display density, e.g. density 2
     * gives 52 and 32 px after the int cast; left and top are set to 0.
     */
    private void updateAddButtonMargins() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) addThemeButton.getLayoutParams();

        int bottomMargin = 26; // 26dp bottom margin because of the ad

        bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomMargin, getResources().getDisplayMetrics());

        int rightMargin = 16;
        rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightMargin, getResources().getDisplayMetrics());

        params.setMargins(0, 0, rightMargin, bottomMargin);
        addThemeButton.setLayoutParams(params);

    }

    /**
     * show and hide animate the floating button instead of switching its visibility at once.
     */
    public void setAddButtonVisible(boolean visible) {
        if (visible) {
            addThemeButton.show();
        } else {
            addThemeButton.hide();
        }
    }

    /**
     * Opens SubscriptionActivity after delay ms, and the result comes back to onActivityResult
     * with code 200; call it from the main thread, since new Handler() binds to the current
     * thread's looper.
     */
    public void postponeSubscriptionScreen(int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), SubscriptionActivity.class);
                startActivityForResult(intent, subscriptionRequestCode);
            }
        }, delay);
    }

    /**
     * A cancel logs subscription_cancelled_purchase with the country; any result other than 0 or 1
     * is ignored.
     */
    public void onPurchaseResult(int result, List data) {
        // 0: purchase succeeded, 1: purchase cancelled by the user
        if (result == 0) {
            if (data != null) {
                Iterator iterator = data.iterator();
                while (iterator.hasNext()) {
                    iterator.next();
                }
            }
        } else if (result == 1) {
            Bundle bundle = new Bundle();
            bundle.putString("location", countryCode);
            analytics.logEvent("subscription_cancelled_purchase", bundle);
        }
    }

    /**
     * Registered once in onCreate and unregistered in onDestroy; local broadcasts stay inside this
     * process.
     */
    private void registerDownloadReceiver() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("message_fail");
        filter.addAction("message_progress");
        filter.addAction("message_success");
        broadcastManager.registerReceiver(downloadReceiver, filter);
    }

    /**
     * With interstitial false it returns unless open ads are enabled, then clears
     * pendingInterstitial; with true it schedules a check 6000 ms later that closes the loading
     * screen and logs a timeout event if openAdPending is still set.
     */
    private void startAdTimeout(String adId, boolean interstitial) {
        // Example: openAdsEnabled false with interstitial false returns at once, while
        // interstitial true always reaches the timer.
        if (!openAdsEnabled && !interstitial) return;
        if (!interstitial) {
            pendingInterstitial = false;
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // the startup timeout fallback: the pending open ad has not closed the
                    // loading screen in time
                    if (openAdPending) {
                        showLoadingScreen(false);
                        if (analytics != null) {
                            analytics.logEvent("open_ad_startup_fail_over_time", null);
                        }
                    }
                }
            }, 6000);
        }
    }

    private void refreshAds() {
    }

    /**
     * For non-subscribers, builds ad options (npa=1 when personalised ads are off), hides the
     * banner container when banner_enabled is false and calls refreshAds; subscribers only get a
     * log line.
     */
    private void applyRemoteConfigAds() {
        String responseMessage;
        if (!isSubscribed) {
            Bundle adOptions = new Bundle();
            if (!personalizedAds) {
                adOptions.putString("npa", "1");
            }

            // The same view as the bound adViewContainer, looked up again by id.
            View adBar = findViewById(R.id.adView);

            if(!bannerEnabled) {
                adBar.setVisibility(View.GONE);
            }
            refreshAds();
            responseMessage = "Recieved resposne from Firebase remote config- loaded the ads ";
        } else {
            responseMessage = "Recieved resposne from Firebase remote config- but IS GOLD and NO ADS";
        }

        Log.d("XXX", responseMessage);
    }


    /**
     * Applies default settings and the XML defaults, then fetches with a 43200 s (12 h) cache
     * expiry; fetched values are served by the getters only after activate.
     */
    private void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings firebaseRemoteConfigSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettingsAsync(firebaseRemoteConfigSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        remoteConfig.fetch(43200L)
                .addOnCompleteListener(OpenActivity.this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // On success, the fetched values are activated and then every ad id
                            // and feature flag is read.
                            remoteConfig.activate();

                            admobBannerId = remoteConfig.getString("admb_b_d");
                            admobInterstitialId = remoteConfig.getString("admb_i_d");
                            admobRewardId = remoteConfig.getString("admb_r_d");
                            admobOpenId = remoteConfig.getString("admb_o_d");
                            subsPreviewEnabled = remoteConfig.getBoolean("subs_preview_enabled");
                            uploadEnabled = remoteConfig.getBoolean("upload_enabled");

                            bannerEnabled = remoteConfig.getBoolean("banner_enabled");

                            fullPreviewEnabled = remoteConfig.getBoolean("full_preview_enabled");

                            autoMoveDefault = remoteConfig.getBoolean("auto_move_default");

                            openAdsEnabled = remoteConfig.getBoolean("open_ads_enabled");

                            // The open-ad id is stored for the next launch only for
                            // non-subscribers with open ads enabled; otherwise an empty string is
                            // stored, which onCreate treats as no open ad.
                            if (openAdsEnabled && !isSubscribed) {
                                String openID = remoteConfig.getString("admb_o_d");
                                prefs.edit().putString("pref_ap_op_id", openID).apply();
                            } else {
                                prefs.edit().putString("pref_ap_op_id", "").apply();
                            }

                            // autoMove takes the remote default only the first time; a value
                            // already stored is kept.
                            if (!prefs.contains("autoMove")) {
                                prefs.edit().putBoolean("autoMove", autoMoveDefault).apply();
                            }

                            applyRemoteConfigAds();

                            // While an open ad is pending, the loading screen stays up until the
                            // six-second timeout closes it.
                            if (!openAdPending) {
                                showLoadingScreen(false);
                            }

                            // A non-empty banner id is taken as the sign that real values arrived,
                            // and it chooses between the two success events.
                            if (admobBannerId != null && admobBannerId.length() > 0) {
                                analytics.logEvent("remote_config_success", new Bundle());
                            } else {
                                analytics.logEvent("remote_config_success_no_value", new Bundle());

                            }
                        } else {

                            // After a failed fetch, the values come from whatever is active,
                            // either cached or the XML defaults; subs_preview_enabled and
                            // auto_move_default are not read on this path.
                            admobBannerId = remoteConfig.getString("admb_b_d");
                            admobInterstitialId = remoteConfig.getString("admb_i_d");
                            admobRewardId = remoteConfig.getString("admb_r_d");
                            admobOpenId = remoteConfig.getString("admb_o_d");
                            uploadEnabled = remoteConfig.getBoolean("upload_enabled");

                            bannerEnabled = remoteConfig.getBoolean("banner_enabled");

                            fullPreviewEnabled = remoteConfig.getBoolean("full_preview_enabled");

                            openAdsEnabled = remoteConfig.getBoolean("open_ads_enabled");

                            applyRemoteConfigAds();

                            if (!openAdPending) {
                                showLoadingScreen(false);
                            }

                            analytics.logEvent("remote_config_fail", new Bundle());

                            // A non-empty banner id after a failure means cached values were
                            // available.
                            if (admobBannerId != null && admobBannerId.length() > 0) {
                                analytics.logEvent("remote_config_fail_cache_available", new Bundle());
                            } else {
                                analytics.logEvent("remote_config_fail_no_cache_available", new Bundle());

                            }
                        }

                    }

                });
    }



    /**
     * Counts a click only when the theme differs from the previous one. Example with frequency 2
     * and position 4: themes 5 then 7 raise the count to 2; if over 10 s passed since the last
     * show, the result is true and the count resets to 0. Repeating theme 7 adds nothing. Also
     * requires position above 3 and no subscription.
     */
    public boolean shouldShowInterstitial(int id, int position) {

        // count the theme apply clicks only if they are on two different themes
        if (lastThemeId != id) interstitialCount++;
        // Stored so that the next call can tell a repeated click on the same theme.
        lastThemeId = id;

         // interstitialCount > 0 rules out the zero count, since 0 % 2 is also 0.
         boolean shouldShow = position > 3 && !isSubscribed && interstitialCount > 0
                 && (System.currentTimeMillis() - lastInterstitialTime) > 10000  // 10 seconds since last time
                 && interstitialCount % interstitialFrequency == 0;

        if (shouldShow) {
            lastInterstitialTime = System.currentTimeMillis();
            Log.d("XXX", "adCheckCountInterstitial show count: " + interstitialCount + " theme id: " + id + " TRUE");
            // Reset, so the next approval needs interstitialFrequency new counted clicks.
            interstitialCount = 0;
        } else {
            Log.d("XXX", "adCheckCountInterstitial show count: " + interstitialCount + " theme id: " + id + " FALSE");
        }
        return shouldShow;
    }

    /**
     * Negative ids always need a reward; otherwise id 0, ids divisible by 3 and subscribers skip
     * it, e.g. 7 gives true, 9 false and -2 true. The position is only logged.
     */
    public boolean shouldWatchRewardedAd(int id, int position) {
        Log.d("XXX", "checkNeedToWatchRewardedAd : " + position + " theme id: " + id);
        if (id < 0) return true;
        if (id % 3 == 0 || isSubscribed || id <= 0) return false;
        return true;
    }

    /**
     * Even positions need a reward for non-subscribers: 4 gives true, 5 gives false.
     */
    public boolean shouldWatchRewardedAdByPosition(int position) {
        Log.d("XXX", "checkNeedToWatchRewardedAdby position: " + position);
        return position % 2 == 0 && !isSubscribed;
    }

    public void onRewardedVideoShown(final int id) {
    }

    public void onAddThemeFinish() {
    }

    /**
     * Called by CreateThemeFragment once a new theme is saved: closes the editor and shows the
     * add button again.
     */
    public void onAdLoadedState(int themeId) {
        // Pops the top back stack entry unless finishing, then restores the add button that
        // onAddThemeClick hid.
        if (!isFinishing()) {
            getSupportFragmentManager().popBackStack();
        }
        setAddButtonVisible(true);
    }

    /**
     * Deletion is asynchronous, so the toast confirms that it started, and exceptions thrown on
     * the worker thread do not reach this catch.
     */
    public void deleteTheme(int id, boolean showToast) {
        String localPath = getExternalFilesDir(null) + "/parallax/" + id + "/";
        File folder = new File(localPath);
        try {
            deleteThemeFiles(id);
            if (showToast) {
                Toast.makeText(this, "Theme has been deleted", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Failed to delete folder: " + id, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Removes the parallax/<id>/ folder under the external files dir on a new thread: every entry
     * is deleted recursively first, because File.delete removes a directory only when it is empty.
     */
    private void deleteThemeFiles(final int themeId) {
        new Thread(new Runnable() { public void run() {
            // Recursively delete all files in the parallax/themeID folder
            String localPath = getExternalFilesDir(null) + "/parallax/" + themeId + "/";
            File folder = new File(localPath);
            if(folder.isDirectory()) for (File themeFile : folder.listFiles()) {
                deleteRecursively(themeFile);
            }
            folder.delete();
        }}).start();
    }

    // Runs on the deleting worker thread, so children are removed before their parent
    private void deleteRecursively(final File file) {
        if(file.isDirectory()) for (File child : file.listFiles()) {
            deleteRecursively(child);
        }
        file.delete();
    }

    /**
     * Installs the bound toolbar as the action bar and shows the app icon at its start.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.icon_3d);
        }
    }

    /**
     * Must run after setupWithViewPager, which creates the four tabs read by index here.
     */
    private void setupTabs(boolean openRecents) {
        // Set custom icons of the tabs
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
        tabLayout.getTabAt(2).setIcon(tabIcons[2]);
        tabLayout.getTabAt(3).setIcon(tabIcons[3]);

        // Set up the tab change listener to color the tab correctly on change
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        super.onTabReselected(tab);
                    }
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        super.onTabSelected(tab);
                        int selectedTabColor = ContextCompat.getColor(getBaseContext(), R.color.white);
                        tab.getIcon().setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN);
                    }
                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        super.onTabUnselected(tab);
                        int unSelectedTabColor = ContextCompat.getColor(getBaseContext(), R.color.tab_text_deselected);
                        tab.getIcon().setColorFilter(unSelectedTabColor, PorterDuff.Mode.SRC_IN);
                    }
                });


        // Color the browse tab to the default "selected" color
        tabLayout.getTabAt(0).select();
        // The first tints use transparent_white for unselected tabs, a different color from the
        // one the listener applies later.
        int selectedTabColor = ContextCompat.getColor(getBaseContext(), R.color.white);
        int unSelectedTabColor = ContextCompat.getColor(getBaseContext(), R.color.transparent_white);
        tabLayout.getTabAt(0).getIcon().setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(1).getIcon().setColorFilter(unSelectedTabColor, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(2).getIcon().setColorFilter(unSelectedTabColor, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(3).getIcon().setColorFilter(unSelectedTabColor, PorterDuff.Mode.SRC_IN);

        // When the intent asks for recents, selecting tab 1 fires the listener, which tints tab 1
        // white and tab 0 deselected.
        if (openRecents && tabLayout.getTabAt(1) != null) tabLayout.getTabAt(1).select();

    }

    private void showPendingAd() {
    }

    /**
     * Ad hook the grids call after a counted theme click (ads are not part of this build).
     */
    public void showInterstitial() {
    }

    private void showExitAd(boolean finish) {
        // Ads are not part of this build: only the exit is left.
        if (finish) {
            finish();
        }
    }

    /**
     * With true, adds LoadingFragment on the back stack under fragment_loading_tag, so closing it
     * is a popBackStack; with false, pops the top entry only if its name resolves to a
     * LoadingFragment, or defers that while paused.
     */
    private void showLoadingScreen(boolean start) {

        if (start) {
            Bundle bundle = new Bundle();
            String TAG = "fragment_loading_tag";
            LoadingFragment loadingFragment = new LoadingFragment();
            loadingFragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(TAG)
                    .add(R.id.loading_screen_fragment_container, loadingFragment, TAG)
                    .commit();
        } else {
            loadingScreenClosed = true;
            if (!paused) {
                FragmentManager fm = getSupportFragmentManager();
                if (fm != null && fm.getBackStackEntryCount() > 0) {
                    // The entry name is used as the fragment tag, which matches for the loading
                    // entry because both use fragment_loading_tag.
                    Fragment f = fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());

                    // The type check keeps a close from popping a create or preview screen that
                    // sits on top.
                    if (f != null && f instanceof LoadingFragment) {
                        fm.popBackStack();
                    }
                }
            } else {
                // the fragment transaction is done once the activity resumes
                pendingLoadingScreenClose = true;
            }


        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Launch counter: the first run stores 1, the next 2, and so on.
        launchCount = prefs.getInt("key_app_launch_cnt", 0);

        launchCount++;

        prefs.edit().putInt("key_app_launch_cnt", launchCount).apply();
        robotoTypeface = Typeface.createFromAsset(getAssets(), "roboto.ttf");
        robotoBoldTypeface = Typeface.createFromAsset(getAssets(), "roboto-bold.ttf");

        final Animation animationUp = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.bottom_up);

        final Animation animationDown = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.bottom_down);

        // Must follow setContentView so the annotated views exist; the toolbar, pager and add
        // button used below depend on it.
        ButterKnife.bind(this);

        // From the second launch, an open-ad id saved by an earlier fetch makes the screen wait
        // for the ad, with a six-second fallback.
        if (launchCount >= 2) {
            if (prefs.contains("pref_ap_op_id") && prefs.getString("pref_ap_op_id","").length() > 0) {
                String openAdId = prefs.getString("pref_ap_op_id","");
                openAdPending = true;
                startAdTimeout(openAdId, true);
            }
        }

        Intent starterIntent = getIntent();

        // The tab extra is a string: only "true", in any case, opens the recents tab, and a
        // missing extra gives false.
        boolean openRecents = starterIntent != null && Boolean.parseBoolean(starterIntent.getStringExtra("tab"));

        // Setting status and navigation bar colors needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.color_primary_dark));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.color_primary_dark));
        }

        setupToolbar();

        tabLayout = findViewById(R.id.sliding_tabs);

        pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager(), true);

        viewPager.setAdapter(pagerAdapter);

        // A limit of 4 covers the three tabs not on screen, so the pager keeps all four pages
        // instead of destroying off-screen ones.
        viewPager.setOffscreenPageLimit(4);

        // Set up link between the tab layout and viewpager
        tabLayout.setupWithViewPager(viewPager);
        setupTabs(openRecents);


        countryCode = this.getResources().getConfiguration().locale.getCountry();

        analytics = FirebaseAnalytics.getInstance(this);

        // If the launch intent names an app_to_open, its store page opens and this activity
        // finishes, though onCreate still runs to its end.
        if (this.getIntent() != null) {
            Bundle extras = this.getIntent().getExtras();
            // optional parameters
            if (extras != null && extras.getString("app_to_open") != null) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + extras.getString("app_to_open")));
                startActivity(marketIntent);
                finish();
            }
        }

        g.a.a.a.a_2.a(this);

        initRemoteConfig();

        boolean needToShowLoadingScreen = false;

        boolean termsRead = prefs.getBoolean("key_terms_read", false);

        // Decode failures are swallowed, which leaves ruleText unchanged.
        try {
            ruleText = StringDecoder.decode(getResources().getString(R.string.jarule));
        } catch (Exception e) {
        }

        // The loading overlay appears only on a fresh start after the terms were accepted; a
        // recreation with saved state skips it.
        if (termsRead && savedInstanceState == null) {
            needToShowLoadingScreen = true;
        }

        // First run: the terms dialog opens over the main screen until Continue stores
        // key_terms_read.
        if (!termsRead) {
            startActivity(new Intent(this, TermsActivity.class));
        }

        if (needToShowLoadingScreen) {
            showLoadingScreen(true);
        }

        // Each tap passes a fresh bundle holding isSub, so onAddThemeClick always gets non-null
        // arguments.
        addThemeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putBoolean("isSub", isSubscribed);
                onAddThemeClick(args);
            }
        });

        updateAddButtonMargins();

        registerDownloadReceiver();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerDownloadReceiver in onCreate.
        if (downloadReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        paused = false;
        // showPendingAd runs only for non-subscribers with open ads enabled, a pending
        // interstitial and no rewarded ad on screen; the flag is then cleared.
        if (!isSubscribed && openAdsEnabled && pendingInterstitial && !rewardAdOpen) {
            showPendingAd();
            pendingInterstitial = false;
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // With back stack entries, Back closes the top overlay (the loading screen through
        // showLoadingScreen(false), anything else through popBackStack) and shows the add button.
        // With none, a user who has not rated exits at once; otherwise a dialog asks for
        // confirmation.
        boolean alreadyRated = prefs.getBoolean("showedRateDialog",false);

            if (getSupportFragmentManager().getBackStackEntryCount() > 0 && !isFinishing()) {
                try {

                    final FragmentManager fm = getSupportFragmentManager();

                    if (fm != null && fm.getBackStackEntryCount() > 0) {
                        Fragment f = fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());

                        if (f != null && f instanceof LoadingFragment) {
                            showLoadingScreen(false);
                        } else {
                            getSupportFragmentManager().popBackStack();
                        }

                    }
                } catch (Exception e) {
                    // A failure while closing is logged, and the add button is still restored
                    // below.
                    Log.e("XXX", "Exception when dismissing loading screen" + e.getLocalizedMessage());
                }
                setAddButtonVisible(true);

                return;
            } else {
                if (!alreadyRated) {
                    showExitAd(true);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Confirm");
                    builder.setMessage("Do you really want to exit the app?");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                }
            }

    }

    @OnClick(R.id.share_txt)
    public void onShareTextClick(View view) {
        // Shares a plain-text store link built from this package name through the system chooser.
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, "Check this amazing 4D Parallax Wallpaper app at: https://play.google.com/store/apps/details?id=" + getPackageName());
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, "Share The App"));
    }



    public void onRewardedVideoStarted() {
        Bundle bundle = new Bundle();
        analytics.logEvent("reward_started", bundle);
    }

    public void onRewardedVideoCompleted() {
    }

    /**
     * If rewardPending was set before the ad closed, applies the wallpaper for rewardThemeId and
     * logs completion; otherwise it logs that the reward was not earned.
     */
    public void onRewardedVideoAdClosed() {
        rewardAdOpen = false;
        refreshAds();
        if (rewardPending) {
            applyLiveWallpaper(rewardThemeId);
            rewardPending = false;
            Bundle bundle = new Bundle();
            analytics.logEvent("reward_completed", bundle);
        } else {
            Bundle bundle = new Bundle();
            analytics.logEvent("reward_not_complete", bundle);
        }
    }

    public void onRewardedVideoAdOpened() {
        rewardAdOpen = true;
    }

    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Retries through refreshAds only once: count 0 becomes 1 and triggers a retry, and later
        // failures do nothing until onRewardedVideoAdLoaded resets the count.
        if(rewardFailCount < 1) {
            rewardFailCount++;
            refreshAds();
        }
    }

    public void onRewardedVideoAdLoaded() {
        Log.d("XXX", "Rewarded video ad loaded: ");
        rewardFailCount=0;
    }

    public void onRewardedVideoAdLeftApplication() {
    }

    /**
     * Saves the theme as current_theme_id synchronously, then tries in turn the live wallpaper
     * change screen for this package's ParallaxWallpaperService, the generic live wallpaper
     * chooser with a hint toast, a vendor change-wallpaper action, and finally a toast asking the
     * user to set it by hand.
     */
    private void applyLiveWallpaper(int id) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt("current_theme_id", id)
                    .commit();

        try {
            ComponentName componentName = new ComponentName(getPackageName(), getPackageName() + ".ParallaxWallpaperService");
            Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
            intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", componentName);
            startActivityForResult(intent, liveWallpaperRequestCode);
        } catch (ActivityNotFoundException e) {
            try {
                Toast toast = Toast.makeText(this, "Choose 3D Parallax Background\n in the list to start the Live Wallpaper.", Toast.LENGTH_LONG);
                Intent chooserIntent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                // The toast is shown only after the chooser starts, so no hint appears when no
                // chooser exists.
                startActivityForResult(chooserIntent, liveWallpaperRequestCode);
                toast.show();
            } catch (ActivityNotFoundException e1) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
                    startActivity(intent);
                } catch (ActivityNotFoundException e2) {
                    Toast.makeText(this, "Please go to your system settings2 or long press on your homescreen to set Live Wallpaper", Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A chooser result of OK applies the theme that openPreview stored as current_preview_id,
        // or 0 if none was stored.
        if (requestCode == BrowseThemesFragment.REQUEST_CODE_WALLPAPER_CHOOSER &&
                resultCode == RESULT_OK) {
            applyLiveWallpaper(PreferenceManager.getDefaultSharedPreferences(this)
                    .getInt("current_preview_id", 0));
        }
        // Codes 756 and 200 with OK both start checkout for sku_monthly; a subscription result
        // that is not OK logs subscription_not_interested.
        if (requestCode == 756) {
            if (resultCode == RESULT_OK) {
                beginCheckout("sku_monthly");
            }
        }
        if (requestCode == subscriptionRequestCode) {
            if (resultCode == RESULT_OK) {
                beginCheckout("sku_monthly");
            } else {
                Bundle bundle = new Bundle();
                analytics.logEvent("subscription_not_interested", bundle);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (pendingLoadingScreenClose) {
            showLoadingScreen(false);
            pendingLoadingScreenClose = false;
        }
    }

}
