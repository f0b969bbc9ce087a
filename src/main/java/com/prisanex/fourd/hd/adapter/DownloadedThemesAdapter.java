/*
 * Shows the themes stored on the device in a RecyclerView, each row with a thumbnail read from the
 * app's external files folder, a title, and edit and delete buttons. A row tap goes through the
 * hosting OpenActivity, which decides whether a rewarded ad or an interstitial comes first and
 * then opens the preview. Edit taps go to the ThemeEditListener. Deleting asks for confirmation,
 * has OpenActivity remove the theme, marks the item not downloaded, tells the
 * OnThemeDeletedListener and redraws the list. The row-tap and delete paths cast the context to
 * OpenActivity, so it must be one.
 */
package com.prisanex.fourd.hd.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.prisanex.fourd.hd.OpenActivity;
import com.prisanex.fourd.hd.R;
import com.prisanex.fourd.hd.SearchResult;
import com.prisanex.fourd.hd.utils.MyCustomTextView;
import com.prisanex.fourd.hd.utils.OnThemeDeletedListener;

import java.io.File;
import java.util.List;

public class DownloadedThemesAdapter extends RecyclerView.Adapter<DownloadedThemesAdapter.ListItemViewHolder> {
    private final Context context;
    private final OnThemeDeletedListener themeDeletedListener;
    private final ThemeEditListener themeEditor;
    /**
     * Root for thumbnails, which sit at parallax/<folderName>/thumb.jpg under the app's external
     * files folder.
     */
    private final File themesDir;

    /**
     * The caller's list, held by reference: getItemCount reads its size and a delete changes an
     * item in it.
     */
    private List<SearchResult> themes;

    /**
     * The row's view fields are filled when the constructor calls ButterKnife.bind, through the
     * matching _ViewBinding class.
     */
    public static final class ListItemViewHolder extends RecyclerView.ViewHolder {
        public ListItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @BindView(R.id.image)
        AppCompatImageView themeImage;
        @BindView(R.id.downloaded_themes_item_layout)
        RelativeLayout layout;
        @BindView(R.id.image_trash)
        ImageView deleteImage;
        @BindView(R.id.edit_image)
        ImageView editImage;
        @BindView(R.id.themeNameText)
        MyCustomTextView themeName;
    }

    public DownloadedThemesAdapter(Context context, OnThemeDeletedListener themeDelListener, List<SearchResult> themes, ThemeEditListener themeEditListener) {
        this.themes = themes;
        this.context = context;
        themeDeletedListener = themeDelListener;
        themeEditor = themeEditListener;
        themesDir = context.getExternalFilesDir(null);
    }

    @Override
    public DownloadedThemesAdapter.ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_downloaded_grid, parent, false);
        return new ListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ListItemViewHolder holder, final int position) {
        final SearchResult result = themes.get(position);

        // A null item, or an item with no folder name, stops binding before any view or listener
        // is set.
        if(result == null)
            return;

        if(result != null && result.getFolderName() == null)
            return;

        // For folder name "42", this is <external files folder>/parallax/42/thumb.jpg.
        String thumbPath = themesDir.getAbsolutePath() + "/parallax/" + result.getFolderName() + "/thumb.jpg";
        File file = new File(thumbPath);
        // NO_CACHE and NO_STORE make Picasso read the file every time and not keep it in its
        // memory cache, so a thumbnail rewritten on disk shows its new content. fit() waits until
        // the image view has been measured, and centerCrop fills it.
        Picasso.get().load(file).fit().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).centerCrop().into(holder.themeImage);

        holder.themeName.setText(result.getTitle());

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The theme id is the folder name without ".zip": "12.zip" gives 12. A name such
                // as "abc" fails to parse, and the tap then does nothing.
                String themeIdText = result.getFolderName().replace(".zip", "");
                int themeId;

                try {
                    themeId = Integer.parseInt(themeIdText);
                } catch(NumberFormatException nfe) {
                    return;
                }

                // Set to true only when no rewarded ad is needed and OpenActivity asks for an
                // interstitial.
                boolean hasAds = false;

                if(context != null) {
                    // Ids 1 to 999 use the position-based rewarded-ad check, and every other id
                    // uses the id-based one. The answer is kept in the static
                    // OpenActivity.needsRewardedAd and read again below.
                    if (themeId > 0 && themeId < 1000) {
                        OpenActivity.needsRewardedAd = ((OpenActivity) context).shouldWatchRewardedAdByPosition(position);
                    } else {
                        OpenActivity.needsRewardedAd = ((OpenActivity) context).shouldWatchRewardedAd(themeId, position);
                    }

                    if (!OpenActivity.needsRewardedAd) {
                        hasAds = ((OpenActivity) context).shouldShowInterstitial(themeId, position);
                    }
                }

                if(hasAds) {
                    // The interstitial is posted 200 ms later on the clicking thread's looper and
                    // skipped for pro themes (getIsPro() not 0). openPreview below runs at once,
                    // before the delay ends.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(result.getIsPro() == 0) {
                                ((OpenActivity) context).showInterstitial();
                            }
                        }
                    }, 200);
                }

                // The rewarded-ad decision is copied from the static flag onto the item before it
                // goes to the preview.
                result.setNeedsReward(OpenActivity.needsRewardedAd);
                ((OpenActivity) context).openPreview(result, true);
            }
        });

        holder.editImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the folder name unchanged, ".zip" included if present.
                themeEditor.onEditTheme(result.getFolderName(), result.getTitle(), result.getSpecialFx());
            }
        });

        holder.deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context)
                        .setTitle("Delete theme")
                        .setMessage("Do you want really want to delete this theme?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Parses the id as the row tap does. A name that is not a number
                                // lands in the empty catch, so nothing is deleted and the listener
                                // is not called.
                                String themeIdText = result.getFolderName().replace(".zip", "");
                                int themeId;

                                try {
                                    themeId = Integer.parseInt(themeIdText);
                                    ((OpenActivity) context).deleteTheme(themeId, true);

                                    //update view
                                    themes.get(position).setIsDownloaded(false);
                                    themeDeletedListener.onThemeDeleted(themeId);
                                    // Rebinds every row so the list reflects the cleared download
                                    // flag.
                                    notifyDataSetChanged();
                                } catch (NumberFormatException nfe) {
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .show();

            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per list entry, null entries included.
        return themes.size();
    }
}
