/*
 * Hosts a full-screen GL preview of a theme and reports back whether the user accepted it.
 * onCreate binds the views and registers the activity as the theme-loaded listener, so the
 * progress overlay hides once the renderer finishes loading. The lifecycle callbacks forward
 * pause, resume, release and touches to the surface view. Accepting bumps a stored counter and
 * logs an analytics event before finishing. Cancelling, or any pause, finishes without setting a
 * result, which the caller receives as RESULT_CANCELED.
 */
package com.prisanex.fourd.hd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Full-screen live preview of a theme. Returns RESULT_OK to the caller when the user chooses to set
 * it.
 */
public class SetWallpaperPreviewActivity extends AppCompatActivity
implements OnThemeLoadedListener {

    @BindView(R.id.cancel_icon)
    ImageView cancelWallpaperIcon;
    @BindView(R.id.progress_container)
    RelativeLayout progressContainer;
    @BindView(R.id.set_icon)
    ImageView setWallpaperIcon;
    @BindView(R.id.visualizer)
    SetWallpaperSurfaceView surfaceView;
    private FirebaseAnalytics analytics;
    private String themeName;
    SharedPreferences prefs;

    @Override
    public void onThemeLoaded() {
        // The listener may be called off the main thread, so posting to the view makes the
        // visibility change run on the UI thread.
        progressContainer.post(new Runnable() {
            @Override
            public void run() {
                progressContainer.setVisibility(View.GONE);
            }
        });
    }

    @OnClick(R.id.cancel_icon)
    public void onCancelWallpaperButtonClicked() {
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_set_wallpaper_preview);
        ButterKnife.bind(this);
        // Immersive sticky mode hides the status and navigation bars and lets the layout extend
        // under them, so the preview fills the whole screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        Bundle extras = getIntent().getExtras();
        // Without extras, themeName stays null and the analytics event then carries a null
        // content_type.
        if (extras != null) {
            themeName = extras.getString("themeName");
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        analytics = FirebaseAnalytics.getInstance(this);
        PreferenceManager.getDefaultSharedPreferences(this);
        if (surfaceView != null) {
            surfaceView.setOnThemeLoadedListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        surfaceView.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        surfaceView.pauseRenderer();
        // The preview never survives a pause: after rendering stops, it finishes as soon as it
        // leaves the foreground.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.resumeRenderer();
    }

    @OnClick(R.id.set_icon)
    public void onSetWallpaperButtonClicked() {
        int count = prefs.getInt("SET_THEMES_COUNT", 0);
        // A stored value of 0 becomes 1 and 4 becomes 5; a negative stored value is left
        // unchanged.
        if (count >= 0) {
            count++;
            prefs.edit().putInt("SET_THEMES_COUNT", count).apply();
        }
        Bundle bundle = new Bundle();
        bundle.putString("content_type", themeName);
        analytics.logEvent("select_content", bundle);
        // The caller reads RESULT_OK as "apply this theme".
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        surfaceView.handleTouch(motionEvent);
        // Returning true consumes every touch the activity receives, after passing it to the
        // renderer.
        return true;
    }
}
