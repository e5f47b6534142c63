/*
 * Shows the last-7-days apps list as a single-tab ViewPager under a toolbar with an up arrow.
 * onCreate finds the pager and tab views and then calls setUpViewPager. That method fills an
 * adapter with one fragment and title, attaches it, links the TabLayout and swaps the tab label
 * for a custom-font view. A page-change listener casts each newly selected page to
 * FragmentLifeCycle and calls onResumeFragment on it, so every page added must implement that
 * interface. Up navigation finishes the activity.
 */
package com.quavitec.privacy.activities;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.privacy.R;
import com.quavitec.privacy.fragments.Last7DaysAppsFragment;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

import java.util.ArrayList;

public class Last7DaysAppsActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate and read by setUpViewPager, so it must be set before that call.
     */
    public ViewPager mLast7DaysAppsViewPager;
    public TabLayout mLast7DaysAppsTabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.last_7_days_apps_parent_activity_layout);
        if(StringUtils.equalsIgnoreCase("release", "developer")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //getting the actionbar
        ActionBar actionBar = getSupportActionBar();
        // This works because setSupportActionBar with the layout's toolbar has just made the
        // support action bar available.
        actionBar.setDisplayHomeAsUpEnabled(true);
        mLast7DaysAppsViewPager = findViewById(R.id.viewPager_last7DaysApps);
        mLast7DaysAppsTabLayout = findViewById(R.id.last7DaysAppsTabLayout);
        // Has to run after both fields are assigned, because it reads them.
        setUpViewPager();
    }
    @Override
    public boolean onSupportNavigateUp() {
        super.finish();
        return super.onSupportNavigateUp();
    }

    private void setUpViewPager() {
        Last7DaysAppsAdapter last7DaysAppsAdapter = new Last7DaysAppsAdapter(getSupportFragmentManager());
        last7DaysAppsAdapter.addFragment(new Last7DaysAppsFragment(), getResources().getString(R.string.last_7_days_apps_fragment_title));
        mLast7DaysAppsViewPager.setAdapter(last7DaysAppsAdapter);
        // The listener is added only after setCurrentItem(0), so the initial first page produces
        // no onPageSelected call; onResumeFragment fires only on later page selections.
        ViewPager.OnPageChangeListener pageChangeListener = new PageChangeListener(last7DaysAppsAdapter);
        mLast7DaysAppsViewPager.setCurrentItem(0);
        mLast7DaysAppsViewPager.addOnPageChangeListener(pageChangeListener);
        // setupWithViewPager rebuilds the tabs from the adapter's page titles, so custom tab views
        // must be applied after it, which is why createTabsWithCustomFont runs last.
        mLast7DaysAppsTabLayout.setupWithViewPager(mLast7DaysAppsViewPager);
        createTabsWithCustomFont();
    }

    private void createTabsWithCustomFont() {

        Typeface rubikLight = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The layout is inflated with no parent, so only the title TextView inside it is used, and
        // that view becomes the tab's custom view.
        View tabsView = layoutInflater.inflate(R.layout.tab_selector_layout, null);
        TextView tabTwo = tabsView.findViewById(R.id.view_tabTitle);
        tabTwo.setText(getResources().getString(R.string.last_7_days_apps_fragment_title));
        // Resources.getColor(int, Theme) exists only from API 23 (M); on older devices the label
        // keeps whatever color the tab layout gives it.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            tabTwo.setTextColor(getResources().getColor(R.color.white, null));
        }
        tabTwo.setTypeface(rubikLight);
        // getTabAt(0) depends on the adapter holding at least one page, which is the fragment
        // added in setUpViewPager.
        mLast7DaysAppsTabLayout.getTabAt(0).setCustomView(tabTwo);
    }

    /**
     * Pager adapter that keeps two parallel lists: index i of the fragment list and of the title
     * list describe the same page, so pages should only be added through addFragment. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible fragment reaches the RESUMED state.
     */
    public class Last7DaysAppsAdapter extends FragmentPagerAdapter {
        public final ArrayList<Fragment> mLast7DaysAppsFragments = new ArrayList<>();
        public final ArrayList<String> mLast7DaysAppsFragmentTitles = new ArrayList<>();

        public Last7DaysAppsAdapter(FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return mLast7DaysAppsFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mLast7DaysAppsFragments.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // After the activity is recreated, the FragmentManager can hand back a restored
            // fragment without calling getItem. Writing it back at the same position keeps
            // getItem, and so the page-change listener, pointing at the fragment that is actually
            // on screen.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mLast7DaysAppsFragments.set(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mLast7DaysAppsFragmentTitles.get(position);
        }

        /**
         * Appends the fragment and its title together, so the two lists stay the same length.
         */
        public void addFragment(final Fragment fragment, final String title) {
            mLast7DaysAppsFragments.add(fragment);
            mLast7DaysAppsFragmentTitles.add(title);
        }


    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        public final Last7DaysAppsAdapter last7DaysAppsAdapter;

        public PageChangeListener(Last7DaysAppsAdapter last7DaysAppsAdapter) {
            this.last7DaysAppsAdapter = last7DaysAppsAdapter;
        }

        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        /**
         * Throws ClassCastException if the selected page does not implement FragmentLifeCycle; the
         * activity passes itself as the argument.
         */
        @Override public void onPageSelected(int position) {
            ((FragmentLifeCycle) last7DaysAppsAdapter.getItem(position)).onResumeFragment(Last7DaysAppsActivity.this);
        }

        @Override public void onPageScrollStateChanged(int state) {}
    }
}
