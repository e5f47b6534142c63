package com.quavitec.privacy.services;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleStatus;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileApplyResults;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.privacy.StartRunner;
import com.quavitec.privacy.TestHost;
import com.quavitec.privacy.activities.ApplyProfileWithAnimationActivity;
import com.quavitec.privacy.fragments.ApplyingProtectionFragment;
import com.quavitec.privacy.helpers.blocker.Rule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppProfilesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppProfileDatabaseHelper.instance = null;
        AppSentryDatabaseHelper.instance = null;
        DataSaverDatabaseHelper.instance = null;
        TestHost.initWorkManager(app);
        Rule.clearCache(app);
        install("com.example.flashlight", 10101);
        install("com.example.weather", 10102);
        install("com.example.notes", 10103);
    }

    private void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private AppProfileRule rule(String packageName) throws Exception {
        return AppProfileDatabaseHelper.getHelper(app).getAppProfileRuleDao().queryBuilder()
                .where().eq("package_name", packageName).queryForFirst();
    }

    @Test
    public void scanAppliesTheProfilesOfTheInstalledAppsAndShowsTheResults() throws Exception {
        // first start: the profile database is created and seeded from the bundled definition
        AppProfileDatabaseHelper.getHelper(app).getAppProfileVersionMetaDao().queryForAll();
        TestHost.runQueuedJobs();
        assertEquals(ProfileRuleStatus.New, rule("com.example.flashlight").getProfileRuleStatus());

        Activity activity = StartRunner.start(ApplyProfileWithAnimationActivity.class.getName());
        for (int i = 0; i < 100 && TestHost.runQueuedJobs() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println(StartRunner.visibleTexts(activity));

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(ProfileRuleStatus.InEffect, rule("com.example.flashlight").getProfileRuleStatus());
        assertTrue(settings.getBoolean("APP_BLOCK_INTERNET_10101", false));
        assertEquals("ADVANCED", settings.getString("APP_PROTECTION_LEVEL_10101", null));
        assertEquals("STANDARD", settings.getString("APP_PROTECTION_LEVEL_10102", null));
        assertEquals("STANDARD", settings.getString("APP_PROTECTION_LEVEL_10103", null));
        AppProfileApplyResults results = AppProfileDatabaseHelper.getHelper(app).getAppProfileApplyResultsDao().queryBuilder().queryForFirst();
        System.out.println(results.getBlockedInternetAppsCount() + " " + results.getForegroundInternetAllowedAppsCount());
    }
}
