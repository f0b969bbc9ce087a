/*
 * Connects the fragment's four annotated view fields to views in the inflated layout, looking each
 * up by id and casting two of them to their declared types. ButterKnife's required-view lookups
 * throw if an id is missing from the layout. The constructor keeps the fragment as target so
 * unbind can null the same fields later.
 */
package com.prisanex.fourd.hd;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prisanex.fourd.hd.utils.MyCustomTextView;

public class DownloadedThemesFragment_ViewBinding implements Unbinder {
    private DownloadedThemesFragment target;

    public DownloadedThemesFragment_ViewBinding(DownloadedThemesFragment target, View source) {
        this.target = target;
        target.listView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'listView'", RecyclerView.class);
        target.connectionError = Utils.findRequiredView(source, R.id.error_container, "field 'connectionError'");
        target.progressContainer = Utils.findRequiredView(source, R.id.progress_container, "field 'progressContainer'");
        target.emptyList = Utils.findRequiredViewAsType(source, R.id.empty_feed_list, "field 'emptyList'", MyCustomTextView.class);
    }

    /**
     * Nulls the view fields. Calling it again throws, because target is already cleared.
     */
    @Override
    public void unbind() {
        DownloadedThemesFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.listView = null;
        target.connectionError = null;
        target.progressContainer = null;
        target.emptyList = null;
    }
}
