/*
 * Only inflates fragment_loading; attachToRoot is false because the fragment manager inserts the
 * returned view into the container itself.
 */
package com.prisanex.fourd.hd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Full-screen loading screen that OpenActivity pushes onto the back stack at start, in
 * R.id.loading_screen_fragment_container, and pops once remote config has answered.
 */
public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }
}
