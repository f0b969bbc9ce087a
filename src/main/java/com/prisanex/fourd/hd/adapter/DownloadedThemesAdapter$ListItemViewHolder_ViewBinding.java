/*
 * Fills the five view fields of a DownloadedThemesAdapter.ListItemViewHolder by finding each id
 * under the row view and casting it to the field's type. Every lookup is required, so if the
 * layout lacks one of these ids or holds a different view type there, ButterKnife throws while
 * building the holder.
 */
package com.prisanex.fourd.hd.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prisanex.fourd.hd.R;
import com.prisanex.fourd.hd.utils.MyCustomTextView;

public final class DownloadedThemesAdapter$ListItemViewHolder_ViewBinding implements Unbinder {
  public DownloadedThemesAdapter$ListItemViewHolder_ViewBinding(DownloadedThemesAdapter.ListItemViewHolder target,
      View source) {
    target.themeImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'themeImage'", AppCompatImageView.class);

    target.deleteImage = Utils.findRequiredViewAsType(source, R.id.image_trash, "field 'deleteImage'", ImageView.class);

    target.editImage = Utils.findRequiredViewAsType(source, R.id.edit_image, "field 'editImage'", ImageView.class);

    target.themeName = Utils.findRequiredViewAsType(source, R.id.themeNameText, "field 'themeName'", MyCustomTextView.class);

    target.layout = Utils.findRequiredViewAsType(source, R.id.downloaded_themes_item_layout, "field 'layout'", RelativeLayout.class);
  }

  /**
   * Clears nothing, so all five fields keep pointing at their views after unbinding.
   */
  @Override
  public void unbind() {
  }
}
