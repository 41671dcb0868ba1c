/*
 * Hosts a ViewPager of tabs built by TabListFactory and binds it to MainActivity's TabLayout. Each
 * TabCallbacks call the fragment receives is forwarded to every tab in the item source in index
 * order, and badge counts, pending items and unsaved flags are combined across the tabs. Selecting
 * a page resets all tabs, notifies MainActivity, and on the second page logs an analytics event
 * and clears the tracked promo popup flag. The tabs field is only set in onCreateView, so the
 * forwarded callbacks depend on the view having been created first.
 */
package com.ixneren.photosuite.editor;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.photosuite.AppPreferences;
import com.ixneren.photosuite.editor.gallery.ItemSource;
import com.ixneren.photosuite.editor.gallery.TabListFactory;
import com.ixneren.photosuite.lib.R;

import java.util.ArrayList;
import java.util.List;

public class DiscoverFragment extends Fragment implements TabCallbacks {

    /**
     * Set in onCreateView; the pager adapter and every forwarded callback read the tabs through
     * it, so a callback before the view exists would dereference a null field.
     */
    private ItemSource tabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photosuite_editor_fragment_discover, container, false);
        tabs = TabListFactory.create();

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // Uses the activity's fragment manager, not this fragment's child manager, so the page
        // fragments are held by MainActivity's manager.
        viewPager.setAdapter(new TabsAdapter(getMainActivity().getSupportFragmentManager()));

        // Bound after setAdapter so the TabLayout can take its tabs and titles from the adapter's
        // getPageTitle.
        getMainActivity().getTabLayout().setupWithViewPager(viewPager);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every tab is reset before the activity hears of the change; MainActivity
                // receives selected=true only for page 0 and false for any other page.
                resetTabs();
                getMainActivity().onTabPageChanged();
                getMainActivity().setTabsSelected(position == 0);

                // Only page 1 logs the event and clears the promo flag, and the preferences are
                // saved only when the flag was actually set.
                if (position == 1) {
                    AnalyticsProvider.getAnalytics().logEvent("discoverPlayTabSelected");

                    AppPreferences appPrefs = AppPreferences.getInstance(getContext());
                    if (appPrefs.isPromoPopupTracked()) {
                        appPrefs.setPromoPopupTracked(false);
                        appPrefs.saveAsync(getContext());
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return view;
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onTabsShown() {
        // Forwards to each tab in index order; with zero tabs nothing happens.
        for (int i = 0; i < tabs.getCount(); ++i) {
            tabs.getItem(i).onTabsShown();
        }
    }

    @Override
    public void onTabsHidden() {
        for (int i = 0; i < tabs.getCount(); ++i) {
            tabs.getItem(i).onTabsHidden();
        }
    }

    @Override
    public int getBadgeCount() {
        // Sum of every tab's badge count, e.g. tabs reporting 2, 0 and 3 give 5; zero tabs give 0.
        int sum = 0;
        for (int i = 0; i < tabs.getCount(); ++i) {
            sum += tabs.getItem(i).getBadgeCount();
        }

        return sum;
    }

    @Override
    public List<String> getPendingItems() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < tabs.getCount(); ++i) {
            List<String> thisTabItems = tabs.getItem(i).getPendingItems();
            // A tab may return null, which is skipped so the combined list is never null.
            if (thisTabItems != null) {
                items.addAll(thisTabItems);
            }
        }
        return items;
    }

    @Override
    public void resetTabs() {
        for (int i = 0; i < tabs.getCount(); ++i) {
            tabs.getItem(i).resetTabs();
        }
    }

    @Override
    public void setTabsSelected(boolean selected) {
        for (int i = 0; i < tabs.getCount(); ++i) {
            tabs.getItem(i).setTabsSelected(selected);
        }
    }

    @Override
    public void onRefresh() {
        for (int i = 0; i < tabs.getCount(); ++i) {
            tabs.getItem(i).onRefresh();
        }
    }

    @Override
    public boolean hasUnsavedItems() {
        boolean result = false;
        // Stops at the first tab reporting unsaved items; returns false when there are no tabs.
        for (int i = 0; i < tabs.getCount(); ++i) {
            if (tabs.getItem(i).hasUnsavedItems()) {
                result = true;
                break;
            }
        }
        return result;
    }

    void selectTab(int index) {
        TabLayout tabLayout = getMainActivity().getTabLayout();
        // Indexes outside the TabLayout's tab count are ignored, so -1 or a too-large index does
        // nothing.
        if (index >= 0 && index < tabLayout.getTabCount()) {
            tabLayout.getTabAt(index).select();
        }
    }

    /**
     * Pager adapter that reads its count, pages and titles straight from the tabs source.
     */
    private class TabsAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public TabsAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabs.getCount();
        }

        @Override
        public Fragment getItem(int position) {
            // Each item must be a Fragment for this cast to succeed.
            return (Fragment) tabs.getItem(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.getLabel(getContext(), position);
        }
    }
}
