/*
 * Wires the fragment's @BindView fields to views in its inflated layout by id. Each lookup checks
 * both that the view exists and that it has the expected class, and fails otherwise. The
 * constructor runs once per binding, with source being the root view returned by inflate. unbind
 * is empty, so the fields keep their view references after unbinding.
 */
package com.prisanex.fourd.hd;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prisanex.fourd.hd.utils.GridViewWithHeaderAndFooter;
import com.prisanex.fourd.hd.utils.MyCustomBoldTextView;
import com.prisanex.fourd.hd.utils.MyCustomTextView;

public class BrowseThemesFragment_ViewBinding implements Unbinder {
  public BrowseThemesFragment_ViewBinding(BrowseThemesFragment target, View source) {
    // The quoted field names appear only in the failure message when a lookup fails.
    target.gridView = Utils.findRequiredViewAsType(source, R.id.grid_view, "field 'gridView'", GridViewWithHeaderAndFooter.class);
    target.progressContainer = Utils.findRequiredViewAsType(source, R.id.progress_container, "field 'progressContainer'", RelativeLayout.class);
    target.errorContainer = Utils.findRequiredViewAsType(source, R.id.error_container, "field 'errorContainer'", RelativeLayout.class);
    target.previewImage = Utils.findRequiredViewAsType(source, R.id.preview_image, "field 'previewImage'", ImageView.class);
    target.previewTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'previewTitle'", MyCustomBoldTextView.class);
    target.errorDetails = Utils.findRequiredViewAsType(source, R.id.error_details, "field 'errorDetails'", MyCustomTextView.class);
    target.previewAuthor = Utils.findRequiredViewAsType(source, R.id.author, "field 'previewAuthor'", TextView.class);
    target.previewLayout = Utils.findRequiredViewAsType(source, R.id.preview_layout, "field 'previewLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
  }
}
