/*
 * Robolectric tests that drive the home screen's Home, Data, Security and LiveView tabs through
 * their real views and check what each tap leaves behind: shared preferences, data-saver database
 * rows, access rows, or the next activity started. Each test picks a tab by storing the
 * selected-tab preference before building HomeScreenActivity in openTab, then clicks views and
 * drains the main looper with idle, plus TestHost.runQueuedJobs where a tap queues background
 * work. Most tests tap a paid feature first on an unpaid device, expect TrialEndedActivity and no
 * change, then call storePaidActivation and repeat the tap. The public static helpers installApp,
 * rowWithText, PKG and UID can be used by other tests.
 */
package com.quavitec.privacy.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.quavitec.privacy.BlockerRecords;
import com.quavitec.privacy.R;
import com.quavitec.privacy.StartRunner;
import com.quavitec.privacy.activities.SecurityDetailActivity;
import com.quavitec.privacy.TestHost;
import com.quavitec.privacy.activities.ChecklistActivity;
import com.quavitec.privacy.activities.HomeHelpActivity;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.activities.Top5AppsActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.activities.VipAccessActivity;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.blocker.Packet;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.quavitec.privacy.TestHost.await;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * The application and its default preferences are taken again in setUp before every test, so
     * no test sees another test's objects.
     */
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Called before any activity exists, so the jobs that taps queue can later be drained by
        // TestHost.runQueuedJobs.
        TestHost.initWorkManager(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the flag is stored before any activity reads it.
        prefs.edit().putBoolean("FIRST_LAUNCH", false).commit();
    }

    private HomeScreenActivity openTab(String tab) {
        // The tab is chosen only through this stored preference, so it must be committed before
        // the activity is built; setup runs create, start and resume, and idle then runs the work
        // those steps posted.
        prefs.edit().putString("SELECTED_TAB_PREFERENCE_KEY", tab).commit();
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Robolectric's main looper holds posted tasks until told to run them; this runs every
        // task due now, such as UI updates and dialog shows that follow a click.
        shadowOf(getMainLooper()).idle();
    }

    /** Stores the activation attributes of a paid device, as the activation path does. */
    private void storePaidActivation() {
        // The end date is now plus 86,400,000 ms, one day ahead, so together with the PREMIUM
        // phase the device counts as paid for the rest of the test.
        prefs.edit().putString("devicePhase", "PREMIUM")
                .putLong("SubscriptionEndDate", System.currentTimeMillis() + 86_400_000L).commit();
    }

    private UserGlobalWhiteListSettingStatus storedMode() throws Exception {
        // Reads the first row of the global data-saver settings table; ORMLite's queryForFirst
        // returns null when the table is empty, so this needs a row to exist.
        return DataSaverDatabaseHelper.getHelper(app).getUserGlobalDataSaverSettingsEntityDao()
                .queryBuilder().queryForFirst().getUserGlobalWhiteListSettingStatus();
    }

    /**
     * The order matters: idle lets the click's posted work queue its job, runQueuedJobs applies
     * it, and the second idle runs the UI updates the job posts back, such as hiding the progress
     * bar.
     */
    private void clickAndRunJobs(View view) throws Exception {
        view.performClick();
        idle();
        TestHost.runQueuedJobs();
        idle();
    }

    @Test
    public void homeTabDataSaverModesAreAppliedByTheFirewallJob() throws Exception {
        HomeScreenActivity home = openTab("Home");
        HomeTabFragment tab = home.homeFragment;

        // After the OFF job completes, the progress bar must be gone and the description must show
        // the off-mode text.
        clickAndRunJobs(tab.mOffModeRadioButton);
        assertEquals(UserGlobalWhiteListSettingStatus.OFF, storedMode());
        assertEquals(View.GONE, tab.mApplyingChangeProgressBar.getVisibility());
        assertEquals(app.getString(R.string.home_tab_mode_off_desc), tab.mDataSaverModeDescView.getText().toString());

        clickAndRunJobs(tab.mEssentialModeRadioButton);
        assertEquals(UserGlobalWhiteListSettingStatus.ESSENTIAL, storedMode());
        assertTrue(tab.mEssentialModeRadioButton.isChecked());

        // MAX is a paid feature
        clickAndRunJobs(tab.mMaxModeRadioButton);
        // The unpaid MAX tap starts TrialEndedActivity and leaves both the stored mode and the
        // checked button at ESSENTIAL, so the radio selection is rolled back.
        assertEquals(TrialEndedActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(UserGlobalWhiteListSettingStatus.ESSENTIAL, storedMode());
        assertTrue(tab.mEssentialModeRadioButton.isChecked());

        // With a paid activation and the blocker enabled, MAX is stored and also sets
        // GLOBAL_BLOCK_INTERNET.
        storePaidActivation();
        prefs.edit().putBoolean("blockerEnabled", true).commit();
        clickAndRunJobs(tab.mMaxModeRadioButton);
        assertEquals(UserGlobalWhiteListSettingStatus.MAX, storedMode());
        assertTrue(prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false));
        assertTrue(tab.mMaxModeRadioButton.isChecked());
    }

    @Test
    public void homeTabOpensVipAccessAndItsLinks() throws Exception {
        HomeScreenActivity home = openTab("Home");
        View view = home.homeFragment.getView();
        view.findViewById(R.id.relativeLayout_homeVipAccess).performClick();
        assertEquals(VipAccessActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Opening VIP access stores the mode in force under previousNonVipMode; in this test it is
        // ESSENTIAL.
        assertEquals("ESSENTIAL", prefs.getString("previousNonVipMode", ""));
        view.findViewById(R.id.text_homeTop5Apps).performClick();
        assertEquals(Top5AppsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        view.findViewById(R.id.text_homeChecklist).performClick();
        assertEquals(ChecklistActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(512, 0);
        // The menu action performed just above starts the help activity.
        assertEquals(HomeHelpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The same package and uid appear in the preference keys checked below, for example
     * APP_BLOCK_INTERNET_10123.
     */
    public static final String PKG = "com.example.browser";
    public static final int UID = 10123;

    /** Installs one user app with internet access, as the package manager would list it. */
    public static void installApp(Application app) {
        // The app is given only the internet permission.
        BlockerRecords.installApp(PKG, UID, "Browser", "android.permission.INTERNET");
        // Clearing the rule cache makes the next rule list include the package just installed.
        Rule.clearCache(app);
    }

    /** The row of the list that shows the given text. */
    public static View rowWithText(RecyclerView list, String text) throws InterruptedException {
        // A one-element array lets the lambda hand the row back, since a lambda can capture only
        // effectively final locals.
        View[] row = new View[1];
        await(() -> {
            // Each pass measures and lays out the list at a fixed 1080 by 2000 pixels, because
            // RecyclerView binds its child rows only during layout; only rows that fit in that
            // height can be found.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 2000);
            // Every attached child is searched and the last match wins; the check returns true
            // once any row holds the text.
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collectTexts(list.getChildAt(i), texts);
                if (texts.contains(text)) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        // The row is a live view that the adapter may rebind after a data change, which is why
        // tests fetch it again after a tap that changes the list.
        return row[0];
    }

    private static void collectTexts(View view, List<String> texts) {
        // Collects the text of every TextView in the subtree depth-first, so a label nested in
        // layouts is still found.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    @Test
    public void dataTabBlocksAnAppOnWifiAndMobileBehindTheLicenceGate() throws Exception {
        installApp(app);
        HomeScreenActivity home = openTab("Data");
        RecyclerView list = home.dataTabFragment.getView().findViewById(R.id.recyclerView_appsList);
        View row = rowWithText(list, "Browser");

        row.findViewById(R.id.image_wifiInternet).performClick();
        // The upgrade screen is started from the application context here, so it is read from the
        // application's shadow rather than the activity's.
        Intent upgrade = shadowOf(app).getNextStartedActivity();
        assertEquals(TrialEndedActivity.class.getName(), upgrade.getComponent().getClassName());
        // The unpaid tap stores nothing under the package in user_wifi.
        assertFalse(app.getSharedPreferences("user_wifi", 0).contains(PKG));

        storePaidActivation();
        row.findViewById(R.id.image_wifiInternet).performClick();
        // A paid tap writes true under the package in both user_wifi and wifi.
        assertTrue(app.getSharedPreferences("user_wifi", 0).getBoolean(PKG, false));
        assertTrue(app.getSharedPreferences("wifi", 0).getBoolean(PKG, false));
        // With only Wi-Fi blocked the app-wide block flag stays false; once mobile is blocked too,
        // below, it becomes true.
        assertFalse(prefs.getBoolean("APP_BLOCK_INTERNET_" + UID, true));
        // The row is looked up again because the Wi-Fi change may have rebound the list's rows.
        row = rowWithText(list, "Browser");
        row.findViewById(R.id.image_mobileInternet).performClick();
        assertTrue(app.getSharedPreferences("user_other", 0).getBoolean(PKG, false));
        assertTrue(prefs.getBoolean("APP_BLOCK_INTERNET_" + UID, false));
    }

    @Test
    public void dataTabBackgroundWhitelistPerAppAndForAllApps() throws Exception {
        installApp(app);
        storePaidActivation();
        prefs.edit().putBoolean("blockerEnabled", true).commit();
        HomeScreenActivity home = openTab("Data");
        RecyclerView list = home.dataTabFragment.getView().findViewById(R.id.recyclerView_appsList);
        // the first tap records the app as not whitelisted, the second whitelists it
        rowWithText(list, "Browser").findViewById(R.id.image_toggleWhiteListImage).performClick();
        rowWithText(list, "Browser").findViewById(R.id.image_toggleWhiteListImage).performClick();
        // Reads the app's own data-saver row by package name to see the status that the second tap
        // left.
        UserDataSaverPreferencesEntity entity = DataSaverDatabaseHelper.getHelper(app).getUserDataSaverPreferencesEntityDao()
                .queryBuilder().where().eq("packageName", PKG).queryForFirst();
        assertEquals(UserDataSaverRuleStatus.WHITELISTED_BY_USER, entity.getUserDataSaverRuleStatus());

        home.dataTabFragment.getView().findViewById(R.id.image_globalWhiteList).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioRealButtonGroup group = dialog.findViewById(R.id.segmentedButton_controlBackgroundConnections);
        // The first segment of the background-connections control is chosen and confirmed; the job
        // it queues stores markAsWhitelist for all apps.
        group.getButtons().get(0).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TestHost.runQueuedJobs();
        assertEquals("markAsWhitelist", prefs.getString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", ""));
    }

    @Test
    public void dataTabGlobalBlockTurnsAllInternetOffBehindTheLicenceGate() throws Exception {
        HomeScreenActivity home = openTab("Data");
        View globalBlock = home.dataTabFragment.getView().findViewById(R.id.image_globalBlockInternet);
        globalBlock.performClick();
        assertEquals(TrialEndedActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        storePaidActivation();
        prefs.edit().putBoolean("blockerEnabled", true).commit();
        globalBlock.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioRealButtonGroup group = dialog.findViewById(R.id.segmentedButton_blockAllInternet);
        // With global blocking off, the dialog opens on segment 0; choosing segment 1 and
        // confirming turns it on once the queued job has run.
        assertEquals(0, group.getPosition());
        group.getButtons().get(1).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TestHost.runQueuedJobs();
        assertTrue(prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false));
    }

    private SecurityTabFragment securityTab(HomeScreenActivity home) {
        // The Security tab is found by type among the activity's fragments; get throws if no such
        // fragment was added.
        return (SecurityTabFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SecurityTabFragment).findFirst().get();
    }

    @Test
    public void securityTabChangesTheGlobalProtectionLevelBehindTheLicenceGate() throws Exception {
        HomeScreenActivity home = openTab("Security");
        View level = securityTab(home).getView().findViewById(R.id.image_globalProtection);
        level.performClick();
        assertEquals(TrialEndedActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        storePaidActivation();
        // STANDARD is stored first so the dialog's preselected position can be checked against it.
        prefs.edit().putBoolean("blockerEnabled", true).putString("PROTECTION_LEVEL", "STANDARD").commit();
        level.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioRealButtonGroup group = dialog.findViewById(R.id.radioGroup_protectionLevel);
        // STANDARD shows as position 1; choosing position 2 stores ADVANCED as both the current
        // and the last global level, with no job to run.
        assertEquals(1, group.getPosition());
        group.getButtons().get(2).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("ADVANCED", prefs.getString("PROTECTION_LEVEL", ""));
        assertEquals("ADVANCED", prefs.getString("LAST_GLOBAL_PROTECTION_LEVEL", ""));
    }

    @Test
    public void securityTabSearchFiltersTheAppsAndARowOpensTheAppDetail() throws Exception {
        installApp(app);
        HomeScreenActivity home = openTab("Security");
        RecyclerView list = securityTab(home).getView().findViewById(R.id.recyclerView_appsList);
        rowWithText(list, "Browser");
        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_action_search).getActionView();
        // A query matching nothing empties the adapter, and brow leaves exactly one item; await
        // waits for the filtering to finish.
        search.setQuery("nothing like it", false);
        await(() -> list.getAdapter().getItemCount() == 0);
        search.setQuery("brow", false);
        await(() -> list.getAdapter().getItemCount() == 1);

        rowWithText(list, "Browser").performClick();
        // The captured intent is used to build the detail activity, so the detail screen gets the
        // same extras the row click put in it.
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(SecurityDetailActivity.class.getName(), detail.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(SecurityDetailActivity.class, detail).setup().get();
        idle();
        assertTrue(StartRunner.visibleTexts(shown).contains("Browser"));
    }

    /**
     * Records one allowed IPv4 TCP connection, protocol 6, from the test app to tracker.example on
     * port 443, before the tab opens so the first load of the list includes it; the activity is
     * passed back through the array because the method returns the fragment.
     */
    private LiveViewFragment liveViewWithOneConnection(HomeScreenActivity[] home) {
        installApp(app);
        Packet packet = new Packet();
        packet.time = System.currentTimeMillis();
        packet.version = 4;
        packet.protocol = 6;
        packet.daddr = "tracker.example";
        packet.dport = 443;
        packet.uid = UID;
        packet.allowed = true;
        DatabaseHelper.getInstance(app).updateAccess(packet, null, PKG);
        home[0] = openTab("LiveView");
        return (LiveViewFragment) home[0].getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LiveViewFragment).findFirst().get();
    }

    @Test
    public void liveViewListsConnectionsAndBlocksADomainForAnApp() throws Exception {
        HomeScreenActivity[] home = new HomeScreenActivity[1];
        LiveViewFragment liveView = liveViewWithOneConnection(home);
        View row = rowWithText(liveView.mLiveViewList, "tracker.example");
        row.performClick();
        assertEquals(TrialEndedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        storePaidActivation();
        row.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An allowed connection opens the dialog on segment 0, and tapping allow again keeps
        // allowed at 1 in the newest access row.
        assertEquals(0, ((RadioRealButtonGroup) dialog.findViewById(R.id.segmentedButton_urlStatus)).getPosition());
        dialog.findViewById(R.id.rb_allow).performClick(); // the state it has: nothing changes
        idle();
        try (Cursor access = DatabaseHelper.getInstance(app).getAccessByDescTime()) {
            assertTrue(access.moveToFirst());
            assertEquals(1, access.getInt(access.getColumnIndex("allowed")));
        }
        row.performClick();
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tapping block sets allowed to 0 in the newest access row and switches the app's
        // protection level to CUSTOM.
        dialog.findViewById(R.id.rb_block).performClick();
        idle();
        try (Cursor access = DatabaseHelper.getInstance(app).getAccessByDescTime()) {
            assertTrue(access.moveToFirst());
            assertEquals(0, access.getInt(access.getColumnIndex("allowed")));
        }
        assertEquals("CUSTOM", prefs.getString("APP_PROTECTION_LEVEL_" + UID, ""));
    }

    @Test
    public void liveViewGraphShowsAppsAndTheirHostsFilteredByAppAndByDuration() throws Exception {
        installApp(app);
        HomeScreenActivity[] home = {openTab("LiveView")};
        LiveViewFragment liveView = (LiveViewFragment) home[0].getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LiveViewFragment).findFirst().get();
        // The graphical view is a paid feature, so the unpaid tap only starts the upgrade screen.
        View graphical = liveView.getView().findViewById(R.id.radioBtn_graphicalRep);
        graphical.performClick();
        assertEquals(TrialEndedActivity.class.getName(), shadowOf(home[0]).getNextStartedActivity().getComponent().getClassName());

        storePaidActivation();
        graphical.performClick();
        idle();
        // With no access records yet, the filter menu item shows and the empty-graph layout
        // replaces the graph.
        assertTrue(liveView.mFilter.isVisible());
        assertEquals("no records", View.VISIBLE, liveView.mNoSpyderwebDataLayout.getVisibility());
        assertEquals(View.GONE, liveView.mSpyderwebGraphView.getVisibility());

        BlockerRecords.installApp("com.example.mail", 10124, "Mail");
        BlockerRecords.access(UID, PKG, "tracker.example", false, 1);
        BlockerRecords.access(10124, "com.example.mail", "mail.example.com", true, 1);
        BlockerRecords.access(1000, "system.system", "time.example", true, 1); // sorts last, not drawn
        openGraphFilter(home[0], liveView.mFilterByAppsTitleView);
        rowWithText(liveView.mGraphFilterRecyclerView, app.getString(R.string.recent_5_apps)).performClick();
        assertEquals(View.GONE, liveView.mNoSpyderwebDataLayout.getVisibility());
        assertEquals(View.VISIBLE, liveView.mSpyderwebGraphView.getVisibility());
        // Blocked hosts are drawn with a Blocked- prefix, and the system uid entry is left out.
        assertEquals("Browser=[\"Blocked-tracker.example\"] Mail=[\"mail.example.com\"]", graph(liveView));

        openGraphFilter(home[0], liveView.mFilterByAppsTitleView);
        rowWithText(liveView.mGraphFilterRecyclerView, "Browser").performClick();
        // Choosing one app stores its package and switches to filtering by app.
        assertEquals(PKG, liveView.mShowSpyderWebForPackage);
        assertTrue(liveView.mIsGraphFilteredByApps);
        assertEquals("Browser=[\"Blocked-tracker.example\"]", graph(liveView));

        openGraphFilter(home[0], liveView.mFilterByDurationTitleView);
        rowWithText(liveView.mGraphFilterRecyclerView, app.getString(R.string.filter_2_hours)).performClick();
        // The two-hour choice stores 120, so the value is in minutes; it also turns filtering by
        // app off, and both Browser and Mail come back.
        assertEquals(120, liveView.mFilterGraphBasedOnTime);
        assertFalse(liveView.mIsGraphFilteredByApps);
        assertEquals(2, liveView.mSpyderwebGraphView.getGraphData().getJSONArray("domainList").length());

        BlockerRecords.access(10124, "com.example.mail", "calendar.example.com", true, 1);
        openGraphFilter(home[0], liveView.mRefreshDataTitleView);
        // Refreshing reloads the graph so the host recorded after the last load appears, and the
        // filter panel is hidden afterwards.
        assertTrue(graph(liveView), graph(liveView).contains("calendar.example.com"));
        assertEquals(View.INVISIBLE, liveView.mGraphFilterSettingsScrollView.getVisibility());

        openGraphFilter(home[0], liveView.mResetDataTitleView);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("after reset", View.VISIBLE, liveView.mNoSpyderwebDataLayout.getVisibility());
        assertEquals(View.GONE, liveView.mSpyderwebGraphView.getVisibility());

        liveView.getView().findViewById(R.id.radioBtn_textualRep).performClick();
        assertEquals(View.GONE, liveView.mSpyderwebGraphView.getVisibility());
        // Back in the text view, the graph stays hidden and the empty live-view layout shows until
        // a new access is recorded.
        await(() -> liveView.mNoLiveViewDataLayout.getVisibility() == View.VISIBLE);
        BlockerRecords.access(UID, PKG, "news.example", true, 1);
        rowWithText(liveView.mLiveViewList, "news.example");
    }

    /** The toolbar's filter menu, then its item with this title. */
    private static void openGraphFilter(HomeScreenActivity home, TextView title) {
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_action_filter, 0);
        // Runs the work the menu action posted so the filter panel is showing before its title is
        // clicked.
        idle();
        title.performClick();
    }

    /** "app=[its addresses]" of each app node the graph view draws. */
    private static String graph(LiveViewFragment liveView) throws Exception {
        // domainList and totalThirdPartyDomainList are parallel arrays, so entry i of the second
        // lists the hosts of app i of the first.
        org.json.JSONObject data = liveView.mSpyderwebGraphView.getGraphData();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.getJSONArray("domainList").length(); i++)
            sb.append(data.getJSONArray("domainList").getString(i)).append('=')
                    .append(data.getJSONArray("totalThirdPartyDomainList").getJSONArray(i)).append(' ');
        return sb.toString().trim();
    }
}
