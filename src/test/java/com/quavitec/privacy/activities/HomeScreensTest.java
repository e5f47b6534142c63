/*
 * Robolectric tests that drive the screens opened from the home screen through their real views,
 * then check what those screens store. The VIP access screen writes a per-package flag to the
 * "vip" preferences and switches the stored global whitelist status to VIP. The recent-apps screen
 * saves the tapped package as the green-lighted app and returns home. Before each test, setUp
 * prepares WorkManager, clears the first-launch flag and installs PKG. Background jobs that a tap
 * queues are run explicitly with TestHost.runQueuedJobs.
 */
package com.quavitec.privacy.activities;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.privacy.R;
import com.quavitec.privacy.TestHost;
import com.quavitec.privacy.fragments.TabsTest;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.fragments.VipChildFragment;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.blocker.Packet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static com.quavitec.privacy.fragments.TabsTest.PKG;
import static com.quavitec.privacy.TestHost.await;
import static com.quavitec.privacy.fragments.TabsTest.installApp;
import static com.quavitec.privacy.fragments.TabsTest.rowWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens the home screen opens: VIP access, green light, the tab settings. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.initWorkManager(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes the flag synchronously, so it is stored before any activity built in the
        // test reads it; false is the value the granted path of OnboardingTest leaves behind.
        prefs.edit().putBoolean("FIRST_LAUNCH", false).commit();
        // Gives the package manager the package PKG, whose list rows the tests find by the label
        // "Browser".
        installApp(app);
    }

    /**
     * Searches only the fragments the activity's own support fragment manager holds, not their
     * children; findFirst().get() throws NoSuchElementException when no fragment of that type is
     * attached yet.
     */
    static <T extends Fragment> T fragment(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        return type.cast(activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    @Test
    public void vipAccessPicksAnAppAndStartsVipMode() throws Exception {
        VipAccessActivity vip = Robolectric.buildActivity(VipAccessActivity.class).setup().get();
        // Runs work that setup posted to the main looper, so the buttons and their handlers are
        // ready before the first click.
        shadowOf(getMainLooper()).idle();
        // The click must attach a VipChildFragment, since the next lookup throws if none is
        // present.
        vip.findViewById(R.id.vipButton1).performClick();
        RecyclerView apps = fragment(vip, VipChildFragment.class).getView().findViewById(R.id.recyclerView_appsList);
        rowWithText(apps, "Browser").findViewById(R.id.vipCheckBox).performClick();
        // The checkbox stores its choice asynchronously, so await polls until the "vip" preference
        // file holds true for PKG.
        await(() -> app.getSharedPreferences("vip", 0).getBoolean(PKG, false));
        View start = vip.findViewById(R.id.buttonStartStopVip);
        // The start/stop button is only expected to appear after an app is picked; waiting keeps
        // the click from landing on a view that is not yet visible.
        await(() -> start.getVisibility() == View.VISIBLE);
        start.performClick();
        shadowOf(getMainLooper()).idle();
        // Jobs the start click queued must run before the database is read, or the old mode would
        // still be stored.
        TestHost.runQueuedJobs();
        // Reads the first row of the global data saver settings; VIP here shows that the mode
        // change reached the database, not only the screen.
        assertEquals(UserGlobalWhiteListSettingStatus.VIP, DataSaverDatabaseHelper.getHelper(app)
                .getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst().getUserGlobalWhiteListSettingStatus());
    }

    @Test
    public void recentAppsGreenLightsAnApp() throws Exception {
        // A packet recorded now and marked allowed for TabsTest.UID gives PKG an access record.
        // That record is what the recent-apps list is built from.
        Packet packet = new Packet();
        packet.time = System.currentTimeMillis();
        packet.daddr = "cdn.example";
        packet.uid = TabsTest.UID;
        packet.allowed = true;
        DatabaseHelper.getInstance(app).updateAccess(packet, null, PKG);
        RecentAppsActivity recent = Robolectric.buildActivity(RecentAppsActivity.class).setup().get();
        RecyclerView apps = recent.findViewById(R.id.recyclerView_appsList);
        rowWithText(apps, "Browser").findViewById(R.id.trust).performClick();
        // An empty default makes a missing key fail the comparison instead of matching.
        assertEquals(PKG, prefs.getString("greenLightedApp", ""));
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(recent).getNextStartedActivity().getComponent().getClassName());
        // A count above zero shows that the green-light tap queued at least one background job.
        assertTrue(TestHost.runQueuedJobs() > 0);
    }
}
