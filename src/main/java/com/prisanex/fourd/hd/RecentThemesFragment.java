/*
 * Shows recently published themes in a grid with a random banner header above it, and lets the
 * user download, preview and set them as the live wallpaper. FeedRepository fetches the list and
 * calls back into onResults, onError or onResponseError. The results fill recentThemes in place,
 * and a background scan of external storage marks which themes already have a thumbnail on disk.
 * Clicks start DownloadServiceZip or open a preview. Local broadcasts from the download flow
 * trigger rescans of recentThemes and of the static BrowseThemesFragment.pro4DResults list. The
 * download receiver is registered in onResume and unregistered in onPause, and onCreateView must
 * run before any callback that touches gridAdapter or the banner views.
 */
package com.prisanex.fourd.hd;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.feed.ApiClient;
import app.feed.FeedListener;
import app.feed.FeedRepository;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.prisanex.fourd.hd.adapter.GridAdapter;
import com.prisanex.fourd.hd.utils.GridViewWithHeaderAndFooter;
import com.prisanex.fourd.hd.utils.MyCustomBoldTextView;
import com.prisanex.fourd.hd.utils.MyCustomTextView;
import com.prisanex.fourd.hd.utils.OnThemeDeletedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import retrofit2.Response;

/**
 * The fragment is passed to GridAdapter three times in onCreateView, so it serves as the adapter's
 * options, callback and deletion listener.
 */
public class RecentThemesFragment extends Fragment implements FeedListener, GridOptions, GridCallback, OnThemeDeletedListener {

    /**
     * onActivityResult acts only on this code with RESULT_OK; setLiveWallpaper launches its own
     * activities with code 1, so their results never re-enter that branch.
     */
    public static int wallpaperRequestCode = 199;

    @BindView(R.id.grid_view)
    GridViewWithHeaderAndFooter gridView;

    /**
     * Cleared and refilled in place by onResults and never reassigned, so the list object given to
     * GridAdapter in onCreateView stays the one being updated.
     */
    ArrayList<SearchResult> recentThemes = new ArrayList<>();
    ArrayList<SearchResult> otherThemes = new ArrayList<>();

    private FeedRepository themeRepository;
    /**
     * Starts at 0, so the first onResume always loads themes; after that, a reload happens only
     * once more than an hour has passed.
     */
    private long lastRefreshTime;
    private GridAdapter gridAdapter;

    private LinearLayoutManager verticalLayoutManager;
    private LinearLayoutManager horizontalLayoutManager;

    @BindView(R.id.progress_container)
    RelativeLayout progressContainer;
    @BindView(R.id.error_container)
    RelativeLayout errorContainer;
    @BindView(R.id.preview_image)
    ImageView previewImage;
    @BindView(R.id.title)
    MyCustomBoldTextView previewTitle;
    @BindView(R.id.error_details)
    MyCustomTextView errorDetails;
    @BindView(R.id.author)
    TextView previewAuthor;
    @BindView(R.id.preview_layout)
    RelativeLayout previewLayout;
    @BindView(R.id.fab_scroll_top)
    FloatingActionButton scrollToTopFab;

    /**
     * The theme whose download a click started; onRequestPermissionsResult reads it back for
     * request code 2.
     */
    private SearchResult pendingResult;
    /**
     * Guards against double taps on the same theme: set on click and reset to an empty string 1000
     * ms later.
     */
    private String lastClickedFolderName;
    /**
     * Set when a banner click starts a download and cleared only by a successful
     * updateDownloadState, so a failed download keeps the banner from starting another one.
     */
    private boolean bannerBusy;
    private ImageView bannerHeaderImage;
    private ProgressBar bannerProgress;
    private BroadcastReceiver downloadReceiver;

    /**
     * The receiver is created once here but registered only in onResume, because it needs a
     * Context.
     */
    public RecentThemesFragment() {
        downloadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the second scan asks for an adapter refresh; the recent list is rescanned
                // without a notify of its own.
                refreshThumbnails(recentThemes, false);
                refreshThumbnails(BrowseThemesFragment.pro4DResults, true);
            }
        };

    }

    /**
     * Listens for the three download outcome actions; onResume registers it on every resume and
     * onPause removes it.
     */
    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("message_fail");
        filter.addAction("message_progress");
        filter.addAction("message_success");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadReceiver, filter);
    }

    /**
     * Results return through this fragment's FeedListener methods rather than as a return value.
     */
    private void loadThemes() {
        themeRepository.fetchRecent(this, "http://themes.example/", false, false);
    }

    /**
     * Request code 2 routes the answer to the branch of onRequestPermissionsResult that downloads
     * pendingResult.
     */
    private void requestStoragePermission() {
        requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                2);
    }

    /**
     * Both buttons finish the activity and the dialog can't be cancelled, so the user must update
     * or leave; Update first opens the app's store listing by package name.
     */
    private void showForceUpdateDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Update required");
        alertDialogBuilder
                .setMessage(R.string.force_update)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("http://market.android.com/details?id=" + getActivity().getPackageName()));
                        startActivity(i);
                        getActivity().finish();
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().finish();
                    }
                }).setCancelable(false);
        alertDialogBuilder.create().show();
    }

    /**
     * Settings opens this app's details screen in a new task so the user can grant the permission
     * by hand; Cancel only dismisses.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.permission_needed);
        alertDialogBuilder
                .setMessage(R.string.permission_explain_never)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // open the app's details settings
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getActivity().getPackageName()));
                        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.create().show();
    }

    /**
     * Marks each theme as downloaded when parallax/<folderName>/thumb.jpg exists under the app's
     * external files dir, off the UI thread; with notify set, the adapter refresh is posted back
     * to the UI thread.
     */
    private void refreshThumbnails(List<SearchResult> themes, final boolean notify) {
        // The thread walks a copy, so a list refilled on the UI thread meanwhile does not break it.
        final List<SearchResult> snapshot = new ArrayList<>(themes);

        new Thread(new Runnable() {
            public void run() {
                try {
                    for (SearchResult searchResult : snapshot) {
                        // A detached fragment has no Context, so the remaining items are skipped
                        // rather than checked.
                        if (getContext() == null) continue;
                        File themeFolder = new File(getContext().getExternalFilesDir(null) + "/parallax/" + searchResult.getFolderName());
                        if (new File(themeFolder + "/thumb.jpg").exists()) {
                            // A found thumbnail also ends the downloading state; a missing one
                            // leaves the downloading flag alone, so a download still in progress
                            // keeps showing.
                            searchResult.setIsDownloaded(true);
                            searchResult.setDownloading(false);
                        } else {
                            searchResult.setIsDownloaded(false);
                        }
                    }
                    // Stuff that updates the UI
                    if (getActivity() == null) {
                        return;
                    }
                    if (getActivity() != null && gridAdapter != null && notify) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                gridAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     * The folder name must parse as an int, or Integer.parseInt throws NumberFormatException here.
     * 4D themes fetch featured/<id>.zip, and others fetch full_themes/<id>/<id>.zip with isRecent
     * set; for example, folder "123" gives full_themes/123/123.zip.
     */
    private void startDownload(SearchResult searchResult) {
        Intent intent = new Intent(getContext(), DownloadServiceZip.class);
        int themeId = Integer.parseInt(searchResult.getFolderName());
        intent.putExtra("themeId", themeId);
        intent.putExtra("themeName", searchResult.getTitle());
        intent.putExtra("isPro", searchResult.getIsPro());
        intent.putExtra("needsReward", searchResult.isNeedsReward());
        intent.putExtra("layer1Mode", searchResult.getBlendMode());
        intent.putExtra("layer2Mode", searchResult.getBlendMode2());
        intent.putExtra("specialFx", searchResult.getSpecialFx());
        intent.putExtra("mask1Mode", searchResult.getMask1Mode());
        intent.putExtra("mask2Mode", searchResult.getMask2Mode());
        intent.putExtra("mask3Mode", searchResult.getMask3Mode());
        intent.putExtra("searchResult", (Parcelable) searchResult);
        intent.putExtra("baseUrl", "http://themes.example/");
        if (searchResult.is4D()) {
            intent.putExtra("pathFolderName", "http://themes.example/4dwallpaper/featured/" + themeId + ".zip");
        } else {
            intent.putExtra("isRecent", true);
            intent.putExtra("pathFolderName", "http://themes.example/4dwallpaper/full_themes/" + themeId + "/" + themeId + ".zip");
        }
        getContext().startService(intent);
        // The downloading flag is mirrored onto matching pro4DResults entries by folder name, so
        // both lists show the same state for one theme.
        searchResult.setDownloading(true);
        for (SearchResult currentResult : BrowseThemesFragment.pro4DResults) {
            if (searchResult.getFolderName().equals(currentResult.getFolderName())) {
                currentResult.setDownloading(true);
            }
        }
        // gridAdapter exists only after onCreateView, so this must not run before the view is
        // built.
        gridAdapter.notifyDataSetChanged();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Only sets the flag; nothing in this file reads or clears key_list_needs_reload.
        prefs.edit().putBoolean("key_list_needs_reload", true).apply();
    }

    private void onThemeClick(final SearchResult searchResult, int position) {
        // The position is recorded before the guards below, so it is stored even when the click is
        // then ignored.
        OpenActivity.lastClickedPosition = position;
        // Ignores a repeat tap on the same theme within the reset window, and any tap on a theme
        // that is already downloading.
        if (searchResult.getFolderName().equals(lastClickedFolderName) || searchResult.isDownloading()) {
            return;
        }
        lastClickedFolderName = searchResult.getFolderName();
        int id = 9999;
        try {
            // A non-numeric folder name makes the click do nothing more; the ad checks below need
            // a numeric id.
            id = Integer.parseInt(searchResult.getFolderName());
        } catch (NumberFormatException nfe) {
            return;
        }
        boolean shouldShow = false;
        if (getActivity() != null) {
            // The rewarded ad check runs first, and an interstitial is considered only when no
            // reward is needed.
            OpenActivity.needsRewardedAd = ((OpenActivity)getActivity()).shouldWatchRewardedAd(id, position);
            if (!OpenActivity.needsRewardedAd) shouldShow = ((OpenActivity)getActivity()).shouldShowInterstitial(id, position);
        }
        // The interstitial is shown after 200 ms, only while the fragment is still attached and
        // only for themes whose getIsPro() is 0.
        if (shouldShow) new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && searchResult.getIsPro() == 0) {
                    ((OpenActivity)getActivity()).showInterstitial();
                }
            }
        }, 200);
        // Stored on the theme so that startDownload passes it on as the needsReward extra.
        searchResult.setNeedsReward(OpenActivity.needsRewardedAd);
        File themeFolder = new File(getContext().getExternalFilesDir(null) + "/parallax/" + searchResult.getFolderName());
        // No thumbnail on disk means the theme isn't downloaded: it is kept as pendingResult and
        // the download starts. Otherwise the preview opens at once.
        if (!new File(themeFolder + "/thumb.jpg").exists()) {
            pendingResult = searchResult;
            startDownload(searchResult);
            searchResult.setDownloading(true);
        } else {
            lastClickedFolderName = searchResult.getFolderName();
            ((OpenActivity)getActivity()).openPreview(searchResult, false);
        }

        // After one second the guard clears, so the same theme can be tapped again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lastClickedFolderName = "";
            }
        }, 1000);

    }

    /**
     * commit() stores the theme id synchronously before the picker opens. Then it tries, in order,
     * the direct live wallpaper change for this package's ParallaxWallpaperService, the generic
     * chooser, and a third fallback action, and ends with a toast telling the user where to set it
     * by hand.
     */
    private void setLiveWallpaper(int themeId) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("current_theme_id", themeId).commit();
        try {
            ComponentName comp = new ComponentName(getContext().getPackageName(), getContext().getPackageName() + ".ParallaxWallpaperService");
            Intent intentLive = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intentLive.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, comp);
            startActivityForResult(intentLive, 1);
        } catch (ActivityNotFoundException e2) {
            try {
                Toast toast = Toast.makeText(getActivity(), "Choose 3D Parallax Background\n in the list to start the Live Wallpaper.",
                        Toast.LENGTH_LONG);
                // The toast is built first but shown only if the chooser launch didn't throw.
                startActivityForResult(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), 1);
                toast.show();
            } catch (ActivityNotFoundException e3) {
                try {
                    Intent intentNook = new Intent();
                    intentNook.setAction("com.bn.nook.CHANGE_WALLPAPER");

                    startActivity(intentNook);
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Please go to your system settings or long press on your homescreen to set Live Wallpaper", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Matches the numeric id against folder names as decimal text (42 matches "42"). Success and
     * failure both end the downloading state, but the banner spinner and bannerBusy are reset only
     * on success.
     */
    public void updateDownloadState(int themeId, boolean success) {
        for (SearchResult currentResult : recentThemes) {
            if (currentResult.getFolderName().equals(themeId + "")) {
                currentResult.setIsDownloaded(success);
                currentResult.setDownloading(false);
            }
        }
        for (SearchResult currentResult : otherThemes) {
            if (currentResult.getFolderName().equals(themeId + "")) {
                currentResult.setIsDownloaded(success);
                currentResult.setDownloading(false);
            }
        }
        if (gridAdapter != null) gridAdapter.notifyDataSetChanged();

        if (success) {
            bannerProgress.setVisibility(View.GONE);
            bannerBusy = false;
        }

    }

    /**
     * Hides the progress and the grid and shows the error panel; onResponseError does the same for
     * an unsuccessful HTTP response.
     */
    @Override
    public void onError() {
        errorContainer.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);
    }

    @Override
    public void onThemeDeleted(int themeId) {
        refreshThumbnails(recentThemes, true);
        Intent intent = new Intent("theme_deleted");
        intent.putExtra("themeId", themeId);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void onResponseError(Response<SearchResultList> response) {
        errorContainer.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);
    }

    @Override
    public void onResults(List<SearchResult> searchResults) {
        // Both lists are cleared before the result is checked, so a force-update answer also
        // leaves the grid empty.
        recentThemes.clear();
        otherThemes.clear();
        // A null list or a list of exactly one item brings up the force-update dialog instead of a
        // grid. An empty list takes the else branch and just shows an empty grid.
        if (searchResults == null || searchResults.size() == 1) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        showForceUpdateDialog();
                    }
                });
            }

            return;
        } else {
            recentThemes.addAll(searchResults);
        }
        // Rescans both lists so the download flags match the disk before the grid is redrawn.
        refreshThumbnails(recentThemes, false);
        refreshThumbnails(BrowseThemesFragment.pro4DResults, true);
        if (getActivity() != null) {
            // The view changes are posted with runOnUiThread so they run on the UI thread
            // whichever thread delivers the callback.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    gridAdapter.notifyDataSetChanged();

                    progressContainer.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                    // Returns to the top after 100 ms, once the grid has taken in the new data.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (gridView != null) {
                                gridView.setSelection(0);
                            }
                        }
                    }, 100);
                    pickBanner();
                }
            });

        }
    }

    /**
     * Picks a uniformly random pro4DResults entry (with 5 entries, nextInt(5) gives 0 to 4), loads
     * its small preview into the header, and makes a banner tap start its download once until
     * bannerBusy clears. With no entries, the banner is left as it was.
     */
    void pickBanner() {
        Random rand = new Random();
        if (BrowseThemesFragment.pro4DResults != null && BrowseThemesFragment.pro4DResults.size() > 0) {
            int n = rand.nextInt(BrowseThemesFragment.pro4DResults.size());
            final SearchResult searchResult = BrowseThemesFragment.pro4DResults.get(n);
            Picasso.get()
                    .load(ApiClient.BASE_URL + "4dwallpaper/featured/" + searchResult.getFolderName() + "/small_version/4.jpg")
                    .config(Bitmap.Config.RGB_565)
                    .into(bannerHeaderImage);
            bannerHeaderImage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (!bannerBusy) {
                        bannerProgress.setVisibility(View.VISIBLE);
                        bannerBusy = true;
                        startDownload(searchResult);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads the previewed theme id (0 when unset) and hands it to setLiveWallpaper.
        if (requestCode == wallpaperRequestCode && resultCode == Activity.RESULT_OK) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            int themeId = prefs.getInt("current_preview_id", 0);
            setLiveWallpaper(themeId);
        }
    }

    /**
     * Binds the views, creates the adapter over recentThemes, and adds a header holding the banner
     * image and its spinner; pickBanner and updateDownloadState depend on those header views being
     * set here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recent_themes, container, false);
        ButterKnife.bind(this, v);
        Animation bottomUp = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.bottom_up);

        Animation bottomDown = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.bottom_down
        );

        horizontalLayoutManager = new LinearLayoutManager(getContext());
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        Log.d("XXX", "Setting adapters in recent fragment");
        gridAdapter = new GridAdapter(getContext(), R.layout.item_grid_image, false, recentThemes, this, this, this);
        ViewGroup header = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.header_view_recent, null);
        bannerHeaderImage = header.findViewById(R.id.banner_header);
        bannerProgress = header.findViewById(R.id.banner_loading);
        verticalLayoutManager = new LinearLayoutManager(getContext());
        verticalLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        gridView.addHeaderView(header);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                    final long id) {
                // The clicked position is shifted by 2 before the item is read, and onThemeClick
                // records the shifted value; for example, a tap at position 3 reads item 5.
                int offsettedPosition = position + 2;
                final SearchResult searchResult = (SearchResult)parent.getItemAtPosition(offsettedPosition);
                onThemeClick(searchResult, offsettedPosition);

            }
        });


        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The repository must be set here, before onResume calls loadThemes.
        themeRepository = FeedRepository.getInstance();
        FirebaseAnalytics.getInstance(getContext());

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The scroll-to-top button appears once the first visible item index passes 4.
                if (firstVisibleItem > 4) {
                    scrollToTopFab.show();
                } else {
                    scrollToTopFab.hide();
                }
                // prefetch the thumbnails of the next items below the visible ones
                for (int i = 0; i < 10; i++) {
                    int index = firstVisibleItem + visibleItemCount + i;
                    if (index < recentThemes.size())
                        Picasso.get().load(recentThemes.get(index).getImgSrcThumb())
                                .config(Bitmap.Config.RGB_565).fetch();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The add button hides while a finger drags the list and returns when scrolling
                // stops; a fling changes nothing.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if (getActivity() != null) ((OpenActivity)getActivity()).setAddButtonVisible(true);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        if (getActivity() != null) ((OpenActivity)getActivity()).setAddButtonVisible(false);
                        break;
                }
            }
        });
    }

    @OnClick(R.id.fab_scroll_top)
    public void onFabScrollToTopClick() {
        // gridView is null once the bindings are cleared.
        if (gridView != null) gridView.setSelection(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        if (downloadReceiver != null)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {


        // Request code 1, when granted, goes on to ask for storage permission under code 2; when
        // denied, it shows the dialog that leads to the app's settings.
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();

            } else {
                shouldShowRequestPermissionRationale(permissions[0]);

                showPermissionDeniedDialog();
            }
        } else if (requestCode == 2) {
            // When the storage permission is granted, the download of the theme that triggered it
            // starts; a denial under code 2 does nothing.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // download
                startDownload(pendingResult);
                lastClickedFolderName = pendingResult.getFolderName();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 60 * 1000 * 60 is 3,600,000 ms, so themes reload at most once an hour.
        if ((System.currentTimeMillis() - lastRefreshTime > 60 * 1000 * 60)) {
            loadThemes();
            lastRefreshTime = System.currentTimeMillis();
        }
        if (recentThemes != null) refreshThumbnails(recentThemes, true);
        if (BrowseThemesFragment.pro4DResults != null)
            refreshThumbnails(BrowseThemesFragment.pro4DResults, true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int themesCount = prefs.getInt("SET_THEMES_COUNT", 0);
        if (themesCount > 0 && themesCount % 10 == 0) {
            prefs.edit().putInt("SET_THEMES_COUNT", themesCount).apply();
        }

        // Registered on every resume so the download broadcasts that arrive while the fragment is
        // visible refresh the download flags.
        registerDownloadReceiver();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page becomes visible and a deletion has flagged a reload, both lists are
        // rescanned and the flag is cleared, so this happens once per flag.
        if (isVisibleToUser && getContext() != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean needsReload = prefs.getBoolean("key_delete_needs_reload", false);
            if (needsReload) {
                refreshThumbnails(recentThemes, true);
                refreshThumbnails(BrowseThemesFragment.pro4DResults, true);
                prefs.edit().putBoolean("key_delete_needs_reload", false).apply();
            }

        }
    }

}
