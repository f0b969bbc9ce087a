/*
 * Full-screen preview of a theme on a GL surface. Intent extras set edit mode and which of three
 * layers are filled; missing extras count as false. The activity passes pause, resume, destroy and
 * touch events to the surface view, and hides the progress overlay when the renderer reports that
 * the theme has loaded.
 */
package com.prisanex.fourd.hd;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

public class FullPreviewActivity extends AppCompatActivity implements
        OnThemeLoadedListener {

    @BindView(R.id.visualizer)
    FullPreviewSurfaceView surfaceView;

    @BindView(R.id.progress_container)
    RelativeLayout progressContainer;

    @Override
    public void onThemeLoaded() {
        // Posting moves the visibility change onto the UI thread, whichever thread the renderer
        // calls back on.
        progressContainer.post(new Runnable() {
            @Override
            public void run() {
                progressContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_preview);

        ButterKnife.bind(this);
        setTitle("Theme Preview");

        Bundle bundle = getIntent().getExtras();
        boolean isEdit = false;
        boolean isLayer1Filled = false;
        boolean isLayer2Filled = false;
        boolean isLayer3Filled = false;
        if (bundle != null) {
            isEdit = bundle.getBoolean("isEdit", false);
            isLayer1Filled = bundle.getBoolean("isLayer1Filled", false);
            isLayer2Filled = bundle.getBoolean("isLayer2Filled", false);
            isLayer3Filled = bundle.getBoolean("isLayer3Filled", false);
        }

        // The listener and flags are set in onCreate, before the first onResume, so the renderer
        // has them when it starts drawing.
        if (surfaceView != null) {
            surfaceView.setOnThemeLoadedListener(this);
            surfaceView.setIsEditMode(isEdit);
            surfaceView.setLayersFilled(isLayer1Filled, isLayer2Filled, isLayer3Filled);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        surfaceView.releaseResources();
    }

    @Override
    protected void onPause() {
        super.onPause();
        surfaceView.pauseRenderer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.resumeRenderer();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true marks every touch on the activity as handled once the renderer has been
        // given it.
        surfaceView.handleTouchEvent(event);
        return true;
    }
}
