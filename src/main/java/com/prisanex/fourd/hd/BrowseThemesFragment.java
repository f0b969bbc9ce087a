/*
 * Shows a grid of downloadable wallpaper themes from a remote feed, and turns a tap into either a
 * download or a preview. loadThemes asks the shared feed repository for the featured list.
 * onResults splits that list into the grid list, a free 4D list and a static pro 4D list, sorts
 * all three, and interleaves pro 4D entries into the grid. A theme counts as downloaded when its
 * thumb.jpg exists under the app's external files folder. That check is rerun on a background
 * thread on resume, after a deletion and when a reload flag is set. Downloads run in
 * DownloadServiceZip, and a result from the wallpaper chooser applies the previewed theme as the
 * live wallpaper.
 */
package com.prisanex.fourd.hd;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.feed.FeedListener;
import app.feed.FeedRepository;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.prisanex.fourd.hd.adapter.GridAdapter;
import com.prisanex.fourd.hd.utils.GridViewWithHeaderAndFooter;
import com.prisanex.fourd.hd.utils.MyCustomBoldTextView;
import com.prisanex.fourd.hd.utils.MyCustomTextView;
import com.prisanex.fourd.hd.utils.OnThemeDeletedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Response;

@SuppressWarnings("deprecation")
public class BrowseThemesFragment extends Fragment implements FeedListener, GridOptions, OnThemeDeletedListener {
  private FeedRepository themeRepository;
  /**
   * Grid contents: free themes, non-4D pro themes and free 4D themes, plus a leading "mywall"
   * entry and interleaved pro 4D entries. It is passed to the adapter and is afterwards only
   * cleared and refilled, never reassigned.
   */
  ArrayList<SearchResult> mainResults = new ArrayList<SearchResult>();
  /**
   * Static, so every instance shares this list and it outlives the fragment; it holds 4D themes
   * whose isPro is 1.
   */
  public static ArrayList<SearchResult> pro4DResults = new ArrayList<>();
  /**
   * 4D themes whose isPro is 0; the same entries also sit in mainResults, and download flags are
   * updated in both lists.
   */
  public ArrayList<SearchResult> free4DResults = new ArrayList<>();
  /**
   * Feed root handed to the repository, and the prefix of each theme's zip path in
   * startThemeDownload.
   */
  public static String baseUrl = "http://theme-host.example/files/";
  /**
   * Request code checked in onActivityResult before the previewed theme is applied as the live
   * wallpaper.
   */
  public static int REQUEST_CODE_WALLPAPER_CHOOSER = 199;
  @BindView(R.id.grid_view)
  GridViewWithHeaderAndFooter gridView;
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
  private GridAdapter gridAdapter;
  /**
   * Theme saved by onThemeClicked before a download, so that the storage-permission callback
   * (request 2) can start it.
   */
  private SearchResult pendingResult;
  /**
   * Folder of the last handled tap, used to ignore repeat taps; reset to "" one second after each
   * handled tap.
   */
  private String lastClickedFolderName;

  public BrowseThemesFragment() {
  }

  /**
   * Shown when request 1 is denied: a non-cancelable dialog whose positive button opens this app's
   * system details settings page, so the user can grant the permission there.
   */
  private void showPermissionDeniedDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.permission_needed);
    builder.setMessage(R.string.permission_explain_never);
    builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(
            "android.settings.APPLICATION_DETAILS_SETTINGS",
            Uri.parse("package:" + getActivity().getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      }
    });
    builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
      }
    });
    builder.setCancelable(false);
    builder.create().show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_browse_themes, container, false);
    ButterKnife.bind(this, view);

    AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.bottom_up);
    AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.bottom_down);


    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Once granted, request 1 chains into the storage request (code 2), and a granted request 2
   * resumes the download of pendingResult. An empty result array counts as a denial for request 1
   * and is ignored for request 2.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults != null && grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          requestStoragePermission();
        } else {
          showPermissionDeniedDialog();
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startThemeDownload(pendingResult);
        }
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
    int themesCount = sp.getInt("SET_THEMES_COUNT", 0);
    if (themesCount > 0 && themesCount % 10 == 0) {
      sp.edit().putInt("SET_THEMES_COUNT", themesCount).apply();
    }


    // Rescans the disk on every resume, since downloads or deletions may finish while the fragment
    // is paused, then redraws the grid.
    if (mainResults != null) {
      refreshDownloadedState(mainResults, true);
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    themeRepository = FeedRepository.getInstance();
    FirebaseAnalytics.getInstance(getContext());

    gridAdapter = new GridAdapter(getContext(), R.layout.item_grid_image, true, mainResults, this, this, null);
    LayoutInflater inflater = LayoutInflater.from(getContext());
    ViewGroup header = (ViewGroup) inflater.inflate(R.layout.horizontal_scrollbar, null);
    gridView.addHeaderView(header);

    gridView.setAdapter(gridAdapter);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Reads the adapter item two positions past the tapped one but passes the raw position on;
        // onThemeClicked treats raw position 0 as the add-theme tile and also uses the position
        // for its ad decisions.
        SearchResult result = (SearchResult) parent.getItemAtPosition(position + 2);
        onThemeClicked(result, position);


      }

    });
    gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {

      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Warms Picasso's cache with thumbnails for the ten positions just past the last visible
        // one. For example, first 12 and visible 6 give positions 18 to 27, and any position at or
        // beyond mainResults.size() is skipped. RGB_565 uses two bytes per pixel, against four for
        // ARGB_8888.
        for (int i = 0; i < 10; i++) {
          int position = firstVisibleItem + visibleItemCount + i;
          if (position < mainResults.size()) {
            Picasso.get()
                .load(mainResults.get(position).getImgSrcThumb())
                .config(Bitmap.Config.RGB_565)
                .fetch();
          }
        }
      }
    });

    loadThemes();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // The hint can arrive while the fragment is detached, so the context is checked first; the
    // delete flag is consumed once and then cleared.
    if (isVisibleToUser && getContext() != null) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
      if (sp.getBoolean("key_delete_needs_reload", false)) {
        refreshDownloadedState(mainResults, true);
        sp.edit().putBoolean("key_delete_needs_reload", false).apply();
      }
    }
  }

  /**
   * Marks each result as downloaded exactly when its thumb.jpg exists in parallax/<folder>/ under
   * external files, and clears any downloading flag on a hit. The file checks run on a new thread,
   * and free4DResults is always scanned as well. Only the adapter refresh is posted back to the UI
   * thread, and only when updateList is true. Any exception ends the scan silently.
   */
  private void refreshDownloadedState(final List<SearchResult> results, final boolean updateList) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          for (SearchResult result : results) {
            // While detached, each entry is skipped rather than the loop stopping, so the loop
            // still walks the whole list and changes nothing.
            if (getContext() == null) {
              continue;
            }
            File remoteImgLocal = new File(getContext().getExternalFilesDir(null) +
                "/parallax/" + result.getFolderName() + "/thumb.jpg");

            if (remoteImgLocal.exists()) {
              result.setIsDownloaded(true);
              result.setDownloading(false);
            } else {
              result.setIsDownloaded(false);
            }
          }
          for (SearchResult result : free4DResults) {
            if (getContext() == null) {
              continue;
            }
            File remoteImgLocal = new File(getContext().getExternalFilesDir(null) +
                "/parallax/" + result.getFolderName() + "/thumb.jpg");

            if (remoteImgLocal.exists()) {
              result.setIsDownloaded(true);
              result.setDownloading(false);
            } else {
              result.setIsDownloaded(false);
            }
          }
          if (getActivity() == null) {
            return;
          }
          if (getActivity() != null && gridAdapter != null && updateList) {
            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                gridAdapter.notifyDataSetChanged();
              }
            });
          }
        } catch (Exception ignored) {

        }

      }
    }).start();
  }

  /**
   * Schedules the alarm first, then requests the feed; the reply comes back through onResults,
   * onResponseError or onError.
   */
  private void loadThemes() {
    scheduleConversionAlarm();
    themeRepository.fetchFeatured(this, baseUrl, false);
  }

  /**
   * Applies a download outcome for theme id by comparing each folder name with the id as a decimal
   * string; for example, id 42 matches folder "42". Only mainResults and free4DResults are updated
   * here. It notifies the adapter directly, so it has to run on the UI thread.
   */
  public void updateDownloadState(int id, boolean isDownloaded) {
    for (SearchResult result : mainResults) {
      if (result.getFolderName().equals("" + id)) {
        result.setIsDownloaded(isDownloaded);
        result.setDownloading(false);
      }
    }
    for (SearchResult result : free4DResults) {
      if (result.getFolderName().equals("" + id)) {
        result.setIsDownloaded(isDownloaded);
        result.setDownloading(false);
      }
    }


    if (gridAdapter != null) {
      gridAdapter.notifyDataSetChanged();
    }
  }

  private boolean isConversionPurchased() {
    return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("fbConversionPurchase", false);
  }

  /**
   * Runs once: the alarm is set only while fbConversionPurchase is false, and that flag is then
   * set to true, so later loads schedule nothing. The alarm fires FbConversionBroadcastReceiver
   * after 2*60*60*1000 = 7,200,000 ms of elapsed realtime and wakes the device. A failure is
   * swallowed and leaves the flag unset, so the next load tries again.
   */
  private void scheduleConversionAlarm() {
    try {
      if (isConversionPurchased())
        return;
      AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
      long time = 2 * 60 * 60 * 1000; // 2 hours
      am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, createConversionPendingIntent());
      PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("fbConversionPurchase", true).apply();
    } catch (Exception ignored) {

    }
  }

  /**
   * Request code 9 with no flags; an equal intent with the same code yields a matching
   * PendingIntent, so setting the alarm again replaces the earlier one.
   */
  private PendingIntent createConversionPendingIntent() {
    Intent intent = new Intent(getContext(), FbConversionBroadcastReceiver.class);
    return PendingIntent.getBroadcast(getContext(), 9, intent, 0);
  }


  /**
   * Shown when the feed signals an outdated app. It cannot be cancelled, and both buttons finish
   * the activity; the positive one first opens the app's store listing.
   */
  private void showUpdateRequiredDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Update required");
    builder.setMessage(R.string.force_update);
    builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
            .parse("http://market.android.com/details?id=" + getActivity()
                .getPackageName()));
        startActivity(intent);
        getActivity().finish();
      }
    });
    builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        getActivity().finish();
      }
    });
    builder.setCancelable(false);
    builder.create().show();
  }

  /**
   * Hides both the progress view and the grid, so only the error view remains.
   */
  @Override
  public void onError() {
    errorContainer.setVisibility(View.VISIBLE);
    progressContainer.setVisibility(View.GONE);
    gridView.setVisibility(View.GONE);
  }

  @Override
  public void onThemeDeleted(int themeId) {
    refreshDownloadedState(mainResults, true);
    Intent delete = new Intent("theme_deleted");
    delete.putExtra("themeId", themeId);
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(delete);
  }

  /**
   * The two passes rely on Collections.sort being stable: the first orders by rank descending, the
   * second puts downloaded entries first while keeping rank order among equals. For example, A
   * (rank 5, not downloaded), B (3, downloaded) and C (9, downloaded) end up as C, B, A.
   */
  private void sortResults(List<SearchResult> results) {
    Collections.sort(results, new Comparator<SearchResult>() {
      @Override
      public int compare(SearchResult r1, SearchResult r2) {
        return r2.getRank() - r1.getRank();
      }
    });
    Collections.sort(results, new Comparator<SearchResult>() {
      @Override
      public int compare(SearchResult r1, SearchResult r2) {
        return Boolean.compare(r2.isDownloaded(), r1.isDownloaded());
      }
    });
  }

  @Override
  public void onResponseError(Response<SearchResultList> response) {
    errorContainer.setVisibility(View.VISIBLE);
    progressContainer.setVisibility(View.GONE);
    gridView.setVisibility(View.GONE);
  }

  @Override
  public void onResults(List<SearchResult> results) {
    // All lists are emptied first, so an update-required reply also leaves the grid empty.
    mainResults.clear();
    free4DResults.clear();
    pro4DResults.clear();
    // A null list or a list with a single entry is taken as the server asking for a newer app
    // version; the dialog is posted to the UI thread and the grid stays empty.
    if (results == null || results.size() == 1) {
      if (getActivity() != null) {
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            showUpdateRequiredDialog();
          }
        });
      }
      return;
    }

    // Synthetic first tile with folder "mywall" and rank 1000, so rank sorting keeps it ahead of
    // lower-ranked entries that share its downloaded flag.
    SearchResult myWalls = new SearchResult();
    myWalls.setMyWallpaper(true);
    myWalls.setFolderName("mywall");
    myWalls.setRank(1000);
    mainResults.add(0, myWalls);

    // Routing: isPro 0 goes to the grid, and 4D ones also go to free4DResults. isPro 1 non-4D goes
    // to the grid. isPro 1 4D goes only to pro4DResults, to be interleaved below. Any other isPro
    // value is dropped.
    for (SearchResult result : results) {
      if (result.getIsPro() == 0) {
        mainResults.add(result);
      }
      if (result.getIsPro() == 1 && !result.is4D()) {
        mainResults.add(result);
      }
      if (result.is4D() && result.getIsPro() == 0) {
        free4DResults.add(result);
      }
      if (result.is4D() && result.getIsPro() == 1) {
        pro4DResults.add(result);
      }
    }

    sortResults(mainResults);
    sortResults(free4DResults);
    sortResults(pro4DResults);

    // Insert a pro 4D result at every ninth position
    int arrayIndex = 0;
    // Each insert grows the list and the loop bound is re-read, so inserts land at indexes 9, 18,
    // 27 and so on until the pro entries run out. For example, 20 items and 3 pro entries give
    // inserts at 9 and 18 only: after two inserts the size is 22, so i never reaches 27.
    for (int i = 0; i < mainResults.size(); i++) {
      if (i > 0 && i % 9 == 0 && pro4DResults != null && arrayIndex < pro4DResults.size()) {
        SearchResult result = pro4DResults.get(arrayIndex);
        mainResults.add(i, result);
        arrayIndex++;
      }
    }
    // updateList is false because the adapter is notified below anyway; this scan runs alongside
    // that refresh.
    refreshDownloadedState(mainResults, false);


    if (getActivity() != null) {
      // Adapter and view changes are posted to the UI thread, since this callback may arrive on
      // another thread.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          gridAdapter.notifyDataSetChanged();

          // The Recent tab's banner shows a pro 4D theme; its list may have arrived first.
          for (Fragment fragment : getParentFragmentManager().getFragments())
            if (fragment instanceof RecentThemesFragment && !((RecentThemesFragment) fragment).recentThemes.isEmpty())
              ((RecentThemesFragment) fragment).pickBanner();


          progressContainer.setVisibility(View.GONE);
          errorContainer.setVisibility(View.GONE);
          gridView.setVisibility(View.VISIBLE);
          // The activity's add button appears 100 ms later, and only if the fragment is still
          // attached.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              if (getActivity() != null) {
                ((OpenActivity) getActivity()).setAddButtonVisible(true);
              }
            }
          }, 100);

        }
      });
    }
  }


  /**
   * The folder name must be numeric, since parseInt throws otherwise; onThemeClicked guards this
   * by parsing first. The zip path is baseUrl + "/featured/" + id + ".zip". After
   * DownloadServiceZip is started, every entry with the same folder name in the 4D lists is marked
   * as downloading, and key_list_needs_reload is set to true.
   */
  private void startThemeDownload(SearchResult result) {
    Intent goDownload = new Intent(getContext(), DownloadServiceZip.class);

    int id = Integer.parseInt(result.getFolderName());
    goDownload.putExtra("themeId", id);
    goDownload.putExtra("themeName", result.getTitle());
    goDownload.putExtra("isPro", result.getIsPro());
    goDownload.putExtra("needsReward", result.isNeedsReward());
    goDownload.putExtra("layer1Mode", result.getBlendMode());
    goDownload.putExtra("layer2Mode", result.getBlendMode2());
    goDownload.putExtra("specialFx", result.getSpecialFx());
    goDownload.putExtra("mask1Mode", result.getMask1Mode());
    goDownload.putExtra("mask2Mode", result.getMask2Mode());
    goDownload.putExtra("mask3Mode", result.getMask3Mode());
    goDownload.putExtra("baseUrl", baseUrl);
    goDownload.putExtra("searchResult", (Parcelable) result);
    goDownload.putExtra("pathFolderName", baseUrl + "/featured/" + id + ".zip");
    getContext().startService(goDownload);
    result.setDownloading(true);
    for (SearchResult free4DResult : free4DResults) {
      if (result.getFolderName().equals(free4DResult.getFolderName())) {
        free4DResult.setDownloading(true);
      }
    }
    for (SearchResult pro4DResult : pro4DResults) {
      if (result.getFolderName().equals(pro4DResult.getFolderName())) {
        pro4DResult.setDownloading(true);
      }
    }
    gridAdapter.notifyDataSetChanged();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    prefs.edit().putBoolean("key_list_needs_reload", true).apply();
  }

  private void onThemeClicked(final SearchResult result, int position) {
    // The tap position is stored statically on OpenActivity before any early return.
    OpenActivity.lastClickedPosition = position;
    // Raw position 0 is the add-theme tile, and the tap is handed to the activity.
    if (position == 0) {
      ((OpenActivity) getActivity()).onAddThemeClick(null);
      return;
    }
    // Ignores a repeat tap on the same folder within a second, or a tap on a theme that is already
    // downloading.
    if (result.getFolderName().equals(lastClickedFolderName) || result.isDownloading()) {
      return;
    }

    lastClickedFolderName = result.getFolderName();
    int id = 0;
    // A non-numeric folder cannot be downloaded, so the tap stops here.
    try {
      id = Integer.parseInt(lastClickedFolderName);
    } catch (NumberFormatException nfe) {
      return;
    }
    boolean showAds = false;
    if (getActivity() != null) {
      // A rewarded ad, decided by position, takes precedence. An interstitial is considered only
      // when no reward is needed, and is shown 200 ms later only for free themes.
      OpenActivity.needsRewardedAd = ((OpenActivity) getActivity()).shouldWatchRewardedAdByPosition(position);
      if (!OpenActivity.needsRewardedAd) {
        showAds = ((OpenActivity) getActivity()).shouldShowInterstitial(id, position);
      }
      if (showAds) {
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (getActivity() == null) {
              return;
            }
            if (result.getIsPro() == 0) {
              ((OpenActivity) getActivity()).showInterstitial();
            }
          }
        }, 200);
      }
    }
    // Carried into the download intent as needsReward.
    result.setNeedsReward(OpenActivity.needsRewardedAd);
    File remoteImgLocal = new File(getContext().getExternalFilesDir(null) +
        "/parallax/" + result.getFolderName() + "/thumb.jpg");
    // Uses the same thumb.jpg test as refreshDownloadedState: a missing file means download, a
    // present one means open the preview.
    if (!remoteImgLocal.exists()) {
      // Kept so the permission callback can retry this download.
      pendingResult = result;
      startThemeDownload(result);
      result.setDownloading(true);
    } else {
      lastClickedFolderName = result.getFolderName();
      ((OpenActivity) getActivity()).openPreview(result, false);
    }

    // Re-enables taps on this folder after 1000 ms.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        lastClickedFolderName = "";
      }
    }, 1000);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_WALLPAPER_CHOOSER && resultCode == Activity.RESULT_OK) {
      // current_preview_id defaults to 0 when it was never set.
      int id = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("current_preview_id", 0);

      setLiveWallpaper(id);
    }
  }

  /**
   * Stores the theme id, then tries several ways to open a live wallpaper picker in order. First
   * the direct change screen for this app's ParallaxWallpaperService, then the generic chooser
   * with a hint toast, then a vendor-specific action, and last a toast telling the user to set it
   * by hand. Each fallback runs only when the previous step finds no matching activity.
   */
  private void setLiveWallpaper(int id) {

    // commit() writes synchronously, so the id is stored before the picker launches.
    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("current_theme_id", id).commit();
    try {
      ComponentName componentName = new ComponentName(getContext().getPackageName(),
          getContext().getPackageName() + ".ParallaxWallpaperService");
      Intent setWallpaper = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);

      setWallpaper.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);
      startActivityForResult(setWallpaper, 1);
    } catch (ActivityNotFoundException anfe) {
      try {
        final Toast toast = Toast.makeText(getActivity(), "Choose 3D Parallax Background\n in the list to start the Live Wallpaper.", Toast.LENGTH_LONG);
        startActivityForResult(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), 1);
        toast.show();
      } catch (ActivityNotFoundException e1) {
        try { // Special case for Nook
          Intent intent = new Intent();
          intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
          startActivity(intent);
        } catch (ActivityNotFoundException genericAnfe) {
          Toast.makeText(getActivity(), "Please go to your system settings or long press on your homescreen to set Live Wallpaper", Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Request code 2; when granted, onRequestPermissionsResult resumes the download of
   * pendingResult.
   */
  private void requestStoragePermission() {
    requestPermissions(
        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        2);

  }


}
