package com.quavitec.privacy.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;
import com.quavitec.privacy.R;
import com.quavitec.privacy.TestHost;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.HomeScreenIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.initWorkManager(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("FIRST_LAUNCH", false).commit();
    }

    static HomeScreenActivity openHome() {
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The last command sent to BlockerService, draining the started services. */
    private String lastBlockerCommand() {
        String command = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (BlockerService.class.getName().equals(i.getComponent().getClassName())) {
                command = String.valueOf(i.getSerializableExtra("Command"));
            }
        }
        return command;
    }

    @Test
    public void protectionSwitchStartsAndStopsTheBlocker() {
        HomeScreenActivity home = openHome();
        assertEquals("stop", lastBlockerCommand());

        home.mFirewallSwitch.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(prefs.getBoolean("blockerEnabled", false));
        // the user approves the VPN consent dialog
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("start", lastBlockerCommand());

        home.mFirewallSwitch.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(false, prefs.getBoolean("blockerEnabled", true));
        Intent off = shadowOf(app).getNextStartedService();
        assertEquals(HomeScreenIntentService.class.getName(), off.getComponent().getClassName());
        Robolectric.buildService(HomeScreenIntentService.class, off).create().get().onHandleIntent(off);
        assertEquals("stop", lastBlockerCommand());
        assertEquals("NO", prefs.getString("PROTECTION_LEVEL", ""));
    }
}
