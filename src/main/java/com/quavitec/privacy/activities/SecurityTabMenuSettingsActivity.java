/*
 * Shows two swipeable tabs of customized settings, one for apps and one for URLs, using a
 * ViewPager linked to a TabLayout. The adapter keeps a fragment list and a title list that share
 * indexes. The page listener calls onResumeFragment on each newly selected fragment, so every
 * fragment added must implement FragmentLifeCycle. Setup runs in a fixed order: fill the adapter,
 * attach it to the pager, add the listener, link the tabs, then replace the tab labels with custom
 * views. The custom views can only be installed after setupWithViewPager has created the tabs.
 */
package com.quavitec.privacy.activities;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.quavitec.privacy.fragments.CustomizedAppSettingsFragment;
import com.quavitec.privacy.fragments.CustomizedURLSettingsFragment;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

import java.util.ArrayList;

public class SecurityTabMenuSettingsActivity extends AppCompatActivity {

    /**
     * Found in onCreate before setUpCustomizedSettingsViewPager runs, which uses both.
     */
    public ViewPager mCustomizedSettingsViewPager;
    public TabLayout mCustomizedScreenTabLayout;

    /**
     * On each selection it casts that page's fragment to FragmentLifeCycle and notifies it with
     * this activity. A fragment that does not implement the interface throws ClassCastException
     * here.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        public final CustomizedSettingsAdapter customizedSettingsAdapter;

        public PageChangeListener(CustomizedSettingsAdapter customizedSettingsAdapter) {
            this.customizedSettingsAdapter = customizedSettingsAdapter;
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            FragmentLifeCycle fragmentToShow = (FragmentLifeCycle) customizedSettingsAdapter.getItem(position);
            fragmentToShow.onResumeFragment(SecurityTabMenuSettingsActivity.this);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the RESUMED state, so
     * neighbouring pages stay started but not resumed.
     */
    public class CustomizedSettingsAdapter extends FragmentPagerAdapter {
        public final ArrayList<Fragment> mCustomizedSettingsFragments = new ArrayList<>();
        public final ArrayList<String> customizedFragmentsTitles = new ArrayList<>();

        public CustomizedSettingsAdapter(FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int i) {
            // After instantiateItem has run for a position, this returns the fragment the
            // FragmentManager actually attached, not necessarily the one passed to addFragment.
            return mCustomizedSettingsFragments.get(i);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The FragmentManager may return a fragment it restored, for example after the
            // activity was recreated, instead of the new instance. Replacing the list entry keeps
            // getItem, and so the page listener, pointing at the fragment on screen.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mCustomizedSettingsFragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count is the number of fragments added. addFragment grows the title list in
            // step, so getPageTitle stays in range.
            return mCustomizedSettingsFragments.size();
        }

        /**
         * Appends to both lists together, so index i names the same page in each.
         */
        public void addFragment(Fragment fragment, String title) {
            mCustomizedSettingsFragments.add(fragment);
            customizedFragmentsTitles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // setupWithViewPager uses this as the default tab text, which createTabsWithCustomFont
            // then covers with custom views.
            return customizedFragmentsTitles.get(position);
        }
    }

    private void setUpCustomizedSettingsViewPager() {
        CustomizedSettingsAdapter settingsAdapter = new CustomizedSettingsAdapter(getSupportFragmentManager());
        settingsAdapter.addFragment(new CustomizedAppSettingsFragment(), getResources().getString(R.string.customized_app_settings));
        settingsAdapter.addFragment(new CustomizedURLSettingsFragment(), getResources().getString(R.string.customized_url_settings));
        mCustomizedSettingsViewPager.setAdapter(settingsAdapter);

        PageChangeListener pageChangeListener = new PageChangeListener(settingsAdapter);
        // The listener is added after page 0 is already current, so it reports only later page
        // changes.
        mCustomizedSettingsViewPager.setCurrentItem(0);
        mCustomizedSettingsViewPager.addOnPageChangeListener(pageChangeListener);
        mCustomizedScreenTabLayout.setupWithViewPager(mCustomizedSettingsViewPager);
        // This must follow setupWithViewPager, because getTabAt returns the tabs created by that
        // call.
        createTabsWithCustomFont();
    }

    /**
     * For each tab it inflates the tab layout, takes its title TextView, and sets text, white
     * colour and the light Rubik font before installing it as the tab's custom view. It needs at
     * least two tabs, since getTabAt returns null past the last tab.
     */
    private void createTabsWithCustomFont() {
        Typeface font = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);

        TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_selector_layout, null).findViewById(R.id.view_tabTitle);
        tabOne.setText(getResources().getString(R.string.custom_app_settings));
        int sdkVersion = Build.VERSION.SDK_INT;
        // getColor with a null theme resolves the colour without any theme attributes.
        tabOne.setTextColor(getResources().getColor(R.color.white, null));
        tabOne.setTypeface(font);
        mCustomizedScreenTabLayout.getTabAt(0).setCustomView(tabOne);

        TextView tabTwo = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_selector_layout, null).findViewById(R.id.view_tabTitle);
        tabTwo.setText(getResources().getString(R.string.custom_url_settings));
        int sdkVersion2 = Build.VERSION.SDK_INT;
        tabTwo.setTextColor(getResources().getColor(R.color.white, null));
        tabTwo.setTypeface(font);
        mCustomizedScreenTabLayout.getTabAt(1).setCustomView(tabTwo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customized_settings);

        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because a toolbar was just installed as the action
        // bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCustomizedSettingsViewPager = findViewById(R.id.viewPager_customizedSettings);
        mCustomizedScreenTabLayout = findViewById(R.id.customizedSettingsTabLayout);

        setUpCustomizedSettingsViewPager();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish() closes the screen and returns to whichever screen opened it.
        finish();
        return super.onSupportNavigateUp();
    }
}
