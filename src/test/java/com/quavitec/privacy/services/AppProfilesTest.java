/*
 * Robolectric tests that drive the app-profile feature from start to finish: seeding rules from
 * the bundled definition, the scan activity, package add and remove broadcasts, a downloaded
 * encrypted definition, and decryption with parsing. Most tests first read the version-meta DAO
 * and run the queued jobs, so the seeded rules exist before anything else happens. Background jobs
 * are advanced with TestHost.runQueuedJobs and main-thread work by idling the shadow main looper,
 * and the tests alternate the two. Results are read back from the profile database and from
 * default shared preferences, whose keys end in an app's uid.
 */
package com.quavitec.privacy.services;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.quavitec.privacy.BlockerRecords;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.BlockInternet;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileImageSourceType;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.profile.ProfileHelper;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileApplyResults;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileVersionMeta;
import com.quavitec.intelligent.privacy.sentinel.models.profile.DecryptedProfileDefinition;
import com.quavitec.privacy.StartRunner;
import com.quavitec.privacy.TestHost;
import com.quavitec.privacy.activities.ApplyProfileWithAnimationActivity;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppProfilesTest {

    private Application app;

    /**
     * Every test starts with three installed apps whose uids 10101 to 10103 reappear as suffixes
     * of the preference keys asserted later.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.initWorkManager(app);
        install("com.example.flashlight", 10101);
        install("com.example.weather", 10102);
        install("com.example.notes", 10103);
    }

    private void install(String packageName, int uid) {
        BlockerRecords.installApp(packageName, uid, null);
    }

    /**
     * ORMLite's queryForFirst returns null when no rule matches the package, so a caller that
     * reads the status straight away needs a rule to exist for that package.
     */
    private AppProfileRule rule(String packageName) throws Exception {
        return AppProfileDatabaseHelper.getHelper(app).getAppProfileRuleDao().queryBuilder()
                .where().eq("package_name", packageName).queryForFirst();
    }

    @Test
    public void scanAppliesTheProfilesOfTheInstalledAppsAndShowsTheResults() throws Exception {
        // first start: the profile database is created and seeded from the bundled definition
        AppProfileDatabaseHelper.getHelper(app).getAppProfileVersionMetaDao().queryForAll();
        // Runs the jobs queued when the database was created, so the seeded rules exist. They stay
        // New until a scan applies them.
        TestHost.runQueuedJobs();
        assertEquals(ProfileRuleStatus.New, rule("com.example.flashlight").getProfileRuleStatus());
        // the user has turned off the background data of an app with no package profile, on the data tab
        install("com.example.diary", 10105);
        // The diary app has no package profile, and its data-saver row is marked as last updated
        // by the user. The assertion after the scan checks that the scan leaves this choice alone.
        Dao<UserDataSaverPreferencesEntity, Integer> dataSaver = DataSaverDatabaseHelper.getHelper(app).getUserDataSaverPreferencesEntityDao();
        UserDataSaverPreferencesEntity diary = new UserDataSaverPreferencesEntity();
        diary.setPackageName("com.example.diary");
        diary.setCreatedBy(ProfileUser.System);
        diary.setUpdatedBy(ProfileUser.User);
        diary.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.BLACKLISTED_BY_USER);
        dataSaver.create(diary);

        Activity activity = StartRunner.start(ApplyProfileWithAnimationActivity.class.getName());
        // Polls at most 100 times until runQueuedJobs reports that at least one job ran. Each pass
        // sleeps 50 ms of real time and advances the main looper by 200 ms, so the wait is capped
        // at about 5 s.
        for (int i = 0; i < 100 && TestHost.runQueuedJobs() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // Three more seconds of looper time let the activity finish after the jobs and put the
        // results on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(ProfileRuleStatus.InEffect, rule("com.example.flashlight").getProfileRuleStatus());
        // Of the three seeded apps, only the flashlight app is blocked from the internet and
        // raised to ADVANCED. The other two get STANDARD.
        assertTrue(settings.getBoolean("APP_BLOCK_INTERNET_10101", false));
        assertEquals("ADVANCED", settings.getString("APP_PROTECTION_LEVEL_10101", null));
        assertEquals("STANDARD", settings.getString("APP_PROTECTION_LEVEL_10102", null));
        assertEquals("STANDARD", settings.getString("APP_PROTECTION_LEVEL_10103", null));
        assertEquals(UserDataSaverRuleStatus.BLACKLISTED_BY_USER, dataSaver.queryForId(diary.getId()).getUserDataSaverRuleStatus());
        AppProfileApplyResults results = AppProfileDatabaseHelper.getHelper(app).getAppProfileApplyResultsDao().queryBuilder().queryForFirst();
        // The count is 1 because the flashlight app is the only one blocked.
        assertEquals(1, results.getBlockedInternetAppsCount());
        List<String> shown = StartRunner.visibleTexts(activity);
        assertTrue(shown.contains("App Scan Results"));
        // The count is shown as the text just before its label. If the label were missing, indexOf
        // would give -1 and get(-2) would throw.
        assertEquals("1", shown.get(shown.indexOf("Apps blocked from the internet") - 1));
    }

    @Test
    public void installingOrRemovingAnAppAppliesOrResetsItsProfile() throws Exception {
        AppProfileDatabaseHelper.getHelper(app).getAppProfileVersionMetaDao().queryForAll();
        TestHost.runQueuedJobs();
        // The service is created before any broadcast is sent. The assertions below depend on
        // package broadcasts being handled once it exists.
        Robolectric.buildService(BlockerService.class).create();
        // This app is installed after seeding, so its rule can only reach InEffect through the
        // broadcast that follows.
        install("com.example.fakecleaner", 10104);

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fakecleaner")));
        // Idling delivers the broadcast on the main looper. The next line then runs whatever jobs
        // it queued.
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.runQueuedJobs();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(ProfileRuleStatus.InEffect, rule("com.example.fakecleaner").getProfileRuleStatus());
        assertTrue(settings.getBoolean("APP_BLOCK_INTERNET_10104", false));
        assertEquals("ADVANCED", settings.getString("APP_PROTECTION_LEVEL_10104", null));

        // an update is a removal with EXTRA_REPLACING, then an add: the rule stays in effect
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.fakecleaner"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        shadowOf(Looper.getMainLooper()).idle();
        // The replacing removal is checked right after idling, with no jobs run, and the status is
        // still InEffect.
        assertEquals(ProfileRuleStatus.InEffect, rule("com.example.fakecleaner").getProfileRuleStatus());

        // The package is taken out of the package manager before the plain removal broadcast,
        // which resets the rule to New.
        shadowOf(app.getPackageManager()).removePackage("com.example.fakecleaner");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.fakecleaner")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProfileRuleStatus.New, rule("com.example.fakecleaner").getProfileRuleStatus());
    }

    /** A definition file in the app's format: {"data": base64(AES/CBC/NoPadding(json padded with blanks))}. */
    static String definitionFile(String json) throws Exception {
        // AES with NoPadding accepts only whole 16-byte blocks, so the JSON is padded with blanks.
        // For example, 37 characters get 11 blanks to make 48. Lengths are counted in chars, which
        // equal UTF-8 bytes only for ASCII, as all the JSON here is.
        StringBuilder plain = new StringBuilder(json);
        while (plain.length() % 16 != 0) {
            plain.append(' ');
        }
        Cipher cipher = Cipher.getInstance(ProfileHelper.AES_CBC_NO_PADDING);
        // Uses the app's own key and IV, so ProfileHelper can decrypt the result.
        cipher.init(Cipher.ENCRYPT_MODE, ProfileHelper.keyspec, ProfileHelper.ivspec);
        byte[] encrypted = cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("data", Base64.getEncoder().encodeToString(encrypted)).toString();
    }

    @Test
    public void aDownloadedDefinitionReplacesTheProfilesAndIsApplied() throws Exception {
        AppProfileDatabaseHelper.getHelper(app).getAppProfileVersionMetaDao().queryForAll();
        TestHost.runQueuedJobs();
        // The downloaded definition lists only the notes app and carries version 2.0.0, unlike the
        // seeded one.
        String body = definitionFile("{\"applications\":[{\"packageName\":\"com.example.notes\",\"versionName\":null,"
                + "\"monitorSystemApp\":\"NA\",\"sentinelBlacklist\":\"NA\",\"blockInternet\":\"YES\","
                + "\"backgroundDataAllow\":\"NO\",\"protectionLevel\":\"NONE\"}],\"profileVersion\":\"2.0.0\"}");
        // Port 0 lets the system choose a free port, which is read back with
        // getAddress().getPort() to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/profile.json", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the body, not its character count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            Intent intent = new Intent(app, RemoteProfileDefinitionService.class)
                    .putExtra("profileUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/profile.json")
                    .putExtra("profileApplyMode", "background");
            // The service receives the intent with start flags 0 and start id 1.
            Robolectric.buildService(RemoteProfileDefinitionService.class, intent).create().startCommand(0, 1);
            // Polls jobs at most 100 times, 50 ms apart, until the download has queued and run
            // something.
            for (int i = 0; i < 100 && TestHost.runQueuedJobs() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Stopping the server in finally releases the port even if the service or a poll
            // throws.
            server.stop(0);
        }
        // The meta records the downloaded version and marks the rules as coming from a remote
        // source.
        AppProfileVersionMeta meta = AppProfileDatabaseHelper.getHelper(app).getAppProfileVersionMetaDao().queryBuilder().queryForFirst();
        assertEquals("2.0.0", meta.getProfileVersion());
        assertEquals(ProfileImageSourceType.Remote, meta.getProfileImageSourceType());
        // One rule means the downloaded definition replaced the seeded rules instead of adding to
        // them.
        assertEquals(1, AppProfileDatabaseHelper.getHelper(app).getAppProfileRuleDao().countOf());
        assertEquals(ProfileRuleStatus.InEffect, rule("com.example.notes").getProfileRuleStatus());
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(settings.getBoolean("APP_BLOCK_INTERNET_10103", false));
        // The definition's protection level NONE is stored in the preference as "NO".
        assertEquals("NO", settings.getString("APP_PROTECTION_LEVEL_10103", null));
    }

    @Test
    public void profileDefinitionsAreDecryptedParsedAndDeduplicated() throws Exception {
        // the payload's first key is read as the application list whatever its name; line breaks
        // inside the payload are folded
        String json = ProfileHelper.convertProfileJsonToString(new JSONObject(definitionFile(
                "{\"apps\":[{\"packageName\":\"a\",\"blockInternet\":\"YES\"},\n{\"packageName\":\"a\"},"
                        + "{\"packageName\":\"b\",\"versionName\":\"2\"}],\"profileVersion\":\"3.1\"}")));
        // Gson maps the decrypted JSON text onto the definition model.
        DecryptedProfileDefinition definition = new Gson().fromJson(json, DecryptedProfileDefinition.class);
        assertEquals("3.1", definition.getProfileVersion());
        // The two entries for "a" share a package and a null version name, so they collapse into
        // one. "b" has version "2" and is kept, so two entries remain.
        ProfileHelper.removeDuplicateProfiles(definition.getApplications());
        assertEquals(2, definition.getApplications().size()); // same package and version: the first is kept
        // The surviving "a" entry is the first one, the only entry that set blockInternet.
        assertEquals(BlockInternet.YES, definition.getApplications().get(0).getBlockInternet());
        assertEquals("2", definition.getApplications().get(1).getVersionName());
        // text that is not whole AES blocks decrypts to nothing rather than failing
        assertEquals("", ProfileHelper.decrypt("AAAA"));
    }
}
