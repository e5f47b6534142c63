/*
 * Exercises App Sentry end to end under Robolectric: the licence gate and setup flow from the home
 * drawer, the service flagging an app that draws over another and storing the user's choices, and
 * the detection engine's filtering rules on their own. Tests drive the real activities, service
 * and databases. They grant the system settings through shadows and let background work finish by
 * repeatedly idling the main looper. State passes through the application's default preferences
 * and the App Sentry database helper, which the assertions read back.
 */
package com.quavitec.intelligent.privacy.sentinel;

import android.Manifest;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.quavitec.privacy.BlockerRecords;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryCitizenshipActivity;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryHomeActivity;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryTerrainActivity;
import com.quavitec.intelligent.privacy.sentinel.engines.DrawOnTopOverlayDetectionEngine;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayState;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.SuspiciousApp;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentrySettingsActivity;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.privacy.R;
import com.quavitec.privacy.StartRunner;
import com.quavitec.privacy.TestHost;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppSentryTest {

    /**
     * The single test application, fetched again before every test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Prepared before each test starts screens or databases that enqueue work.
        TestHost.initWorkManager(app);
    }

    /** What the user does in the system settings screens the app sends them to. */
    private void grantSentryPermissions(String recentApp) {
        // Turns accessibility on and lists SentinelService as an enabled service, in the
        // package/class form that the setting uses.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + SentinelService.class.getName());
        // Grants the draw-over-other-apps permission through the shadow.
        ShadowSettings.setCanDrawOverlays(true);
        long now = System.currentTimeMillis();
        // Adds one daily usage record for recentApp, last used a second before now, so usage-stats
        // queries over the recent past return it.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(recentApp)
                        .setFirstTimeStamp(now - 10_000).setLastTimeStamp(now - 1_000).setLastTimeUsed(now - 1_000).build());
    }

    private static void settle() throws Exception {
        // Sleeping between idles gives background threads time to post their results, and each
        // idle then runs them on the main thread; about half a second in all.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Intent openDrawerItem(HomeScreenActivity home, int itemId) throws Exception {
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        settle();
        // Returns and consumes the activity that the drawer item started, or null if it started
        // none.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void appSentryIsSetUpAndEnabledOnlyBehindTheLicence() throws Exception {
        HomeScreenActivity home = (HomeScreenActivity) StartRunner.start(HomeScreenActivity.class.getName());
        // Drops anything start-up launched, so the next started activity is the drawer's.
        shadowOf(home).clearNextStartedActivities();

        // unpaid: the drawer's App Sentry item leads to the upgrade screen
        assertEquals(TrialEndedActivity.class.getName(), openDrawerItem(home, R.id.menu_nav_antiMalware).getComponent().getClassName());

        // paid (activation attributes as the app stores them), permissions still missing: setup screen
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("devicePhase", "PREMIUM")
                .putLong("SubscriptionEndDate", System.currentTimeMillis() + 86_400_000L).commit();
        Intent setup = openDrawerItem(home, R.id.menu_nav_antiMalware);
        assertEquals(AppSentryHomeActivity.class.getName(), setup.getComponent().getClassName());

        // The screen is built from the intent the drawer produced, so it starts as it would from
        // the drawer.
        ActivityController<AppSentryHomeActivity> controller = Robolectric.buildActivity(AppSentryHomeActivity.class, setup).setup();
        assertEquals("Disabled", controller.get().mSentinelStatusView.getText().toString());
        grantSentryPermissions("com.example.weather");
        // Clears the services started so far, so the loop below only sees starts caused by the
        // resume.
        shadowOf(app).clearStartedServices();
        // Pause then resume stands for the user coming back from the settings screens.
        controller.pause().resume();
        settle();
        assertEquals("Enabled", controller.get().mSentinelStatusView.getText().toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentinelEnabled", false));
        Intent started = shadowOf(app).getNextStartedService();
        // Other services may start on resume too, so earlier intents are skipped until the
        // SentinelService start.
        while (!SentinelService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(SentinelService.class.getName(), started.getComponent().getClassName());
        assertEquals(SentinelService.Command.init, started.getSerializableExtra(SentinelService.EXTRA_COMMAND));
        // Activation also shows a completion dialog, whose title view is found by id.
        TextView dialogTitle = ShadowDialog.getLatestDialog().findViewById(R.id.text_onBoardingCompletePageTitle);
        assertEquals(app.getString(R.string.app_sentry_activated), dialogTitle.getText().toString());

        // A fresh settings screen reads the same stored state and must agree that App Sentry is
        // on.
        AppSentrySettingsActivity settings = Robolectric.buildActivity(AppSentrySettingsActivity.class).setup().get();
        settle();
        assertEquals("Enabled", settings.mSentinelStatusView.getText().toString());
    }

    private void install(String packageName, int uid, String... permissions) {
        // No label is passed, so the installed app has no display name.
        BlockerRecords.installApp(packageName, uid, null, permissions);
    }

    /**
     * Builds an accessibility event carrying only a type and a source package, which is all these
     * tests vary.
     */
    private static AccessibilityEvent event(int type, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        return event;
    }

    private OverlayControlCenter sentryRule(String packageName) throws Exception {
        // The stored App Sentry rule for a package, or null if there is none.
        return AppSentryDatabaseHelper.getHelper(app).getOverlayControlCenterDao().queryBuilder()
                .where().eq("packageName", packageName).queryForFirst();
    }

    @Test
    public void sentinelFlagsADrawOnTopAppAndTheUsersDecisionIsStored() throws Exception {
        // App Sentry is marked enabled up front instead of through the setup screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sentinelEnabled", true).commit();
        // Opening the app profile database first and running the queued jobs lets any work it
        // schedules finish before the scenario starts.
        AppProfileDatabaseHelper.getHelper(app).getAppProfileVersionMetaDao().queryForAll();
        TestHost.runQueuedJobs();
        install("com.example.weather", 10102);
        grantSentryPermissions("com.example.weather");
        // the system binds the accessibility service
        SentinelService service = Robolectric.buildService(SentinelService.class).create().get();
        // Called by hand, as the test plays the system's part.
        service.onServiceConnected();
        // creating the App Sentry database bootstraps the suspicious apps once (WorkManager)
        AppSentryDatabaseHelper.getHelper(app).getOverlayControlCenterDao().countOf();
        // Waits up to 100 settle rounds for the bootstrap to write the settings preference, which
        // marks it done.
        for (int i = 0; i < 100 && !PreferenceManager.getDefaultSharedPreferences(app).contains("settings"); i++) {
            settle();
        }

        // an app that may draw over others and read usage stats is installed: quarantined
        install("com.example.flashlight", 10101, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.PACKAGE_USAGE_STATS);
        // The package-added broadcast makes App Sentry assess the new app.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.flashlight")));
        settle();
        assertEquals(Outcome.QUARANTINED, sentryRule("com.example.flashlight").getOutcome());

        // the user works in the weather app; the flashlight app draws a window over it
        DrawOnTopOverlayDetectionEngine engine = (DrawOnTopOverlayDetectionEngine) service.systemAlertWindowEngine;
        // A click in the weather app makes it the current foreground app. That value is set off
        // the calling thread, hence the polling for up to two seconds.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.weather"));
        for (int i = 0; i < 100 && engine.currentForegroundApp.get() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("com.example.weather", engine.currentForegroundApp.get());
        // A window change from a quarantined app while another app is in front counts as an
        // overlay on that app.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.flashlight"));
        assertTrue(engine.overlayStates.get("com.example.flashlight").isOverlayDetectedForOffender());
        // The first stored loop event records the app that was drawn over as its target.
        OffenderUILoopEvents loopEvent = AppSentryDatabaseHelper.getHelper(app).getOffenderUILoopEventsDao().queryForAll().get(0);
        assertEquals("com.example.weather", loopEvent.getTargetPackage());

        // the alert over the weather app: the user isolates the offender
        List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals(1, overlays.size());
        overlays.get(0).findViewById(R.id.button_isolated).performClick();
        assertEquals(Outcome.BLOCKED, sentryRule("com.example.flashlight").getOutcome());
        assertEquals("user", sentryRule("com.example.flashlight").getUpdatedBy());

        // the dashboard lists it; its citizenship is changed to trusted there
        AppSentryTerrainActivity terrain = (AppSentryTerrainActivity) StartRunner.start(AppSentryTerrainActivity.class.getName());
        settle();
        List<String> texts = StartRunner.visibleTexts(terrain);
        assertTrue(texts.contains("Isolated 1"));
        assertTrue(texts.contains("com.example.flashlight"));
        assertTrue(texts.contains("com.example.weather")); // the live events tab: its target
        RecyclerView list = terrain.findViewById(R.id.recyclerView_sentryTerrain);
        // The first row's citizenship icon opens the decision screen, whose intent is taken from
        // the dashboard's started activities.
        list.getChildAt(0).findViewById(R.id.image_appCitizenshipStatus).performClick();
        Intent citizenship = shadowOf(terrain).getNextStartedActivity();
        AppSentryCitizenshipActivity decision = Robolectric.buildActivity(AppSentryCitizenshipActivity.class, citizenship).setup().get();
        decision.findViewById(R.id.button_citizenshipTrust).performClick();
        assertTrue(decision.isFinishing());
        assertEquals(Outcome.ALLOWED, sentryRule("com.example.flashlight").getOutcome());

        // the dashboard's reset empties App Sentry; the control center tab no longer lists the app
        shadowOf(terrain).clickMenuItem(R.id.menu_action_reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, AppSentryDatabaseHelper.getHelper(app).getOverlayControlCenterDao().countOf());
        // The list already on screen is checked, so the dashboard must refresh it in place and
        // hide it when empty.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    @Test
    public void theDetectionEngineReportsOnlySuspiciousAppsDrawingOverAnotherApp() throws Exception {
        // the suspicious apps were bootstrapped before
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings", "{\"suspectedAppUpdateTimestamp\":1}").commit();
        AppSentryDatabaseHelper helper = AppSentryDatabaseHelper.getHelper(app);
        // Every package, including this app itself, is marked suspicious with a draw-over rule, so
        // only the engine's own rules can exclude it. The trusted one is allowed and the rest are
        // quarantined.
        for (String pkg : new String[] {"com.example.spy", "com.example.trusted", "com.example.bank", app.getPackageName()}) {
            SuspiciousApp suspicious = new SuspiciousApp();
            suspicious.setPackageName(pkg);
            helper.getSuspiciousAppDao().create(suspicious);
            OverlayControlCenter rule = new OverlayControlCenter();
            rule.setPackageName(pkg);
            rule.setApplicationName(pkg);
            rule.setOverlayType(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW);
            rule.setOutcome(pkg.endsWith("trusted") ? Outcome.ALLOWED : Outcome.QUARANTINED);
            helper.getOverlayControlCenterDao().create(rule);
        }
        List<OverlayState> reported = new ArrayList<>();
        // Reports go into the list through the callback, so they can be checked directly.
        DrawOnTopOverlayDetectionEngine engine = new DrawOnTopOverlayDetectionEngine(app, helper, reported::add);
        int windowChanged = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;

        engine.handleEvent(event(windowChanged, "com.example.spy")); // no foreground app known yet
        engine.setCurrentForegroundApp("com.example.bank");
        engine.handleEvent(event(windowChanged, "com.example.bank"));           // the target's own window
        engine.handleEvent(event(windowChanged, app.getPackageName()));        // this app
        engine.handleEvent(event(windowChanged, "com.example.trusted"));       // trusted
        engine.handleEvent(event(windowChanged, "com.example.games"));         // not suspicious
        engine.handleEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.spy")); // not a window event
        assertTrue(reported.isEmpty());

        // Both a window state change and a content change from the quarantined spy over the bank
        // count, giving two reports.
        engine.handleEvent(event(windowChanged, "com.example.spy"));
        engine.handleEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.example.spy"));
        assertEquals(2, reported.size());
        OverlayState state = reported.get(1);
        assertEquals("com.example.spy", state.getOffender());
        assertEquals("com.example.bank", state.getTarget());
        assertEquals(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW, state.getTypeOfOverlay());
        List<OffenderUILoopEvents> events = helper.getOffenderUILoopEventsDao().queryForAll();
        assertEquals(1, events.size()); // one row per offender and target
        // The stored event keeps the offender's rule outcome as its status.
        assertEquals(Outcome.QUARANTINED, events.get(0).getEventStatus());
    }
}
