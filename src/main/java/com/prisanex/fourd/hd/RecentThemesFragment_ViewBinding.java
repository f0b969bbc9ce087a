/*
 * Connects RecentThemesFragment's view fields to the views in its layout and sends clicks on the
 * scroll-to-top button to onFabScrollToTopClick; unbind later clears all of it.
 */
package com.prisanex.fourd.hd;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prisanex.fourd.hd.utils.GridViewWithHeaderAndFooter;
import com.prisanex.fourd.hd.utils.MyCustomBoldTextView;
import com.prisanex.fourd.hd.utils.MyCustomTextView;

public class RecentThemesFragment_ViewBinding implements Unbinder {
  private RecentThemesFragment target;
  /**
   * Kept only so unbind can remove the click listener from this view.
   */
  private View scrollTopButton;

  public RecentThemesFragment_ViewBinding(RecentThemesFragment target, View source) {
    this.target = target;
    // A missing id or a view of the wrong type fails here with an exception that names the field,
    // so layout and field types must match.
    target.gridView = Utils.findRequiredViewAsType(source, R.id.grid_view, "field 'gridView'", GridViewWithHeaderAndFooter.class);
    target.progressContainer = Utils.findRequiredViewAsType(source, R.id.progress_container, "field 'progressContainer'", RelativeLayout.class);
    target.errorContainer = Utils.findRequiredViewAsType(source, R.id.error_container, "field 'errorContainer'", RelativeLayout.class);
    target.previewImage = Utils.findRequiredViewAsType(source, R.id.preview_image, "field 'previewImage'", ImageView.class);
    target.previewTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'previewTitle'", MyCustomBoldTextView.class);
    target.errorDetails = Utils.findRequiredViewAsType(source, R.id.error_details, "field 'errorDetails'", MyCustomTextView.class);
    target.previewAuthor = Utils.findRequiredViewAsType(source, R.id.author, "field 'previewAuthor'", TextView.class);
    target.previewLayout = Utils.findRequiredViewAsType(source, R.id.preview_layout, "field 'previewLayout'", RelativeLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.fab_scroll_top, "field 'scrollToTopFab' and method 'onFabScrollToTopClick'");
    target.scrollToTopFab = Utils.castView(view, R.id.fab_scroll_top, "field 'scrollToTopFab'", FloatingActionButton.class);
    scrollTopButton = view;
    // The debouncing listener drops clicks that follow too closely, so rapid taps scroll to the
    // top once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFabScrollToTopClick();
      }
    });
  }

  @Override
  public void unbind() {
    RecentThemesFragment target = this.target;
    // A second unbind throws, because the target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gridView = null;
    target.progressContainer = null;
    target.errorContainer = null;
    target.previewImage = null;
    target.previewTitle = null;
    target.errorDetails = null;
    target.previewAuthor = null;
    target.previewLayout = null;
    target.scrollToTopFab = null;

    // Removing the listener drops its reference to the fragment together with the view.
    scrollTopButton.setOnClickListener(null);
    scrollTopButton = null;
  }
}
