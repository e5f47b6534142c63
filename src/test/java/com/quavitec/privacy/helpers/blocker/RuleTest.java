/*
 * Tests that Rule.getRules builds each app's rule from stored settings and defaults, and that
 * Rule.updateRule writes back only the settings that differ from defaults, copies them to related
 * packages and asks BlockerService to reload. The settings live in the default preferences and in
 * the separate preference files named wifi, other and apply, keyed by package name or by uid.
 * setUp clears the rule cache before installing two packages, so every getRules call rebuilds from
 * what this test stored.
 */
package com.quavitec.privacy.helpers.blocker;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.quavitec.privacy.BlockerRecords;
import com.quavitec.privacy.services.BlockerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RuleTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Without clearing first, getRules could return a list cached before these packages
        // existed.
        Rule.clearCache(app);
        install("com.example.one", 10201);
        install("com.example.two", 10202);
    }

    private void install(String packageName, int uid) {
        BlockerRecords.installApp(packageName, uid, null);
    }

    /**
     * Linear search by package name; null when the package is absent, which the assertNull checks
     * rely on.
     */
    private static Rule find(List<Rule> rules, String packageName) {
        for (Rule rule : rules)
            if (rule.info.packageName.equals(packageName))
                return rule;
        return null;
    }

    @Test
    public void rulesCarryTheStoredSettingsAndTheDefaults() {
        // apply updates the in-memory preferences at once, so getRules reads these values without
        // waiting for the disk write.
        prefs.edit().putString("PROTECTION_LEVEL", "ADVANCED").putString("APP_PROTECTION_LEVEL_10202", "NO")
                .putBoolean("APP_BLOCK_INTERNET_10202", true).apply();
        app.getSharedPreferences("wifi", Context.MODE_PRIVATE).edit().putBoolean("com.example.two", true).apply();

        // With true the list also holds the pseudo package root with uid 0 and this app; with
        // false both are left out.
        List<Rule> all = Rule.getRules(true, app, false);
        Rule one = find(all, "com.example.one");
        assertFalse(one.wifi_blocked || one.other_blocked || one.roaming || one.block_internet);
        // An app with nothing stored gets every block off and apply, notify and both screen flags
        // on, and inherits the global level ADVANCED.
        assertTrue(one.apply && one.notify && one.screen_wifi && one.screen_other);
        assertEquals("ADVANCED", one.app_level_protection);
        Rule two = find(all, "com.example.two");
        assertTrue(two.wifi_blocked && two.block_internet);
        assertEquals("NO", two.app_level_protection);
        // An app with its own level keeps the global level as its default, so NO and ADVANCED are
        // both available.
        assertEquals("ADVANCED", two.app_level_protection_default);
        assertEquals(0, find(all, "root").info.applicationInfo.uid);
        assertNotNull(find(all, app.getPackageName()));

        List<Rule> managed = Rule.getRules(false, app, false);
        assertNull("no pseudo packages", find(managed, "root"));
        assertNull("not this app", find(managed, app.getPackageName()));
        assertNotNull(find(managed, "com.example.one"));
    }

    @Test
    public void updateRuleStoresOnlyWhatDiffersCopiesToRelatedAndReloads() {
        prefs.edit().putBoolean("blockerEnabled", true).apply();
        List<Rule> list = Rule.getRules(false, app, false);
        Rule one = find(list, "com.example.one");
        one.related = new String[]{"com.example.two"};
        one.wifi_blocked = true;
        one.apply = false;
        one.ruleUpdatedByUser = true;
        // The wifi block and the cleared apply flag differ from the defaults, so they are the only
        // per-package values written, and they are also written for the related package.
        Rule.updateRule(app, one, true, list);

        SharedPreferences wifi = app.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        assertTrue(wifi.getBoolean("com.example.one", false));
        assertTrue("related package follows", wifi.getBoolean("com.example.two", false));
        assertFalse(app.getSharedPreferences("apply", Context.MODE_PRIVATE).getBoolean("com.example.one", true));
        assertFalse("defaults are not stored", app.getSharedPreferences("other", Context.MODE_PRIVATE).contains("com.example.one"));
        assertTrue(prefs.getBoolean("USER_UPDATED_RULE_10201", false));
        // Level and app block are still at their defaults, so neither uid key is written.
        assertFalse(prefs.contains("APP_PROTECTION_LEVEL_10201") || prefs.contains("APP_BLOCK_INTERNET_10201"));
        assertTrue(one.changed);
        assertTrue("the caller's list is kept", list.contains(one) && list.contains(find(list, "com.example.two")));
        // The blocker is enabled, so the update starts the service with the reload command.
        assertEquals(BlockerService.Command.reload,
                shadowOf(app).getNextStartedService().getSerializableExtra(BlockerService.EXTRA_COMMAND));

        // Putting every field back to its default removes the stored keys and leaves changed
        // false.
        one.wifi_blocked = false;
        one.apply = true;
        one.ruleUpdatedByUser = false;
        Rule.updateRule(app, one, true, new ArrayList<Rule>());
        assertFalse(wifi.contains("com.example.one"));
        assertFalse(prefs.contains("USER_UPDATED_RULE_10201"));
        assertFalse(one.changed);
    }
}
