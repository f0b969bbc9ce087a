/*
 * An ArrayAdapter for a grid of SearchResult themes. It inflates item_grid_image cells, reuses
 * them through a ViewHolder kept in each view's tag, and sets each cell's image, 4D tag, age
 * label, download state and delete button from its item. Items flagged as the user's own wallpaper
 * show a checkered placeholder and an add-image panel instead. Deleting asks for confirmation, has
 * the hosting OpenActivity remove the theme, clears the item's downloaded flag, tells the
 * OnThemeDeletedListener and redraws the grid, so the context must be an OpenActivity.
 */
package com.prisanex.fourd.hd.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.prisanex.fourd.hd.BitmapLoader;
import com.prisanex.fourd.hd.GridCallback;
import com.prisanex.fourd.hd.GridOptions;
import com.prisanex.fourd.hd.OpenActivity;
import com.prisanex.fourd.hd.R;
import com.prisanex.fourd.hd.SearchResult;
import com.prisanex.fourd.hd.utils.MyCustomTextView;
import com.prisanex.fourd.hd.utils.OnThemeDeletedListener;

import java.util.List;

public class GridAdapter extends ArrayAdapter<SearchResult> {

    private LayoutInflater inflater;
    private final Context context;
    private final OnThemeDeletedListener themeDeletedListener;

    static class ViewHolder {
        @BindView(R.id.grid_image)
        ImageView imageView;
        @BindView(R.id.accept_theme)
        ImageView acceptThemeIcon;
        @BindView(R.id.fx_tag)
        ImageView fxTagImage;
        @BindView(R.id.progress_bar)
        FrameLayout downloadAnimation;
        @BindView(R.id.generate_thumb)
        ImageView generateThumbImage;
        @BindView(R.id.delete_icon)
        ImageView deleteIcon;
        @BindView(R.id.is4d_tag)
        ImageView tag4dImage;
        @BindView(R.id.timeText)
        MyCustomTextView timeAgoText;
        @BindView(R.id.imageTime)
        ImageView imageTime;
        @BindView(R.id.add_image)
        LinearLayout addImageLayout;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    public GridAdapter(Context context, int layoutResourceId, boolean enableSelection,
                       List<SearchResult> objects, GridOptions gridOptions, OnThemeDeletedListener themeDelListener,
                       GridCallback callback) {
        // ArrayAdapter keeps the item list and serves getItem and the count from it.
        super(context, layoutResourceId, objects);
        inflater = LayoutInflater.from(context);

        this.context = context;

        themeDeletedListener = themeDelListener;
    }

    /**
     * A non-null convertView was inflated here earlier and already carries its ViewHolder in its
     * tag. A new cell is inflated and tagged once. Binding runs either way, so every view's
     * visibility must be set on each path, or a reused cell would keep the state of the item it
     * showed before.
     */
    private View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.item_grid_image, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        bindItemView(holder, position);

        return convertView;
    }

    private void bindItemView(ViewHolder holder, int position) {
        SearchResult result = getItem(position);

        // An own-wallpaper cell hides the age, 4D, progress and delete views and shows the
        // add-image panel over a checkered background.
        if(result.isMyWallpaper()) {
            holder.imageTime.setVisibility(View.GONE);
            holder.addImageLayout.setVisibility(View.VISIBLE);
            holder.timeAgoText.setVisibility(View.GONE);
            holder.tag4dImage.setVisibility(View.GONE);
            holder.downloadAnimation.setVisibility(View.GONE);
            holder.deleteIcon.setVisibility(View.GONE);
            // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves bitmap
            // memory at the cost of alpha.
            Picasso.get().load(R.drawable.checkered_dark)
                    .config(Bitmap.Config.RGB_565)
                    .into(holder.imageView);

        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.addImageLayout.setVisibility(View.GONE);

            if (result.is4D()) {
                holder.tag4dImage.setVisibility(View.VISIBLE);
            } else {
                holder.tag4dImage.setVisibility(View.GONE);
            }

            Picasso.get()
                    .load(result.getImgSrcThumb())
                    .config(Bitmap.Config.RGB_565)
                    .into(holder.imageView);

            // The age label and its icon show only when the item has a time value. Otherwise both
            // are hidden.
            if (holder.timeAgoText != null && result.getTimeAgo() != null) {
                String timeAgo = BitmapLoader.formatTimeAgo(result.getTimeAgo());
                holder.timeAgoText.setText(timeAgo);
                holder.timeAgoText.setVisibility(View.VISIBLE);
                holder.imageTime.setVisibility(View.VISIBLE);
            } else {
                holder.timeAgoText.setVisibility(View.GONE);
                holder.imageTime.setVisibility(View.GONE);
            }

            // The downloading check below runs after this one and sets the animation again. An
            // item that is both downloaded and downloading ends with the delete icon and the
            // animation both visible.
            if (result.isDownloaded()) {
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.downloadAnimation.setVisibility(View.GONE);
            } else {
                holder.deleteIcon.setVisibility(View.GONE);
            }

            if (result.isDownloading()) {
                holder.downloadAnimation.setVisibility(View.VISIBLE);
            } else {
                holder.downloadAnimation.setVisibility(View.GONE);
            }

            if (result.getIsPro() > 0) {

            }

            // The listener is replaced on each bind, so a reused cell always deletes the item it
            // now shows.
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(context)
                            .setTitle("Delete theme")
                            .setMessage("Do you want really want to delete this theme?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // The folder name must be a plain decimal id such as "42". The
                                    // parsed id drives both the delete and the listener call.
                                    int themeId = Integer.parseInt(result.getFolderName());
                                    ((OpenActivity)context).deleteTheme(themeId, true);
                                    result.setIsDownloaded(false);
                                    themeDeletedListener.onThemeDeleted(themeId);
                                    // Rebinds the grid, so this cell's delete icon hides now that
                                    // the item is no longer downloaded.
                                    notifyDataSetChanged();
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
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }
}
