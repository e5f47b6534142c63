/*
 * Shows a list of top apps as a single page in a ViewPager linked to a TabLayout. The adapter
 * keeps parallel lists of fragments and titles. The page listener calls onResumeFragment on each
 * newly selected fragment, so every fragment added must implement FragmentLifeCycle. Setup fills
 * the adapter, attaches it, adds the listener and links the tabs before the tab label is replaced
 * with a custom-font view. That last step depends on the tab that setupWithViewPager creates.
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
import com.quavitec.privacy.fragments.Top5AppsFragment;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

import java.util.ArrayList;

public class Top5AppsActivity extends AppCompatActivity {

    /**
     * Found in onCreate before setUpViewPager runs, which uses both.
     */
    public ViewPager mTop5AppsViewPager;
    public TabLayout mTop5AppsTabLayout;

    /**
     * On each selection it casts that page's fragment to FragmentLifeCycle and notifies it with
     * this activity. A fragment that does not implement the interface throws ClassCastException
     * here.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        public final Top5AppsAdapter top5AppsAdapter;

        public PageChangeListener(Top5AppsAdapter top5AppsAdapter) {
            this.top5AppsAdapter = top5AppsAdapter;
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            FragmentLifeCycle fragmentToShow = (FragmentLifeCycle) top5AppsAdapter.getItem(position);
            fragmentToShow.onResumeFragment(Top5AppsActivity.this);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the RESUMED state.
     */
    public class Top5AppsAdapter extends FragmentPagerAdapter {
        public final ArrayList<Fragment> mTop5AppsFragments = new ArrayList<>();
        public final ArrayList<String> mTop5AppsFragmentTitles = new ArrayList<>();

        public Top5AppsAdapter(FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int i) {
            return mTop5AppsFragments.get(i);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The FragmentManager may hand back a restored fragment instead of the one added.
            // Storing it keeps getItem, and so the page listener, pointing at the attached
            // instance.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mTop5AppsFragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mTop5AppsFragments.size();
        }

        /**
         * Appends to both lists together, so a page and its title share an index.
         */
        public void addFragment(Fragment fragment, String title) {
            mTop5AppsFragments.add(fragment);
            mTop5AppsFragmentTitles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTop5AppsFragmentTitles.get(position);
        }
    }

    private void setUpViewPager() {
        Top5AppsAdapter settingsAdapter = new Top5AppsAdapter(getSupportFragmentManager());
        settingsAdapter.addFragment(new Top5AppsFragment(), getResources().getString(R.string.top_5_apps_fragment_title));
        mTop5AppsViewPager.setAdapter(settingsAdapter);

        PageChangeListener pageChangeListener = new PageChangeListener(settingsAdapter);
        // The listener is added after page 0 is current, so it reports only later changes. With
        // one page, that means no changes at all.
        mTop5AppsViewPager.setCurrentItem(0);
        mTop5AppsViewPager.addOnPageChangeListener(pageChangeListener);
        // This must run before createTabsWithCustomFont, because the tab it fetches is created
        // here.
        mTop5AppsTabLayout.setupWithViewPager(mTop5AppsViewPager);
        createTabsWithCustomFont();
    }

    /**
     * Inflates the tab layout, takes its title TextView, and gives it the title string, white
     * colour and the light Rubik font before installing it on tab 0.
     */
    private void createTabsWithCustomFont() {
        Typeface font = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);

        TextView top5AppsView = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_selector_layout, null).findViewById(R.id.view_tabTitle);
        top5AppsView.setText(getResources().getString(R.string.top_5_apps_fragment_title));
        int sdkVersion = Build.VERSION.SDK_INT;
        // getColor with a null theme resolves the colour without theme attributes.
        top5AppsView.setTextColor(getResources().getColor(R.color.white, null));
        top5AppsView.setTypeface(font);
        mTop5AppsTabLayout.getTabAt(0).setCustomView(top5AppsView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top5_apps_parent_activity_layout);

        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just installed as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTop5AppsViewPager = findViewById(R.id.viewPager_top5Apps);
        mTop5AppsTabLayout = findViewById(R.id.top5AppsTabLayout);

        setUpViewPager();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish() closes the screen and returns to whichever screen opened it.
        finish();
        return super.onSupportNavigateUp();
    }
}
