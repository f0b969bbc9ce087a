/*
 * Holds the views of one RecyclerView item: a download animation, square and preview images, a
 * downloaded marker, name, author, age and download-count texts, and a nested RecyclerView. The
 * constructor does not bind. The fields stay null until
 * RecyclerViewAdapter$MyViewHolder_ViewBinding fills them with optional lookups, so any of them
 * may stay null.
 */
package com.prisanex.fourd.hd.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.prisanex.fourd.hd.CustomPreviewView2;
import com.prisanex.fourd.hd.R;
import com.prisanex.fourd.hd.utils.MyCustomTextView;

class RecyclerViewAdapter$MyViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.grid_download_anim)
    ImageView downloadAnimation;
    @BindView(R.id.square_image)
    ImageView squareImage;
    @BindView(R.id.feedImageView)
    CustomPreviewView2 feedImage;
    @BindView(R.id.downloaded_image)
    ImageView downloadedImage;
    @BindView(R.id.theme_name)
    TextView themeName;
    @BindView(R.id.author_name)
    TextView themeAuthor;
    @BindView(R.id.timeText)
    TextView timeAgoText;
    @BindView(R.id.download_count)
    MyCustomTextView downloadCount;
    @BindView(R.id.categories_recyclerview)
    RecyclerView recyclerView;

    protected RecyclerViewAdapter$MyViewHolder(View itemView) {
        super(itemView);
    }
}
