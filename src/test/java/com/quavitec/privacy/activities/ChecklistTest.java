/*
 * Checks the checklist screen and the service that loads the bundled checklist into its database.
 * The screen is reached through StartRunner, so the launcher runs first and its routing is
 * dropped; rows are found by their titles. The version test resets the stored version, empties the
 * item table and runs ChecklistJobIntentService synchronously through TestHost. The item count
 * afterwards then shows whether a reload happened.
 */
package com.quavitec.privacy.activities;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.privacy.R;
import com.quavitec.privacy.StartRunner;
import com.quavitec.privacy.TestHost;
import com.quavitec.privacy.enums.checklist.ChecklistType;
import com.quavitec.privacy.fragments.DataChecklistFragment;
import com.quavitec.privacy.helpers.database.ChecklistDatabaseHelper;
import com.quavitec.privacy.models.checklist.ChecklistItem;
import com.quavitec.privacy.models.checklist.ChecklistVersion;
import com.quavitec.privacy.services.ChecklistJobIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChecklistTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    private List<String> shownTexts(ChecklistActivity activity) throws Exception {
        // Forty rounds of a 25 ms real sleep and a main-looper idle, about one second in all, give
        // background loading time to post its results.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return StartRunner.visibleTexts(activity);
    }

    @Test
    public void checklistTabsListTheBundledItemsAndOpenTheirSettings() throws Exception {
        ChecklistActivity activity = (ChecklistActivity) StartRunner.start(ChecklistActivity.class.getName());
        List<String> privacy = shownTexts(activity);
        assertTrue(privacy.contains("Review privacy settings"));
        // The Data items live on the second tab, so they are not visible while the first tab is
        // shown.
        assertFalse(privacy.contains("Turn off automatic sync"));

        activity.mCustomizedSettingsViewPager.setCurrentItem(1);
        List<String> data = shownTexts(activity);
        assertTrue(data.contains("Turn off automatic sync"));

        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "SyncSettings";
        // Registers an activity for the sync settings intent, so the package manager resolves it
        // when the row's button is pressed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SYNC_SETTINGS), settings);
        RecyclerView list = ((DataChecklistFragment) ((FragmentPagerAdapter) activity.mCustomizedSettingsViewPager.getAdapter()).getItem(1)).recyclerView;
        // Only rows the RecyclerView has laid out are its children, so the item must be on screen
        // to be found and clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Turn off automatic sync".contentEquals(((TextView) row.findViewById(R.id.textTitle)).getText())) {
                row.findViewById(R.id.buttonIntent).performClick();
            }
        }
        assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private void checkNewVersion(String storedVersion) throws Exception {
        ChecklistDatabaseHelper helper = ChecklistDatabaseHelper.getHelper(app);
        // Relies on a version row already existing, since queryForFirst gives null on an empty
        // table.
        ChecklistVersion version = helper.getChecklistVersionDao().queryBuilder().queryForFirst();
        version.setVersion(storedVersion);
        helper.getChecklistVersionDao().update(version);
        // Emptying the items first means any count above zero afterwards can only come from a
        // reload.
        helper.getChecklistItemDao().deleteBuilder().delete();
        ChecklistJobIntentService.enqueueWork(app, new Intent(app, ChecklistJobIntentService.class).putExtra("command", "checkNewVersion"));
        TestHost.runQueuedJobs();
    }

    @Test
    public void aNewerBundledChecklistReplacesTheStoredItems() throws Exception {
        ChecklistDatabaseHelper helper = ChecklistDatabaseHelper.getHelper(app);
        // older stored version: the table is reloaded from the raw file, keeping only the Data
        // Saver entry for this platform (API 28+)
        checkNewVersion("0.9");
        // "0.9" sorts before "1.0", so the bundled file replaced both the stored version and the
        // items.
        assertEquals("1.0", helper.getChecklistVersionDao().queryBuilder().queryForFirst().getVersion());
        assertEquals(6, helper.getChecklistItemDao().countOf());
        List<ChecklistItem> dataSaver = helper.getChecklistItemDao().queryForEq("title", "Enable Data Saver");
        assertEquals(1, dataSaver.size());
        assertEquals(28, dataSaver.get(0).getMinSdkVersion());
        assertEquals(3, helper.getChecklistItemDao().queryForEq("checklistType", ChecklistType.Privacy).size());
        // same or (as a string) later stored version: nothing is reloaded
        checkNewVersion("1.0");
        assertEquals(0, helper.getChecklistItemDao().countOf());
        // "1.0" is a prefix of "1.00", so the string comparison ranks the stored value higher and
        // nothing is reloaded.
        checkNewVersion("1.00");
        assertEquals(0, helper.getChecklistItemDao().countOf());
    }
}
