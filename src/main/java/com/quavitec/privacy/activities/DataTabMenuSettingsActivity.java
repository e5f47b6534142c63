/*
 * Hosts two swipeable tabs, data settings and system-app management, in a ViewPager tied to a
 * TabLayout. onCreate reads the "command" extra: "loadSystemApps" opens the second tab and
 * anything else the first. The adapter keeps parallel fragment and title lists. A page-change
 * listener calls onResumeFragment on each newly selected fragment, which must implement
 * FragmentLifeCycle.
 */
package com.quavitec.privacy.activities;

import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.privacy.R;
import com.quavitec.privacy.fragments.DataSettingsFragment;
import com.quavitec.privacy.fragments.ManageSystemAppsFragment;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

import java.util.ArrayList;

/**
 * DataTabMenuSettingsActivity: It has two panels, 1 shows the data settings fragment and the 2nd one
 * shows the system apps fragment. The "loadSystemApps" command opens the 2nd panel.
 */
public class DataTabMenuSettingsActivity extends AppCompatActivity
{
	/**
	 * Pager for both settings fragments; configured once in setUpCustomizedSettingsViewPager.
	 */
	public ViewPager     mCustomizedSettingsViewPager;
	public TabLayout     mCustomizedScreenTabLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Applied before super.onCreate so the inflated layout is themed.
		PreferenceUtils.applyAppTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_settings);
		if (StringUtils.equalsIgnoreCase("release", "developer"))
		{
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
		}

		setSupportActionBar(findViewById(R.id.toolbar));
		// Non-null because the toolbar was installed as the support action bar just above.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Link values to their respective xml file elements
		mCustomizedSettingsViewPager = findViewById(R.id.viewPager_customizedDataSettings);
		mCustomizedScreenTabLayout = findViewById(R.id.customizedDataSettingsTabLayout);

		// Checking which pane is to be displayed as both are handled by this activity
		String command = getIntent().getStringExtra("command");
		// A missing extra compares as not equal here, so the data settings tab is shown by
		// default.
		if (TextUtils.equals(command, "loadSystemApps"))
		{
			setUpCustomizedSettingsViewPager(1);
		}
		else
		{
			setUpCustomizedSettingsViewPager(0);
		}
	}

	private void setUpCustomizedSettingsViewPager(int position)
	{
		// Page indices follow the addFragment order: data settings is 0 and system apps is 1,
		// matching the 1 passed for "loadSystemApps".
		CustomizedSettingsAdapter mCustomizedSettingsAdapter = new CustomizedSettingsAdapter(
				getSupportFragmentManager());

		// Add both the fragments to the Adapter
		mCustomizedSettingsAdapter.addFragment(new DataSettingsFragment(),
		                                       getResources().getString(R.string.data_settings_fragment_title));
		mCustomizedSettingsAdapter.addFragment(new ManageSystemAppsFragment(),
		                                       getResources().getString(R.string.mySettings_systemApps_tab_title));

		mCustomizedSettingsViewPager.setAdapter(mCustomizedSettingsAdapter);
		PageChangeListener mPageChangeListener = new PageChangeListener(mCustomizedSettingsAdapter);
		// setCurrentItem comes after setAdapter so the page exists, and before the listener is
		// added, so the first page shown gets no onResumeFragment call.
		mCustomizedSettingsViewPager.setCurrentItem(position); // show the requested page
		mCustomizedSettingsViewPager.addOnPageChangeListener(mPageChangeListener);

		// The tab labels are read from getPageTitle, so they match the titles passed to
		// addFragment.
		mCustomizedScreenTabLayout.setupWithViewPager(mCustomizedSettingsViewPager);
	}
	/**
	 * Adapters
	 */
	// CustomizedSettingsAdapter: this class provides the adapter to the viewpager of this activity
	public class CustomizedSettingsAdapter extends FragmentPagerAdapter
	{
		/**
		 * Parallel to customizedFragmentsTitles; a fragment and its title are appended together in
		 * addFragment, so one index serves both.
		 */
		public final ArrayList<Fragment> mCustomizedSettingsFragments   = new ArrayList<>();
		public final ArrayList<String>   customizedFragmentsTitles = new ArrayList<>();

		public CustomizedSettingsAdapter(FragmentManager fragmentManager)
		{
			// Only the current page's fragment is resumed; the off-screen one is held at started.
			super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		public void addFragment(Fragment fragment, String title)
		{
			mCustomizedSettingsFragments.add(fragment);
			customizedFragmentsTitles.add(title);
		}

		@Override
		public int getCount()
		{
			return mCustomizedSettingsFragments.size();
		}

		@NonNull
		@Override
		public Fragment getItem(int position)
		{
			return mCustomizedSettingsFragments.get(position);
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position)
		{
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			// When the fragment manager restores an existing fragment instead of using getItem,
			// the stored entry is swapped for that instance, so later getItem calls return the
			// fragment actually on screen.
			mCustomizedSettingsFragments.set(position, fragment);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return customizedFragmentsTitles.get(position);
		}
	}

	// PageChangeListener: notifies the selected page's fragment that it has been resumed
	public class PageChangeListener implements ViewPager.OnPageChangeListener
	{
		/**
		 * Holds the adapter so the listener can look up the fragment at the selected position.
		 */
		public final CustomizedSettingsAdapter customizedSettingsAdapter;

		public PageChangeListener(CustomizedSettingsAdapter customizedSettingsAdapter)
		{
			super();
			this.customizedSettingsAdapter = customizedSettingsAdapter;
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			// ignore
		}

		/**
		 * The selected fragment is cast to FragmentLifeCycle and given this activity, so both
		 * pages must implement that interface.
		 */
		@Override
		public void onPageSelected(int position)
		{
			((FragmentLifeCycle) customizedSettingsAdapter.getItem(position)).onResumeFragment(
					DataTabMenuSettingsActivity.this);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
			// ignore
		}
	}

	// Closes this activity when the toolbar's up button is pressed
	@Override
	public boolean onSupportNavigateUp()
	{
		// Finishing before the default up handling returns the user to whatever screen opened this
		// activity.
		finish();
		return super.onSupportNavigateUp();
	}
}
