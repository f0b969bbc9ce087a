/*
 * Puts full-row header views above a GridView's items by wrapping the caller's adapter in
 * HeaderAdapter. HeaderAdapter reports headers.size() × columns extra cells ahead of the real
 * items. The first cell of each header row returns the header's FullWidthLayout holder, which
 * spills across the row; the other cells of that row are invisible FillerViews with the header's
 * height. addHeaderView rewraps the current adapter itself, and the click wrapper shifts positions
 * so listeners see inner-adapter positions.
 */
package com.prisanex.fourd.hd.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header views. Each header fills a whole row: it takes the row's first cell
 * (measured to the grid's full width) and the rest of the row as empty cells. The item-click
 * listener receives the position less the header cells; getItemAtPosition counts them.
 */
public class GridViewWithHeaderAndFooter extends GridView {
    /** One full-width holder per header, made once, with its header in it. */
    private final List<View> headers = new ArrayList<>();
    /**
     * Column count last passed to setNumColumns; stays 0 until that is called.
     */
    private int requestedColumns;
    private ListAdapter innerAdapter;

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        requestedColumns = numColumns;
    }

    /**
     * Prefers the requested count, else the grid's own count floored at 1. For example, AUTO_FIT
     * (-1) before layout gives 1, so the header math never works with zero or negative columns.
     */
    private int columns() {
        if (requestedColumns > 0) return requestedColumns;
        return Math.max(1, getNumColumns());
    }

    /** Cells taken by the headers: one row each. */
    private int getHeaderCellCount() {
        // Example: 2 headers in a 3-column grid take cells 0–5, so inner item 0 sits at grid
        // position 6.
        return headers.size() * columns();
    }

    public void addHeaderView(View view) {
        FullWidthLayout holder = new FullWidthLayout(getContext());
        holder.addView(view);
        // The holder, not the header itself, is stored, and the same holder is returned on every
        // bind of that row.
        headers.add(holder);
        // Setting the adapter again rewraps it, so the grid picks up the new header count.
        if (innerAdapter != null) setAdapter(innerAdapter);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        innerAdapter = adapter;
        // With no headers, or a null adapter, the caller's adapter is used directly; innerAdapter
        // keeps the unwrapped one for rewrapping in addHeaderView.
        super.setAdapter(headers.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks on header and filler cells are dropped; the others arrive shifted. For
                // example, grid position 7 with 6 header cells reaches the listener as 1. id is
                // passed on unchanged.
                int cells = getHeaderCellCount();
                if (position >= cells) listener.onItemClick(parent, view, position - cells, id);
            }
        });
    }

    /** Holds a header and measures it to the grid's full width. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The grid's measured width less its horizontal padding. Before the grid is measured
            // this is 0 or less, and the cell's own spec is kept.
            int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
                    - GridViewWithHeaderAndFooter.this.getPaddingLeft() - GridViewWithHeaderAndFooter.this.getPaddingRight();
            if (width > 0) widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** An empty cell beside a header, as tall as the header. */
    private static class FillerView extends View {
        View header;

        FillerView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width comes from the cell's spec and height from the header's last measured height,
            // so the row stays even; with no header the height is 0.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header == null ? 0 : header.getMeasuredHeight());
        }
    }

    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // Forwards the inner adapter's change events, so the grid refreshes when the wrapped
            // data changes.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return getHeaderCellCount() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            int cells = getHeaderCellCount();
            return position < cells ? null : adapter.getItem(position - cells);
        }

        @Override
        public long getItemId(int position) {
            int cells = getHeaderCellCount();
            return position < cells ? -1 : adapter.getItemId(position - cells);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // false makes the grid ask isEnabled for each position, which lets header and filler
            // cells be unclickable.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int cells = getHeaderCellCount();
            return position >= cells && adapter.isEnabled(position - cells);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int cells = getHeaderCellCount();
            // Header and filler cells are always disabled, whatever the inner adapter says.
            if (position < cells) {
                // header cells are never recycled into other positions
                return IGNORE_ITEM_VIEW_TYPE;
            }
            return adapter.getItemViewType(position - cells);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int cells = getHeaderCellCount();
            if (position >= cells) return adapter.getView(position - cells, convertView, parent);
            // position / columns gives the header row. For example, with 3 columns position 4 is
            // header 1 in column 1, so it gets a filler.
            View header = headers.get(position / columns());
            // Only the row's first cell returns the holder; a view can have just one parent, so
            // each other cell needs its own filler.
            if (position % columns() == 0) return header;
            FillerView filler = new FillerView(getContext());
            filler.header = header;
            // INVISIBLE rather than GONE, so the filler still takes up its cell's space.
            filler.setVisibility(INVISIBLE);
            return filler;
        }
    }
}
