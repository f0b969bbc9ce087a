/*
 * Connects the preview activity's surface view and progress container to their views by id,
 * casting each to its declared type, and nulls both on unbind. ButterKnife's required lookups
 * throw if an id is missing, and a second unbind throws because target is already cleared.
 */
package com.prisanex.fourd.hd;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FullPreviewActivity_ViewBinding implements Unbinder {
    private FullPreviewActivity target;

    public FullPreviewActivity_ViewBinding(FullPreviewActivity target, View source) {
        this.target = target;

        target.surfaceView = Utils.findRequiredViewAsType(source, R.id.visualizer, "field 'surfaceView'", FullPreviewSurfaceView.class);
        target.progressContainer = Utils.findRequiredViewAsType(source, R.id.progress_container, "field 'progressContainer'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        FullPreviewActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.surfaceView = null;
        target.progressContainer = null;
    }
}
