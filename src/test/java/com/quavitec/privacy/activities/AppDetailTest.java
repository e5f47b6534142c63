/*
 * Tests the per-app detail, connections and permissions screens against one installed app, Mail,
 * with uid 10001. Its blocker records are set up before each test through BlockerRecords. Radio
 * buttons and host buttons write SharedPreferences keys that end with the uid or the host, and
 * they also change the database's allowed column; the tests read both back. Premium choices are
 * tried first without and then with subscribe(), because without one the screens start
 * TrialEndedActivity and change nothing.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.AppPermissionsExpandableListAdapter;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.AppPermissionsModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.quavitec.privacy.BlockerRecords.access;
import static com.quavitec.privacy.TestHost.await;
import static com.quavitec.privacy.BlockerRecords.context;
import static com.quavitec.privacy.BlockerRecords.installApp;
import static com.quavitec.privacy.BlockerRecords.open;
import static com.quavitec.privacy.BlockerRecords.started;
import static com.quavitec.privacy.BlockerRecords.subscribe;
import static com.quavitec.privacy.activities.StatisticsTest.listOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {

    private SharedPreferences prefs;

    @Before
    public void blockerRecordedMail() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(context());
        installApp("com.example.mail", 10001, "Mail",
                "android.permission.INTERNET", "com.example.OWN", "android.permission.CAMERA");
        // One blocked host and one allowed host, so the connections screen has both an advertising
        // group and an allowed group.
        access(10001, "com.example.mail", "ads.example.net", false, 3);
        access(10001, "com.example.mail", "mail.example.com", true, 2);
    }

    private SecurityDetailActivity openDetailOfMail() throws Exception {
        return openDetailOf("com.example.mail");
    }

    /** Opens the detail screen as a Security tab row does: the row's rule and the list through IntentHelper. */
    static SecurityDetailActivity openDetailOf(String packageName) throws Exception {
        List<Rule> rules = Rule.getRules(false, context(), false);
        for (Rule rule : rules) {
            if (packageName.equals(rule.info.packageName)) {
                IntentHelper.addObjectForKey(rule, "selectedRule");
            }
        }
        IntentHelper.addObjectForKey(rules, "rulesList");
        return open(SecurityDetailActivity.class);
    }

    @Test
    public void appDetailSetsTheAppsProtectionLevelAndOpensItsConnectionsAndPermissions() throws Exception {
        SecurityDetailActivity detail = openDetailOfMail();
        assertEquals("Mail", detail.mAppNameView.getText().toString());

        detail.radioBtnNoProtection.performClick();
        // The uid is appended to each key, so uid 10001 gives RECENT_APP_LEVEL_PROTECTION10001.
        // The app's overall level becomes CUSTOM.
        assertEquals("NO", prefs.getString("RECENT_APP_LEVEL_PROTECTION10001", ""));
        assertEquals("CUSTOM", prefs.getString("APP_PROTECTION_LEVEL_10001", ""));
        // the host standard protection blocked for the app is shown as allowed again
        await(() -> allowedOf("ads.example.net") == 1);

        detail.connectionsRL.performClick();
        Intent connections = started(detail);
        assertEquals(AppConnectionsActivity.class.getName(), connections.getComponent().getClassName());
        // The uid extra defaults to 0 here, so a missing extra fails the check instead of matching
        // by accident.
        assertEquals(10001, connections.getIntExtra("selectedAppUID", 0));
        assertEquals("com.example.mail", connections.getStringExtra("packageName"));
        detail.permissionsRL.performClick();
        Intent permissions = started(detail);
        assertEquals(AppFreemiumPermissionsActivity.class.getName(), permissions.getComponent().getClassName());
        assertEquals("com.example.mail", permissions.getStringExtra("packageName"));
    }

    @Test
    public void advancedLevelOfAnAppIsChosenAndShownOnlyWithASubscription() throws Exception {
        SecurityDetailActivity detail = openDetailOfMail();
        detail.radioBtnAdvancedProtection.performClick();
        assertEquals(TrialEndedActivity.class.getName(), started(detail).getComponent().getClassName());
        // Without a subscription the choice is not stored at all.
        assertFalse(prefs.contains("RECENT_APP_LEVEL_PROTECTION10001"));

        subscribe();
        detail.radioBtnAdvancedProtection.performClick();
        assertEquals("ADVANCED", prefs.getString("RECENT_APP_LEVEL_PROTECTION10001", ""));
        // Position 2 is the third button, so the group has moved to the advanced option.
        assertEquals(2, detail.radioRealButtonGroup.getPosition());

        // a stored ADVANCED level is not shown once the subscription has ended
        prefs.edit().putString("devicePhase", "FREEMIUM").apply();
        SecurityDetailActivity again = openDetailOfMail();
        assertEquals(TrialEndedActivity.class.getName(), started(again).getComponent().getClassName());
    }

    @Test
    public void appConnectionsListTrackersByCategoryAndAHostIsBlockedOrAllowedForTheApp() throws Exception {
        AppConnectionsActivity screen = open(new Intent(context(), AppConnectionsActivity.class)
                .putExtra("selectedAppUID", 10001).putExtra("packageName", "com.example.mail"));
        await(() -> screen.mAppConnectionsListView.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = screen.mAppConnectionsListView.getExpandableListAdapter();
        // Each group comes before its rows: the blocked ad host sits under Advertising and the
        // allowed mail host under Connections Allowed.
        assertEquals(listOf("Advertising", "ads.example.net", "Connections Allowed", "mail.example.com"), shown(adapter));
        // Group 0 child 0 is the blocked ads.example.net row, and its status button allows the
        // host. The same button view is clicked again after subscribing.
        View allowButton = adapter.getChildView(0, 0, false, null, null).findViewById(R.id.imageButton_urlStatus);

        allowButton.performClick();
        assertEquals(TrialEndedActivity.class.getName(),
                shadowOf(context()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, allowedOf("ads.example.net"));

        subscribe();
        allowButton.performClick();
        assertEquals(1, allowedOf("ads.example.net"));
        assertTrue(DatabaseHelper.getInstance(context()).isRecordPresentForUidAndFlagValue(
                10001, "com.example.mail", "ads.example.net", DatabaseHelper.FLAG_CUSTOM));
        assertEquals("CUSTOM", prefs.getString("APP_PROTECTION_LEVEL_10001", ""));
        assertEquals("STANDARD", prefs.getString("RECENT_APP_LEVEL_PROTECTION10001", ""));
        assertEquals("CUSTOM", prefs.getString("CUSTOM_URL_AVAILABLEads.example.net", ""));

        View blockButton = adapter.getChildView(1, 0, false, null, null).findViewById(R.id.imageButton_urlStatus);
        blockButton.performClick();
        // Group 1 child 0 is the allowed mail host, and its button blocks it, so allowed drops
        // from 1 to 0.
        assertEquals(0, allowedOf("mail.example.com"));
    }

    @Test
    public void appPermissionsAreListedDangerousFirstAndTheFreemiumScreenGroupsThemByRisk() throws Exception {
        // Registered before the screens open so the package manager can describe these
        // permissions. com.example.OWN gets no PermissionInfo.
        permission("android.permission.CAMERA", "take pictures", PermissionInfo.PROTECTION_DANGEROUS);
        permission("android.permission.INTERNET", "have full network access", PermissionInfo.PROTECTION_NORMAL);

        AppPermissionsActivity full = open(new Intent(context(), AppPermissionsActivity.class)
                .putExtra("packageName", "com.example.mail"));
        assertEquals("Mail", full.getTitle().toString());
        List<String> names = new ArrayList<>();
        for (AppPermissionsModel model : ((AppPermissionsExpandableListAdapter) full.mPermissionELView.getExpandableListAdapter()).appPermissionsModelList) {
            names.add(model.permissionName);
        }
        // an app's own permission the system cannot describe ranks between dangerous and normal
        assertEquals(listOf("Take Pictures", "com.example.OWN", "Have Full Network Access"), names);

        AppFreemiumPermissionsActivity freemium = open(new Intent(context(), AppFreemiumPermissionsActivity.class)
                .putExtra("packageName", "com.example.mail"));
        // Each risk heading is a group: dangerous permissions go under High Risk, the undescribed
        // one under Medium Risk and normal ones under Low Risk.
        assertEquals(listOf("High Risk", "Take Pictures", "Medium Risk", "com.example.OWN", "Low Risk", "Have Full Network Access"),
                shown(freemium.mPermissionELView.getExpandableListAdapter()));
    }

    @Test
    public void permissionDetailsContinueToTheProtectionOnboardingStep() throws Exception {
        PermissionDetailsActivity screen = open(PermissionDetailsActivity.class);
        screen.findViewById(R.id.verify_button_continue).performClick();
        assertEquals(SecureAndProtectOnBoardingActivity.class.getName(), started(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private static void permission(String name, String label, int level) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        // Setting the package to android makes these platform permissions, like the real INTERNET
        // and CAMERA ones.
        info.packageName = "android";
        info.nonLocalizedLabel = label;
        info.protectionLevel = level;
        shadowOf(context().getPackageManager()).addPermissionInfo(info);
    }

    private static int allowedOf(String host) {
        try (Cursor cursor = DatabaseHelper.getInstance(context()).getAccessRecordsForUID(10001)) {
            while (cursor.moveToNext()) {
                if (host.equals(cursor.getString(cursor.getColumnIndex("daddr")))) {
                    // Returns the allowed column of the first row whose daddr is the host, or -1
                    // when the uid has no such row.
                    return cursor.getInt(cursor.getColumnIndex("allowed"));
                }
            }
        }
        return -1;
    }

    /** Group and child texts of an expandable list (rows keep their text in text_url). */
    private static List<String> shown(ExpandableListAdapter adapter) {
        List<String> texts = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            texts.add(adapter.getGroup(g).toString());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // A null convert view leaves the adapter no recycled view to reuse, so each call
                // builds the row afresh.
                texts.add(((TextView) adapter.getChildView(g, c, false, null, null).findViewById(R.id.text_url)).getText().toString());
            }
        }
        return texts;
    }
}
