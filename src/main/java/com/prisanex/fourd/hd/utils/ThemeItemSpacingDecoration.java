/*
 * Converts a fixed 4dp gap to pixels once, in the constructor. getItemOffsets then gives every
 * item the same half-gap inset on all four sides.
 */
package com.prisanex.fourd.hd.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing between the items of a theme grid: every item gets half the gap on each side, so
 * two neighbours are one full gap (4dp) apart.
 */
public class ThemeItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private static final float SPACING_DP = 4f;
    private final int halfSpacing;

    public ThemeItemSpacingDecoration(Context context, AttributeSet attrs) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounded after halving. At density 1.5 this is 4 × 1.5 / 2 = 3 px per side, so 6 px
        // between neighbours; at density 1 it is 2 px.
        halfSpacing = Math.round(SPACING_DP * density / 2f);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The inset is the same for every position, so items at the edges also keep a half gap
        // against the RecyclerView's border.
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
