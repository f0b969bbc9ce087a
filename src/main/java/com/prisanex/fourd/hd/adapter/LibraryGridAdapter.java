/*
 * An ArrayAdapter for a grid of library templates. Each cell shows a thumbnail fetched from the
 * server by the item's thumbnail id, a pro-only label for users who are not pro, and a download
 * animation while the item downloads. An id of 0 shows an add-image panel instead of a thumbnail.
 * Cells are reused through a ViewHolder kept in the view's tag, so every branch sets visibility
 * explicitly.
 */
package com.prisanex.fourd.hd.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.prisanex.fourd.hd.BrowseThemesFragment;
import com.prisanex.fourd.hd.R;
import com.prisanex.fourd.hd.SearchResult;
import com.prisanex.fourd.hd.utils.MyCustomTextView;

import java.util.List;

public class LibraryGridAdapter extends ArrayAdapter<SearchResult> {

    private LayoutInflater inflater;
    /**
     * Chooses the server folder: 0 loads backgrounds as .jpg, and any other value loads layers as
     * .png.
     */
    private final int thumbType;
    /**
     * Fixed at construction, so the pro-only label does not change until a new adapter is built.
     */
    private boolean isProUser;

    static class ViewHolder {
        @BindView(R.id.grid_image)
        ImageView imageView;
        @BindView(R.id.add_image)
        LinearLayout addImgView;
        @BindView(R.id.pro_only_text)
        MyCustomTextView proOnlyText;
        @BindView(R.id.grid_download_anim)
        ImageView downloadAnimation;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    public LibraryGridAdapter(Context context, int layoutResourceId, boolean isProUser, List<SearchResult> objects, int thumbType) {
        super(context, layoutResourceId, objects);
        inflater = LayoutInflater.from(context);
        this.isProUser = isProUser;
        this.thumbType = thumbType;
    }

    private View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.item_grid_library, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        bindItemView(holder, position);

        return convertView;
    }

    private void bindItemView(ViewHolder holder, int position) {
        SearchResult result = getItem(position);

        // A thumbnail id of 0 marks the add-image cell, so no thumbnail is loaded for it.
        if(result.getThumbDrawableId() == 0) {
            holder.addImgView.setVisibility(View.VISIBLE);
            holder.proOnlyText.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.addImgView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
            if(!isProUser) {
                holder.proOnlyText.setVisibility(View.VISIBLE);
            } else {
                holder.proOnlyText.setVisibility(View.GONE);
            }

            // For id 17, type 0 loads baseUrl + "templates/backgrounds/small/17.jpg", and any
            // other type loads baseUrl + "templates/layers/small/17.png".
            if(thumbType == 0) { //background
                Picasso.get()
                        .load(BrowseThemesFragment.baseUrl + "templates/backgrounds/small/" +result.getThumbDrawableId() + ".jpg")
                        .config(Bitmap.Config.RGB_565)
                        .into(holder.imageView);
            } else {
                Picasso.get()
                        .load(BrowseThemesFragment.baseUrl + "templates/layers/small/" +result.getThumbDrawableId() + ".png")
                        .config(Bitmap.Config.RGB_565)
                        .into(holder.imageView);
            }
        }

        // The layout must give downloadAnimation an AnimationDrawable, or this cast throws.
        AnimationDrawable animation = (AnimationDrawable) holder.downloadAnimation.getDrawable();

        if (result.isDownloading()) {
           holder.downloadAnimation.setVisibility(View.VISIBLE);

            // setCallback sends the drawable's redraw requests to the image view, and
            // setVisible(true, true) restarts from the first frame, so a reused cell does not
            // resume a stale frame.
            animation.setCallback(holder.downloadAnimation);
            animation.setVisible(true, true);
            animation.start();
        } else {
            // Hiding the drawable as well as the view stops it from animating in a cell that is no
            // longer downloading.
            animation.setVisible(false, false);
            holder.downloadAnimation.setVisibility(View.GONE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }
}
