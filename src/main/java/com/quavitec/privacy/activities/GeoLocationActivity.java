package com.quavitec.privacy.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.quavitec.intelligent.privacy.sentinel.events.ActivityToFragmentEvent;
import com.quavitec.privacy.R;
import com.quavitec.privacy.fragments.GeoLocationFragment;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * This activity controls the GeoLocation Screen.
 */
public class GeoLocationActivity extends AppCompatActivity
{
	/**
	 * There is no pager here. A single fragment is told which tab is selected through EventBus
	 * events.
	 */
	public TabLayout     mGeoLocationTabLayout;
	public Typeface      mRubikRegular;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		PreferenceUtils.applyAppTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_geo_location);

		// Toolbar setup
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Tab layout of this screen
		mGeoLocationTabLayout = findViewById(R.id.tabLayout_geoLocation);
		// The tabs are added here, but the fragment only receives tab positions after it
		// subscribes to EventBus.
		setUpGeoLocationViewPager();
	}

	/**
	 * This function sets up the 3 tabs of this screen and posts the position
	 * of the selected tab to the fragment.
	 */
	private void setUpGeoLocationViewPager()
	{
		mRubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);

		/*
		 * Add the total, allowed and blocked connections tabs
		 */
		mGeoLocationTabLayout.addTab(mGeoLocationTabLayout.newTab().setText(getResources().getString(
				R.string.geo_tab_totalConnections)), 0);
		mGeoLocationTabLayout.addTab(mGeoLocationTabLayout.newTab().setText(getResources().getString(
				R.string.geo_tab_allowedConnections)), 1);
		mGeoLocationTabLayout.addTab(mGeoLocationTabLayout.newTab().setText(getResources().getString(
				R.string.geo_tab_blockedConnections)), 2);

		// Custom tab views need tabs at indices 0 to 2 to exist already, so this call must come
		// after the three addTab calls.
		createTabs();
		// Setting on click listeners for each tab
		mGeoLocationTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				// The event name string must match exactly what the fragment checks for. The tab
				// position (0 total, 1 allowed, 2 blocked) picks the filter.
				EventBus.getDefault()
						.post(new ActivityToFragmentEvent("ShoFragmentWithPosition",
						                                  tab.getPosition()));
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{
				// ignore
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{
				// ignore
			}
		});

		// The first tab is selected when it is added, before the listener exists, so no event is
		// posted for the initial tab.
		replaceFragment();
	}

	/**
	 * This function gives each tab a custom title view with its name and font
	 */
	private void createTabs()
	{
		View totalConnectionView = LayoutInflater.from(this).inflate(R.layout.tab_geolocation_screen, null);
		TextView tabTitleView = totalConnectionView.findViewById(R.id.view_tabTitle);
		tabTitleView.setTypeface(mRubikRegular);
		tabTitleView.setText(getResources().getString(R.string.geo_tab_totalConnections));
		// Only the inflated TextView is used as the tab's view, not its parent layout.
		mGeoLocationTabLayout.getTabAt(0).setCustomView(tabTitleView);

		View allowedConnectionView = LayoutInflater.from(this).inflate(R.layout.tab_geolocation_screen, null);
		tabTitleView = allowedConnectionView.findViewById(R.id.view_tabTitle);
		tabTitleView.setTypeface(mRubikRegular);
		tabTitleView.setText(getResources().getString(R.string.geo_tab_allowedConnections));
		mGeoLocationTabLayout.getTabAt(1).setCustomView(tabTitleView);

		View blockedConnectionView = LayoutInflater.from(this).inflate(R.layout.tab_geolocation_screen, null);
		tabTitleView = blockedConnectionView.findViewById(R.id.view_tabTitle);
		tabTitleView.setTypeface(mRubikRegular);
		tabTitleView.setText(getResources().getString(R.string.geo_tab_blockedConnections));
		mGeoLocationTabLayout.getTabAt(2).setCustomView(tabTitleView);
	}

	/**
	 * This method replaces the fragment container with the GeoLocation fragment
	 */
	private void replaceFragment()
	{
		GeoLocationFragment geoLocationFragment = new GeoLocationFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, geoLocationFragment);
		// Each onCreate replaces the container with a new fragment, including after a
		// configuration change.
		fragmentTransaction.commit();
	}

	// Closes this activity when the toolbar's up button is pressed
	@Override
	public boolean onSupportNavigateUp()
	{
		finish();
		return super.onSupportNavigateUp();
	}
}
