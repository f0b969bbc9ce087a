/*
 * Fills the nine view fields of a RecyclerViewAdapter$MyViewHolder from the item view using
 * optional lookups. An id missing from the layout leaves its field null instead of failing, and
 * only a view of the wrong type makes ButterKnife throw. One holder can therefore back layouts
 * that carry different subsets of these views, and code that reads a field must allow for null.
 */
package com.prisanex.fourd.hd.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prisanex.fourd.hd.CustomPreviewView2;
import com.prisanex.fourd.hd.R;
import com.prisanex.fourd.hd.utils.MyCustomTextView;

public class RecyclerViewAdapter$MyViewHolder_ViewBinding implements Unbinder {
  public RecyclerViewAdapter$MyViewHolder_ViewBinding(RecyclerViewAdapter$MyViewHolder target, View source) {
    target.downloadAnimation = Utils.findOptionalViewAsType(source, R.id.grid_download_anim, "field 'downloadAnimation'", ImageView.class);

    target.squareImage = Utils.findOptionalViewAsType(source, R.id.square_image, "field 'squareImage'", ImageView.class);

    target.feedImage = Utils.findOptionalViewAsType(source, R.id.feedImageView, "field 'feedImage'", CustomPreviewView2.class);

    target.downloadedImage = Utils.findOptionalViewAsType(source, R.id.downloaded_image, "field 'downloadedImage'", ImageView.class);

    target.themeName = Utils.findOptionalViewAsType(source, R.id.theme_name, "field 'themeName'", TextView.class);

    target.themeAuthor = Utils.findOptionalViewAsType(source, R.id.author_name, "field 'themeAuthor'", TextView.class);

    target.timeAgoText = Utils.findOptionalViewAsType(source, R.id.timeText, "field 'timeAgoText'", TextView.class);

    target.downloadCount = Utils.findOptionalViewAsType(source, R.id.download_count, "field 'downloadCount'", MyCustomTextView.class);

    target.recyclerView = Utils.findOptionalViewAsType(source, R.id.categories_recyclerview, "field 'recyclerView'", RecyclerView.class);
  }

  /**
   * Clears nothing, so found views stay referenced and missing ones stay null.
   */
  @Override
  public void unbind() {
  }
}
