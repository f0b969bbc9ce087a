/*
 * Runnable created with an OpenActivityVisibilityCallback; run reads the activity from that
 * callback's activity field.
 */
package com.prisanex.fourd.hd;

import android.view.View;
import android.view.ViewGroup;

class OpenActivityVisibilityTask implements Runnable {
    final OpenActivityVisibilityCallback owner;

    OpenActivityVisibilityTask(OpenActivityVisibilityCallback callback) {
        owner = callback;
    }

    @Override
    public void run() {
        OpenActivity activity = owner.activity;
        ViewGroup viewGroup = null;
        if (viewGroup != null) {
            viewGroup.setVisibility(View.VISIBLE);
        }
    }
}
