package com.quavitec.privacy.fragments;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.quavitec.privacy.R;
import com.quavitec.privacy.TestHost;
import com.quavitec.privacy.activities.ChecklistActivity;
import com.quavitec.privacy.activities.HomeHelpActivity;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.activities.Top5AppsActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.activities.VipAccessActivity;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.initWorkManager(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("FIRST_LAUNCH", false).commit();
    }

    private HomeScreenActivity openTab(String tab) {
        prefs.edit().putString("SELECTED_TAB_PREFERENCE_KEY", tab).commit();
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Stores the activation attributes of a paid device, as the activation path does. */
    private void storePaidActivation() {
        prefs.edit().putString("devicePhase", "PREMIUM")
                .putLong("SubscriptionEndDate", System.currentTimeMillis() + 86_400_000L).commit();
    }

    private UserGlobalWhiteListSettingStatus storedMode() throws Exception {
        return DataSaverDatabaseHelper.getHelper(app).getUserGlobalDataSaverSettingsEntityDao()
                .queryBuilder().queryForFirst().getUserGlobalWhiteListSettingStatus();
    }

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

        clickAndRunJobs(tab.mOffModeRadioButton);
        assertEquals(UserGlobalWhiteListSettingStatus.OFF, storedMode());
        assertEquals(View.GONE, tab.mApplyingChangeProgressBar.getVisibility());
        assertEquals(app.getString(R.string.home_tab_mode_off_desc), tab.mDataSaverModeDescView.getText().toString());

        clickAndRunJobs(tab.mEssentialModeRadioButton);
        assertEquals(UserGlobalWhiteListSettingStatus.ESSENTIAL, storedMode());
        assertTrue(tab.mEssentialModeRadioButton.isChecked());

        // MAX is a paid feature
        clickAndRunJobs(tab.mMaxModeRadioButton);
        assertEquals(TrialEndedActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(UserGlobalWhiteListSettingStatus.ESSENTIAL, storedMode());
        assertTrue(tab.mEssentialModeRadioButton.isChecked());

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
        assertEquals("ESSENTIAL", prefs.getString("previousNonVipMode", ""));
        view.findViewById(R.id.text_homeTop5Apps).performClick();
        assertEquals(Top5AppsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        view.findViewById(R.id.text_homeChecklist).performClick();
        assertEquals(ChecklistActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(512, 0);
        assertEquals(HomeHelpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
