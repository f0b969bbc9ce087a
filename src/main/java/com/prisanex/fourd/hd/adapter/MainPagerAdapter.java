/*
 * Supplies the fragments for the main ViewPager: browse, recent and downloaded themes, plus
 * settings as a fourth page when hasExtraTab is set. instantiateItem records each live fragment by
 * position so getFragment can return it, and destroyItem drops it. getFragment therefore returns
 * null for a page the pager has not created or has destroyed.
 */
package com.prisanex.fourd.hd.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.prisanex.fourd.hd.BrowseThemesFragment;
import com.prisanex.fourd.hd.DownloadedThemesFragment;
import com.prisanex.fourd.hd.RecentThemesFragment;
import com.prisanex.fourd.hd.SettingsFragment;

import java.util.HashMap;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private final boolean hasExtraTab;
    /**
     * Position to the fragment the pager currently holds, filled by instantiateItem.
     */
    HashMap<Integer, Fragment> fragments = new HashMap<>();

    public MainPagerAdapter(Context context, FragmentManager fm, boolean hasExtraTab) {
        super(fm);
        this.hasExtraTab = hasExtraTab;
    }

    // drops the cached fragment for this position
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragments.remove(position);
    }

    @Override
    public int getCount() {
        if(hasExtraTab)
            return 4;
        else
            return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment that FragmentManager already holds instead of
        // calling getItem, so the map stores that live instance.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        // Called only when no fragment exists yet for the position. Position 3 is reached only
        // with the extra tab, and any other position falls back to a downloaded-themes page.
        if(position == 0)
            return new BrowseThemesFragment();
        else if(position == 1)
            return new RecentThemesFragment();
        else if(position == 2)
            return new DownloadedThemesFragment();
        else if(position == 3)
            return new SettingsFragment();
        else
            return new DownloadedThemesFragment();
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }
}
