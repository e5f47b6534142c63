/*
 * Robolectric tests of the blocking statistics screens, driven by access records that the shared
 * setup stores for two installed apps. Each test opens a chart or summary activity and waits until
 * its data has loaded. It then reads chart entries, list rows or stored preferences. Chart bars
 * lead to a summary through a "selectedAppUID" extra: a real app uid picks one app, and -1 or -2
 * picks a whole day. The housekeeping steps are run by hand, so their order decides which counts
 * are today's and which become history.
 */
package com.quavitec.privacy.activities;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import co.ceryle.radiorealbutton.RadioRealButton;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.quavitec.privacy.TestHost;
import com.quavitec.privacy.fragments.Last7DaysAppsFragment;
import com.quavitec.privacy.fragments.Top5AppsFragment;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.services.RMHouseHoldingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.quavitec.privacy.BlockerRecords.access;
import static com.quavitec.privacy.BlockerRecords.context;
import static com.quavitec.privacy.TestHost.await;
import static com.quavitec.privacy.BlockerRecords.installApp;
import static com.quavitec.privacy.BlockerRecords.open;
import static com.quavitec.privacy.BlockerRecords.started;
import static com.quavitec.privacy.BlockerRecords.subscribe;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * Records blocked attempts (false) and allowed ones (true) per app uid and host. Mail blocks 3
     * on ads.example.net and 1 on tracker.example, and allows 2 on mail.example.com. News blocks 1
     * on metrics.example.org. Every expected count in these tests is derived from these four rows.
     */
    @Before
    public void blockerRecordedTwoApps() throws Exception {
        installApp("com.example.mail", 10001, "Mail");
        installApp("com.example.news", 10002, "News");
        access(10002, "com.example.news", "metrics.example.org", false, 1);
        access(10001, "com.example.mail", "ads.example.net", false, 3);
        access(10001, "com.example.mail", "tracker.example", false, 1);
        access(10001, "com.example.mail", "mail.example.com", true, 2);
    }

    @Test
    public void top5AppsChartOrdersAppsByBlockedAttemptsAndABarOpensThatAppsSummary() throws Exception {
        Top5AppsActivity screen = open(Top5AppsActivity.class);
        Top5AppsFragment fragment = (Top5AppsFragment) screen.getSupportFragmentManager().getFragments().get(0);
        // Waits for the chart and for the attack counter, which sums blocked attempts over all
        // apps: 3 + 1 + 1 = 5.
        await(() -> fragment.mProtectionSummaryChart.getData() != null
                && "5".contentEquals(fragment.mAttacksCountView.getText()));

        // Trackers are distinct blocked hosts: ads.example.net, tracker.example and
        // metrics.example.org. The allowed mail.example.com is not counted.
        assertEquals("3", fragment.mTrackersCountView.getText().toString());
        IBarDataSet bars = fragment.mProtectionSummaryChart.getData().getDataSetByIndex(0);
        // trackers and attacks per app, the most blocked app first, then padding bars
        assertArrayEquals(new float[]{2, 4}, ((BarEntry) bars.getEntryForIndex(0)).getYVals(), 0);
        // Entry 0 is Mail, with 2 blocked hosts and 3 + 1 = 4 attempts. Entry 1 is News, with one
        // host and one attempt. Entry 2 is padding with zeros.
        assertArrayEquals(new float[]{1, 1}, ((BarEntry) bars.getEntryForIndex(1)).getYVals(), 0);
        assertArrayEquals(new float[]{0, 0}, ((BarEntry) bars.getEntryForIndex(2)).getYVals(), 0);

        // Selecting the first bar acts as a tap on Mail and starts its summary with Mail's uid in
        // the extra.
        fragment.mProtectionSummaryChart.highlightValue(0, 0);
        Intent next = started(screen);
        assertEquals(CategorizedSummaryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(10001, next.getIntExtra("selectedAppUID", 0));

        CategorizedSummaryActivity summary = open(next);
        // Rows are read only after the adapter exists, since the list has none until the
        // categories have loaded.
        await(() -> summary.mCategoriesELV.getExpandableListAdapter() != null);
        assertEquals("Mail", summary.getTitle().toString());
        // Only Mail's blocked hosts appear, one per category, with the attempt counts from setup.
        assertEquals(listOf("Advertising (1)", "ads.example.net", "3 blocked", "Analytics (1)", "tracker.example", "1 blocked"),
                shown(summary.mCategoriesELV.getExpandableListAdapter()));
    }

    @Test
    public void last7DaysChartAddsTodayToTheStoredHistoryAndItsLastBarsOpenTheDaySummaries() throws Exception {
        // the day's housekeeping: history written from the day's counters, then the day cleared
        RMHelper.InitiateUpdateAccessTableHistoryRecords(context(), false, 0);
        // Clearing the day's records after the history is written leaves today with only the News
        // row added next: 1 tracker and 2 attempts.
        DatabaseHelper.getInstance(context()).clearAccess(false);
        access(10002, "com.example.news", "metrics.example.org", false, 2);

        Last7DaysAppsActivity screen = open(Last7DaysAppsActivity.class);
        Last7DaysAppsFragment fragment = (Last7DaysAppsFragment) screen.getSupportFragmentManager().getFragments().get(0);
        await(() -> fragment.mProtectionSummaryChart.getData() != null);

        // There are two days: the stored one, with setup's 3 trackers and 5 attacks, and today,
        // with 1 tracker and 2 attacks.
        assertEquals(2, fragment.last7DaysHistory.size());
        assertEquals(3, fragment.last7DaysHistory.get(0).totalTrackersCount);
        assertEquals(5, fragment.last7DaysHistory.get(0).totalAttacksCount);
        assertEquals(1, fragment.last7DaysHistory.get(1).totalTrackersCount);
        assertEquals(2, fragment.last7DaysHistory.get(1).totalAttacksCount);

        // Bars map to negative uids that count back from today. The last bar, today, gives -1, and
        // the stored day before it gives -2.
        fragment.mProtectionSummaryChart.highlightValue(0, 0);
        assertEquals(-2, started(screen).getIntExtra("selectedAppUID", 0));
        fragment.mProtectionSummaryChart.highlightValue(1, 0);
        assertEquals(-1, started(screen).getIntExtra("selectedAppUID", 0));
    }

    @Test
    public void dailyNotificationsViewEntryOpensYesterdaysSummaryOfAllApps() throws Exception {
        // WorkManager is set up before the housekeeping service is created and given one start
        // command. The service then posts notification 1100 with the day's blocked attempts, 3 + 1
        // + 1 = 5.
        TestHost.initWorkManager(context());
        Robolectric.buildService(RMHouseHoldingService.class, new Intent()).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1100);
        assertEquals("Hurray! 5 tracker attempts were blocked yesterday",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notification's tap intent opens home. Home must forward to the summary and cancel
        // notification 1100, as the next assertions check.
        Activity home = open(shadowOf(notification.contentIntent).getSavedIntent());
        Intent next = started(home);
        assertEquals(CategorizedSummaryActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(manager).getNotification(1100));

        CategorizedSummaryActivity summary = open(next);
        await(() -> summary.mCategoriesELV.getExpandableListAdapter() != null);
        assertEquals("Yesterday's Stats", summary.getTitle().toString());
        // Yesterday's summary merges both apps, so Analytics holds tracker.example from Mail and
        // metrics.example.org from News.
        assertEquals(listOf("Advertising (1)", "ads.example.net", "3 blocked",
                        "Analytics (2)", "tracker.example", "1 blocked", "metrics.example.org", "1 blocked"),
                shown(summary.mCategoriesELV.getExpandableListAdapter()));
    }

    @Test
    public void todaysSummarySumsEachBlockedHostOverAllAppsAndGroupsUnlistedHostsApart() throws Exception {
        // News adds a second ads.example.net attempt and a host that belongs to no category.
        access(10002, "com.example.news", "ads.example.net", false, 1);
        access(10002, "com.example.news", "cdn.unlisted.example", false, 2);

        // The uid -1 asks for today's figures over all apps rather than for a single app.
        CategorizedSummaryActivity summary = open(new Intent(context(), CategorizedSummaryActivity.class)
                .putExtra("selectedAppUID", -1));
        await(() -> summary.mCategoriesELV.getExpandableListAdapter() != null);

        // ads.example.net shows 3 + 1 = 4 because counts add across apps. tracker.example precedes
        // metrics.example.org because it was recorded later.
        assertEquals("Today's Stats", summary.getTitle().toString());
        // categories in name order, hosts newest first; allowed-only hosts are not trackers
        assertEquals(listOf("Advertising (1)", "ads.example.net", "4 blocked",
                        "Analytics (2)", "tracker.example", "1 blocked", "metrics.example.org", "1 blocked",
                        "Uncategorized Trackers (1)", "cdn.unlisted.example", "2 blocked"),
                shown(summary.mCategoriesELV.getExpandableListAdapter()));
    }

    @Test
    public void appSummaryEditsOfAdvancedLevelAndInternetBlockNeedASubscription() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
        prefs.edit().putBoolean("blockerEnabled", true).apply();
        CategorizedSummaryActivity summary = open(new Intent(context(), CategorizedSummaryActivity.class)
                .putExtra("selectedAppUID", 10001));
        await(() -> summary.mSelectedAppRule != null);
        // Index 2 in the radio group is the advanced level, as the stored value "ADVANCED" below
        // confirms.
        RadioRealButton advanced = summary.mProtectionLevelRadioGroup.getButtons().get(2);

        // Without a subscription, both edits only open the trial-ended screen and store no per-uid
        // preference.
        advanced.performClick();
        assertEquals(TrialEndedActivity.class.getName(), started(summary).getComponent().getClassName());
        summary.mGlobalBlockInternetImage.performClick();
        assertEquals(TrialEndedActivity.class.getName(), started(summary).getComponent().getClassName());
        assertFalse(prefs.contains("APP_PROTECTION_LEVEL_10001"));
        assertFalse(prefs.contains("APP_BLOCK_INTERNET_10001"));

        // After subscribing, the same clicks store the level and the block under keys suffixed
        // with the uid. The block is also recorded by package name in user_wifi, and no screen is
        // started.
        subscribe();
        advanced.performClick();
        assertEquals("ADVANCED", prefs.getString("APP_PROTECTION_LEVEL_10001", ""));
        summary.mGlobalBlockInternetImage.performClick();
        assertTrue(prefs.getBoolean("APP_BLOCK_INTERNET_10001", false));
        assertTrue(context().getSharedPreferences("user_wifi", 0).getBoolean("com.example.mail", false));
        assertNull(started(summary));
    }

    /** Group and child texts of an expandable list, all groups expanded. */
    static List<String> shown(ExpandableListAdapter adapter) {
        // Builds one flat list: each group name, then each child's host and, where the row has
        // one, its attempts text. A whole list can then be compared with a single assertEquals.
        List<String> texts = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            texts.add(((TextView) adapter.getGroupView(g, true, null, null).findViewById(com.quavitec.privacy.R.id.text_categoryName)).getText().toString());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                android.view.View row = adapter.getChildView(g, c, false, null, null);
                texts.add(((TextView) row.findViewById(com.quavitec.privacy.R.id.text_url)).getText().toString());
                TextView attempts = row.findViewById(com.quavitec.privacy.R.id.text_attemptsBlocked);
                if (attempts != null) {
                    texts.add(attempts.getText().toString());
                }
            }
        }
        return texts;
    }

    /**
     * Arrays.asList gives a fixed-size list, which equals the ArrayList from shown when the
     * elements match in order.
     */
    static List<String> listOf(String... texts) {
        return java.util.Arrays.asList(texts);
    }
}
