/*
 * Shows a grid of library tiles and returns the tile the user taps to the activity that started
 * it. The launching intent decides whether the grid lists layers or backgrounds, and whether the
 * reply carries a "wantSub" flag. onCreate binds the views, fills results with one entry per index
 * and hands that list to the adapter. It then sends grid taps to returnResult, which sets the
 * result and finishes. The switch either shuffles the entries or rebuilds them in index order.
 */
package com.prisanex.fourd.hd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Switch;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prisanex.fourd.hd.adapter.LibraryGridAdapter;
import com.prisanex.fourd.hd.utils.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.Collections;

public class BrowseLibraryActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Taken from the "isLayerSelection" extra; it stays false when there are no extras, so the
     * grid then lists backgrounds.
     */
    private boolean layerSelection;
    /**
     * True whenever the intent carries any extras bundle, even one without "isLayerSelection";
     * when false, the reply also gets "wantSub".
     */
    private boolean hasExtras;

    @BindView(R.id.randomize_button)
    Switch randomizeButton;
    @BindView(R.id.grid_view)
    GridViewWithHeaderAndFooter gridView;

    ArrayList<SearchResult> results = new ArrayList<>();
    /**
     * How many entries each mode creates, with indexes 0 to 124 for layers and 0 to 117 for
     * backgrounds.
     */
    private int layerCount = 125;
    private int backgroundCount = 118;
    private LibraryGridAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_library);
        // Has to run after setContentView so the views exist; until then gridView and
        // randomizeButton are null.
        ButterKnife.bind(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            layerSelection = extras.getBoolean("isLayerSelection");
            hasExtras = true;
        }


        // The last adapter argument is 1 for layers and 0 for backgrounds, and both modes share
        // the same results list.
        if (layerSelection) {
            for (int i = 0; i < layerCount; i++) {
                results.add(new SearchResult("layer", "", i, false, false, 0));
            }
            adapter = (new LibraryGridAdapter(this, R.layout.item_grid_library, hasExtras, results, 1));
        } else {
            for (int i = 0; i < backgroundCount; i++) {
                results.add(new SearchResult("background", "", i, false, false, 0));
            }
            adapter = (new LibraryGridAdapter(this, R.layout.item_grid_library, hasExtras, results, 0));
        }

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter supplies each item, and this cast assumes it is a SearchResult.
                SearchResult result = (SearchResult) parent.getItemAtPosition(position);
                returnResult(result);

            }
        });
        randomizeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Shuffling reorders the existing entries; unchecking rebuilds them from index 0
                // upward, so the original order returns rather than the previous shuffle.
                if (isChecked) {
                    Collections.shuffle(results);
                } else {
                    results.clear();
                    if (layerSelection) {
                        for (int i = 0; i < layerCount; i++) {
                            results.add(new SearchResult("layer", "", i, false, false, 0));
                        }
                    } else {
                        for (int i = 0; i < backgroundCount; i++) {
                            results.add(new SearchResult("background", "", i, false, false, 0));
                        }
                    }
                }
                // Runs after either branch so the grid redraws the reordered or rebuilt list.
                adapter.notifyDataSetChanged();
            }
        });

    }

    private void returnResult(SearchResult result) {
        Intent returnIntent;
        // An id of 0 is the add-image tile: the caller receives pickFromDeviceResultCode and opens
        // the device's image picker.
        if (result.getThumbDrawableId() == 0) {
            returnIntent = new Intent();
            setResult(CreateThemeFragment.pickFromDeviceResultCode, returnIntent);
        } else {
            returnIntent = new Intent();
            // The caller reads the chosen id from "selectedLayerId".
            returnIntent.putExtra("selectedLayerId", result.getThumbDrawableId());
            if (!hasExtras) {
                returnIntent.putExtra("wantSub", true);
            }
            setResult(RESULT_OK, returnIntent);
        }
        // Closes this screen so the caller receives the result code set above.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
