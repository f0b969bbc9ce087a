/*
 * Fills the activity's grid and switch fields from views found under the given root view, and
 * unbind sets both fields back to null. Each of these lookups is required, so a missing view or a
 * view of the wrong type makes the constructor fail.
 */
package com.prisanex.fourd.hd;

import android.view.View;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prisanex.fourd.hd.utils.GridViewWithHeaderAndFooter;

public class BrowseLibraryActivity_ViewBinding implements Unbinder {
  private BrowseLibraryActivity target;

  public BrowseLibraryActivity_ViewBinding(BrowseLibraryActivity target, View source) {
    this.target = target;

    target.gridView = Utils.findRequiredViewAsType(source, R.id.grid_view, "field 'gridView'", GridViewWithHeaderAndFooter.class);
    target.randomizeButton = Utils.findRequiredViewAsType(source, R.id.randomize_button, "field 'randomizeButton'", Switch.class);
  }

  @Override
  public void unbind() {
    BrowseLibraryActivity target = this.target;
    // A second call to unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gridView = null;
    target.randomizeButton = null;
  }
}
