/*
 * Shows a downloaded theme from its folder under the app's external files directory: the back
 * image (or the thumbnail if there is none), the middle and top layers stacked over it, and the
 * name from the arguments. The set button either sends a pro theme without a subscription to
 * OpenActivity's subscription screen or starts the wallpaper preview for a result.
 */
package com.prisanex.fourd.hd;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * Preview of a downloaded theme, opened by OpenActivity.openPreviewFragment: its layers stacked
 * (or its thumbnail), its name and a button to set it as the live wallpaper.
 */
public class PreviewThemeFragment extends Fragment {

    public static String TAG = "PreviewThemeFragment";

    private int themeId;
    private String themeName;
    private boolean needsVip;
    private boolean isVipSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview_theme, container, false);
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults: themeId 0 and a null name.
        if (args != null) {
            themeId = args.getInt("themeId");
            themeName = args.getString("themeName");
            needsVip = args.getBoolean("needsVip", false);
            isVipSubscription = args.getBoolean("isVipSubscription", false);
        }
        ((TextView) view.findViewById(R.id.theme_name)).setText(themeName);

        // E.g. theme 42 resolves to the external files directory plus /parallax/42.
        String themeDir = getContext().getExternalFilesDir(null) + "/parallax/" + themeId;
        String backPath = new File(themeDir, "back.jpg").exists() ? themeDir + "/back.jpg" : themeDir + "/thumb.jpg";
        showLayer((ImageView) view.findViewById(R.id.preview_image), backPath, true);
        showLayer((ImageView) view.findViewById(R.id.preview_middle), themeDir + "/middle.png", false);
        showLayer((ImageView) view.findViewById(R.id.preview_top), themeDir + "/top.png", false);

        view.findViewById(R.id.set_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSetClicked();
            }
        });
        return view;
    }

    private void showLayer(ImageView imageView, String path, boolean opaque) {
        if (!new File(path).exists()) {
            return;
        }
        // Using the screen width as the target size subsamples large layers; e.g. 2160x3840 on a
        // 1080-pixel-wide screen decodes at 1080x1920. A missing file leaves the view untouched.
        Bitmap bitmap = BitmapLoader.decodeBitmap(getContext(), path, getResources().getDisplayMetrics().widthPixels, opaque);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * A pro theme needs the subscription; otherwise the live preview opens, and its RESULT_OK comes
     * back to OpenActivity, which sets the wallpaper.
     */
    private void onSetClicked() {
        if (needsVip && !isVipSubscription) {
            ((OpenActivity) getActivity()).postponeSubscriptionScreen(0);
            return;
        }
        Intent intent = new Intent(getActivity(), SetWallpaperPreviewActivity.class);
        intent.putExtra("themeName", themeName);
        // Started from the activity rather than the fragment, so the result is delivered to
        // OpenActivity's onActivityResult.
        getActivity().startActivityForResult(intent, BrowseThemesFragment.REQUEST_CODE_WALLPAPER_CHOOSER);
    }
}
