package com.quavitec.intelligent.privacy.sentinel;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryHomeActivity;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentrySettingsActivity;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.privacy.R;
import com.quavitec.privacy.StartRunner;
import com.quavitec.privacy.TestHost;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;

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

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppSentryTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppProfileDatabaseHelper.instance = null;
        AppSentryDatabaseHelper.instance = null;
        DataSaverDatabaseHelper.instance = null;
        Rule.clearCache(app);
        TestHost.initWorkManager(app);
    }

    /** What the user does in the system settings screens the app sends them to. */
    private void grantSentryPermissions(String recentApp) {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + SentinelService.class.getName());
        ShadowSettings.setCanDrawOverlays(true);
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(recentApp)
                        .setFirstTimeStamp(now - 10_000).setLastTimeStamp(now - 1_000).setLastTimeUsed(now - 1_000).build());
    }

    private static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Intent openDrawerItem(HomeScreenActivity home, int itemId) throws Exception {
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        settle();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void appSentryIsSetUpAndEnabledOnlyBehindTheLicence() throws Exception {
        HomeScreenActivity home = (HomeScreenActivity) StartRunner.start(HomeScreenActivity.class.getName());
        shadowOf(home).clearNextStartedActivities();

        // unpaid: the drawer's App Sentry item leads to the upgrade screen
        assertEquals(TrialEndedActivity.class.getName(), openDrawerItem(home, R.id.menu_nav_antiMalware).getComponent().getClassName());

        // paid (activation attributes as the app stores them), permissions still missing: setup screen
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("devicePhase", "PREMIUM")
                .putLong("SubscriptionEndDate", System.currentTimeMillis() + 86_400_000L).commit();
        Intent setup = openDrawerItem(home, R.id.menu_nav_antiMalware);
        assertEquals(AppSentryHomeActivity.class.getName(), setup.getComponent().getClassName());

        ActivityController<AppSentryHomeActivity> controller = Robolectric.buildActivity(AppSentryHomeActivity.class, setup).setup();
        assertEquals("Disabled", controller.get().mSentinelStatusView.getText().toString());
        grantSentryPermissions("com.example.weather");
        shadowOf(app).clearStartedServices();
        controller.pause().resume();
        settle();
        assertEquals("Enabled", controller.get().mSentinelStatusView.getText().toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentinelEnabled", false));
        Intent started = shadowOf(app).getNextStartedService();
        while (!SentinelService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(SentinelService.class.getName(), started.getComponent().getClassName());
        assertEquals(SentinelService.Command.init, started.getSerializableExtra(SentinelService.EXTRA_COMMAND));
        TextView dialogTitle = ShadowDialog.getLatestDialog().findViewById(R.id.text_onBoardingCompletePageTitle);
        assertEquals(app.getString(R.string.app_sentry_activated), dialogTitle.getText().toString());

        AppSentrySettingsActivity settings = Robolectric.buildActivity(AppSentrySettingsActivity.class).setup().get();
        settle();
        assertEquals("Enabled", settings.mSentinelStatusView.getText().toString());
    }
}
