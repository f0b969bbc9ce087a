/*
 * Returns false from supportsPredictiveItemAnimations, so RecyclerView skips its pre-layout pass
 * and lays items out once with the current data. The span count is fixed by the constructor.
 */
package com.prisanex.fourd.hd.utils;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * GridLayoutManager without predictive item animations, so a list replaced in place (cleared and
 * refilled, then notifyDataSetChanged) does not trip RecyclerView's inconsistency checks.
 */
public class NpGridLayoutManager extends GridLayoutManager {

    public NpGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
