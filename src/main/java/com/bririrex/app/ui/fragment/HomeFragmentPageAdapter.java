/*
 * Gives a ViewPager a fixed list of fragment instances, with titles taken from the same index. The
 * titles list must be at least as long as the fragments list, or getPageTitle throws.
 */
package com.bririrex.app.ui.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of a tabbed screen: the screen's own page instances, with the tab titles paired by
 * position.
 */
public class HomeFragmentPageAdapter extends FragmentPagerAdapter {

    private final List<AbsFragment> fragments;
    private final List<String> titles;

    public HomeFragmentPageAdapter(FragmentManager fm, List<AbsFragment> fragments, List<String> titles) {
        // With this behaviour only the shown page is resumed and the others stop at started, so
        // onResume runs for the visible tab.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
