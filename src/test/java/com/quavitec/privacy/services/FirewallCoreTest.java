/*
 * Robolectric tests that drive the firewall engine through its real entry points and check what
 * ends up in SharedPreferences, the access table and notifications. Most tests start
 * BlockerService with VPN consent faked, call its private DNS and packet callbacks by reflection,
 * and drain its command, DNS and log loopers so that asynchronous verdicts land before the
 * assertions. Data saver commands go through FirewallJobIntentService and TestHost's job queue,
 * and remote downloads are served from a loopback HttpServer. Every blocker a test starts is
 * recorded, so tearDown can stop the tunnel threads that are still running.
 */
package com.quavitec.privacy.services;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.quavitec.privacy.BlockerRecords;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.TestHost;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.blocker.Allowed;
import com.quavitec.privacy.models.blocker.Packet;
import com.quavitec.privacy.models.blocker.ResourceRecord;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.receivers.ActivateLeanModeReceiver;
import com.quavitec.privacy.receivers.BlockerServiceWatchDogReceiver;
import com.quavitec.privacy.receivers.EnableBlockerServiceReceiver;
import com.quavitec.privacy.receivers.NotificationButtonClickReceiver;
import com.quavitec.privacy.receivers.NotificationCancelReceiver;
import com.quavitec.privacy.receivers.OnBootReceiver;
import com.quavitec.privacy.receivers.RMHouseHoldingReceiver;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The firewall engine's jobs from their real starts: the protection switch, the VPN service's
 * commands and its packet callbacks, the data saver commands, the workers, the tracker update,
 * geo-location, the daily housekeeping and the receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class FirewallCoreTest {
    /**
     * The one app every test installs, with the INTERNET permission; its uid is the suffix of
     * per-app keys such as APP_PROTECTION_LEVEL_10123.
     */
    private static final int APP_UID = 10123;
    private static final String APP = "com.example.tracked";

    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notifications;
    /**
     * Blockers started by the current test, kept so tearDown can destroy each one that still holds
     * a VPN.
     */
    private final List<BlockerService> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared first, so rules built during an earlier test are not reused for this test's
        // installed app.
        Rule.clearCache(app);
        TestHost.initWorkManager(app);
        PreferenceManager.setDefaultValues(app, R.xml.preferences, false); // as MainActivity seeds them
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        BlockerRecords.installApp(APP, APP_UID, null, "android.permission.INTERNET");
    }

    @After
    public void tearDown() {
        // Only services with a live vpn are destroyed; a service that never got consent has no
        // tunnel thread to end.
        for (BlockerService s : services)
            if (s.vpn != null) s.onDestroy(); // ends the tunnel thread
    }

    /** The user has approved the VPN; the blocker is switched on and its start command runs. */
    private BlockerService startBlocker() {
        // A null prepare result makes the shadow report VPN consent as already given; the last
        // test shows the service refusing to run without consent.
        ShadowVpnService.setPrepareResult(null);
        prefs.edit().putBoolean("blockerEnabled", true).apply();
        // start only queues an intent; the test takes it from the shadow application and runs it
        // in a Robolectric-built service.
        BlockerService.start("test", app, "test");
        BlockerService s = Robolectric.buildService(BlockerService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        services.add(s);
        idle(s);
        return s;
    }

    /**
     * The service handles commands, DNS answers and log entries on separate loopers. The DNS
     * looper is idled a second time so anything the log looper posts back to it also runs before
     * the caller asserts.
     */
    private static void idle(BlockerService s) {
        shadowOf(s.commandLooper).idle();
        shadowOf(s.dnsLooper).idle();
        shadowOf(s.logLooper).idle();
        shadowOf(s.dnsLooper).idle();
    }

    /** Delivers the next intent the app started for the blocker to the running service. */
    private void deliverNextCommand(BlockerService s) {
        // Fails if the next started service is not the blocker, so unexpected starts show up;
        // startId 2 follows the 1 that startCommand used.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(BlockerService.class.getName(), next.getComponent().getClassName());
        s.onStartCommand(next, 0, 2);
        idle(s);
    }

    /**
     * Reaches private one-argument methods by reflection. getDeclaredMethod needs the exact
     * declared parameter type, and exceptions thrown by the target come back wrapped in
     * InvocationTargetException.
     */
    private static Object call(BlockerService s, String name, Class<?> type, Object arg) throws Exception {
        Method m = BlockerService.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(s, arg);
    }

    /**
     * An IPv4 TCP packet (version 4, protocol 6) from a fixed tunnel address to port 443 of daddr,
     * for the given uid and stamped with the current time.
     */
    private static Packet tcp(int uid, String daddr) {
        Packet p = new Packet();
        p.time = System.currentTimeMillis();
        p.version = 4;
        p.protocol = 6;
        p.saddr = "10.1.10.1";
        p.sport = 40000;
        p.daddr = daddr;
        p.dport = 443;
        p.uid = uid;
        return p;
    }

    /**
     * Feeds the service a DNS answer as if the app had resolved qname to ip with a 60-second TTL,
     * then drains the loopers so the mapping is stored before the caller checks it.
     */
    private static void resolved(BlockerService s, String qname, String ip) throws Exception {
        ResourceRecord rr = new ResourceRecord();
        rr.Time = System.currentTimeMillis();
        rr.QName = qname;
        rr.AName = qname;
        rr.Resource = ip;
        rr.TTL = 60;
        rr.uid = APP_UID;
        call(s, "dnsResolved", ResourceRecord.class, rr);
        idle(s);
    }

    /** "daddr:block_flag:protection_flag" of every access row, by host. */
    private String accessRows() {
        Cursor c = DatabaseHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT daddr, block_flag, protection_flag FROM access ORDER BY daddr", null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext())
            sb.append(c.getString(0)).append(':').append(c.getInt(1)).append(':').append(c.getInt(2)).append(' ');
        c.close();
        return sb.toString().trim();
    }

    /**
     * Enqueues the command under its enum name and runs the queued job at once, so its effect is
     * visible as soon as this returns.
     */
    private void dataSaver(FirewallWorkerCommand command) throws Exception {
        Intent intent = new Intent(app, FirewallJobIntentService.class).putExtra("command", command.toString());
        FirewallJobIntentService.enqueueWork(app, intent);
        TestHost.runQueuedJobs();
    }

    private UserGlobalWhiteListSettingStatus dataSaverMode() throws Exception {
        return DataSaverDatabaseHelper.getHelper(app).getUserGlobalDataSaverSettingsEntityDao().queryBuilder()
                .queryForFirst().getUserGlobalWhiteListSettingStatus();
    }

    private boolean whiteListed() {
        // Cleared so the rules reflect the latest data saver command and not rules cached before
        // it.
        Rule.clearCache(app);
        for (Rule rule : Rule.getRules(false, app, false))
            if (APP.equals(rule.info.packageName)) return rule.whiteListed;
        throw new AssertionError("no rule for " + APP);
    }

    @Test
    public void protectionTurnsOnAndOff() throws Exception {
        // Starting from NO shows that turnOnFirewall itself moves the level to STANDARD.
        prefs.edit().putString("PROTECTION_LEVEL", "NO").apply();
        HomeScreenIntentService home = Robolectric.buildService(HomeScreenIntentService.class).create().get();
        home.onHandleIntent(new Intent().putExtra("command", "turnOnFirewall"));
        assertEquals("STANDARD", prefs.getString("PROTECTION_LEVEL", null));

        BlockerService s = startBlocker();
        assertNotNull("VPN established", s.vpn);
        assertTrue("engine runs", s.tunnelThread != null && s.tunnelThread.isAlive());
        // The blocker's own package must be on the builder's disallowed list.
        assertTrue(s.last_builder.listDisallowed.contains(app.getPackageName()));
        assertEquals(app.getString(R.string.msg_started),
                shadowOf(shadowOf(notifications).getNotification(BlockerService.NOTIFY_ENFORCING)).getContentText());

        // A reload command must keep the tunnel established.
        BlockerService.reload("rules", app, "test");
        deliverNextCommand(s);
        assertNotNull(s.vpn);

        // turnOffFirewall only records NO and queues a command for the blocker; delivering that
        // command tears down the VPN and the thread and stops the service.
        home.onHandleIntent(new Intent().putExtra("command", "turnOffFirewall"));
        assertEquals("NO", prefs.getString("PROTECTION_LEVEL", null));
        deliverNextCommand(s);
        assertNull("VPN torn down", s.vpn);
        assertNull(s.tunnelThread);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void trafficIsFilteredAndStored() throws Exception {
        // Data saver is switched OFF first, so these verdicts depend on the protection level and
        // not on a data saver mode.
        dataSaver(FirewallWorkerCommand.homeTabTransitionToOffMode);
        BlockerService s = startBlocker();
        resolved(s, "tracker.example", "192.0.2.10");
        resolved(s, "news.example", "192.0.2.20");
        assertEquals("tracker.example", DatabaseHelper.getInstance(app).getQName("192.0.2.10"));

        // The first connection to each address is let through: the log thread decides the verdict
        // and stores it only afterwards, when idle runs it.
        assertNotNull(call(s, "isAddressAllowed", Packet.class, tcp(APP_UID, "192.0.2.10")));
        assertNotNull(call(s, "isAddressAllowed", Packet.class, tcp(APP_UID, "192.0.2.20")));
        assertFalse((Boolean) call(s, "isDomainBlocked", String.class, "tracker.example"));
        idle(s);
        // Standard protection blocks the listed tracker (flag 10) and lets the other host pass.
        assertEquals("news.example:0:0 tracker.example:1:10", accessRows());
        // The one blocked tracker is counted once under the dashboard's attacks counter.
        assertEquals(Integer.valueOf(1), DatabaseHelper.getInstance(app).getDashboardCounter().get("attacks"));
        // The DNS thread has learnt the verdict: the next tracker connection is refused.
        assertNull(call(s, "isAddressAllowed", Packet.class, tcp(APP_UID, "192.0.2.10")));
        assertNotNull(call(s, "isAddressAllowed", Packet.class, tcp(APP_UID, "192.0.2.20")));

        assertNull("a uid no rule lets through", call(s, "isAddressAllowed", Packet.class, tcp(4321, "192.0.2.30")));
    }

    /** The log thread's decision for one packet of the app to host, as the engine reports it. */
    private Packet verdict(BlockerService s, String host) throws Exception {
        // Calls the private handleLog with the packet, 1 and true. The engine writes its decision
        // into the packet's fields, such as allowed, protectionFlagValue and the data saver
        // counters, which are read once the loopers have drained.
        Packet p = tcp(APP_UID, "192.0.2.10");
        p.dname = host;
        p.packageName = APP;
        Method handleLog = BlockerService.class.getDeclaredMethod("handleLog", Packet.class, int.class, boolean.class);
        handleLog.setAccessible(true);
        handleLog.invoke(s, p, 1, true);
        idle(s);
        return p;
    }

    @Test
    public void protectionLevelsUserRulesAndDataSaverDecideEachPacket() throws Exception {
        dataSaver(FirewallWorkerCommand.homeTabTransitionToOffMode);
        BlockerService s = startBlocker();
        Packet p = verdict(s, "tracker.example"); // on the standard list
        assertFalse(p.allowed);
        assertEquals(10, p.protectionFlagValue);
        assertTrue("only the advanced list names it", verdict(s, "analytics.example.com").allowed);
        assertTrue("numeric hosts are never trackers", verdict(s, "192.0.2.10").allowed);

        // The per-app level overrides the global one, and it is read for every packet, so no
        // reload is needed before the next verdict.
        prefs.edit().putString("APP_PROTECTION_LEVEL_" + APP_UID, "ADVANCED").apply();
        assertEquals(8, verdict(s, "analytics.example.com").protectionFlagValue);
        assertFalse("advanced entries match inside host names", verdict(s, "eu.telemetry.example").allowed);

        prefs.edit().putString("APP_PROTECTION_LEVEL_" + APP_UID, "NO").apply();
        p = verdict(s, "metrics.example.org");
        assertTrue(p.allowed);
        // With level NO the host is let through but still marked as blockable.
        assertEquals(1, p.isBlockable);

        // The user blocks a host for the app: the stored rule decides, and the engine drops it.
        prefs.edit().putString("APP_PROTECTION_LEVEL_" + APP_UID, "STANDARD").putBoolean("CUSTOM_URL_AVAILABLE", true).commit();
        shadowOf(getMainLooper()).idle();
        // A last argument of 0 stores a block for this uid and host; the call with 1 below turns
        // it back into an allow.
        DatabaseHelper.getInstance(app).updateAccessReq(String.valueOf(APP_UID), "analytics.example.com", 0);
        resolved(s, "analytics.example.com", "192.0.2.10");
        p = verdict(s, "analytics.example.com");
        assertFalse(p.allowed);
        assertEquals(12, p.protectionFlagValue);
        assertNull(call(s, "isAddressAllowed", Packet.class, tcp(APP_UID, "192.0.2.10")));
        DatabaseHelper.getInstance(app).updateAccessReq(String.valueOf(APP_UID), "analytics.example.com", 1);
        assertTrue(verdict(s, "analytics.example.com").allowed);
        assertNotNull(call(s, "isAddressAllowed", Packet.class, tcp(APP_UID, "192.0.2.10")));

        // ESSENTIAL data saver: with the screen off an app that is not whitelisted stays offline.
        dataSaver(FirewallWorkerCommand.homeTabTransitionToEssentialMode);
        s.changeObserver.onChange(); // the DAO observer the service registered
        s.last_interactive = false;
        p = verdict(s, "news.example");
        assertTrue("the app's default whitelists it", p.allowed);
        assertEquals(1, p.countOfAllowedInWhiteList);
        dataSaver(FirewallWorkerCommand.blackListAllAppsShownOnDataTab);
        p = verdict(s, "news.example");
        assertFalse(p.allowed);
        assertEquals(1, p.countOfBlockedInBackground);
    }

    @Test
    public void internetIsBlockedPerAppAndForAll() throws Exception {
        BlockerService s = startBlocker();
        prefs.edit().putBoolean("APP_BLOCK_INTERNET_" + APP_UID, true).apply();
        Packet p = tcp(APP_UID, "192.0.2.20");
        assertNull(call(s, "isAddressAllowed", Packet.class, p));
        assertTrue(p.appBlocked);

        prefs.edit().remove("APP_BLOCK_INTERNET_" + APP_UID).apply();
        assertNotNull(call(s, "isAddressAllowed", Packet.class, tcp(APP_UID, "192.0.2.20")));

        // The command sets the global flag and the per-app flag and marks the running service as
        // blocking all internet. It also queues a reload, which has to be delivered before packets
        // are actually refused.
        dataSaver(FirewallWorkerCommand.enableBlockAllInternetAndTryYieldingMax);
        assertTrue(prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false));
        assertTrue(prefs.getBoolean("APP_BLOCK_INTERNET_" + APP_UID, false));
        assertTrue(s.blockAllInternet);
        deliverNextCommand(s); // the reload the command asked for
        assertNull(call(s, "isAddressAllowed", Packet.class, tcp(APP_UID, "192.0.2.20")));
    }

    @Test
    public void dataSaverModesAndWhitelist() throws Exception {
        BlockerService s = startBlocker();
        dataSaver(FirewallWorkerCommand.homeTabTransitionToEssentialMode);
        assertEquals(UserGlobalWhiteListSettingStatus.ESSENTIAL, dataSaverMode());

        dataSaver(FirewallWorkerCommand.blackListAllAppsShownOnDataTab);
        // whiteListed re-reads the rules, so each data tab command can be seen straight away.
        assertFalse(whiteListed());
        dataSaver(FirewallWorkerCommand.whiteListAllAppsShownOnDataTab);
        assertEquals("markAsWhitelist", prefs.getString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", null));
        assertTrue(whiteListed());

        dataSaver(FirewallWorkerCommand.homeTabTransitionToMaxMode);
        assertEquals(UserGlobalWhiteListSettingStatus.MAX, dataSaverMode());
        // Entering MAX also sets GLOBAL_BLOCK_INTERNET and MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM; the
        // switch to OFF below must clear the first of these again.
        assertTrue(prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false) && prefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false));
        s.changeObserver.onChange(); // the DAO observer the service registered
        // Even the uid of the test process is refused in MAX.
        assertNull("MAX refuses everything", call(s, "isAddressAllowed", Packet.class, tcp(android.os.Process.myUid(), "192.0.2.20")));

        dataSaver(FirewallWorkerCommand.homeTabTransitionToOffMode);
        assertEquals(UserGlobalWhiteListSettingStatus.OFF, dataSaverMode());
        assertFalse("leaving MAX undoes its conditions", prefs.getBoolean("GLOBAL_BLOCK_INTERNET", true));
    }

    @Test
    public void workersRunAndTheLicenceServerRefusalKeepsNoPremiumState() throws Exception {
        RMHelper.runJobOnWorker(FirewallWorkerCommand.getLatestAttributesFromBackend, app);
        RMHelper.runOneTimeBackgroundSyncJobOnWorker(
                com.quavitec.privacy.enums.workers.FirewallBackgroundSync.performSystemBackgroundSyncAsPerUserPreferences, app);
        // Each job is looked up by its tag and polled up to 200 times, idling the main looper and
        // sleeping 20 ms, until its work has finished; the job must end SUCCEEDED. get(0) throws
        // if no work carries the tag yet.
        for (String tag : new String[]{"getLatestAttributesFromBackend", "performSystemBackgroundSyncAsPerUserPreferences"}) {
            WorkInfo info = null;
            for (int i = 0; i < 200 && (info == null || !info.getState().isFinished()); i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(20);
                info = WorkManager.getInstance(app).getWorkInfosByTag(tag).get().get(0);
            }
            assertEquals(tag, WorkInfo.State.SUCCEEDED, info.getState());
        }
        for (int i = 0; i < 100; i++) { // the refused request reports back on the main thread
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Neither premium key may exist after the refusal has been handled.
        assertFalse(prefs.contains("isTrialPeriodActivated"));
        assertFalse(prefs.contains("devicePhase"));
    }

    /**
     * Keeps the last TrackerLibrary posted on EventBus in a one-element array, so the test can
     * read the result through a final reference; the class and its method are public for
     * EventBus's reflective lookup.
     */
    public static class Subscriber {
        final TrackerLibrary[] posted = new TrackerLibrary[1];

        @Subscribe
        public void on(TrackerLibrary lib) {
            posted[0] = lib;
        }
    }

    @Test
    public void trackerDefinitionsUpdateFromTheGivenUrl() throws Exception {
        // A minimal list with every section present, most of them empty, and a version the test
        // checks is adopted.
        String list = "{\"subscription\":{\"rmSettingVersion\":\"2.0.9\"},\"lowProtection\":[\"new.example\"],"
                + "\"custBasicAnalytics\":[],\"analyticsLinks\":[],\"malwarePhishingLinks\":[],\"custAnalytics\":[],"
                + "\"category\":{\"Advertising\":[\"new.example\"]}}";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/trackers.json", exchange -> {
            byte[] body = list.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Subscriber subscriber = new Subscriber();
        TrackerLibrary[] posted = subscriber.posted;
        EventBus.getDefault().register(subscriber);
        try {
            // onHandleIntent is called directly, but the result event arrives later, so the loop
            // polls up to 250 times, 20 ms apart, until it is posted.
            Robolectric.buildService(RemoteTrackerDefinitionService.class).create().get().onHandleIntent(
                    new Intent().putExtra("trackerUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/trackers.json"));
            for (int i = 0; i < 250 && posted[0] == null; i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            // Unregistered in finally, so a failed download does not leave the subscriber on the
            // default bus for later tests.
            EventBus.getDefault().unregister(subscriber);
            server.stop(0);
        }
        assertNotNull("posted", posted[0]);
        assertEquals("RemoteTrackerDownloadIsSuccessful", posted[0].message);
        // The body is stored unchanged as tracker_list.json, and its version becomes both the
        // loaded library's version and the TrackerDefinitionVersion preference.
        assertEquals(list, new String(Files.readAllBytes(new File(app.getFilesDir(), "tracker_list.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("2.0.9", UltimatePrivacyApplication.getInstance().getTrackerLibrary().subscription.rmSettingVersion);
        assertEquals("2.0.9", prefs.getString("TrackerDefinitionVersion", null));
    }

    @Test
    public void blockedDomainsGetTheirCountryFromTheGeoDatabase() throws Exception {
        // Blocked rows for an IPv4 loopback, an IPv6 loopback and a private address are written
        // straight to the access table; the geo service then fills in a country for the hosts its
        // database knows.
        Packet p = tcp(APP_UID, "127.0.0.1"); // an IP-literal host: no DNS is needed to place it
        p.allowed = false;
        DatabaseHelper.getInstance(app).updateAccess(p, null, APP);
        Packet v6 = tcp(APP_UID, "::1");
        v6.allowed = false;
        DatabaseHelper.getInstance(app).updateAccess(v6, null, APP);
        Packet unknown = tcp(APP_UID, "10.0.0.1"); // not in the database
        unknown.allowed = false;
        DatabaseHelper.getInstance(app).updateAccess(unknown, null, APP);

        Robolectric.buildService(GeoLocationService.class).create().get().onHandleIntent(new Intent());

        Cursor c = DatabaseHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT daddr, IFNULL(country, '-') FROM access ORDER BY daddr", null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(0)).append('=').append(c.getString(1)).append(' ');
        c.close();
        // Only the private address stays without a country, shown as '-' through IFNULL.
        assertEquals("10.0.0.1=- 127.0.0.1=United States ::1=United States", sb.toString().trim());
        // After running, the service has cleared its running flag and recorded when it last
        // updated.
        assertFalse(GeoLocationService.isServiceRunning);
        assertNotNull(prefs.getString("geolocation_last_updated_time", null));
    }

    @Test
    public void dailyHousekeepingSummarisesClearsAndNotifies() throws Exception {
        // One blocked tracker hit carrying the standard list's flag 10, so housekeeping has
        // exactly one attack to summarise.
        Packet p = tcp(APP_UID, "tracker.example");
        p.allowed = false;
        p.protectionFlagValue = 10;
        DatabaseHelper.getInstance(app).updateAccess(p, null, APP);

        // The receiver only starts RMHouseHoldingService; the test runs that service from the
        // captured intent.
        new RMHouseHoldingReceiver().onReceive(app, new Intent("com.quavitec.privacy.HOUSE_HOLDING"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RMHouseHoldingService.class.getName(), started.getComponent().getClassName());
        RMHouseHoldingService service = Robolectric.buildService(RMHouseHoldingService.class, started).create().startCommand(0, 1).get();

        // Housekeeping posts notification 1100, moves the day's counts into the history table,
        // empties the access table and marks the app scan as completed.
        assertNotNull("daily stats notification", shadowOf(notifications).getNotification(1100));
        Cursor history = DatabaseHelper.getInstance(app).getCompleteAccessTableHistory();
        assertTrue(history.moveToFirst());
        assertEquals(1, history.getInt(history.getColumnIndex("attacks_count")));
        history.close();
        assertEquals("", accessRows());
        assertTrue(prefs.getBoolean("appScanningCompleted", false));

        // Housekeeping also starts the package scanner, which the test runs directly.
        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals(PackageScannerService.class.getName(), scan.getComponent().getClassName());
        // The inventory upload goes to the licence server, which refuses; the service returns.
        Robolectric.buildService(PackageScannerService.class, scan).create().get().onHandleIntent(scan);
        assertFalse(prefs.contains("isTrialPeriodActivated"));

        // The cancel receiver removes the notification whose id it receives.
        new NotificationCancelReceiver().onReceive(app, new Intent().putExtra("notificationId", 1100));
        assertNull(shadowOf(notifications).getNotification(1100));
        assertNotNull(service);
    }

    @Test
    public void bootWatchdogAndNotificationButtonsStartTheBlocker() throws Exception {
        prefs.edit().putBoolean("blockerEnabled", true).apply();
        // With blockerEnabled true, the boot and watchdog broadcasts both start the blocker with
        // Command.start, while the notification button asks for a reload.
        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BlockerService.Command.start,
                shadowOf(app).getNextStartedService().getSerializableExtra(BlockerService.EXTRA_COMMAND));

        new BlockerServiceWatchDogReceiver().onReceive(app, new Intent("BLOCKER_SERVICE_CHECK_BROADCAST"));
        assertEquals(BlockerService.Command.start,
                shadowOf(app).getNextStartedService().getSerializableExtra(BlockerService.EXTRA_COMMAND));

        new NotificationButtonClickReceiver().onReceive(app, new Intent());
        assertEquals(BlockerService.Command.reload,
                shadowOf(app).getNextStartedService().getSerializableExtra(BlockerService.EXTRA_COMMAND));

        // Lean mode switches the blocker off and saves the protection level then in force,
        // STANDARD from the seeded defaults, under PROTECTION_LEVEL_BEFORE_LM.
        new ActivateLeanModeReceiver().onReceive(app, new Intent());
        assertFalse(prefs.getBoolean("blockerEnabled", true));
        assertEquals("STANDARD", prefs.getString("PROTECTION_LEVEL_BEFORE_LM", null));

        new EnableBlockerServiceReceiver().onReceive(app, new Intent());
        assertTrue(prefs.getBoolean("blockerEnabled", false));
        // Unlike startBlocker, this test never sets the VPN prepare result; the service ends with
        // no vpn and with blockerEnabled switched back off.
        BlockerService s = Robolectric.buildService(BlockerService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        services.add(s);
        idle(s);
        // Without the user's VPN approval the service does not run and asks for it instead.
        assertNull(s.vpn);
        assertFalse(prefs.getBoolean("blockerEnabled", true));
    }
}
