/*
 * Runs the app's main screen: a tabbed pager, a navigation drawer holding the firewall and
 * sentinel switches, a bottom bar of shortcut buttons, and an options menu for sharing and
 * language settings. Shared preferences carry most of the state. The switches write
 * "blockerEnabled" and "sentinelEnabled", and onSharedPreferenceChanged mirrors those keys back
 * onto the switches. A DAO observer registered in onCreate feeds changes through HomeScreenHandler
 * to the home and data fragments on the main thread. EventBus, preference and component-callback
 * listeners are registered in onStart and released in onStop, and the database observer is
 * released in onDestroy.
 */
package com.quavitec.privacy.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.j256.ormlite.android.apptools.OrmLiteCursorLoader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryHomeActivity;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryTerrainActivity;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.events.ActivityToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.appsentry.AppSentrySystemHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.tasks.AppSentryServiceStatusTask;
import com.quavitec.privacy.R;
import com.quavitec.privacy.constants.FirewallConstants;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.firewall.HomeScreenSelectedTabPreference;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.enums.workers.HomeWorkerCommand;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.events.ReleaseResourcesEvent;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.fragments.DataTabFragment;
import com.quavitec.privacy.fragments.HomeTabFragment;
import com.quavitec.privacy.fragments.LiveViewFragment;
import com.quavitec.privacy.fragments.SecurityTabFragment;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.HomeScreenIntentService;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own drawer-item listener, as the change listener for both drawer switches, and as a
 * preference listener. The switches tell themselves apart by their view tag: 0 is the firewall and
 * 1 is the sentinel.
 */
public class HomeScreenActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = HomeScreenActivity.class.getSimpleName();
    public static final String EXTRA_APPROVE = "Approve";
    public static final String EXTRA_CONNECTED = "Connected";
    public static final String EXTRA_METERED = "Metered";
    public static final String EXTRA_SIZE = "Size";
    /**
     * Request code for the system VPN-consent screen. onCheckedChanged also passes it with
     * RESULT_OK when no consent is needed, so both routes end in the same branch of
     * onActivityResult.
     */
    public static final int REQUEST_VPN = 1;
    /**
     * The only message code that HomeScreenHandler acts on. The DAO observer queues it whenever
     * the global data-saver table changes.
     */
    public static final int UPDATE_HOME_FRAGMENT_MSG_ID = 9309;

    public static final String ACTION_RULES_CHANGED = "com.quavitec.privacy.ACTION_RULES_CHANGED";
    public static final String ACTION_QUEUE_CHANGED = "com.quavitec.privacy.ACTION_QUEUE_CHANGED";

    public DrawerLayout mDrawerLayout;
    public NavigationView mNavigationView;
    public TabLayout mHomeScreenTabLayout;
    public ViewPager mHomeScreenViewPager;
    public SwitchCompat mFirewallSwitch;
    public SwitchCompat mSentinelSwitch;
    public Typeface mRubikRegular;
    public HomeTabFragment homeFragment;
    public PageChangeListener mPageChangeListener;
    public DataTabFragment dataTabFragment;
    public BottomAppBar bottomAppBar;
    /**
     * Gate for the reboot dialog. It is cleared when a reboot event is first shown and set again
     * only when the dialog's OK button is pressed, so repeated events show one dialog.
     */
    public boolean rebootHintOccurred = true;
    /**
     * Created in onCreate on the main looper. It is read from the DAO observer's onChange, which
     * may run off the UI thread.
     */
    public volatile HomeScreenHandler homeScreenHandler;
    /**
     * Registered with the data-saver DAO in onCreate and unregistered in onDestroy. It must be the
     * same instance both times for the unregister to match.
     */
    public OrmLiteCursorLoader<UserGlobalDataSaverSettingsEntity> changeObserver;
    /**
     * Request code for the location-settings screen opened from the bottom bar. On return,
     * onActivityResult rebuilds the location icon so it shows the current GPS state.
     */
    public static final int ENABLE_LOCATION_SERVICE = 1034;

    /**
     * Builds the whole screen in a fixed order. The bottom bar is built first, then the DAO
     * observer and the blocker service state. The drawer and switches must be looked up before
     * setUpHomeScreenViewPager runs. Finally, any launch action in the intent is handled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so anything it sets on the activity is in
        // place before the layout is inflated.
        PreferenceUtils.applyAppTheme(HomeScreenActivity.this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        if(StringUtils.equalsIgnoreCase("release", "developer")){
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
        bottomAppBar = findViewById(R.id.bottomAppBar);
        Menu bottomAppBarMenu = bottomAppBar.getMenu();
        getMenuInflater().inflate(R.menu.bottom_app_bar_menu, bottomAppBarMenu);

        // Uses the smallest width in dp as the bar's minimum width. The bar setup methods below
        // scale their icon padding from the same value.
        int smallestWidth = getResources().getConfiguration().smallestScreenWidthDp;
        bottomAppBar.setMinimumWidth(smallestWidth);

        // Each helper looks up its own item in the bottom bar menu, so the menu must already be
        // inflated at this point.
        setupLocationItem(bottomAppBarMenu);
        setupResetAdIdItem(bottomAppBarMenu);
        setupSystemAppsItem(bottomAppBarMenu);
        setupBatterySaverItem(bottomAppBarMenu);
        setupStarAppItem(bottomAppBarMenu);
        bottomAppBar.setFitsSystemWindows(true);
        bottomAppBar.setContentInsetsAbsolute(10, 10);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        // Bound to the main looper, so messages queued from any thread are handled on the UI
        // thread, where the fragments can be touched.
        homeScreenHandler = new HomeScreenHandler(this.getMainLooper());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        try {
            //This section is for fetching and updating the global data saving capability
            Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper.getHelper(getApplicationContext()).getUserGlobalDataSaverSettingsEntityDao();
            PreparedQuery<UserGlobalDataSaverSettingsEntity> query = userGlobalDataSaverSettingsEntityDao.queryBuilder().prepare();
            // The loader is used here only as a DAO observer. onChange re-reads the first settings
            // row for logging and then asks the handler to refresh the fragments. The handler
            // re-queries nothing itself. The log line assumes the table holds at least one row.
            changeObserver = new OrmLiteCursorLoader<UserGlobalDataSaverSettingsEntity>(getApplicationContext(), userGlobalDataSaverSettingsEntityDao, query) {
                @Override
                public void onChange() {
                    try {
                        UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
                        Log.d(TAG, "Change Observer's onChange is called in HomeScreenActivity " + " Data Saver at: " + userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus());
                        // Hands the refresh to the main-thread handler instead of touching the
                        // fragments from this callback.
                        homeScreenHandler.queue(UPDATE_HOME_FRAGMENT_MSG_ID);
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // If the DAO lookup throws, changeObserver stays null and the observer is never
            // registered. The screen then just gets no live data-saver refreshes.
            userGlobalDataSaverSettingsEntityDao.registerObserver(changeObserver);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        // Brings the blocker service in line with the stored flag on every normal launch. When the
        // intent carries EXTRA_APPROVE, this step is skipped and the service is left as it is.
        boolean enabled = preferences.getBoolean("blockerEnabled", false);
        if (!getIntent().hasExtra(EXTRA_APPROVE)) {
            if (enabled)
                BlockerService.start("UI", this, HomeScreenActivity.class.getSimpleName() + " 269");
            else
                BlockerService.stop("UI", this, HomeScreenActivity.class.getSimpleName() + " 271");
        }

        mHomeScreenViewPager = findViewById(R.id.viewPager_homeScreen);
        mHomeScreenTabLayout = findViewById(R.id.tabLayout_homeScreen);
        mNavigationView = findViewById(R.id.nav_view);
        Menu menu = mNavigationView.getMenu();
        // Applies the app font to each top-level drawer item. Items inside submenus are not
        // visited by this loop.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            RMHelper.applyFontToMenuItem(getApplicationContext(), mi);
        }

        mRubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A plain TextView built in code is used as the toolbar title. DISPLAY_SHOW_CUSTOM below
        // replaces the default title with it, so the action bar must be set before setCustomView.
        TextView tv = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(params);
        tv.setText(getResources().getString(R.string.app_name));
        tv.setTextSize(18);
        tv.setTextColor(Color.parseColor("#FFFFFF"));
        tv.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular));
        setSupportActionBar(toolbar);
        getSupportActionBar()
                .setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(tv);

        // The toggle links the toolbar's navigation icon to the drawer. syncState sets the icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.drawable.baseline_menu_black_24, R.drawable.baseline_menu_black_24) {
        };
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // Assumes the NavigationView is the drawer layout's second child. A different child order
        // would make this cast fail.
        NavigationView navigationView = (NavigationView) mDrawerLayout.getChildAt(1);
        LinearLayout securitySwitchLayoutView = (LinearLayout) navigationView.getMenu().findItem(R.id.menu_nav_securitySwitch).getActionView();
        LinearLayout sentinelSwitchViewLayout = (LinearLayout) navigationView.getMenu().findItem(R.id.menu_nav_sentinelSwicth).getActionView();
        // The switches sit inside the action views of two drawer items. Their listeners are
        // attached later, in onStart, after their checked state has been restored.
        mFirewallSwitch = securitySwitchLayoutView.findViewById(R.id.switch_security);
        mSentinelSwitch = sentinelSwitchViewLayout.findViewById(R.id.switch_sentinel);

        // Runs after the view pager and tab layout fields are set, because the setup reads both.
        setUpHomeScreenViewPager(this.getApplicationContext());
        // Asks a background worker to fetch the latest attributes from the backend. Nothing here
        // waits on the result.
        RMHelper.runJobOnWorker(FirewallWorkerCommand.getLatestAttributesFromBackend, getApplicationContext());

        Intent intent = getIntent();
        // The "GoToSentinelDashboard" action forwards straight to the sentinel stats screen with a
        // paywall-check extra. It then finishes this activity, so the home screen is not left
        // underneath.
        if (intent != null && intent.getAction() != null && "GoToSentinelDashboard".equalsIgnoreCase(intent.getAction())) {
            Intent goToSentinelStatsScreenIntent = new Intent(getApplicationContext(), AppSentryTerrainActivity.class);
            goToSentinelStatsScreenIntent.putExtra("paywall", "paywallCheckRequired");
            goToSentinelStatsScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goToSentinelStatsScreenIntent);
            finish();
        } else if (intent != null && intent.getAction() != null && "goToYesterdaySummary".equalsIgnoreCase(intent.getAction())) {
            //cancel the notification
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification with this id before opening the summary screen, which
            // receives -2 as its selectedAppUID.
            manager.cancel(1100);
            Intent intentToStartAppSpecificSummary = new Intent(getApplicationContext(), CategorizedSummaryActivity.class);
            intentToStartAppSpecificSummary.putExtra("selectedAppUID", -2);
            startActivity(intentToStartAppSpecificSummary);
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        }
    }

    /**
     * Builds the pager. With both constant strings equal, isFeatureNotAvailable is true and the
     * pager holds four pages: Home 0, Data 1, Security 2, LiveView 3. When the strings differ it
     * holds two: Home 0 and LiveView 1. The saved tab label picks the starting page.
     */
    private void setUpHomeScreenViewPager(Context applicationContext) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        HomeScreenPagerAdapter homeScreenPagerAdapter = new HomeScreenPagerAdapter(getSupportFragmentManager());
        homeFragment = new HomeTabFragment();
        dataTabFragment = new DataTabFragment();

        // The order of addFragment calls fixes each page's index. The switch statements here, in
        // onResume, and in PageChangeListener all rely on that order.
        homeScreenPagerAdapter.addFragment(homeFragment, getResources().getString(R.string.home_tab));
        boolean isFeatureNotAvailable = TextUtils.equals("Disabled", "Disabled");
        if (isFeatureNotAvailable) {
            homeScreenPagerAdapter.addFragment(dataTabFragment, getResources().getString(R.string.data_tab));
            homeScreenPagerAdapter.addFragment(new SecurityTabFragment(), getResources().getString(R.string.manage_security_tab));
        }

        homeScreenPagerAdapter.addFragment(new LiveViewFragment(), getResources().getString(R.string.liveview_tab));
        mHomeScreenViewPager.setAdapter(homeScreenPagerAdapter);
        // The listener keeps the adapter so it can reach the fragment at a selected position and
        // call onResumeFragment on it.
        mPageChangeListener = new PageChangeListener(homeScreenPagerAdapter);

        String tabLabel = preferences.getString("SELECTED_TAB_PREFERENCE_KEY", HomeScreenSelectedTabPreference.Home.toString());
        // A label that matches no enum value gives null, and the else branch then falls back to
        // page 0.
        HomeScreenSelectedTabPreference selectedTabPreference = HomeScreenSelectedTabPreference.findByLabel(tabLabel);

        if (selectedTabPreference != null) {
            if (isFeatureNotAvailable) {
                switch (selectedTabPreference) {
                    case Home:
                        mHomeScreenViewPager.setCurrentItem(0);
                        break;
                    case Data:
                        mHomeScreenViewPager.setCurrentItem(1);
                        break;
                    case Security:
                        mHomeScreenViewPager.setCurrentItem(2);
                        break;
                    case LiveView:
                        mHomeScreenViewPager.setCurrentItem(3);
                        break;
                }
            } else {
                // In the two-page layout, a saved Data or Security label matches no case here. The
                // pager then stays on its default first page.
                switch (selectedTabPreference) {
                    case Home:
                        mHomeScreenViewPager.setCurrentItem(0);
                        break;
                    case LiveView:
                        mHomeScreenViewPager.setCurrentItem(1);
                        break;
                }
            }
        } else {
            mHomeScreenViewPager.setCurrentItem(0);
        }

        // Keeps every page alive (4 with four pages, 2 with two), so switching tabs does not
        // destroy and rebuild fragment views.
        if (isFeatureNotAvailable) {
            mHomeScreenViewPager.setOffscreenPageLimit(4);
        } else {
            mHomeScreenViewPager.setOffscreenPageLimit(2);
        }

        // Added after setCurrentItem, so the initial selection does not fire onPageSelected here.
        // onResume calls it directly instead.
        mHomeScreenViewPager.addOnPageChangeListener(mPageChangeListener);
        // setupWithViewPager creates one tab per adapter page, titled from getPageTitle. The
        // custom tab views must be set after this, or getTabAt returns null and requireNonNull
        // throws.
        mHomeScreenTabLayout.setupWithViewPager(mHomeScreenViewPager);
        setUpTabsWithIcons(isFeatureNotAvailable);
    }

    /**
     * Gives each tab a custom view inflated from the same layout, with an icon drawn above its
     * label. The tab indices used must match the page order chosen in setUpHomeScreenViewPager.
     */
    private void setUpTabsWithIcons(boolean isFeatureNotAvailable) {
        if (isFeatureNotAvailable) {
            TextView homeView = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_selector_layout, null).findViewById(R.id.view_tabTitle);
            homeView.setText(getResources().getString(R.string.home_tab));
            homeView.setTypeface(mRubikRegular);
            homeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.baseline_home_white_24, 0, 0);
            Objects.requireNonNull(mHomeScreenTabLayout.getTabAt(0)).setCustomView(homeView);

            TextView dataUsageView = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_selector_layout, null).findViewById(R.id.view_tabTitle);
            dataUsageView.setText(getResources().getString(R.string.data_tab));
            dataUsageView.setTypeface(mRubikRegular);
            dataUsageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speedometer_white_24dp, 0, 0);
            Objects.requireNonNull(mHomeScreenTabLayout.getTabAt(1)).setCustomView(dataUsageView);

            TextView manageSecurityTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_selector_layout, null).findViewById(R.id.view_tabTitle);
            manageSecurityTabView.setTypeface(mRubikRegular);
            manageSecurityTabView.setText(getResources().getString(R.string.manage_security_tab));
            manageSecurityTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_manage_security, 0, 0);
            Objects.requireNonNull(mHomeScreenTabLayout.getTabAt(2)).setCustomView(manageSecurityTabView);


            TextView liveViewTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_selector_layout, null).findViewById(R.id.view_tabTitle);
            liveViewTabView.setText(getResources().getString(R.string.liveview_tab));
            liveViewTabView.setTypeface(mRubikRegular);
            liveViewTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_live_view_textual_rep, 0, 0);
            Objects.requireNonNull(mHomeScreenTabLayout.getTabAt(3)).setCustomView(liveViewTabView);
        } else {
            TextView homeView = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_selector_layout, null).findViewById(R.id.view_tabTitle);
            homeView.setText(getResources().getString(R.string.home_tab));
            homeView.setTypeface(mRubikRegular);
            homeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.baseline_home_white_24, 0, 0);
            Objects.requireNonNull(mHomeScreenTabLayout.getTabAt(0)).setCustomView(homeView);

            TextView liveViewTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_selector_layout, null).findViewById(R.id.view_tabTitle);
            liveViewTabView.setText(getResources().getString(R.string.liveview_tab));
            liveViewTabView.setTypeface(mRubikRegular);
            liveViewTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_live_view_textual_rep, 0, 0);
            Objects.requireNonNull(mHomeScreenTabLayout.getTabAt(1)).setCustomView(liveViewTabView);
        }

    }

    /**
     * Handles two request codes and passes all others to super. The VPN result is stored as the
     * blockerEnabled flag. When the firewall switch calls this directly with RESULT_OK, it goes
     * through the same steps.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle VPN approval
        if (requestCode == REQUEST_VPN) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String message = "VPN Request response.........." + requestCode;
            Log.w(TAG, message);
            // Writing the result triggers onSharedPreferenceChanged. A refusal stores false, which
            // unchecks the firewall switch there. That setChecked call fires onCheckedChanged
            // again with false.
            prefs.edit().putBoolean("blockerEnabled", resultCode == RESULT_OK).apply();

            if (resultCode == RESULT_OK) {
                BlockerService.start("prepared", this, HomeScreenActivity.class.getSimpleName() + " 853");

                // Sets a default protection level of "STANDARD" only when none is stored yet, so
                // an existing choice is kept.
                String protectionLevel = prefs.getString("PROTECTION_LEVEL", "");
                if (protectionLevel == null || protectionLevel.isEmpty()) {
                    prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                }
            }
        } else if (ENABLE_LOCATION_SERVICE == requestCode) {
            // Guards against a null bar by finding and inflating it again before the location icon
            // is refreshed.
            if (bottomAppBar == null) {
                bottomAppBar = findViewById(R.id.bottomAppBar);
                getMenuInflater().inflate(R.menu.bottom_app_bar_menu, bottomAppBar.getMenu());
            }
            setupLocationItem(bottomAppBar.getMenu());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The first back press only closes an open drawer. Otherwise finishAffinity closes this
     * activity and those below it in the task that share its affinity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        finishAffinity();
        super.onBackPressed();
    }

    /**
     * Reacts to both drawer switches. The same path runs for user taps and for programmatic
     * setChecked calls made while the listener is attached. This is why the restore methods detach
     * the listener before setting the state.
     */
    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the switch id from the view's tag. A missing tag throws a NullPointerException,
        // and a non-numeric tag throws a NumberFormatException.
        final int switchId = Integer.parseInt(view.getTag().toString());
        switch (switchId) {
            case 0:
                // Posted to the main handler, so the recolor and the flag write run after this
                // callback returns. On the direct-approval path, this write comes after the one
                // made in onActivityResult.
                homeScreenHandler.post(() -> {
                    applySelectorColorToSecuritySwitch();
                    prefs.edit().putBoolean("blockerEnabled", isChecked).apply();
                });
                if (isChecked) {
                    // prepare returns null when this app already holds VPN consent. Processing
                    // then goes straight to the approval branch; otherwise the system consent
                    // screen is started.
                    Intent prepare = VpnService.prepare(HomeScreenActivity.this);
                    if (prepare == null) {
                        onActivityResult(REQUEST_VPN, RESULT_OK, null);
                    } else {
                        startActivityForResult(prepare, REQUEST_VPN);
                    }

                    //For Firewall switch ON
                    Intent startFirewallIntent = new Intent(HomeScreenActivity.this, HomeScreenIntentService.class);
                    // Independently of VPN consent, asks HomeScreenIntentService to run the
                    // turn-on command. The off branch sends the turn-off command instead.
                    startFirewallIntent.putExtra("command", HomeWorkerCommand.turnOnFirewall.toString());
                    startService(startFirewallIntent);
                } else {
                    //For Firewall switch OFF
                    Intent stopFirewallIntent = new Intent(HomeScreenActivity.this, HomeScreenIntentService.class);
                    stopFirewallIntent.putExtra("command", HomeWorkerCommand.turnOffFirewall.toString());
                    startService(stopFirewallIntent);
                }

                break;
            case 1:
                // Without a subscription, the switch is set back to the stored sentinel flag and
                // the trial-ended screen opens. A user tap therefore never changes the stored
                // value on this path.
                if (Utils.isDeviceSubscribed(HomeScreenActivity.this)) {
                    onSentinelSwitchChanged(isChecked, this);
                } else {
                    //reverting the toggle, since device is not subscribed. 
                    boolean backThePress = prefs.getBoolean("sentinelEnabled", false);
                    mSentinelSwitch.setChecked(backThePress);
                    Intent goToTrialExpiredIntent = new Intent(this, TrialEndedActivity.class);
                    goToTrialExpiredIntent.putExtra("isTrialPeriodEnded", true);
                    startActivity(goToTrialExpiredIntent);
                }
                break;
        }
        // Closes the drawer 2.5 seconds after any switch change, so the new switch state stays
        // visible briefly.
        mDrawerLayout.postDelayed(() -> mDrawerLayout.closeDrawer(GravityCompat.START, true), 2500);
    }

    /**
     * Releases the DAO observer registered in onCreate, using the same changeObserver instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper.getHelper(getApplicationContext()).getUserGlobalDataSaverSettingsEntityDao();
            userGlobalDataSaverSettingsEntityDao.unregisterObserver(changeObserver);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles each drawer item by id. The method always returns false, so the tapped item is not
     * shown as selected. Most branches close the drawer after acting.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int id = menuItem.getItemId();
        // Settings replaces this screen. The activity finishes and the pager adapter is removed
        // before the new screen opens.
        if (id == R.id.menu_nav_settings) {
            Intent intent = new Intent(getApplicationContext(), FreemiumMySettingsActivity.class);
            startActivity(intent);
            finish();
            clearViewPagerItems();
            overridePendingTransition(0, 0);
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawer(GravityCompat.START, true);
        } else if (id == R.id.menu_nav_reset_data) {
            menuItem.setChecked(false);
            if (isFinishing()) {
                return false;
            }
            // Confirming runs the reset on a new background thread. The home tab refresh and the
            // drawer close run right away on the UI thread, without waiting for that thread to
            // finish.
            new AlertDialog.Builder(HomeScreenActivity.this).setTitle(getResources().getText(R.string.reset_data_alert_text)).setCancelable(true).setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                new Thread(() -> {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    // clear access database
                    DatabaseHelper.getInstance(HomeScreenActivity.this).clearAccess(false);
                    // just a flag for grading clear data status
                    prefs.edit().remove("clearCacheIsCompleted").apply();
                    // The flag is removed and then set to true, so it always ends as true after a
                    // reset.
                    prefs.edit().putBoolean("clearCacheIsCompleted", true).apply();
                    if (prefs.contains("CUSTOM_URL_AVAILABLE")) {
                        prefs.edit().remove("CUSTOM_URL_AVAILABLE").apply();
                    }

                    // Reloads the blocker service once the database has been cleared and the
                    // preference changes have been made.
                    BlockerService.reload("clear cache", HomeScreenActivity.this, HomeScreenActivity.class.getSimpleName() + " 1264");
                }).start();
                if (homeFragment != null) {
                    homeFragment.updateHomeTabView();
                }
                if (mDrawerLayout != null)
                    mDrawerLayout.closeDrawer(GravityCompat.START, true);
            }).setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> {
                if (mDrawerLayout != null)
                    mDrawerLayout.closeDrawer(GravityCompat.START, true);
            }).create().show();

        } else if (id == R.id.menu_nav_antiMalware) {
            final boolean isSubscribed = Utils.isDeviceSubscribed(HomeScreenActivity.this);
            if (isSubscribed) {
                // The status task reports the three sentinel prerequisites asynchronously. Only
                // when all three hold does the stored sentinel flag decide between the stats
                // screen and the enable dialog; otherwise the setup screen opens.
                AppSentryServiceStatusTask appSentryServiceStatusTask = new AppSentryServiceStatusTask(this,
                        (isAccessibilityAlive, isORWPermissionEnabled, userHasUsageStatsEnabled) -> {
                            if (isAccessibilityAlive && isORWPermissionEnabled && userHasUsageStatsEnabled) {
                                boolean isSentinelOn = prefs.getBoolean("sentinelEnabled", false);
                                if (isSentinelOn) {
                                    startActivity(new Intent(HomeScreenActivity.this, AppSentryTerrainActivity.class));
                                    overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                                } else {
                                    RMHelper.showDialogToEnableSentinel(getApplicationContext(), HomeScreenActivity.this, false);
                                }
                            } else {
                                startActivity(new Intent(HomeScreenActivity.this, AppSentryHomeActivity.class));
                                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                            }
                        });
                appSentryServiceStatusTask.execute();
            } else {
                Intent goToTrialExpiredIntent = new Intent(this, TrialEndedActivity.class);
                goToTrialExpiredIntent.putExtra("isTrialPeriodEnded", true);
                startActivity(goToTrialExpiredIntent);
            }
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawer(GravityCompat.START, true);
        } else if (id == R.id.menu_nav_scan_now) {
            menuItem.setChecked(false);
            if (isFinishing()) {
                return false;
            }
            new AlertDialog.Builder(HomeScreenActivity.this).setTitle(getResources().getText(R.string.side_nav_apply_profile_with_anim)).setMessage(getResources().getText(R.string.reset_profile_alert_text)).setCancelable(true).setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                if (mDrawerLayout != null)
                    mDrawerLayout.closeDrawer(GravityCompat.START, true);

                // Broadcast over EventBus. Subscribers to ActivityToFragmentEvent decide how to
                // act on "applyProfileWithAnim".
                ActivityToFragmentEvent event = new ActivityToFragmentEvent("applyProfileWithAnim", 0);
                EventBus.getDefault().post(event);
            }).setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> {
                if (mDrawerLayout != null)
                    mDrawerLayout.closeDrawer(GravityCompat.START, true);
            }).create().show();
        } else if (id == R.id.menu_nav_contact_us) {
            menuItem.setChecked(false);
            RMHelper.sendSupportEmail(HomeScreenActivity.this, getString(R.string.mail_subject_text_homescreen));
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawer(GravityCompat.START, true);
        } else if (id == R.id.menu_nav_terms_conditions) {
            // Each link item opens its page through ACTION_VIEW and lets the system pick a
            // browser. The same pattern repeats for the privacy policy and help items.
            menuItem.setChecked(false);
            String url = "https://app.example/termsAndConditions.html";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawer(GravityCompat.START, true);
        } else if (id == R.id.menu_nav_privacy_policy) {
            menuItem.setChecked(false);
            String url = "https://app.example/privacyPolicy.html";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawer(GravityCompat.START, true);
        } else if (id == R.id.menu_nav_help) {
            menuItem.setChecked(false);
            String url = "https://support.app.example/hc/en-us/categories/115000384512-Mobile-App";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawer(GravityCompat.START, true);
        } else if (id == R.id.menu_nav_about_app) {
            menuItem.setChecked(false);
            Intent intent = new Intent(getApplicationContext(), AboutAppActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawer(GravityCompat.START, true);
        } else if (id == R.id.menu_geoLocation) {
            menuItem.setChecked(false);
            // Geolocation opens only for subscribed devices; others are sent to the trial-ended
            // screen with "isTrialPeriodEnded" set.
            if (Utils.isDeviceSubscribed(HomeScreenActivity.this)) {
                Intent geoLocationIntent = new Intent(HomeScreenActivity.this, GeoLocationActivity.class);
                startActivity(geoLocationIntent);
            } else {
                Intent goToTrialExpiredIntent = new Intent(this, TrialEndedActivity.class);
                goToTrialExpiredIntent.putExtra("isTrialPeriodEnded", true);
                startActivity(goToTrialExpiredIntent);
            }
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawer(GravityCompat.START, true);
        }
        return false;
    }

    /**
     * Builds the options menu in code. It adds a share submenu with one item per allowed sharing
     * app and a language item, then makes icons visible in the overflow. Returning true keeps the
     * menu shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Context context = getApplicationContext();
        // Fonts and scaled icons are applied per item, because menu items added in code do not
        // pick up the app font.
        SubMenu shareSubMenu = menu.addSubMenu(getString(R.string.option_menu_title_share_via));
        Drawable iconDrawable = getResources().getDrawable(R.drawable.baseline_share_white_24, null);
        RMHelper.applyFontToMenuItem(context, shareSubMenu.getItem());
        iconDrawable = RMHelper.scaleDrawable(context, iconDrawable);
        iconDrawable.setColorFilter(getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN);
        shareSubMenu.setIcon(iconDrawable);

        // The list is filled once, when the menu is built. Apps installed later appear only after
        // the menu is rebuilt.
        final List<ActivityInfo> packages = getAppsWithShareFunctionality();
        final int packagesListSize = packages.size();
        for (int index = 0; index < packagesListSize; index++) {
            String packageName = packages.get(index).packageName;
            String appName = RedmorphUtils.getAppName(packages.get(index).packageName, getApplicationContext());
            Drawable appIcon;
            try {
                appIcon = getApplicationContext().getPackageManager().getApplicationIcon(packageName);
                appIcon = RMHelper.scaleDrawable(context, appIcon);
            } catch (PackageManager.NameNotFoundException e) {
                appIcon = null;
                e.printStackTrace();
            }
            // Each share item's id is its index in packages, and the click listener uses that id
            // to look the package back up. For example, the item with id 1 shares to
            // packages.get(1).
            MenuItem item = shareSubMenu.add(0, index, index, getString(R.string.option_menu_title_share_on) + " " + appName);
            item.setIcon(appIcon);
            RMHelper.applyFontToMenuItem(context, item);
            // Returns false, so after sharing the click also reaches onOptionsItemSelected.
            item.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() < packagesListSize) {
                    shareRedmorphWithPackage(packages.get(menuItem.getItemId()).packageName);
                }
                return false;
            });
        }

        // Opens the system language settings by class name. If that screen is missing or cannot be
        // launched, the error is only logged.
        MenuItem languageMenuItem = menu.add(getString(R.string.option_menu_title_language));
        iconDrawable = getResources().getDrawable(R.drawable.baseline_language_white_24, null);
        RMHelper.applyFontToMenuItem(getApplicationContext(), languageMenuItem);
        iconDrawable = RMHelper.scaleDrawable(getApplicationContext(), iconDrawable);
        iconDrawable.setColorFilter(getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN);
        languageMenuItem.setIcon(iconDrawable);
        languageMenuItem.setOnMenuItemClickListener(item -> {
            Intent launchLangPicker = new Intent(Intent.ACTION_MAIN);
            // This opens the system language settings screen by explicit class name.
            // If that screen is missing or not exported, the error is only logged.
            launchLangPicker.setClassName("com.android.settings", "com.android.settings.LanguageSettings");
            try {
                startActivity(launchLangPicker);
            } catch (ActivityNotFoundException | SecurityException e) {
                e.printStackTrace();
            }
            return false;
        });

        // force icons to appear in the option menu
        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
            Method m;
            try {
                // MenuBuilder's setOptionalIconsVisible is not public. Reflection calls it with
                // true, and any lookup or call failure only leaves the icons hidden.
                m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // super runs after the custom items are added. The explicit true is what keeps the menu
        // shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Method that returns the activities of allowed apps that can share the app link
     *
     * @return .. The list of activities that can be used to display
     */
    private List<ActivityInfo> getAppsWithShareFunctionality() {
        // fetch packages with share functionality
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The query intent matches any app that accepts plain-text ACTION_SEND. The text extra has
        // no effect on which activities match.
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.privacyapp");

        final List<ActivityInfo> packages = new ArrayList<>();
        final List<ResolveInfo> listOfSharablePackages = getPackageManager().queryIntentActivities(shareIntent, 0);
        // Only packages on the constant allowed list are kept, in the order the package manager
        // returns them.
        final List<String> whiteListPackages = Arrays.asList(FirewallConstants.PACKAGES_ALLOWED_TO_SHARE_YETI);
        for (ResolveInfo resInfo : listOfSharablePackages) {
            if (resInfo != null && (whiteListPackages.contains(resInfo.activityInfo.packageName))) {
                boolean isPackageAdded = false;
                // One app can expose several share activities. This inner scan keeps only the
                // first activity seen for each package, so the menu lists each app once.
                for (ActivityInfo activityInfo : packages) {
                    if (activityInfo.packageName != null && activityInfo.packageName.equals(resInfo.activityInfo.packageName)) {
                        isPackageAdded = true;
                        break;
                    }
                }
                if (!isPackageAdded) packages.add(resInfo.activityInfo);
            }
        }

        return packages;
    }

    /**
     * Removing the adapter detaches the pager's fragments before the activity finishes, as done
     * when leaving for settings.
     */
    public void clearViewPagerItems() {
        mHomeScreenViewPager.setAdapter(null);
    }

    /**
     * Re-runs onPageSelected for the saved tab, so the visible fragment gets onResumeFragment on
     * every resume. It then handles extras from notifications or the paywall check.
     */
    @Override
    public void onResume() {
        super.onResume();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String tabLabel = prefs.getString("SELECTED_TAB_PREFERENCE_KEY", HomeScreenSelectedTabPreference.Home.toString());
        boolean isFeatureNotAvailable = TextUtils.equals("Disabled", "Disabled");

        HomeScreenSelectedTabPreference selectedTabPreference = HomeScreenSelectedTabPreference.findByLabel(tabLabel);

        if (selectedTabPreference != null) {
            if (isFeatureNotAvailable) {
                switch (selectedTabPreference) {
                    case Home:
                        // Calls the listener directly because the pager reports no selection
                        // change when the page is already current. The saved-label to index
                        // mapping matches setUpHomeScreenViewPager.
                        mPageChangeListener.onPageSelected(0);
                        break;
                    case Data:
                        mPageChangeListener.onPageSelected(1);
                        break;
                    case Security:
                        mPageChangeListener.onPageSelected(2);
                        break;
                    case LiveView:
                        mPageChangeListener.onPageSelected(3);
                        break;
                }
            } else {
                switch (selectedTabPreference) {
                    case Home:
                        mPageChangeListener.onPageSelected(0);
                        break;
                    case LiveView:
                        mPageChangeListener.onPageSelected(1);
                        break;
                }
            }
        } else {
            mPageChangeListener.onPageSelected(0);
        }
        Intent intent = getIntent();
        Context context = getApplicationContext();
        if (intent != null) {
            boolean isComingFromSystemNotification = intent.getBooleanExtra("NewAppInstallNotification", false);
            if (isComingFromSystemNotification) {
                //clear the notification on the device.
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
                // Opening from the new-app-install notification cancels that notification by its
                // id.
                notificationManagerCompat.cancel(67954);
            } else if (intent.hasExtra("paywall") && "paywallCheckRequired".equals(intent.getStringExtra("paywall"))) {

                // Only intents whose "paywall" extra equals "paywallCheckRequired" reach this
                // check. The check reads the stored device phase.
                final String devicePhaseStatus = prefs.getString("devicePhase", "");
                final boolean isDeviceInFreemium = DevicePhase.FREEMIUM.getKey().equals(devicePhaseStatus);
                boolean isPaywallEnabled = TextUtils.equals("Enabled", "Disabled");

                // Opening the trial-ended screen needs the constant-string flag plus either an
                // activated trial or a freemium phase. In that case this activity finishes and the
                // new screen starts with "MandatePaymentMethod" set to "Required".
                if (isPaywallEnabled && (prefs.getBoolean("isTrialPeriodActivated", false) || isDeviceInFreemium)) {
                    Intent intentToGoToTrialEndedScreen = new Intent(context, TrialEndedActivity.class);
                    intentToGoToTrialEndedScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToGoToTrialEndedScreen.putExtra("MandatePaymentMethod", "Required");
                    startActivity(intentToGoToTrialEndedScreen);
                    finish();
                }
            }
        }
    }

    /**
     * The flag is saved before the prerequisites are checked, so a checked switch stays stored as
     * enabled even when setup is still missing. In that case the setup screen opens and the
     * service drops its foreground state.
     */
    public void onSentinelSwitchChanged(boolean isChecked, Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        applySelectorColorToSentinelSwitch();
        preferences.edit().putBoolean("sentinelEnabled", isChecked).apply();
        if (isChecked) {
            // The service starts only when all three hold: accessibility is on, overlay permission
            // is granted, and usage-stats detection is enabled.
            boolean isServiceOn = AppSentrySystemHelper.isAccessibilitySettingsOn(this);
            boolean isORWPermissionEnabled = Settings.canDrawOverlays(this);
            boolean userHasUsageStatsEnabled = SentinelHelper.isCheckForegroundUsingUsageStatsEnabled(this);
            if (isServiceOn && isORWPermissionEnabled && userHasUsageStatsEnabled) {
                SentinelService.initSentinelService(this);
            } else {
                SentinelService.removeForeground(this, "HomeScreenActivity 1106");
                Intent intentToStartAppSentryHomeActivity = new Intent(getApplicationContext(), AppSentryHomeActivity.class);
                intentToStartAppSentryHomeActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intentToStartAppSentryHomeActivity);
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            }
            // The home tab's progress bar is hidden only when the fragment is attached, which
            // avoids touching a fragment without a host.
            if (homeFragment != null && homeFragment.isAdded()) {
                homeFragment.hideProgressBar();
            }
        } else {
            if (homeFragment != null && homeFragment.isAdded()) {
                homeFragment.hideProgressBar();
            }
            SentinelService.forceStopSentinelService(this, "HomeScreenActivity 1122");
        }
    }

    /**
     * Tints the thumb white and the track by checked state: the warm red when on, grey when off.
     * The same scheme is used for the sentinel switch.
     */
    private void applySelectorColorToSecuritySwitch() {
        mFirewallSwitch.setThumbTintList(getResources().getColorStateList(R.color.white, null));
        mFirewallSwitch.setTrackTintList(mFirewallSwitch.isChecked() ?
                getResources().getColorStateList(R.color.color_redmorph_red_primary_warm, null) :
                getResources().getColorStateList(R.color.live_view_text_warm_grey, null));

    }

    private void applySelectorColorToSentinelSwitch() {
        mSentinelSwitch.setThumbTintList(getResources().getColorStateList(R.color.white, null));
        mSentinelSwitch.setTrackTintList(mSentinelSwitch.isChecked() ? getResources().getColorStateList(R.color.color_redmorph_red_primary_warm, null) :
                getResources().getColorStateList(R.color.live_view_text_warm_grey, null));
    }

    /**
     * Chooses the marker or the crossed-out marker icon from the current GPS provider state. It is
     * re-run when returning from location settings.
     */
    private void applyGlobalLocationImageColor(Context context, ImageView bottomAppBarMenuImageView) {
        boolean isGPSOn = getGPSStatus(context);
        if (isGPSOn) {
            bottomAppBarMenuImageView.setImageResource(R.drawable.ic_map_marker_white_48dp);
        } else {
            bottomAppBarMenuImageView.setImageResource(R.drawable.ic_map_marker_off_white_48dp);
        }
    }

    private void applyBatteryOptImageColor(ImageView bottomAppBarMenuImageView) {
        bottomAppBarMenuImageView.setImageResource(R.drawable.baseline_battery_full_white_48);
    }

    /**
     * Registers for events, component callbacks and preference changes. Each is undone in onStop.
     * The switches are restored before the drawer listener is attached.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        registerComponentCallbacks(this);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // Both restore methods post to the UI thread. The sentinel one also waits for an async
        // permission check before the switch is settled.
        handleDefaultSecuritySwitchControls();
        handleDefaultSentinelSwitchControls();
        mNavigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        unregisterComponentCallbacks(this);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Reloads the blocker for four whitelist or screen keys. The other listed keys match the first
     * condition but trigger nothing. The two enabled flags are mirrored onto their switches.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String name) {
        if ("whitelist_wifi".equals(name) || "screen_wifi".equals(name) || "whitelist_other".equals(name) || "screen_other".equals(name) || "whitelist_roaming".equals(name)
                || "show_user".equals(name) || "show_system".equals(name) || "show_nointernet".equals(name) || "show_disabled".equals(name) || "sort".equals(name) || "imported".equals(name)) {

            if ("whitelist_wifi".equals(name))
                BlockerService.reload("changed whitelist_wifi", this, HomeScreenActivity.class.getSimpleName() + " 1065");
            else if ("screen_wifi".equals(name))
                BlockerService.reload("changed screen_wifi", this, HomeScreenActivity.class.getSimpleName() + " 1067");
            else if ("whitelist_other".equals(name))
                BlockerService.reload("changed whitelist_other", this, HomeScreenActivity.class.getSimpleName() + " 1069");
            else if ("screen_other".equals(name))
                BlockerService.reload("changed screen_other", this, HomeScreenActivity.class.getSimpleName() + " 1071");

        } else if ("blockerEnabled".equalsIgnoreCase(name)) {
            // The switch is updated only when it differs from the flag, which avoids firing
            // onCheckedChanged for a value already shown.
            boolean checkedBlocker = prefs.getBoolean("blockerEnabled", false);
            if (mFirewallSwitch.isChecked() != checkedBlocker) {
                mFirewallSwitch.setChecked(checkedBlocker);
                applySelectorColorToSecuritySwitch();
            }
        } else if ("sentinelEnabled".equalsIgnoreCase(name)) {
            // Only a true value reaches the switch. A false written here leaves the switch as it
            // is, and other code sets it directly.
            boolean enabledSentinel = prefs.getBoolean("sentinelEnabled", false);
            if (enabledSentinel) {
                mSentinelSwitch.setChecked(true);
            }
        }
    }

    /**
     * Restores the firewall switch from the stored flag with the listener detached. This keeps the
     * restore from re-running the VPN prompt and the service commands. The listener is attached
     * again at the end.
     */
    private void handleDefaultSecuritySwitchControls() {
        runOnUiThread(() -> {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(HomeScreenActivity.this);
            mFirewallSwitch.setOnCheckedChangeListener(null);

            boolean isBlockerEnabled = defaultSharedPreferences.getBoolean("blockerEnabled", false);
            if (isBlockerEnabled) {
                mFirewallSwitch.setChecked(true);
            } else {
                mFirewallSwitch.setChecked(false);
            }
            final int androidVersion = android.os.Build.VERSION.SDK_INT;
            mFirewallSwitch.setThumbTintList(getResources().getColorStateList(R.color.white, null));
            mFirewallSwitch.setTrackTintList(mFirewallSwitch.isChecked() ?
                    getResources().getColorStateList(R.color.color_redmorph_red_primary_warm, null) :
                    getResources().getColorStateList(R.color.live_view_text_warm_grey, null));
            mFirewallSwitch.setOnCheckedChangeListener(HomeScreenActivity.this);
        });
    }

    /**
     * Once the async task reports the three prerequisites, the sentinel switch is settled with its
     * listener detached. It turns on only if all three hold and the stored flag is on. Otherwise
     * the flag is forced to false and the service leaves the foreground.
     */
    private void handleDefaultSentinelSwitchControls() {
        runOnUiThread(() -> {
            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(HomeScreenActivity.this);
            AppSentryServiceStatusTask appSentryServiceStatusTask = new AppSentryServiceStatusTask(getApplicationContext(), (isAccessibilityAlive, isORWPermissionEnabled, userHasUsageStatsEnabled) -> {
                mSentinelSwitch.setOnCheckedChangeListener(null);
                boolean isSentinelSwitchOn = defaultSharedPreferences.getBoolean("sentinelEnabled", false);
                // Example: with the flag stored as true but overlay permission revoked, this check
                // fails. The else branch then writes false and unchecks the switch.
                if (isAccessibilityAlive && isORWPermissionEnabled && userHasUsageStatsEnabled && isSentinelSwitchOn) {
                    mSentinelSwitch.setChecked(true);
                    defaultSharedPreferences.edit().putBoolean("sentinelEnabled", true).apply();
                    SentinelService.initSentinelService(HomeScreenActivity.this);
                } else {
                    defaultSharedPreferences.edit().putBoolean("sentinelEnabled", false).apply();
                    SentinelService.removeForeground(HomeScreenActivity.this, "HomeScreenActivity 1106");
                    mSentinelSwitch.setChecked(false);
                    defaultSharedPreferences.edit().putBoolean("sentinelEnabled", false).apply();
                }
                mSentinelSwitch.setThumbTintList(getResources().getColorStateList(R.color.white, null));
                mSentinelSwitch.setTrackTintList(mSentinelSwitch.isChecked() ?
                        getResources().getColorStateList(R.color.color_redmorph_red_primary_warm, null) :
                        getResources().getColorStateList(R.color.live_view_text_warm_grey, null));
                mSentinelSwitch.setOnCheckedChangeListener(HomeScreenActivity.this);
            });
            appSentryServiceStatusTask.execute();
        });
    }

    /**
     * Sets up the ad-id shortcut. The positive slot carries the cancel label and only dismisses
     * the dialog. The action, opening the data menu settings, sits on the negative button.
     */
    private void setupResetAdIdItem(Menu bottomAppBarMenu) {

        int deviceWidth = getResources().getConfiguration().smallestScreenWidthDp;

        ImageView bottomAppBarMenuImageView = bottomAppBarMenu.findItem(R.id.itemResetAdId).getActionView().findViewById(R.id.itemImageView);
        // Padding scales with the smallest width, using integer division: 360 dp gives 12 and 411
        // dp gives 13. On a density-3 screen, 12 becomes (int)(36 + 0.5) = 36 px.
        int imageViewPaddingInDp = (deviceWidth * 12) / 360;
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (imageViewPaddingInDp * scale + 0.5f);
        // Left and right get the converted pixel count. Top and bottom are given the unscaled
        // number directly.
        bottomAppBarMenuImageView.setPadding(dpAsPixels, imageViewPaddingInDp, dpAsPixels, imageViewPaddingInDp);

        bottomAppBarMenu.findItem(R.id.itemResetAdId).getActionView().setOnClickListener(view -> {
                    if (isFinishing()) {
                        return;
                    }
                    AlertDialog.Builder adsIdResetAlertDialog = new AlertDialog.Builder(this);
                    adsIdResetAlertDialog.setTitle(getResources().getText(R.string.reset_ad_id_title));
                    adsIdResetAlertDialog.setMessage(getResources().getText(R.string.reset_ad_id_desc));
                    adsIdResetAlertDialog.setPositiveButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
                    adsIdResetAlertDialog.setNegativeButton(R.string.reset_ad_id_title, (dialog, which) -> {
                        Intent intent = new Intent(this, DataTabMenuSettingsActivity.class);
                        startActivity(intent);
                        dialog.dismiss();
                    });

                    adsIdResetAlertDialog.create().show();
                }
        );
    }

    /**
     * Same dialog pattern as the ad-id item. The action opens the data menu settings with the
     * command "loadSystemApps" as an extra.
     */
    private void setupSystemAppsItem(Menu bottomAppBarMenu) {

        int deviceWidth = getResources().getConfiguration().smallestScreenWidthDp;

        ImageView bottomAppBarMenuImageView = bottomAppBarMenu.findItem(R.id.itemSystemApps).getActionView().findViewById(R.id.itemImageView);
        int imageViewPaddingInDp = (deviceWidth * 12) / 360;
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (imageViewPaddingInDp * scale + 0.5f);
        bottomAppBarMenuImageView.setPadding(dpAsPixels, imageViewPaddingInDp, dpAsPixels, imageViewPaddingInDp);

        bottomAppBarMenu.findItem(R.id.itemSystemApps).getActionView().setOnClickListener(view -> {
                    if (isFinishing()) {
                        return;
                    }
                    AlertDialog.Builder adsIdResetAlertDialog = new AlertDialog.Builder(this);
                    adsIdResetAlertDialog.setTitle(getResources().getText(R.string.monitor_sys_apps_title));
                    adsIdResetAlertDialog.setMessage(getResources().getText(R.string.monitor_sys_apps_desc));
                    adsIdResetAlertDialog.setPositiveButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
                    adsIdResetAlertDialog.setNegativeButton(R.string.monitor_sys_apps_button_label, (dialog, which) -> {
                        Intent intent = new Intent(this, DataTabMenuSettingsActivity.class);
                        intent.putExtra("command", "loadSystemApps");
                        startActivity(intent);
                        dialog.dismiss();
                    });

                    adsIdResetAlertDialog.create().show();
                }
        );
    }

    /**
     * The location item pads only its right and vertical edges, and its icon reflects GPS state. A
     * tap opens location settings for a result so the icon can be refreshed afterward.
     */
    private void setupLocationItem(Menu bottomAppBarMenu) {

        int deviceWidth = getResources().getConfiguration().smallestScreenWidthDp;

        ImageView bottomAppBarMenuImageView = ((FrameLayout) bottomAppBarMenu.findItem(R.id.itemLocation).getActionView()).findViewById(R.id.itemImageView);
        int imageViewPaddingInDp = (deviceWidth * 12) / 360;
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (imageViewPaddingInDp * scale + 0.5f);
        bottomAppBarMenuImageView.setPadding(0, imageViewPaddingInDp, dpAsPixels, imageViewPaddingInDp);

        applyGlobalLocationImageColor(HomeScreenActivity.this, bottomAppBarMenuImageView);
        bottomAppBarMenu.findItem(R.id.itemLocation).getActionView().setOnClickListener(view -> {
                    Intent turnGpsOnIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(turnGpsOnIntent, ENABLE_LOCATION_SERVICE);
                }
        );
    }

    /**
     * The shortcut opens the recent apps screen only when the blocker flag is on and the first
     * global settings row has status ESSENTIAL. Each missing condition shows its own toast.
     */
    private void setupStarAppItem(Menu bottomAppBarMenu) {
        int deviceWidth = getResources().getConfiguration().smallestScreenWidthDp;

        ImageView bottomAppBarMenuImageView = bottomAppBarMenu.findItem(R.id.itemStartApp).getActionView().findViewById(R.id.itemImageView);
        int imageViewPaddingInDp = (deviceWidth * 12) / 360;
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (imageViewPaddingInDp * scale + 0.5f);
        bottomAppBarMenuImageView.setPadding(dpAsPixels, imageViewPaddingInDp, dpAsPixels, imageViewPaddingInDp);

        bottomAppBarMenu.findItem(R.id.itemStartApp).getActionView().setOnClickListener(view -> {
                    try {
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeScreenActivity.this);
                        if (prefs.getBoolean("blockerEnabled", false)) {
                            Dao<UserGlobalDataSaverSettingsEntity, Integer> storedGlobalPreference = DataSaverDatabaseHelper.getHelper(this).getUserGlobalDataSaverSettingsEntityDao();
                            // Takes the first stored row as the global setting and assumes such a
                            // row exists.
                            UserGlobalDataSaverSettingsEntity appliedGlobalSettingsFromDB = storedGlobalPreference.queryBuilder().queryForFirst();
                            boolean isGreenLightAvailable = UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(appliedGlobalSettingsFromDB.getUserGlobalWhiteListSettingStatus());
                            if (isGreenLightAvailable) {
                                startActivity(new Intent(HomeScreenActivity.this, RecentAppsActivity.class));
                            } else {
                                Toast.makeText(this, getText(R.string.green_light_availability_text), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, getText(R.string.firewall_permission_needed_green_light), Toast.LENGTH_LONG).show();
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
        );
    }

    /**
     * The battery item uses the same padding formula and a fixed icon. Its dialog action opens the
     * system battery saver settings.
     */
    private void setupBatterySaverItem(Menu bottomAppBarMenu) {

        int deviceWidth = getResources().getConfiguration().smallestScreenWidthDp;

        ImageView bottomAppBarMenuImageView = ((FrameLayout) bottomAppBarMenu.findItem(R.id.itemBatterySaver).getActionView()).findViewById(R.id.itemImageView);
        int imageViewPaddingInDp = (deviceWidth * 12) / 360;
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (imageViewPaddingInDp * scale + 0.5f);
        bottomAppBarMenuImageView.setPadding(dpAsPixels, imageViewPaddingInDp, dpAsPixels, imageViewPaddingInDp);

        applyBatteryOptImageColor(bottomAppBarMenuImageView);

        bottomAppBarMenu.findItem(R.id.itemBatterySaver).getActionView().setOnClickListener(view -> {
                    if (isFinishing()) {
                        return;
                    }
                    AlertDialog.Builder batteryOptimizationAlertDialog = new AlertDialog.Builder(this);
                    batteryOptimizationAlertDialog.setTitle(getResources().getText(R.string.battery_opt_title));
                    batteryOptimizationAlertDialog.setMessage(getResources().getText(R.string.battery_opt_desc));
                    batteryOptimizationAlertDialog.setPositiveButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
                    batteryOptimizationAlertDialog.setNegativeButton(R.string.battery_opt_button_label, (dialog, which) -> {
                        startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
                        dialog.dismiss();
                    });

                    batteryOptimizationAlertDialog.create().show();
                }
        );
    }

    /**
     * Returns false when the location service is unavailable. "gps" is the provider name checked.
     */
    private boolean getGPSStatus(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled("gps");
    }

    /**
     * Handles service events on the main thread, in posting order. A reboot-required message is
     * acted on only while the gate field allows it. A trial message runs the expiry check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ServiceToFragmentEvent event) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeScreenActivity.this);
        if ("rebootrequiredforvpn".equals(event.message) && rebootHintOccurred) {
            rebootHintOccurred = false;

            // Setting the switch with its listener attached fires onCheckedChanged with false,
            // which sends the turn-off command. The flag is also written as false.
            mFirewallSwitch.setChecked(false);
            showRebootDeviceDialog();
            prefs.edit().putBoolean("blockerEnabled", false).apply();
            prefs.edit().putBoolean("FIRST_LAUNCH", false).apply();
        } else if ("checkTrialExpiredShowPopUp".equals(event.message)) {
            checkTrialExpiredToShowPopup(prefs);
        }
    }

    private void showRebootDeviceDialog() {
        if (isFinishing()) {
            return;
        }
        // The dialog's child views exist only after show inflates the content, so the lookups must
        // follow show.
        AlertDialog reconfigureNetworkInfoDialog = new MaterialAlertDialogBuilder(this).setView(R.layout.dialog_onboarding_completed).create();
        reconfigureNetworkInfoDialog.setCancelable(true);
        reconfigureNetworkInfoDialog.show();
        TextView configInfoDialogTitle = reconfigureNetworkInfoDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView configInfoDialogBodyText = reconfigureNetworkInfoDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button configInfoDialogOkButton = reconfigureNetworkInfoDialog.findViewById(R.id.button_proceed);
        Typeface typefaceMedium = ResourcesCompat.getFont(this, R.font.rubik_medium);
        Typeface typefaceLight = ResourcesCompat.getFont(this, R.font.rubik_light);
        Objects.requireNonNull(configInfoDialogTitle).setTypeface(typefaceMedium);
        Objects.requireNonNull(configInfoDialogBodyText).setTypeface(typefaceLight);
        Objects.requireNonNull(configInfoDialogOkButton).setTypeface(typefaceMedium);
        configInfoDialogOkButton.setText(getString(R.string.home_screen_text_ok));
        configInfoDialogTitle.setText(getResources().getString(R.string.reboot_dialog_title));
        configInfoDialogBodyText.setText(getResources().getString(R.string.rm_msg_vpn_reboot_hint));

        configInfoDialogOkButton.setOnClickListener(
                (featureAccessPolicyInfoDialogOkButtonView -> {
                    // Reopening the gate here lets a later reboot event show the dialog again.
                    rebootHintOccurred = true;
                    reconfigureNetworkInfoDialog.dismiss();
                })
        );
    }

    private void shareRedmorphWithPackage(String packageName) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // Targets the chosen package directly, so no chooser is shown. If the package has no
            // matching activity, the exception is only logged.
            shareIntent.setPackage(packageName);
            String appName = getResources().getString(R.string.share_app_text);
            shareIntent.putExtra(Intent.EXTRA_TEXT, appName + "\n" + "https://play.google.com/store/apps/details?id=com.example.privacyapp");
            startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppProfileServiceToUIControllersEvent event) {
        if (getApplicationContext() == null) return;
        if ("applyingProfileCompleted".equals(event.message)) {
        } else if ("applyingProfileStarted".equals(event.message)) {
        }
    }

    /**
     * param {ReleaseResourcesEvent} event
     * description Finishes the activity when asked to release UI resources.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ReleaseResourcesEvent event) {
        if (event != null && "gotohometabtoreleaseuires".equals(event.message)) {
            finish();
        }
    }

    /**
     * Runs the expiry popup at most once per install. ACTION_EXPIRED is set before the phase is
     * checked, so a non-freemium or not-yet-expired state still uses up the one chance.
     */
    private void checkTrialExpiredToShowPopup(SharedPreferences preferences) {
        boolean isDeviceInTrial;
        boolean isDeviceInFreemium;
        isDeviceInTrial = Utils.isDeviceSubscribed(getApplicationContext());
        if (!isDeviceInTrial) {
            String phase = preferences.getString("devicePhase", "");
            String trialStatus = preferences.getString("trialStatus", "");
            if (!preferences.getBoolean("ACTIVATION_EXPIRED", false)) {
                preferences.edit().putBoolean("ACTIVATION_EXPIRED", true).apply();
                isDeviceInFreemium = DevicePhase.FREEMIUM.getKey().equalsIgnoreCase(phase);
                // The popup needs both a freemium phase and an "expired" trial status, compared
                // case-insensitively.
                if (isDeviceInFreemium && (TrialStatus.EXPIRED.toString().equalsIgnoreCase(trialStatus))) {
                    startActivity(new Intent(getApplicationContext(), TrialExpiredActivity.class));
                    boolean isSentinelEnabled = preferences.getBoolean("sentinelEnabled", false);
                    if (isSentinelEnabled) {
                        preferences.edit().putBoolean("sentinelEnabled", false).apply();
                        // Runs with the switch listener attached, so it re-enters onCheckedChanged
                        // with false and takes the unsubscribed branch there.
                        mSentinelSwitch.setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * Lets other code, such as the fragments, open the drawer from outside.
     */
    public void openNavigationDrawer() {
        if (mDrawerLayout != null)
            mDrawerLayout.openDrawer(GravityCompat.START, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Returns true for every item. Share and language clicks reach here after their own
        // listeners return false.
        return true;
    }

    /**
     * Holds the pages and titles in two parallel lists that addFragment fills in step. Each page's
     * position is its index in both lists.
     */
    public class HomeScreenPagerAdapter extends FragmentPagerAdapter {

        public final ArrayList<Fragment> homeScreenFragments = new ArrayList<>();
        public final ArrayList<String> homeScreenFragmentsTitles = new ArrayList<>();

        /**
         * With this behavior, only the current page reaches the resumed state. The others stay
         * started.
         */
        public HomeScreenPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void addFragment(Fragment fragment, String title) {
            homeScreenFragments.add(fragment);
            homeScreenFragmentsTitles.add(title);
        }

        @Override
        public int getCount() {
            return homeScreenFragments.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return homeScreenFragments.get(position);
        }

        /**
         * After recreation, the fragment manager may return a restored fragment instead of the one
         * first added. Writing it back into the list and the activity fields keeps later calls
         * pointed at the attached instance.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            homeScreenFragments.set(position, fragment);
            if (fragment instanceof HomeTabFragment) {
                homeFragment = (HomeTabFragment) fragment;
            } else if (fragment instanceof DataTabFragment) {
                dataTabFragment = (DataTabFragment) fragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return homeScreenFragmentsTitles.get(position);
        }

    }

    /**
     * Saves the selected page as a tab label and tells that page's fragment it has been resumed.
     * The activity also calls it directly from onResume.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        public final HomeScreenPagerAdapter homeScreenPagerAdapter;

        public PageChangeListener(HomeScreenPagerAdapter homeScreenPagerAdapter) {
            this.homeScreenPagerAdapter = homeScreenPagerAdapter;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HomeScreenActivity.this);

            // Uses the same constant-string flag as the pager setup. For example, position 2
            // stores Security only in the four-page layout; in the two-page layout, positions
            // above 1 store nothing.
            boolean isFeatureNotAvailable = TextUtils.equals("Disabled", "Disabled");
            if (isFeatureNotAvailable) {
                switch (position) {
                    case 0:
                        preferences.edit().putString("SELECTED_TAB_PREFERENCE_KEY", HomeScreenSelectedTabPreference.Home.toString()).apply();
                        bottomAppBar.performShow();
                        break;
                    case 1:
                        preferences.edit().putString("SELECTED_TAB_PREFERENCE_KEY", HomeScreenSelectedTabPreference.Data.toString()).apply();
                        break;
                    case 2:
                        preferences.edit().putString("SELECTED_TAB_PREFERENCE_KEY", HomeScreenSelectedTabPreference.Security.toString()).apply();
                        break;
                    case 3:
                        preferences.edit().putString("SELECTED_TAB_PREFERENCE_KEY", HomeScreenSelectedTabPreference.LiveView.toString()).apply();
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        preferences.edit().putString("SELECTED_TAB_PREFERENCE_KEY", HomeScreenSelectedTabPreference.Home.toString()).apply();
                        bottomAppBar.performShow();
                        break;
                    case 1:
                        preferences.edit().putString("SELECTED_TAB_PREFERENCE_KEY", HomeScreenSelectedTabPreference.LiveView.toString()).apply();
                        break;
                }
            }

            // Every page fragment must implement FragmentLifeCycle; otherwise this cast throws.
            // The keyboard is hidden first.
            RedmorphUtils.hideKeyboard(HomeScreenActivity.this);
            ((FragmentLifeCycle) homeScreenPagerAdapter.getItem(position)).onResumeFragment(HomeScreenActivity.this);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Handles the refresh message on the main looper and ignores all messages once the activity is
     * finishing.
     */
    public final class HomeScreenHandler extends Handler {

        public HomeScreenHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {

            if (isFinishing()) {
                return;
            }

            // Each fragment is refreshed only when attached. The home tab also hides its progress
            // bar, and the data tab publishes changes using this activity as context.
            if (msg.what == UPDATE_HOME_FRAGMENT_MSG_ID) {
                if (null != homeFragment && homeFragment.isAdded()) {
                    homeFragment.updateHomeTabView();
                    homeFragment.hideProgressBar();
                }
                if (null != dataTabFragment && dataTabFragment.isAdded()) {
                    dataTabFragment.publishChanges(HomeScreenActivity.this);
                }
            }
        }

        /**
         * Sends an empty message with the given code, which is the whole message the handler
         * needs.
         */
        public void queue(int messageId) {
            sendEmptyMessage(messageId);
        }
    }

}
