/*
 * Tests the home screen: the protection switch's commands to BlockerService, the drawer and
 * bottom-bar items, the stored tab and theme, and the share menu. Each test opens a fresh
 * HomeScreenActivity after setUp has readied WorkManager and marked the first launch done.
 * Robolectric's queues hand out each started intent once, so each check reads what the previous
 * action started, and the order of actions matters. Dialogs are answered before the intent they
 * lead to is read.
 */
package com.quavitec.privacy.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;
import com.quavitec.privacy.R;
import com.quavitec.privacy.TestHost;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.HomeScreenIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test gets a fresh WorkManager, set up before any screen is created.
        TestHost.initWorkManager(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the flag is stored before the first openHome.
        prefs.edit().putBoolean("FIRST_LAUNCH", false).commit();
    }

    static HomeScreenActivity openHome() {
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // Runs what the screen posted while starting, such as its first BlockerService command.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The last command sent to BlockerService, draining the started services. */
    private String lastBlockerCommand() {
        String command = null;
        // Drains every started service and keeps the last BlockerService command. The result is
        // null when there was none, and "null" when the intent has no Command extra.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (BlockerService.class.getName().equals(i.getComponent().getClassName())) {
                command = String.valueOf(i.getSerializableExtra("Command"));
            }
        }
        return command;
    }

    @Test
    public void protectionSwitchStartsAndStopsTheBlocker() {
        HomeScreenActivity home = openHome();
        // With blockerEnabled unset, the screen opens by sending stop.
        assertEquals("stop", lastBlockerCommand());

        home.mFirewallSwitch.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(prefs.getBoolean("blockerEnabled", false));
        // the user approves the VPN consent dialog
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("start", lastBlockerCommand());

        home.mFirewallSwitch.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(false, prefs.getBoolean("blockerEnabled", true));
        // lastBlockerCommand has already drained the earlier services, so the next one is the
        // intent service that switching off started.
        Intent off = shadowOf(app).getNextStartedService();
        assertEquals(HomeScreenIntentService.class.getName(), off.getComponent().getClassName());
        // Robolectric does not run IntentService work by itself, so onHandleIntent is called on a
        // created service with the same intent.
        Robolectric.buildService(HomeScreenIntentService.class, off).create().get().onHandleIntent(off);
        assertEquals("stop", lastBlockerCommand());
        assertEquals("NO", prefs.getString("PROTECTION_LEVEL", ""));
    }

    private static Intent startedBy(Activity activity, int drawerItem) {
        ((HomeScreenActivity) activity).mNavigationView.getMenu().performIdentifierAction(drawerItem, 0);
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void drawerItemsOpenTheirScreensAndLinks() throws Exception {
        HomeScreenActivity home = openHome();
        assertEquals(AboutAppActivity.class.getName(), startedBy(home, R.id.menu_nav_about_app).getComponent().getClassName());
        assertEquals("https://app.example/privacyPolicy.html", startedBy(home, R.id.menu_nav_privacy_policy).getDataString());
        assertEquals("https://app.example/termsAndConditions.html", startedBy(home, R.id.menu_nav_terms_conditions).getDataString());
        assertEquals(Intent.ACTION_VIEW, startedBy(home, R.id.menu_nav_help).getAction());
        // Contact us starts a chooser, so the mail intent is its EXTRA_INTENT.
        Intent mail = startedBy(home, R.id.menu_nav_contact_us).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(app.getString(R.string.mail_subject_text_homescreen), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // premium items send an unpaid user to the upgrade screen
        Intent geo = startedBy(home, R.id.menu_geoLocation);
        assertEquals(TrialEndedActivity.class.getName(), geo.getComponent().getClassName());
        assertTrue(geo.getBooleanExtra("isTrialPeriodEnded", false));
        assertEquals(TrialEndedActivity.class.getName(), startedBy(home, R.id.menu_nav_antiMalware).getComponent().getClassName());
        // reset data asks first, then clears
        startedBy(home, R.id.menu_nav_reset_data);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Clearing finishes off the main thread, so the flag is polled for up to 50 rounds of 50
        // ms, 2.5 seconds in all.
        for (int i = 0; i < 50 && !prefs.getBoolean("clearCacheIsCompleted", false); i++) Thread.sleep(50);
        assertTrue(prefs.getBoolean("clearCacheIsCompleted", false));
        // scan now: the home tab starts the profile scan that discards the user's changes
        startedBy(home, R.id.menu_nav_scan_now);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent scan = shadowOf(home).getNextStartedActivity();
        assertEquals(ApplyProfileWithAnimationActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("resetAndApplyProfileDiscardUserChanges", scan.getStringExtra("command"));
        // Back with the drawer open only closes the drawer
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        // settings replaces the home screen
        assertEquals(FreemiumMySettingsActivity.class.getName(), startedBy(home, R.id.menu_nav_settings).getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void selectedTabIsStoredAndRestored() {
        HomeScreenActivity home = openHome();
        // Tab index 2 is the third of four tabs. It is stored by its name, Security, and restored
        // by its index.
        home.mHomeScreenTabLayout.getTabAt(2).select();
        shadowOf(getMainLooper()).idle();
        assertEquals("Security", prefs.getString("SELECTED_TAB_PREFERENCE_KEY", ""));
        assertEquals(4, home.mHomeScreenTabLayout.getTabCount());
        // openHome builds a new activity, which reads the stored tab while it starts.
        assertEquals(2, openHome().mHomeScreenViewPager.getCurrentItem());
    }

    private static Activity clickBottomItem(HomeScreenActivity home, int item) {
        home.bottomAppBar.getMenu().findItem(item).getActionView().performClick();
        shadowOf(getMainLooper()).idle();
        return home;
    }

    @Test
    public void bottomBarItemsOpenTheirScreens() {
        HomeScreenActivity home = openHome();
        clickBottomItem(home, R.id.itemSystemApps);
        // Each of these dialogs still leads to its screen when answered with the negative button.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Intent systemApps = shadowOf(home).getNextStartedActivity();
        assertEquals(DataTabMenuSettingsActivity.class.getName(), systemApps.getComponent().getClassName());
        assertEquals("loadSystemApps", systemApps.getStringExtra("command"));
        clickBottomItem(home, R.id.itemResetAdId);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(DataTabMenuSettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        clickBottomItem(home, R.id.itemBatterySaver);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        clickBottomItem(home, R.id.itemLocation);
        // Location opens its settings without a dialog.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        // green light needs the firewall on
        clickBottomItem(home, R.id.itemStartApp);
        // With blockerEnabled false the item starts nothing; after true is stored, it opens
        // RecentAppsActivity.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        prefs.edit().putBoolean("blockerEnabled", true).commit();
        clickBottomItem(home, R.id.itemStartApp);
        assertEquals(RecentAppsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedThemeColoursTheHomeScreen() {
        int warm = app.getColor(R.color.color_redmorph_red_primary_warm);
        int cool = app.getColor(R.color.color_redmorph_cyan_primary_cool);
        // With no stored theme the toolbar gets the warm colour. Each openHome reads
        // GLOBAL_APP_THEME again, so storing Cool switches it.
        assertEquals(warm, ((ColorDrawable) openHome().findViewById(R.id.toolbar).getBackground()).getColor());
        prefs.edit().putString("GLOBAL_APP_THEME", "Cool").commit();
        assertEquals(cool, ((ColorDrawable) openHome().findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void shareMenuSharesTheStoreLinkWithAnAllowedApp() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo whatsapp = new ResolveInfo();
        whatsapp.activityInfo = new ActivityInfo();
        whatsapp.activityInfo.packageName = "com.whatsapp";
        whatsapp.activityInfo.name = "com.whatsapp.Share";
        // The package manager must resolve a plain-text ACTION_SEND to this package before the
        // screen opens, so the share submenu can offer it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, whatsapp);
        HomeScreenActivity home = openHome();
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // Item 0 of the toolbar menu holds the share submenu, and the submenu item with id 0 is
        // the one picked.
        menu.getItem(0).getSubMenu().performIdentifierAction(0, 0);
        Intent shared = shadowOf(home).getNextStartedActivity();
        assertEquals("com.whatsapp", shared.getPackage());
        // The shared text carries the store listing link built for the app's package.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id="));
    }
}
