/*
 * Robolectric tests of the geo-location report, built from access records whose hosts are IP
 * literals placed in countries. One test checks that the drawer opens the report only for a
 * subscribed device. The other starts report generation, runs the requested GeoLocationService by
 * hand, and reads the pie chart, the allowed and blocked percentages and the expandable list. A
 * list row then changes its host's rule: the change is refused without a subscription and, once
 * subscribed, stored as a custom blocking record for the app.
 */
package com.quavitec.privacy.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;

import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.google.android.material.navigation.NavigationView;
import com.quavitec.privacy.R;
import com.quavitec.privacy.TestHost;
import com.quavitec.privacy.activities.GeoLocationActivity;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.GeoLocationListData;
import com.quavitec.privacy.services.GeoLocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static com.quavitec.privacy.BlockerRecords.access;
import static com.quavitec.privacy.TestHost.await;
import static com.quavitec.privacy.BlockerRecords.context;
import static com.quavitec.privacy.BlockerRecords.installApp;
import static com.quavitec.privacy.BlockerRecords.open;
import static com.quavitec.privacy.BlockerRecords.started;
import static com.quavitec.privacy.BlockerRecords.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeoLocationTest {

    @Before
    public void blockerRecordedConnectionsWithTheirCountries() throws Exception {
        installApp("com.example.mail", 10001, "Mail");
        installApp("com.example.news", 10002, "News");
        // IP-literal hosts, placed by the bundled country database without DNS: 192.0.2.0/24 is
        // Germany, 198.51.100.0/24 France, 203.0.113.0/24 Japan.
        access(10001, "com.example.mail", "192.0.2.1", false, 3);
        access(10001, "com.example.mail", "198.51.100.1", false, 1);
        access(10001, "com.example.mail", "192.0.2.2", true, 2);
        access(10002, "com.example.news", "203.0.113.1", false, 1);
    }

    @Test
    public void drawerOpensGeoLocationOnlyForASubscribedDevice() throws Exception {
        TestHost.initWorkManager(context());
        HomeScreenActivity home = open(HomeScreenActivity.class);
        MenuItem item = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_geoLocation);
        // Discards the start home makes on opening, so the next started() returns the drawer's
        // result.
        started(home);

        home.onNavigationItemSelected(item);
        // Without a subscription, the drawer item leads to the trial-ended screen instead.
        assertEquals(TrialEndedActivity.class.getName(), started(home).getComponent().getClassName());
        subscribe();
        home.onNavigationItemSelected(item);
        assertEquals(GeoLocationActivity.class.getName(), started(home).getComponent().getClassName());
    }

    @Test
    public void generateReportShowsConnectionsByCountryAsPieAndListAndARowBlocksItsHost() throws Exception {
        GeoLocationActivity screen = open(GeoLocationActivity.class);
        GeoLocationFragment fragment = (GeoLocationFragment) screen.getSupportFragmentManager().getFragments().get(0);
        // The report is generated only on request, so the test first waits for the layout that
        // holds the generate button.
        await(() -> fragment.mGeneratingReportLayout.getVisibility() == View.VISIBLE);
        fragment.mGenerateReport.performClick();
        assertFalse(fragment.mGenerateReport.isEnabled());
        // The fragment requests the service through the context. The test takes that intent and
        // calls onHandleIntent on it directly, so the work runs synchronously.
        Intent started = shadowOf(context()).getNextStartedService();
        Robolectric.buildService(GeoLocationService.class, started).create().get().onHandleIntent(started);
        await(() -> fragment.mConnectionsPieChart.getData() != null);

        IPieDataSet slices = fragment.mConnectionsPieChart.getData().getDataSet();
        // Slices are gathered by label, so the comparison ignores their order.
        Map<String, Float> pie = new HashMap<>();
        for (int i = 0; i < slices.getEntryCount(); i++) {
            PieEntry slice = slices.getEntryForIndex(i);
            pie.put(slice.getLabel(), slice.getValue());
        }
        Map<String, Float> expected = new HashMap<>();
        // Shares count uid/host rows, not attempts. Germany has 2 of 4 rows, giving 50%, and
        // France and Japan have 1 of 4 each. Counted by attempts, Germany would have 5 of 7.
        expected.put("Germany", 50f);
        expected.put("France", 25f);
        expected.put("Japan", 25f);
        assertEquals(expected, pie);
        // One of the 4 rows is allowed, giving 25% allowed and 75% blocked; both texts start with
        // a space.
        assertEquals(" 25%", fragment.mAllowedConnectionsValueView.getText().toString());
        assertEquals(" 75%", fragment.mBlockedConnectionsValueView.getText().toString());

        screen.findViewById(R.id.radioBtn_textualRep).performClick();
        await(() -> fragment.mListViewLayout.getVisibility() == View.VISIBLE);
        ExpandableListAdapter list = fragment.mConnectionsExpandableList.getExpandableListAdapter();
        // The test does not fix the group order, so Germany's index is looked up among the three
        // groups.
        int germany = "Germany".equals(list.getGroup(0)) ? 0 : "Germany".equals(list.getGroup(1)) ? 1 : 2;
        assertEquals(2, list.getChildrenCount(germany));
        GeoLocationListData mailRow = (GeoLocationListData) list.getChild(germany, 0);
        assertEquals("192.0.2.2", mailRow.domain);

        View row = list.getChildView(germany, 0, false, null, null);
        // Without a subscription, a row tap opens the trial-ended screen, started through the
        // application context.
        row.performClick();
        assertEquals(TrialEndedActivity.class.getName(), shadowOf(context()).getNextStartedActivity().getComponent().getClassName());

        subscribe();
        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing block in the rule dialog sets the row's allowed to 0 and writes one custom
        // record for uid 10001 whose block column is 1.
        dialog.findViewById(R.id.rb_block).performClick();
        assertEquals(0, mailRow.allowed);
        assertEquals(1, DatabaseHelper.getInstance(context()).getAccessCustomRecordsForUID("10001"));
        // The try-with-resources statement closes the cursor once its row has been checked.
        try (android.database.Cursor cursor = DatabaseHelper.getInstance(context())
                .getRecordsForUidUrlAndFlagValue(10001, "com.example.mail", "192.0.2.2", DatabaseHelper.FLAG_CUSTOM)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(cursor.getColumnIndex("block")));
        }
    }
}
