/*
 * Robolectric tests for the settings screens behind the Data and Security tabs, their shared host
 * screen and the help and about screens. The background-sync checkboxes store their choice in
 * preferences. Queued WorkManager work then sets ContentResolver master sync from the choice
 * matching the active network type, and awaitSyncWork waits for that work. On the system apps tab,
 * marking one app or all apps as non-system needs a subscription, and marking all is also refused
 * in VIP and MAX modes. The customized apps and URLs screens reset one entry or all of them,
 * clearing both preference keys and custom access records. Apps and access rows come from
 * BlockerRecords and the shadow package manager. idle, dialog and confirm run the looper and
 * answer the latest dialog.
 */
package com.quavitec.privacy.activities;

import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.quavitec.intelligent.privacy.sentinel.enums.appcategory.LastOperationSource;
import com.quavitec.intelligent.privacy.sentinel.enums.appcategory.PreserveIndicator;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appcategory.AppByOsCategory;
import com.quavitec.privacy.R;
import com.quavitec.privacy.TestHost;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.workers.FirewallBackgroundSync;
import com.quavitec.privacy.fragments.CustomizedAppSettingsFragment;
import com.quavitec.privacy.fragments.CustomizedURLSettingsFragment;
import com.quavitec.privacy.fragments.DataSettingsFragment;
import com.quavitec.privacy.fragments.ManageSystemAppsFragment;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.quavitec.privacy.BlockerRecords.access;
import static com.quavitec.privacy.BlockerRecords.installApp;
import static com.quavitec.privacy.BlockerRecords.open;
import static com.quavitec.privacy.BlockerRecords.subscribe;
import static com.quavitec.privacy.StartRunner.visibleTexts;
import static com.quavitec.privacy.activities.AppDetailTest.openDetailOf;
import static com.quavitec.privacy.activities.HomeScreensTest.fragment;
import static com.quavitec.privacy.TestHost.await;
import static com.quavitec.privacy.fragments.TabsTest.rowWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens of the Data and Security tabs, their stand-alone host and the help and about screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Package of the system app that installSystemApp adds; its row in the list is found by the
     * label "Clock".
     */
    private static final String CLOCK = "com.example.clock";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // WorkManager has to be set up for tests before any screen queues work, and before
        // awaitSyncWork queries it.
        TestHost.initWorkManager(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Sets the shadow ConnectivityManager's active network to a connected one of the given type;
     * the sync worker's result depends on it, mobile choice on TYPE_MOBILE and Wi-Fi choice on
     * TYPE_WIFI.
     */
    private void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Waits (running the main looper the work reports on) until the background sync work the screen queued has succeeded. */
    private void awaitSyncWork() throws Exception {
        // An empty list counts as not done, so the wait cannot pass before the work is queued.
        // allMatch needs every run with this tag to have succeeded, including earlier ones.
        await(() -> {
            try {
                List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(
                        FirewallBackgroundSync.performSystemBackgroundSyncAsPerUserPreferences.toString()).get();
                return !work.isEmpty() && work.stream().allMatch(info -> info.getState() == WorkInfo.State.SUCCEEDED);
            } catch (Exception e) {
                // Future.get throws checked exceptions that the await lambda cannot declare, so
                // they are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Idles first, so a dialog posted by the last click is already shown; the cast expects the
        // appcompat AlertDialog.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posts, so callers can check its effects at once.
        idle();
    }

    @Test
    public void backgroundSyncChoicesAreStoredAndTheWorkerAppliesThemToTheSystemSync() throws Exception {
        // Set before the screen opens, so the first worker run judges the mobile choice.
        network(ConnectivityManager.TYPE_MOBILE);
        DataTabMenuSettingsActivity screen = open(DataTabMenuSettingsActivity.class);
        DataSettingsFragment settings = fragment(screen, DataSettingsFragment.class);
        // Default state: background sync allowed on Wi-Fi, not on mobile.
        assertTrue(settings.checkbox_allowBackgroundSyncInWifi.isChecked());
        assertFalse(settings.checkbox_allowBackgroundSyncInMobile.isChecked());

        // Turned off first, so the true read below can only come from the worker.
        ContentResolver.setMasterSyncAutomatically(false);
        settings.checkbox_allowBackgroundSyncInMobile.performClick();
        assertTrue(prefs.getBoolean("ALLOW_BACKGROUND_SYNC_IN_MOBILE", false));
        awaitSyncWork();
        // Mobile data is active and now allowed, so the worker turns master sync on.
        assertTrue(ContentResolver.getMasterSyncAutomatically());

        // on Wi-Fi the Wi-Fi choice applies
        network(ConnectivityManager.TYPE_WIFI);
        // Unticking Wi-Fi while Wi-Fi is the active network makes the worker turn master sync off.
        settings.checkbox_allowBackgroundSyncInWifi.performClick();
        assertFalse(prefs.getBoolean("ALLOW_BACKGROUND_SYNC_IN_WIFI", true));
        awaitSyncWork();
        assertFalse(ContentResolver.getMasterSyncAutomatically());

        // The reset asks for confirmation, then restores both defaults. With Wi-Fi active and
        // allowed again, the worker turns sync back on.
        settings.button_reset_background_sync.performClick();
        confirm();
        assertTrue(settings.checkbox_allowBackgroundSyncInWifi.isChecked());
        assertFalse(settings.checkbox_allowBackgroundSyncInMobile.isChecked());
        assertFalse(prefs.getBoolean("ALLOW_BACKGROUND_SYNC_IN_MOBILE", true));
        awaitSyncWork();
        assertTrue(ContentResolver.getMasterSyncAutomatically());
    }

    /** A system app as the package manager lists it, with the category row the app profiles keep for it. */
    private AppByOsCategory installSystemApp() throws Exception {
        // FLAG_SYSTEM makes the package manager report the package as a system app. Its uid
        // differs from the 10001 and 10002 the other tests use.
        PackageInfo info = new PackageInfo();
        info.packageName = CLOCK;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = CLOCK;
        info.applicationInfo.uid = 10200;
        info.applicationInfo.enabled = true;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        info.applicationInfo.nonLocalizedLabel = "Clock";
        shadowOf(app.getPackageManager()).installPackage(info);
        // The row starts as an unmarked system app: System for both the system and applied
        // categories, DISCARDABLE and created by System. Marking it switches it to Non_System and
        // PERMANENT.
        AppByOsCategory category = new AppByOsCategory();
        category.setPackageName(CLOCK);
        category.setSystemCategory(AppCategory.System);
        category.setAppliedCategory(AppCategory.System);
        category.setPreserveIndicator(PreserveIndicator.DISCARDABLE);
        category.setCreatedBy(ProfileUser.System);
        category.setCreatedDate(new Date());
        category.setLastModifier(ProfileUser.System);
        category.setLastOperationSource(LastOperationSource.RunAppProfile);
        AppProfileDatabaseHelper.getHelper(app).getAppByOsUserCategoryDao().create(category);
        return category;
    }

    /** The system apps tab, opened as the bottom bar's "monitor system apps" opens it. */
    private ManageSystemAppsFragment openSystemApps() throws Exception {
        // The "loadSystemApps" command makes the screen open its pager on page 1, the system apps
        // page, as checked next.
        DataTabMenuSettingsActivity screen = open(new Intent(app, DataTabMenuSettingsActivity.class).putExtra("command", "loadSystemApps"));
        assertEquals(1, screen.mCustomizedSettingsViewPager.getCurrentItem());
        ManageSystemAppsFragment systemApps = fragment(screen, ManageSystemAppsFragment.class);
        // The result is discarded; the call only checks that the Clock row is in the list before
        // the fragment is returned.
        rowWithText(systemApps.recyclerView, "Clock");
        return systemApps;
    }

    private static boolean clockMarkedNonSystem(ManageSystemAppsFragment systemApps) {
        try {
            // A ticked checkBox_systemApp means the app is marked non-system. InterruptedException
            // is rethrown unchecked, so the helper can be used inside await lambdas.
            return ((CheckBox) rowWithText(systemApps.recyclerView, "Clock").findViewById(R.id.checkBox_systemApp)).isChecked();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void tapClockMark(ManageSystemAppsFragment systemApps) throws InterruptedException {
        rowWithText(systemApps.recyclerView, "Clock").findViewById(R.id.checkBox_systemApp).performClick();
    }

    @Test
    public void aSystemAppIsMarkedAsNonSystemOnlyWithASubscription() throws Exception {
        AppByOsCategory category = installSystemApp();
        ManageSystemAppsFragment systemApps = openSystemApps();
        assertFalse(clockMarkedNonSystem(systemApps));
        tapClockMark(systemApps);
        // Without a subscription the tap opens TrialEndedActivity and changes nothing: the box
        // stays clear and "user_system" gets no entry.
        assertEquals(TrialEndedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(clockMarkedNonSystem(systemApps));
        assertFalse(app.getSharedPreferences("user_system", 0).contains(CLOCK));

        subscribe();
        tapClockMark(systemApps);
        assertTrue(app.getSharedPreferences("user_system", 0).getBoolean(CLOCK, false));
        // refresh reloads the row from the database, because the object created in
        // installSystemApp does not see the screen's update.
        AppProfileDatabaseHelper.getHelper(app).getAppByOsUserCategoryDao().refresh(category);
        assertEquals(AppCategory.Non_System, category.getAppliedCategory());
        assertEquals(PreserveIndicator.PERMANENT, category.getPreserveIndicator());
        // the list, read again, shows the app as non-system
        await(() -> clockMarkedNonSystem(systemApps));
    }

    @Test
    public void markAllSwitchQueuesMarkingAndUnmarkingAllSystemApps() throws Exception {
        installSystemApp();
        subscribe();
        ManageSystemAppsFragment systemApps = openSystemApps();
        // The switch asks for confirmation first; nothing is queued until confirm() presses the
        // positive button.
        systemApps.markAllSwitch.performClick();
        confirm();
        // runQueuedJobs returns how many jobs it ran; a count above zero proves the confirmed
        // switch queued work.
        assertTrue(TestHost.runQueuedJobs() > 0);
        assertTrue(prefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false));
        assertTrue(systemApps.markAllSwitch.isChecked());
        await(() -> clockMarkedNonSystem(systemApps));

        systemApps.markAllSwitch.performClick();
        confirm();
        // Advances 200 ms of looper time before running the jobs, so work the unmark path posts
        // with a delay has been queued.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(TestHost.runQueuedJobs() > 0);
        assertFalse(prefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", true));
        assertFalse(systemApps.markAllSwitch.isChecked());
        await(() -> !clockMarkedNonSystem(systemApps));
    }

    private void storeMode(UserGlobalWhiteListSettingStatus mode) throws Exception {
        // The global data saver settings are read as the first row of their table; this rewrites
        // only its whitelist status.
        UserGlobalDataSaverSettingsEntity settings = DataSaverDatabaseHelper.getHelper(app)
                .getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();
        settings.setUserGlobalWhiteListSettingStatus(mode);
        DataSaverDatabaseHelper.getHelper(app).getUserGlobalDataSaverSettingsEntityDao().update(settings);
    }

    private static String dialogMessage() {
        // Reads the standard message view of the latest dialog, which holds the refusal text.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void markAllIsRefusedToUnpaidDevicesAndInVipAndMaxModes() throws Exception {
        installSystemApp();
        // stored while the device was paid
        prefs.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", true).commit();
        ManageSystemAppsFragment systemApps = openSystemApps();
        // Opening the screen without a subscription clears the stored flag, so a lapsed device
        // does not keep all apps marked.
        assertFalse(prefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", true));
        systemApps.markAllSwitch.performClick();
        assertEquals(TrialEndedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(systemApps.markAllSwitch.isChecked());

        subscribe();
        storeMode(UserGlobalWhiteListSettingStatus.VIP);
        // Reopened, so the screen reads the VIP mode just stored.
        systemApps = openSystemApps();
        systemApps.markAllSwitch.performClick();
        assertEquals(app.getString(R.string.to_preserve_vip_mode_operation_not_permitted), dialogMessage());
        confirm();
        assertFalse(systemApps.markAllSwitch.isChecked());

        storeMode(UserGlobalWhiteListSettingStatus.MAX);
        // The switch turns on from the preference alone, without reopening the screen, so it
        // follows the stored value.
        prefs.edit().putBoolean("blockerEnabled", true).putBoolean("GLOBAL_BLOCK_INTERNET", true)
                .putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", true).commit();
        assertTrue(systemApps.markAllSwitch.isChecked());
        // Runs the jobs these preference changes queued, so the zero count below covers only what
        // the refused click queues.
        TestHost.runQueuedJobs();
        systemApps.markAllSwitch.performClick();
        assertEquals(app.getString(R.string.to_preserve_max_mode_operation_not_permitted), dialogMessage());
        confirm();
        // In MAX mode the refusal keeps the switch on, queues no job and leaves the stored flag
        // true.
        assertTrue(systemApps.markAllSwitch.isChecked());
        assertEquals(0, TestHost.runQueuedJobs());
        assertTrue(prefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false));
    }

    private static long customUrls(int uid) {
        // Counts the custom access records for the uid, which the database helper looks up by the
        // uid's string form.
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getAccessCustomRecordsForUID(Integer.toString(uid));
    }

    private static void resetAllFromTheMenu(SecurityTabMenuSettingsActivity screen) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_action_custom_reset, 0);
        confirm();
    }

    @Test
    public void customizedAppsAreListedAndResetOneByOneOrAll() throws Exception {
        String[] packages = {"com.example.mail", "com.example.maps"};
        installApp(packages[0], 10001, "Mail", "android.permission.INTERNET");
        installApp(packages[1], 10002, "Maps", "android.permission.INTERNET");
        // For each app, a blocked access to one host and an access request for it, then No
        // Protection set on its detail screen; together these make the app appear as customized.
        for (int i = 0; i < 2; i++) {
            access(10001 + i, packages[i], "ads.example.net", false, 1);
            DatabaseHelper.getInstance(app).updateAccessReq(Integer.toString(10001 + i), "ads.example.net", 1);
            openDetailOf(packages[i]).radioBtnNoProtection.performClick();
        }
        SecurityTabMenuSettingsActivity screen = open(SecurityTabMenuSettingsActivity.class);
        CustomizedAppSettingsFragment apps = fragment(screen, CustomizedAppSettingsFragment.class);
        // Deleting Mail's row removes its three per-uid preference keys. Its custom access records
        // are deleted asynchronously, hence the await, while Maps keeps its row and record.
        rowWithText(apps.mCustomAppSettingsRV, "Mail").findViewById(R.id.imageButton_delete).performClick();
        assertFalse(prefs.contains("APP_PROTECTION_LEVEL_10001"));
        assertFalse(prefs.contains("RECENT_APP_LEVEL_PROTECTION10001"));
        assertFalse(prefs.contains("USER_UPDATED_RULE_10001"));
        await(() -> customUrls(10001) == 0);
        assertEquals(1, apps.mCustomAppSettingsRV.getAdapter().getItemCount());
        assertEquals(1, customUrls(10002));

        // Reset all clears the remaining app, and the empty-list view is then shown.
        resetAllFromTheMenu(screen);
        assertFalse(prefs.contains("APP_PROTECTION_LEVEL_10002"));
        assertFalse(prefs.contains("USER_UPDATED_RULE_10002"));
        await(() -> customUrls(10002) == 0);
        assertEquals(View.VISIBLE, apps.mEmptyScreenRelativeLayout.getVisibility());
    }

    /** What the app's connection screens store when the user allows a host for an app. */
    private void allowHostForMail(String host) {
        // Each call adds an access row, a per-host key and a request for one host, then marks Mail
        // as CUSTOM and sets the global CUSTOM_URL_AVAILABLE flag, so calling it twice gives Mail
        // two hosts.
        access(10001, "com.example.mail", host, false, 1);
        prefs.edit().putString("CUSTOM_URL_AVAILABLE" + host, "CUSTOM").commit();
        DatabaseHelper.getInstance(app).updateAccessReq("10001", host, 1);
        prefs.edit().putBoolean("CUSTOM_URL_AVAILABLE", true).putString("APP_PROTECTION_LEVEL_10001", "CUSTOM").commit();
    }

    @Test
    public void customizedUrlsAreListedAndResetOneByOneOrAll() throws Exception {
        installApp("com.example.mail", 10001, "Mail", "android.permission.INTERNET");
        allowHostForMail("ads.example.net");
        allowHostForMail("cdn.example.net");
        SecurityTabMenuSettingsActivity screen = open(SecurityTabMenuSettingsActivity.class);
        // Page 1 holds the URL list; the idle lets its fragment attach before it is looked up.
        screen.mCustomizedSettingsViewPager.setCurrentItem(1);
        idle();
        CustomizedURLSettingsFragment urls = fragment(screen, CustomizedURLSettingsFragment.class);
        // The adapter is created and filled asynchronously, so the wait covers both its creation
        // and the two hosts in group 0.
        await(() -> urls.customizedURLSettingsAdapter != null && urls.customizedURLSettingsAdapter.getChildrenCount(0) == 2);
        View group = urls.customizedURLSettingsAdapter.getGroupView(0, true, null, urls.mAppsExpandableList);
        assertEquals("Mail", ((TextView) group.findViewById(R.id.text_appName)).getText().toString());
        // Child 0 is the host added last, so the list shows the newest host first.
        View newest = urls.customizedURLSettingsAdapter.getChildView(0, 0, false, null, urls.mAppsExpandableList);
        assertEquals("cdn.example.net", ((TextView) newest.findViewById(R.id.text_url)).getText().toString());

        // Deleting one host removes only its record. Mail stays CUSTOM and the global flag stays
        // set because one custom host remains.
        newest.findViewById(R.id.imageButton_delete).performClick();
        assertEquals(1, customUrls(10001));
        assertEquals("CUSTOM", prefs.getString("APP_PROTECTION_LEVEL_10001", ""));
        assertTrue(prefs.getBoolean("CUSTOM_URL_AVAILABLE", false));
        await(() -> urls.customizedURLSettingsAdapter.getChildrenCount(0) == 1);

        // Reset all removes the last record together with the app level, the per-host key and the
        // global flag.
        resetAllFromTheMenu(screen);
        assertEquals(0, customUrls(10001));
        assertFalse(prefs.contains("APP_PROTECTION_LEVEL_10001"));
        assertFalse(prefs.contains("CUSTOM_URL_AVAILABLEads.example.net"));
        assertFalse(prefs.contains("CUSTOM_URL_AVAILABLE"));
        assertEquals(View.VISIBLE, urls.mEmptyScreenRelativeLayout.getVisibility());
    }

    @Test
    public void dataAndSecurityHostAndTheHelpAndAboutScreensShowTheirTexts() throws Exception {
        DataAndFirewallScreenActivity host = open(DataAndFirewallScreenActivity.class);
        assertTrue(visibleTexts(host).contains(app.getString(R.string.lbl_text_datatabglobalsettings)));
        // Page 1 of the host's pager is the security tab, whose texts appear only after the page
        // is selected and the looper runs.
        host.mHomeScreenViewPager.setCurrentItem(1);
        idle();
        assertTrue(visibleTexts(host).contains(app.getString(R.string.lbl_text_globalprotection)));
        assertTrue(visibleTexts(host).contains(app.getString(R.string.menu_title_app_settings)));

        // Each help and about screen is opened fresh and must show one of its known strings.
        assertTrue(visibleTexts(open(HomeHelpActivity.class)).contains(app.getString(R.string.mobile_data_usage1_q)));
        assertTrue(visibleTexts(open(DataHelpActivity.class)).contains(app.getString(R.string.lbl_data_help_parent_layout_text)));
        assertTrue(visibleTexts(open(SecurityHelpActivity.class)).contains(app.getString(R.string.lbl_security_help_parent_layout_text)));
        assertTrue(visibleTexts(open(AboutAppActivity.class)).contains(app.getString(R.string.lbl_text_spyderwebawareness)));
    }
}
