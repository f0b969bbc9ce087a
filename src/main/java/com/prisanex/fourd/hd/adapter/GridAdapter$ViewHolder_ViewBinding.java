/*
 * Fills the ten view fields of a GridAdapter.ViewHolder by finding each id under the grid cell
 * view and casting it to the field's type. Every lookup is required, so a missing id or a view of
 * another type makes ButterKnife throw. The download animation here is a FrameLayout found under
 * progress_bar, and the time label is the app's MyCustomTextView.
 */
package com.prisanex.fourd.hd.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prisanex.fourd.hd.R;
import com.prisanex.fourd.hd.utils.MyCustomTextView;

public class GridAdapter$ViewHolder_ViewBinding implements Unbinder {
  public GridAdapter$ViewHolder_ViewBinding(GridAdapter.ViewHolder target, View source) {
    target.imageView = Utils.findRequiredViewAsType(source, R.id.grid_image, "field 'imageView'", ImageView.class);

    target.downloadAnimation = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'downloadAnimation'", FrameLayout.class);

    target.generateThumbImage = Utils.findRequiredViewAsType(source, R.id.generate_thumb, "field 'generateThumbImage'", ImageView.class);

    target.acceptThemeIcon = Utils.findRequiredViewAsType(source, R.id.accept_theme, "field 'acceptThemeIcon'", ImageView.class);

    target.deleteIcon = Utils.findRequiredViewAsType(source, R.id.delete_icon, "field 'deleteIcon'", ImageView.class);

    target.fxTagImage = Utils.findRequiredViewAsType(source, R.id.fx_tag, "field 'fxTagImage'", ImageView.class);

    target.tag4dImage = Utils.findRequiredViewAsType(source, R.id.is4d_tag, "field 'tag4dImage'", ImageView.class);

    target.timeAgoText = Utils.findRequiredViewAsType(source, R.id.timeText, "field 'timeAgoText'", MyCustomTextView.class);

    target.imageTime = Utils.findRequiredViewAsType(source, R.id.imageTime, "field 'imageTime'", ImageView.class);

    target.addImageLayout = Utils.findRequiredViewAsType(source, R.id.add_image, "field 'addImageLayout'", LinearLayout.class);
  }

  /**
   * Clears nothing, so the holder keeps its views after unbinding.
   */
  @Override
  public void unbind() {
  }
}
