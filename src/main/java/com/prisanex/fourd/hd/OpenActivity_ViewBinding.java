/*
 * Wires the views of OpenActivity's layout into its fields: the constructor looks each one up in
 * source by id and assigns it, and unbind reverses this. A missing view, or one of the wrong type,
 * makes the lookup throw with the quoted field name in the message, so binding fails at once
 * instead of leaving a null field.
 */
package com.prisanex.fourd.hd;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Binds the views of activity_main to OpenActivity and routes the share icon's clicks to
 * onShareTextClick.
 */
public class OpenActivity_ViewBinding implements Unbinder {
    private OpenActivity target;
    private View shareIconView;

    public OpenActivity_ViewBinding(final OpenActivity target, View source) {
        this.target = target;
        target.adViewContainer = Utils.findRequiredView(source, R.id.adView, "field 'adViewContainer'");
        target.addThemeButton = Utils.findRequiredViewAsType(source, R.id.fab_add_theme, "field 'addThemeButton'", FloatingActionButton.class);
        target.previewFragmentContainer = Utils.findRequiredViewAsType(source, R.id.preview_fragment_container, "field 'previewFragmentContainer'", FrameLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
        // One lookup serves both the shareIcon field and the click handler. The raw view is kept
        // in shareIconView so unbind can still reach it after the field is nulled.
        View view = Utils.findRequiredView(source, R.id.share_txt, "field 'shareIcon' and method 'onShareTextClick'");
        target.shareIcon = Utils.castView(view, R.id.share_txt, "field 'shareIcon'", ImageView.class);
        shareIconView = view;
        // The debouncing listener drops repeat clicks arriving in quick succession, so a fast
        // double tap calls onShareTextClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onShareTextClick(v);
            }
        });
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
    }

    /**
     * Removes the listener and nulls the fields. Calling it again throws, because target is
     * already cleared.
     */
    @Override
    public void unbind() {
        OpenActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.adViewContainer = null;
        target.addThemeButton = null;
        target.previewFragmentContainer = null;
        target.toolbar = null;
        target.toolbarTitle = null;
        target.shareIcon = null;
        target.viewPager = null;

        // Removing the listener drops the anonymous class's reference to the activity.
        shareIconView.setOnClickListener(null);
        shareIconView = null;
    }
}
