/*
 * Builds the LIVE page: a TabLayout over a ViewPager2 whose five pages LivePagerAdapter creates as
 * they are needed. TAB_TITLES fixes both the page count and the tab texts. Its order has to match
 * the switch in createFragment, so adding a tab means changing both.
 */
package com.valvolin.trailmark.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.valvolin.trailmark.R;

/**
 * The LIVE tab of MainActivity: tabs for the live events, channels, premium channels, categories
 * and countries pages, held in this fragment's child fragment manager.
 */
public class LiveTVFragment extends Fragment {

    private static final String[] TAB_TITLES = {"Live", "Channels", "Premium", "Categories", "Countries"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_tv, container, false);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout_live);
        ViewPager2 viewPager = view.findViewById(R.id.view_pager_live);

        // FragmentStateAdapter(Fragment) places the pages in the child fragment manager.
        viewPager.setAdapter(new LivePagerAdapter(this));
        // attach() creates the tabs and keeps them in step with swipes; the lambda maps a position
        // to its title, so position 3 gives "Categories".
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(TAB_TITLES[position])).attach();

        return view;
    }

    private static class LivePagerAdapter extends FragmentStateAdapter {

        LivePagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Position 0, and any value outside 1 to 4, gives LiveFragment. Each call returns a
            // new instance, since FragmentStateAdapter saves and restores page state itself and
            // must not be handed a reused fragment.
            switch (position) {
                case 1:
                    return new ChannelsFragment();
                case 2:
                    return new PremiumChannelsFragment();
                case 3:
                    return new CategoriesFragment();
                case 4:
                    return new CountriesFragment();
                default:
                    return new LiveFragment();
            }
        }

        @Override
        public int getItemCount() {
            // The page count comes from the title array, so tabs and pages always match in number.
            return TAB_TITLES.length;
        }
    }
}
