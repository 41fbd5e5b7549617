/*
 * Pages through eight PageFragment instances, each created for its own index from 0 to 7, with
 * every tab title empty.
 */
package com.PrivaVia.YouCutVideoEditor.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.PrivaVia.YouCutVideoEditor.ui.PageFragment;

public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 8;
    private Context context;
    private String tabTitles[]={"","","","","","","",""};



    public SampleFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;


    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        return PageFragment.newInstance(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Valid only for positions 0 to 7. Any other position goes past the eight-entry title
        // array.
        return tabTitles[position];
    }
}
