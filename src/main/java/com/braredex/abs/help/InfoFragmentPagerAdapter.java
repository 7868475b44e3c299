package com.braredex.abs.help;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class InfoFragmentPagerAdapter extends FragmentPagerAdapter{

    public InfoFragmentPagerAdapter(FragmentManager fm) {
        // Only the visible page is moved to RESUMED; pages beside it stop at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) { // if the position is 0 we are returning the First tab
            return HelpFragment.newInstance("refresh");
        } else if(position == 1) {
            return HelpFragment.newInstance("search");
        } else {
            return HelpFragment.newInstance("sorting");
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override // This method return the titles for the Tabs in the Tab Strip
    public CharSequence getPageTitle(int position) {
        // Every tab has an empty title.
        return "";
    }
}
