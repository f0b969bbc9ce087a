/*
 * Shows the themes stored as folders under the app's external files directory in a three-column
 * grid, and reloads them when theme broadcasts arrive, when a theme is deleted, when an item
 * changes, or when a preference flag is set on resume. Each reload clears the list shared with the
 * adapter, scans the folders on a single background thread into a private list, and then posts two
 * UI-thread steps in order: one swaps that list into the shared one, the other hides the progress
 * view, toggles the empty message and refreshes the adapter.
 */
package com.prisanex.fourd.hd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prisanex.fourd.hd.adapter.DownloadedThemesAdapter;
import com.prisanex.fourd.hd.adapter.ThemeEditListener;
import com.prisanex.fourd.hd.utils.MyCustomTextView;
import com.prisanex.fourd.hd.utils.NpGridLayoutManager;
import com.prisanex.fourd.hd.utils.OnThemeDeletedListener;
import com.prisanex.fourd.hd.utils.ThemeItemSpacingDecoration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fragment passes itself to the adapter in two roles, as the delete listener and as the edit
 * listener, so adapter actions come back to onThemeDeleted and onEditTheme.
 */
public class DownloadedThemesFragment extends Fragment implements OnThemeDeletedListener,
        ThemeEditListener {

    @BindView(R.id.recyclerView)
    RecyclerView listView;

    @BindView(R.id.error_container)
    View connectionError;

    @BindView(R.id.progress_container)
    View progressContainer;

    @BindView(R.id.empty_feed_list)
    MyCustomTextView emptyList;

    private NpGridLayoutManager layoutManager;

    /**
     * The adapter holds this same list object, so reloads change its contents in place and never
     * assign a new list to the field.
     */
    private List<SearchResult> themes;

    private DownloadedThemesAdapter adapter;

    /**
     * Runs the reloads one after another, in the order asked, so overlapping reloads never read
     * or rewrite the same data files at once, and the latest one fills the list last.
     */
    private static final ExecutorService reloads = Executors.newSingleThreadExecutor();

    /**
     * This receiver is only registered between onResume and onPause, so broadcasts sent while the
     * fragment is paused are not seen here.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A like only counts when it carries a non-negative themeId; a missing extra gives -1
            // and is ignored.
            if (intent.getIntExtra("themeId", -1) >= 0 && intent.getAction().equals("theme_liked")) {
                reloadThemes();
                // Clearing the flag after reloading keeps the next onResume from running a second,
                // delayed reload for the same change.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                        .putBoolean("key_list_needs_reload", false).apply();
            }
            if (intent.getAction().equals("theme_created")) {
            }
            if (intent.getAction().equals("theme_deleted")) {
                reloadThemes();
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                        .putBoolean("key_list_needs_reload", false).apply();
            }
        }
    };

    /**
     * Listens on the in-process LocalBroadcastManager only, for the three theme actions; onPause
     * unregisters the same receiver object.
     */
    private void registerThemeReceiver() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction("theme_liked");
        filter.addAction("theme_created");
        filter.addAction("theme_deleted");
        manager.registerReceiver(receiver, filter);
    }

    /**
     * Posting to emptyList runs the view changes on the UI thread, which matters because this is
     * called from the reload worker thread.
     */
    private void updateEmptyState() {

        emptyList.post(new Runnable() {

            @Override
            public void run() {
                progressContainer.setVisibility(View.GONE);
                emptyList.setVisibility(themes.size() == 0 ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onThemeDeleted(int themeId) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("key_delete_needs_reload", true)
                .apply();
        reloadThemes();
    }

    @Override
    public void onEditTheme(String folderName, String name, int specialFx) {
        Bundle args = new Bundle();
        // The theme id is the folder name with ".zip" removed, for example "forest.zip" gives
        // "forest".
        String id = folderName.replace(".zip", "");
        // The host activity must be an OpenActivity; the edit screen is opened by handing it the
        // bundle.
        boolean isSub = ((OpenActivity) getActivity()).isSubscribed();
        args.putBoolean("isEdit", true);
        args.putBoolean("isSub", isSub);
        args.putString("themeId", id);
        args.putString("themeName", name);
        args.putInt("specialFx", specialFx);
        ((OpenActivity) getActivity()).onAddThemeClick(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params come from the container the
        // fragment manager attaches it to.
        View view = inflater.inflate(R.layout.fragment_themes, null, false);
        setHasOptionsMenu(true);

        ButterKnife.bind(this, view);

        ((AppCompatActivity) getActivity()).getSupportActionBar();
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);

        // Created here, before onViewCreated builds the adapter around it, so the adapter and the
        // reload code share one list.
        themes = new ArrayList<>();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume so the receiver is never left registered while
        // paused.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        registerThemeReceiver();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // If another screen set the flag, the list is reloaded one second later and the flag
        // cleared straight away so it fires once.
        if (prefs.getBoolean("key_list_needs_reload", false)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadThemes();
                }
            }, 1000);
            prefs.edit().putBoolean("key_list_needs_reload", false).apply();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Item changes do not resize the RecyclerView itself, which lets it skip a layout pass
        // when the data changes.
        listView.setHasFixedSize(true);

        adapter = new DownloadedThemesAdapter(getContext(), this, this.themes, this);
        listView.setAdapter(adapter);

        // Three columns per row.
        layoutManager = new NpGridLayoutManager(getContext(), 3);
        listView.setLayoutManager(layoutManager);

        ThemeItemSpacingDecoration dec = new ThemeItemSpacingDecoration(listView.getContext(), null);
        listView.addItemDecoration(dec);

        // The first load starts 1.5 seconds after the view is created rather than at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadThemes();
            }
        }, 1500);
    }

    /**
     * The notify right after reloadThemes acts on the already-cleared list; the filled list is
     * shown later, when the worker's posted steps run.
     */
    public void onItemChanged(int itemPosition) {
        reloadThemes();
        adapter.notifyDataSetChanged();
    }

    public void reloadThemes() {
        // With no context the fragment is detached, so nothing is cleared or loaded.
        if (getContext() == null) {
            return;
        }
        // The list is emptied on the calling thread. The worker thread below reads the folders into
        // a list of its own, which replaces the contents on the UI thread.
        themes.clear();
        // Shown until updateEmptyState's posted step hides it.
        progressContainer.setVisibility(View.VISIBLE);
        try {

            Log.d("XXX", "REFRESH REQUST: ");
            // Queued on the shared single-thread executor, so this scan starts only after any
            // earlier queued reload has finished.
            reloads.execute(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the worker, since the fragment may have been detached while
                    // the task waited in the queue.
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    String folderPath = (context.getExternalFilesDir(null) + "/parallax/");
                    File baseFolder = new File(folderPath);
                    // listFiles returns null when the folder is missing or unreadable, which
                    // leaves the loaded list empty.
                    File[] themeFolders = baseFolder.listFiles();
                    final List<SearchResult> loaded = new ArrayList<>();
                    if (themeFolders != null) {

                        for (int i = 0; i < themeFolders.length; i++) {
                            String fileName = "";
                            if (themeFolders != null && themeFolders.length > 0){
                                fileName = themeFolders[i].getName();
                            }

                            // Any entry whose name contains ".zip" is skipped, along with every
                            // plain file, so only unpacked theme folders are listed.
                            if (fileName.contains(".zip")) {
                                continue;
                            }
                            if (!themeFolders[i].isDirectory()) {
                                continue;
                            }
                            // Each theme folder may hold a serialized SearchResult in a file named
                            // "data".
                            String filePath = (context.getExternalFilesDir(null) + "/parallax/" + fileName + "/data");
                            File dataFile = new File(filePath);

                            try {
                                // Older themes have no data file; they fall through to the
                                // "name" folder below.
                                SearchResult savedResult = dataFile.exists() ? (SearchResult) BitmapLoader
                                        .loadObject(filePath) : null;
                                if (dataFile.exists() && savedResult != null) {
                                    // A readable data object is written back to the same file
                                    // before it is added, then the loop moves on to the next
                                    // folder.
                                    BitmapLoader.saveObject(savedResult, filePath);
                                    loaded.add(savedResult);
                                    continue;
                                }

                                String themeFolderPath = (context.getExternalFilesDir(null)
                                        + "/parallax/" + fileName + "/");
                                File themeFolder = new File(themeFolderPath);

                                try {
                                    if (themeFolder.exists()) {
                                        SearchResult result = new SearchResult();
                                        String title;

                                        File nameFolder = new File(context.getExternalFilesDir(null) +
                                                "/parallax/" + fileName + "/name");
                                        File[] nameEntries = nameFolder.listFiles();

                                        // Without a data file, the title is the name of the first
                                        // entry in the theme's "name" subfolder.
                                        if(nameEntries!= null && nameEntries.length > 0) {
                                            title = nameEntries[0].getName();
                                            if (title.length() > 2 &&
                                                    (title.charAt(title.length() - 1) == '0' ||
                                                            title.charAt(title.length() - 1) == '1' ||
                                                            title.charAt(title.length() - 1) == '2')) {
                                                // A title ending in '0', '1' or '2' loses its last
                                                // two characters, for example "Sunset_1" becomes
                                                // "Sunset"; titles of two characters or fewer are
                                                // kept whole.
                                                title = title.substring(0, title.length() - 2);
                                            }
                                        } else {
                                            // An empty or missing "name" folder still lists the
                                            // theme, with this text as its title.
                                            title = "Please re-download theme.";
                                        }

                                        result.setTitle(title);
                                        result.setFolderName(fileName);
                                        loaded.add(result);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    continue;
                                }

                            } catch (IOException e) {
                                Log.d("XXX", "file name add IOException for: " + fileName);
                                e.printStackTrace();
                                continue;
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }

                        // Reverses whatever order listFiles returned; File does not promise any
                        // particular order.
                        Collections.reverse(loaded);
                    }

                    // Posted before updateEmptyState's runnable, so it runs first. Each reload
                    // replaces the whole list, so overlapping reloads list nothing twice.
                    emptyList.post(new Runnable() {
                        @Override
                        public void run() {
                            themes.clear();
                            themes.addAll(loaded);
                        }
                    });
                    updateEmptyState();
                }
            });

        } catch (Exception e) {
            // If queuing the task fails, the progress view is hidden here because no worker will
            // hide it.
            progressContainer.setVisibility(View.GONE);
            e.printStackTrace();
        }

        // Refreshes the adapter right away with the emptied list; the loaded themes appear only
        // after the posted steps run.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
