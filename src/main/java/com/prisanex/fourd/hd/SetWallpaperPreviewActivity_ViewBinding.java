/*
 * Connects SetWallpaperPreviewActivity's annotated fields and click handlers to views in its
 * inflated layout, which is the work ButterKnife.bind hands to this class. The constructor looks
 * up each view by id and casts it, so a missing id or a wrong view type fails at bind time rather
 * than later. unbind undoes all of this once and drops its own references.
 */
package com.prisanex.fourd.hd;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SetWallpaperPreviewActivity_ViewBinding implements Unbinder {
    private SetWallpaperPreviewActivity target;
    private View setIconView;
    private View cancelIconView;

    public SetWallpaperPreviewActivity_ViewBinding(SetWallpaperPreviewActivity setWallpaperPreviewActivity, View view) {
        this.target = setWallpaperPreviewActivity;
        setWallpaperPreviewActivity.surfaceView = Utils.findRequiredViewAsType(view, R.id.visualizer, "field 'surfaceView'", SetWallpaperSurfaceView.class);
        View setIcon = Utils.findRequiredView(view, R.id.set_icon, "field 'setWallpaperIcon' and method 'onSetWallpaperButtonClicked'");
        setWallpaperPreviewActivity.setWallpaperIcon = Utils.castView(setIcon, R.id.set_icon, "field 'setWallpaperIcon'", ImageView.class);
        this.setIconView = setIcon;
        // DebouncingOnClickListener ignores repeat clicks until it re-enables itself on the main
        // thread, so a fast double tap runs the handler only once.
        setIconView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                setWallpaperPreviewActivity.onSetWallpaperButtonClicked();
            }
        });
        View cancelIcon = Utils.findRequiredView(view, R.id.cancel_icon, "field 'cancelWallpaperIcon' and method 'onCancelWallpaperButtonClicked'");
        setWallpaperPreviewActivity.cancelWallpaperIcon = Utils.castView(cancelIcon, R.id.cancel_icon, "field 'cancelWallpaperIcon'", ImageView.class);
        this.cancelIconView = cancelIcon;
        cancelIconView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                setWallpaperPreviewActivity.onCancelWallpaperButtonClicked();
            }
        });
        setWallpaperPreviewActivity.progressContainer = Utils.findRequiredViewAsType(view, R.id.progress_container, "field 'progressContainer'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        SetWallpaperPreviewActivity setWallpaperPreviewActivity = this.target;
        if (setWallpaperPreviewActivity != null) {
            this.target = null;
            setWallpaperPreviewActivity.surfaceView = null;
            setWallpaperPreviewActivity.setWallpaperIcon = null;
            setWallpaperPreviewActivity.cancelWallpaperIcon = null;
            setWallpaperPreviewActivity.progressContainer = null;
            // Detaching the listeners means the views no longer reach the activity through their
            // click callbacks.
            this.setIconView.setOnClickListener(null);
            this.setIconView = null;
            this.cancelIconView.setOnClickListener(null);
            this.cancelIconView = null;
            return;
        }
        // A second unbind finds target null and throws, so each binding can be cleared only once.
        throw new IllegalStateException("Bindings already cleared.");
    }
}
