/*
 * Fills the four view fields of a LibraryGridAdapter.ViewHolder by finding each id under the cell
 * view and casting it. Every lookup is required, so a missing id or a view of another type makes
 * ButterKnife throw.
 */
package com.prisanex.fourd.hd.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prisanex.fourd.hd.R;
import com.prisanex.fourd.hd.utils.MyCustomTextView;

public class LibraryGridAdapter$ViewHolder_ViewBinding implements Unbinder {
  public LibraryGridAdapter$ViewHolder_ViewBinding(LibraryGridAdapter.ViewHolder target, View source) {
    target.imageView = Utils.findRequiredViewAsType(source, R.id.grid_image, "field 'imageView'", ImageView.class);

    target.addImgView = Utils.findRequiredViewAsType(source, R.id.add_image, "field 'addImgView'", LinearLayout.class);

    target.downloadAnimation = Utils.findRequiredViewAsType(source, R.id.grid_download_anim, "field 'downloadAnimation'", ImageView.class);

    target.proOnlyText = Utils.findRequiredViewAsType(source, R.id.pro_only_text, "field 'proOnlyText'", MyCustomTextView.class);
  }

  /**
   * Clears nothing, and the fields stay set.
   */
  @Override
  public void unbind() {
  }
}
