/*
 * Feeds a ViewPager from two parallel lists filled by addFragments: the fragment for each position
 * and the tab title shown for it.
 */
package com.ralvolio.ralvolio_rental;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class DetailsViewPagerAdapter extends FragmentPagerAdapter {

    ArrayList<Fragment> fragments = new ArrayList<>();
    ArrayList<String> tabTitles = new ArrayList<>();

    public DetailsViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Adding both in one call keeps the lists the same length, so getPageTitle(position) names the
     * page that getItem(position) returns.
     */
    public void addFragments(Fragment fragment, String title) {
        fragments.add(fragment);
        tabTitles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // The page count is the fragment count, so valid positions run from 0 to count minus 1.
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position);
    }
}
