/*
 * Shows two tabs in a ViewPager, a paste-URL page and a browse page. onCreateView inflates the
 * layout and setupTabs links a TabLayout to a pager. The pager's adapter builds its pages through
 * the child fragment manager, so the pages are nested inside this fragment. setupWithViewPager and
 * the tab listener keep the selected tab and the visible page in step.
 */
package com.daldelin.freedownloader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daldelin.freedownloader.R;
import com.google.android.material.tabs.TabLayout;

/**
 * A simple {@link Fragment} subclass.
 */
public class FacebookAction extends Fragment {
    /**
     * Assigned in setupTabs before the tab listener is added; the listener reads it on every tab
     * selection.
     */
    ViewPager pager;
    public FacebookAction() {
        // Required empty public constructor
    }

    private void setupTabs(View v)
    {
        TabLayout tabLayout = v.findViewById(R.id.tabs);

        pager = v.findViewById(R.id.pager);

        FacebookPagerAdapter adapter = new FacebookPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);


        pager.setCurrentItem(0);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }
            public void onTabReselected(TabLayout.Tab tab) {}
            public void onTabUnselected(TabLayout.Tab tab) {}
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }
    public class FacebookPagerAdapter extends FragmentPagerAdapter {
        public FacebookPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count is fixed. getPageTitle and getItem treat only position 0 specially
            // and send every other index to the browse page.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 falls to the default, so position 1 gets "Browse". These
            // titles must line up with the cases in getItem.
            switch (position){
                case 0:
                    return "Paste URL";
                default:
                    return "Browse";
            }
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            Fragment f;
            switch (position){
                case 0:
                    f = new PasteUrlFragment();
                    break;
                default:
                    f = new BrowseFragment();
            }
            return f;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_facebook_download, container, false);
        setupTabs(v);
        return v;
    }

}
