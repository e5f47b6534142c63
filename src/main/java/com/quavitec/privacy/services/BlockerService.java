/*
 * Runs the device-wide packet filter as a foreground VPN service. It builds a tunnel configuration
 * from per-app rules and preferences, establishes it, and hands the descriptor to a native loop on
 * its own thread, while isAddressAllowed computes a per-packet verdict from in-memory maps. Start,
 * reload, stop, watchdog and house-holding requests arrive as intents, either through
 * onStartCommand or the static helpers, and are serialized onto the command thread; there a fresh
 * Builder is compared with last_builder to decide whether the tunnel must be re-established.
 * Logged packets go to a log thread, where handleLog applies protection levels and data saver
 * modes, and the results flow back into mapUidIPFilters through the dns thread. Receivers and
 * network callbacks for screen, user, idle, package, hotspot and connectivity changes mostly end
 * in reload.
 */
package com.quavitec.privacy.services;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.OrmLiteCursorLoader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.events.ServiceToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.appsentry.AppSentrySystemHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.constants.FirewallConstants;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.workers.FirewallBackgroundSync;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.events.FirewallServiceToUIControllersEvent;
import com.quavitec.privacy.events.FragmentToServiceEvent;
import com.quavitec.privacy.events.ReleaseResourcesEvent;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.blocker.Allowed;
import com.quavitec.privacy.models.blocker.Forward;
import com.quavitec.privacy.models.blocker.Packet;
import com.quavitec.privacy.models.blocker.ResourceRecord;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.receivers.BlockerServiceWatchDogReceiver;
import com.quavitec.privacy.receivers.EnableBlockerServiceReceiver;
import com.quavitec.privacy.receivers.NotificationButtonClickReceiver;
import com.quavitec.privacy.receivers.NotificationCancelReceiver;
import com.quavitec.privacy.receivers.RMHouseHoldingReceiver;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blocker.IPUtil;
import com.quavitec.privacy.utils.blocker.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Work is split over three HandlerThreads created in onCreate: the command thread (lifecycle
 * intents, hotspot events, definition loading), the log thread (packet bookkeeping and protection
 * decisions) and the dns thread (DNS inserts and map rebuilds). The fields they share are public
 * and mostly unsynchronized; only mapUidIPFilters and the native context are guarded by locks.
 */
public class BlockerService extends VpnService implements SharedPreferences.OnSharedPreferenceChangeListener, ComponentCallbacks2 {
    public static final String ACTION_WATCHDOG = "com.quavitec.privacy.WATCHDOG";
    public static final String ACTION_WIFI_HOTSPOT_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    public static final String TAG = "Blocker.Service";
    public static final String ACTION_SCREEN_OFF_DELAYED = "com.quavitec.privacy.SCREEN_OFF_DELAYED";
    public static final String ACTION_SCHEDULE_HOUSE_HOLDING = "com.quavitec.privacy.SCHEDULE_HOUSE_HOLDING";
    public static final String ACTION_SCHEDULE_OVERLAY_NOTIFICATION = "com.quavitec.privacy.SCHEDULE_OVERLAY_NOTIFICATION";

    /**
     * Message what posted to the command handler when the global block pref changes; it shares
     * that handler with MSG_SERVICE_INTENT, HOT_SPOT_MESSAGE_INTENT and MSG_LOAD_DEFINITION, so
     * the four values must stay distinct.
     */
    public static final int INVALIDATE_MAX_IF_CONDITIONS_ARE_UNMET = 8086;

    // Message identifiers
    public static final int HOT_SPOT_MESSAGE_INTENT = 101;

    // Notification identifiers
    public static final int NOTIFY_ENFORCING = 1;
    /**
     * The foreground notification uses NOTIFY_ENFORCING while the tunnel is up and NOTIFY_WAITING
     * after stop when the service stays alive for show_stats.
     */
    public static final int NOTIFY_WAITING = 2;
    public static final int NOTIFY_DISABLED = 3;

    /**
     * Extras read by handleIntent. The Command is stored serialized, so a missing or foreign value
     * reads as null, and onStartCommand then puts start or stop in its place according to
     * blockerEnabled.
     */
    public static final String EXTRA_COMMAND = "Command";
    public static final String EXTRA_REASON = "Reason";
    // Wi-Fi AP states
    public static final int WIFI_HOTSPOT_DISABLED = 11;
    public static final int WIFI_HOTSPOT_ENABLED = 13;
    /**
     * Static handle returned by jni_init and passed to every native call. Being static, it
     * outlives one service instance, which is why onCreate releases a leftover nonzero handle
     * before creating a new one; zero means no native context.
     */
    public static long jni_context;
    /**
     * Lock taken around jni_done and the reset of jni_context to zero, in both onCreate and
     * onDestroy.
     */
    public static final Object jni_lock = new Object();
    /**
     * Mirror of GLOBAL_BLOCK_INTERNET, refreshed in onCreate, in start and by
     * onSharedPreferenceChanged, so isAddressAllowed can read the global block per packet without
     * going to preferences.
     */
    public boolean blockAllInternet;
    /**
     * Thread running jni_run. The thread sets this back to null itself when the native loop
     * returns, and startNative launches a new loop only while it is null.
     */
    public Thread tunnelThread = null;
    public ParcelFileDescriptor vpn = null; // if !=null it means VPN is ON
    /**
     * True while phoneStateListener is registered by listenConnectivityChanges, so onDestroy stops
     * listening only in that case.
     */
    public boolean phone_state = false;
    /**
     * Tracks registration of interactiveStateReceiver, which handleIntent adds or removes on each
     * command according to the screen_on pref; unregisterReceiver throws for a receiver that is
     * not registered, so every unregister checks this flag first.
     */
    public boolean registeredInteractiveState = false;
    /**
     * Observer registered on the global data saver settings DAO in onCreate. Each change re-reads
     * the first row into settingsAtomicReference; onDestroy unregisters it.
     */
    public OrmLiteCursorLoader<UserGlobalDataSaverSettingsEntity> changeObserver;

    /**
     * True when the CUSTOM_URL_AVAILABLE key exists at all, whatever its value. It gates the
     * per-URL database lookup in handleLog.
     */
    public boolean isCustomUrlAvailable;
    /**
     * Mirror of MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM, kept current by onSharedPreferenceChanged.
     */
    public boolean markAllSystemAppsAsNonSystem;

    /**
     * Exact-match host sets filled by loadTrackerDefinition. The high set holds analytics plus
     * malware/phishing links for the advanced check, and the low set serves the standard check.
     * They stay null until definitions load, and the check methods use that null to trigger a lazy
     * load.
     */
    public Set<String> highProtectionList;
    public Set<String> lowProtectionList;
    /**
     * Library kept by loadTrackerDefinition and the TrackerLibrary event handler; the check
     * methods read the application's library directly instead of this field.
     */
    public TrackerLibrary trackerLibrary;
    /**
     * Packages from FirewallConstants that isAddressAllowed lets through while filtering is on and
     * data saver is not MAX. The set is built in loadTrackerDefinition, so that method must have
     * run before the first filtered packet.
     */
    public Set<String> packagesAllowedToAccessInternetAllTimes;

    /**
     * True while connectivityChangedReceiver is registered by the fallback path, so onDestroy
     * unregisters it only in that case.
     */
    public boolean registeredConnectivityChanged = false;

    // Notification identifiers
    public static final int NOTIFY_EXIT = 5;
    public static final int NOTIFY_AUTOSTART = 4;
    public static final int NOTIFY_ERROR = 6;

    /**
     * Builder behind the current tunnel. reload compares a fresh builder with it through equals to
     * decide whether the tunnel must be re-established.
     */
    public BlockerService.Builder last_builder;
    /**
     * Last-resort source of the foreground package for handleLog; created by initializeHelper at
     * the end of onCreate.
     */
    public AppSentrySystemHelper appSentrySystemHelper;
    /**
     * Network and screen snapshots. getAllowedRules sets last_connected and last_metered;
     * handleIntent and interactiveStateReceiver set last_interactive. logPacket packs them into
     * each log message so handleLog sees the state at capture time.
     */
    public boolean last_connected = false;
    public boolean last_metered = true;
    public boolean last_interactive = false;
    /**
     * Host to blocked flag, read by isDomainBlocked. startNative clears it when filtering is off,
     * and unprepare clears it when the tunnel closes.
     */
    public Map<String, Boolean> mapHostsBlocked = new HashMap<>();
    /**
     * One entry per rule's app uid, rebuilt on the dns thread by updateMapUIDKnown.
     */
    public Map<Integer, Integer> mapUidKnown = new HashMap<>();
    /**
     * Uids of apps allowed on the current network, rebuilt on the dns thread from the output of
     * getAllowedRules. With filtering on, isAddressAllowed blocks any non-negative uid that is
     * missing from it.
     */
    public final Map<Integer, Boolean> mapUidAllowed = new HashMap<>();
    /**
     * Forwarding rules keyed by destination port only, filled by prepareForwarding. Protocol is
     * stored on the Forward but is not part of the key, so when two rows share a port the last one
     * read wins.
     */
    public Map<Integer, Forward> mapForward = new HashMap<>();

    /**
     * <uid/version/protocol/port key, <host, blocked>>
     */
    public final Map<Long, Map<String, Boolean>> mapUidIPFilters = new HashMap<>();
    /**
     * Uids whose rules ask for access notifications; filled by prepareNotify when log_app is on.
     */
    public Map<Integer, Boolean> mapNoNotify = new HashMap<>();

    /**
     * <uid, packageName>
     */
    public final Map<Integer, String> installedPackages = new HashMap<>();

    /**
     * Last connected active network seen by handleWifiHotspotClientDetector. A reload fires only
     * when the type or extra info differs from it, and it is reset to null whenever no network is
     * connected, so the next connection always reloads.
     */
    public NetworkInfo mPreviousNetworkInfo;

    /**
     * Loopers of the three HandlerThreads. onDestroy quits them, which discards anything still
     * queued on them.
     */
    public volatile Looper commandLooper;
    public volatile Looper logLooper;
    public volatile Looper dnsLooper;

    public volatile LogHandler logHandler;

    public volatile DnsHandler dnsHandler;
    public volatile CommandHandler commandHandler;

    /**
     * Moves Wi-Fi, connectivity and hotspot broadcasts onto the command thread, so they are
     * handled in order with start, stop and reload requests.
     */
    public BroadcastReceiver wifiHotspotClientDetector = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (commandHandler != null)
                commandHandler.queueWifiHotspotClientDetector(intent, action);
        }
    };

    /**
     * Handles the not-exported max-enable broadcast. It queues the firewall worker to move the
     * home tab to max mode, records MAX as the user's data saver choice and dismisses notification
     * 6390.
     */
    public BroadcastReceiver maxEnableRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Enable data saver max mode
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Intent firewallIntent = new Intent(context, FirewallJobIntentService.class);
            firewallIntent.putExtra("command", FirewallWorkerCommand.homeTabTransitionToMaxMode.toString());
            FirewallJobIntentService.enqueueWork(context, firewallIntent);
            prefs.edit().putString("userSelectedDataSaverMode",
                    UserGlobalWhiteListSettingStatus.MAX.toString()).apply();

            // Dismiss notification
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(6390);
        }
    };

    public BroadcastReceiver batteryChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean leanmode = prefs.getBoolean("LEAN_MODE_ENABLED", false);

            int percentange = 0;
            int scale = -1;
            int level = -1;
            int batterystatus = -1;
            int pluggstatus = -1;
            if (android.content.Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                percentange = 0;

                if (level > 0 && scale > 0) {
                    percentange = (level * 100 / scale);
                }
                batterystatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                pluggstatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            }

            boolean is_charging = (batterystatus == BatteryManager.BATTERY_STATUS_CHARGING) || (batterystatus == BatteryManager.BATTERY_STATUS_FULL) || (pluggstatus == BatteryManager.BATTERY_PLUGGED_USB) || (pluggstatus == BatteryManager.BATTERY_PLUGGED_AC) || (pluggstatus == BatteryManager.BATTERY_PLUGGED_WIRELESS) || (android.content.Intent.ACTION_POWER_CONNECTED.equals(action));

            boolean is_discharging = (android.content.Intent.ACTION_BATTERY_LOW.equals(action)) || (percentange < 20);

            boolean use_power_save = !leanmode && is_discharging;
            boolean use_lean_mode = leanmode || is_charging;

        }
    };

    /**
     * Acts only for a real uninstall on JELLY_BEAN_MR2 and later. It purges the app's stored data,
     * drops cached rules and reloads so the tunnel is rebuilt without the package, cancels
     * notification 67954, and resets an InEffect app profile rule to New.
     */
    public BroadcastReceiver packageRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                String packageUri = intent.getDataString();
                // An update sends this broadcast with EXTRA_REPLACING before the add; the app's
                // data stays then.
                if (packageUri != null && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    // The data string has the form package:<name>; for example,
                    // package:com.example.app becomes com.example.app.
                    String packageName = packageUri.replace("package:", "");
                    DatabaseHelper.getInstance(context).removeUninstalledAppData(packageName);
                    Rule.clearCache(BlockerService.this);
                    BlockerService.reload("package removed", BlockerService.this, BlockerService.class.getSimpleName() + " 1933");
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager != null)
                        notificationManager.cancel(67954);
                    try {
                        // SQL errors here are only printed; the data purge and reload above have
                        // already happened by then.
                        Dao<AppProfileRule, Integer> appProfileRuleDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
                        AppProfileRule entity = appProfileRuleDao.queryBuilder().where().eq("package_name", packageName).queryForFirst();
                        if (entity != null && ProfileRuleStatus.InEffect.equals(entity.getProfileRuleStatus())) {
                            entity.setProfileRuleStatus(ProfileRuleStatus.New);
                            appProfileRuleDao.update(entity);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Foreground state. It is none before anything is shown, enforcing with the enforcing
     * notification, and waiting with the waiting notification after stop when show_stats is on.
     * start and reload call stopForeground first unless the state is none, so the new notification
     * replaces the old one.
     */
    public BlockerService.State state = BlockerService.State.none;

    /**
     * Calls startForeground first, because a service launched with startForegroundService must do
     * so promptly. A null intent (a sticky restart) or an intent without a command becomes start
     * or stop according to blockerEnabled. The watchdog, house-holding and overlay actions then
     * override the command. The intent is only queued here, all work runs on the command thread,
     * and START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFY_ENFORCING, getEnforcingNotification());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean enabled = prefs.getBoolean("blockerEnabled", false);

        // Set to enforcing whatever the command is, so a later stop always takes the enforcing
        // branch in stop().
        state = State.enforcing;

        if (intent == null) {
            intent = new Intent(this, BlockerService.class);
            intent.putExtra(EXTRA_COMMAND, enabled ? Command.start : Command.stop);
        } else {
            Command cmd = (Command) intent.getSerializableExtra(EXTRA_COMMAND);
            if (cmd == null) intent.putExtra(EXTRA_COMMAND, enabled ? Command.start : Command.stop);
        }

        if (ACTION_SCHEDULE_OVERLAY_NOTIFICATION.equals(intent.getAction())) {
            intent.putExtra(EXTRA_COMMAND, Command.overlayNotificaion);
        }

        if (ACTION_SCHEDULE_HOUSE_HOLDING.equals(intent.getAction())) {
            intent.putExtra(EXTRA_COMMAND, Command.householding);
        }

        if (ACTION_WATCHDOG.equals(intent.getAction())) {
            intent.putExtra(EXTRA_COMMAND, Command.watchdog);
        }

        if (commandHandler != null) commandHandler.queue(intent);
        return START_STICKY;
    }

    /**
     * Has side effects besides building the notification. It cancels notification 67955, the id
     * that getWarnUserNotification hands to its Dismiss action. When VpnService.prepare still
     * returns an intent because VPN consent is missing, it also clears blockerEnabled and shows
     * the prepare text instead of the started text. Every startForeground call and
     * updateEnforcingNotification go through here.
     */
    private Notification getEnforcingNotification() {
        // Cancel paywall request if present
        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(67955);

        Intent main = new Intent(this, HomeScreenActivity.class);
        main.putExtra("paywall", "paywallCheckRequired");
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, main, PendingIntent.FLAG_UPDATE_CURRENT);
        TypedValue tv = new TypedValue();
        this.getTheme().resolveAttribute(R.color.color_redmorph_white_warm, tv, true);

        Context context = getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Intent prepare = VpnService.prepare(context);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), "foreground")
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pi)
                .setColor(tv.data)
                .setOngoing(true)
                .setAutoCancel(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification.setSmallIcon(R.mipmap.rm_logo_flat);
            notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.rm_logo_flat));
        } else {
            notification.setSmallIcon(R.drawable.redmorph_logo);
            notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }

        if (prepare != null) {
            notification.setContentText(getText(R.string.msg_prepare));
            // remove followed by putBoolean false leaves the key present and false; the resulting
            // onSharedPreferenceChanged call for blockerEnabled reloads only on true, so it does
            // nothing here.
            pref.edit().remove("blockerEnabled").apply();
            pref.edit().putBoolean("blockerEnabled", false).apply();
        } else {
            notification.setContentText(getString(R.string.msg_started));
        }

        // On Lollipop and later, secret visibility and minimum priority keep the ongoing
        // notification off the lock screen and low in the shade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.setCategory(NotificationCompat.CATEGORY_STATUS).setVisibility(NotificationCompat.VISIBILITY_SECRET).setPriority(NotificationCompat.PRIORITY_MIN);
        }

        return notification.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Native calls in the order this class uses them: jni_init creates the context kept in
     * jni_context; startNative calls jni_socks5 and jni_start, then runs jni_run on its own
     * thread; stopNative calls jni_stop, waits for that thread to end, then calls jni_clear;
     * jni_done releases the context.
     */
    private native void jni_socks5(String addr, int port, String username, String password);

    private native void jni_start(long context, int loglevel);

    private native long jni_init(int sdk);

    private native void jni_run(long context, int tun, boolean fwd53, int rcode);

    private native void jni_stop(long context);

    private native void jni_clear(long context);

    private native int jni_get_mtu();

    private native int[] jni_get_stats(long context);

    private native void jni_done(long context);

    public static native void jni_pcap(String name, int record_size, int file_size);


    /**
     * Order matters here. The foreground notification comes first; a stale native context from an
     * earlier instance is stopped and released under jni_lock before jni_init; and the three
     * handlers exist before anything posts to them. Then it loads the data saver row, registers
     * the receivers and network callbacks that onDestroy later removes, schedules the
     * house-holding start and the repeating watchdog broadcast, and reads the mirrored preference
     * flags.
     */
    @Override
    public void onCreate() {
        startForeground(NOTIFY_ENFORCING, getEnforcingNotification());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (jni_context != 0) {
            jni_stop(jni_context);
            synchronized (jni_lock) {
                jni_done(jni_context);
                jni_context = 0;
            }
        }

        jni_context = jni_init(Build.VERSION.SDK_INT);
        settings.registerOnSharedPreferenceChangeListener(this);

        super.onCreate();

        HandlerThread commandThread = new HandlerThread(getString(R.string.app_name) + " command");
        HandlerThread logThread = new HandlerThread(getString(R.string.app_name) + " log");
        HandlerThread dnsThread = new HandlerThread(getString(R.string.app_name) + " dns");

        commandThread.start();
        logThread.start();
        dnsThread.start();

        commandLooper = commandThread.getLooper();
        logLooper = logThread.getLooper();
        dnsLooper = dnsThread.getLooper();

        commandHandler = new CommandHandler(commandLooper);
        logHandler = new LogHandler(logLooper);
        dnsHandler = new DnsHandler(dnsLooper);

        // Queued before any command, since onStartCommand runs after onCreate, so definitions load
        // on the command thread before the first start or reload is handled.
        commandHandler.loadDefinitions();
        try {
            // Only the first row of the global data saver table is read. isAddressAllowed and
            // handleLog dereference settingsAtomicReference.get() directly, so a row must exist
            // before packets are processed.
            Dao<UserGlobalDataSaverSettingsEntity, Integer> globalWhiteListSettingsDao = DataSaverDatabaseHelper.getHelper(getApplicationContext()).getUserGlobalDataSaverSettingsEntityDao();
            PreparedQuery<UserGlobalDataSaverSettingsEntity> preparedQuery = globalWhiteListSettingsDao.queryBuilder().prepare();
            UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = globalWhiteListSettingsDao.queryBuilder().queryForFirst();
            settingsAtomicReference.set(userGlobalDataSaverSettingsEntity);

            // The loader is used only for its onChange hook. Registered as a DAO observer, it
            // re-reads the row on every table change, so packet code sees the current data saver
            // mode without querying.
            changeObserver = new OrmLiteCursorLoader<UserGlobalDataSaverSettingsEntity>(getApplicationContext(), globalWhiteListSettingsDao, preparedQuery) {

                @Override
                public void onChange() {
                    try {
                        UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = globalWhiteListSettingsDao.queryBuilder().queryForFirst();
                        BlockerService.this.settingsAtomicReference.set(userGlobalDataSaverSettingsEntity);

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            };

            globalWhiteListSettingsDao.registerObserver(changeObserver);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Seeds the screen state before the interactive receiver, which handleIntent registers
        // later, can update it.
        last_interactive = Util.isInteractive(this);

        IntentFilter ifUser = new IntentFilter();
        ifUser.addAction(Intent.ACTION_USER_BACKGROUND);
        ifUser.addAction(Intent.ACTION_USER_FOREGROUND);
        registerReceiver(userReceiver, ifUser);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            IntentFilter ifIdle = new IntentFilter();
            ifIdle.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            registerReceiver(idleStateReceiver, ifIdle);
        }

        IntentFilter wifiHotSpotFilter = new IntentFilter();
        wifiHotSpotFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiHotSpotFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiHotSpotFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        wifiHotSpotFilter.addAction(ACTION_WIFI_HOTSPOT_CHANGED);
        registerReceiver(wifiHotspotClientDetector, wifiHotSpotFilter);

        IntentFilter ifDataSaverUpdate = new IntentFilter();
        ifDataSaverUpdate.addAction("com.quavitec.privacy.ACTION_MAX_ENABLE_REQUESTED");
        // Registered as not exported, so only this app can deliver the max-enable action.
        registerReceiver(maxEnableRequestReceiver, ifDataSaverUpdate, Context.RECEIVER_NOT_EXPORTED);

        // Listen for added applications
        IntentFilter ifPackageAdded = new IntentFilter();
        ifPackageAdded.addAction(Intent.ACTION_PACKAGE_ADDED);
        ifPackageAdded.addAction(Intent.ACTION_PACKAGE_REPLACED);
        ifPackageAdded.addDataScheme("package");
        registerReceiver(packageAddedReceiver, ifPackageAdded);

        // Listen for removed applications
        IntentFilter ifPackageRemoved = new IntentFilter();
        ifPackageRemoved.addAction(Intent.ACTION_PACKAGE_REMOVED);
        ifPackageRemoved.addDataScheme("package");
        registerReceiver(packageRemovedReceiver, ifPackageRemoved);

        // On JELLY_BEAN_MR2 and later the NetworkCallback path is tried first. If it throws, for
        // example on a platform without registerNetworkCallback, the broadcast and phone-state
        // path is used instead.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Listen for network changes
            try {
                listenNetworkChanges(getApplicationContext());
            } catch (Throwable ex) {
                listenConnectivityChanges();
            }
        } else {
            listenConnectivityChanges();
        }

        // A second callback, covering any internet-capable network, probes networks the system has
        // not validated; onDestroy unregisters it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            cm.registerNetworkCallback(
                    new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                    networkMonitorCallback);
        }

        // One-shot alarm ten seconds after creation that restarts this service with the
        // house-holding action, which onStartCommand maps to Command.householding. On O and later
        // a foreground-service PendingIntent is needed, because the alarm may fire while the app
        // is in the background.
        Intent scheduleIntent = new Intent(this, BlockerService.class);
        scheduleIntent.setAction(ACTION_SCHEDULE_HOUSE_HOLDING);
        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pi = PendingIntent.getForegroundService(this, 0, scheduleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pi = PendingIntent.getService(this, 0, scheduleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10000L, pi); // execute after 10 seconds

        // Request code 200025 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every
        // onCreate, so AlarmManager replaces the earlier repeating alarm instead of adding another
        // one.
        Intent watchdogScheduleIntent = new Intent(this, BlockerServiceWatchDogReceiver.class);
        watchdogScheduleIntent.setAction("BLOCKER_SERVICE_CHECK_BROADCAST");
        PendingIntent watchdogBroadcastIntent = PendingIntent.getBroadcast(this, 200025, watchdogScheduleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC, SystemClock.elapsedRealtime() + (2 * 60 * 1000) /* Schedule after 2 minutes */, (8 * 60 * 60 * 1000) /* Repeat for every 8 hours */, watchdogBroadcastIntent);

        // EventBus rejects a second registration of the same subscriber, so the check guards
        // against onCreate running again in the same process.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        blockAllInternet = settings.getBoolean("GLOBAL_BLOCK_INTERNET", false);
        markAllSystemAppsAsNonSystem = settings.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
        isCustomUrlAvailable = settings.contains("CUSTOM_URL_AVAILABLE");
        // Primes the uid-to-package cache that isAddressAllowed consults before it falls back to
        // scanning PackageManager.
        loadInstalledPackages();
        initializeHelper();
    }

    /**
     * Tears down roughly in reverse order. It quits the handler threads, unregisters EventBus and
     * receivers, stops the native loop before closing the tunnel descriptor, and clears the maps.
     * Then it releases the native context under jni_lock and removes the network, phone-state and
     * DAO observers.
     */
    @Override
    public void onDestroy() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Quitting drops any commands, log packets or DNS work still queued on these threads.
        commandLooper.quit();
        logLooper.quit();
        dnsLooper.quit();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // interactiveStateReceiver is registered lazily, so it is removed only when the flag says
        // it is registered; the connectivity receiver and the phone listener below follow the same
        // pattern.
        if (registeredInteractiveState) {
            unregisterReceiver(interactiveStateReceiver);
            registeredInteractiveState = false;
        }
        unregisterReceiver(userReceiver);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            unregisterReceiver(idleStateReceiver);

        unregisterReceiver(wifiHotspotClientDetector);
        unregisterReceiver(maxEnableRequestReceiver);
        unregisterReceiver(packageAddedReceiver);
        unregisterReceiver(packageRemovedReceiver);

        boolean clear = settings.getBoolean("clear_onreload", true);

        // The native loop is stopped before the descriptor is closed, so jni_run is no longer
        // running on that file descriptor when it goes away.
        if (this.vpn != null) {
            stopNative(this.vpn);
            stopVPN(this.vpn);
            try {
                this.vpn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.vpn = null;
            unprepare();
        }

        // Runs even when no tunnel was up, because onCreate always created a native context.
        synchronized (jni_lock) {
            jni_done(jni_context);
            jni_context = 0;
        }

        settings.unregisterOnSharedPreferenceChangeListener(this);
        if (networkCallback != null) {
            unregisterNetworkChanges();
            this.networkCallback = null;
        }

        if (registeredConnectivityChanged) {
            unregisterReceiver(connectivityChangedReceiver);
            registeredConnectivityChanged = false;
        }

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        cm.unregisterNetworkCallback(networkMonitorCallback);

        if (phone_state) {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phone_state = false;
        }

        if (changeObserver != null) {
            try {
                DataSaverDatabaseHelper.getHelper(getApplicationContext()).getUserGlobalDataSaverSettingsEntityDao().unregisterObserver(changeObserver);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    /**
     * Called when the system revokes the VPN, for example when another VPN takes over or the user
     * turns it off in settings. Clearing blockerEnabled stops watchdog and reload from bringing
     * the tunnel back, and the user is told through the disabled notification.
     */
    @Override
    public void onRevoke() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putBoolean("blockerEnabled", false).apply();
        showDisabledNotification();
        super.onRevoke();
    }

    /**
     * Copies a few preferences into fields read on hot paths, and posts work when needed. Turning
     * blockerEnabled on triggers a reload; reload re-reads the pref itself, so turning it off does
     * nothing here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String prefName) {
        if ("GLOBAL_BLOCK_INTERNET".equals(prefName)) {
            blockAllInternet = prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false);
            commandHandler.sendEmptyMessage(INVALIDATE_MAX_IF_CONDITIONS_ARE_UNMET);
        } else if ("CUSTOM_URL_AVAILABLE".equals(prefName)) {
            isCustomUrlAvailable = prefs.contains("CUSTOM_URL_AVAILABLE");
        } else if ("blockerEnabled".equals(prefName)) {
            if (prefs.getBoolean("blockerEnabled", false)) {
                // Get enabled
                BlockerService.reload("blocker state changed", getApplicationContext(), BlockerService.class.getSimpleName() + " 2566");
            }
        } else if ("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM".equals(prefName)) {
            markAllSystemAppsAsNonSystem = prefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
        }
    }

    /**
     * Auto-cancelling notification under NOTIFY_DISABLED; removeWarningNotifications clears it
     * once a start or reload succeeds.
     */
    private void showDisabledNotification() {
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, HomeScreenActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue tv = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.colorOff, tv, true);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), "access")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.rm_msg_revoked))
                .setContentIntent(pi)
                .setColor(tv.data)
                .setOngoing(false)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification.setSmallIcon(R.mipmap.rm_logo_flat);
            notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.rm_logo_flat));
        } else {
            notification.setSmallIcon(R.drawable.redmorph_logo);
            notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.setCategory(NotificationCompat.CATEGORY_STATUS).setVisibility(NotificationCompat.VISIBILITY_SECRET);
        }

        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle(notification);
        notificationStyle.bigText(getString(R.string.rm_msg_revoked));

        NotificationManagerCompat.from(this).notify(NOTIFY_DISABLED, notificationStyle.build());
    }

    /**
     * Cancels the NOTIFY_DISABLED and NOTIFY_ERROR ids only; showErrorNotification posts under id
     * 100.
     */
    private void removeWarningNotifications() {
        NotificationManagerCompat.from(this).cancel(NOTIFY_DISABLED);
        NotificationManagerCompat.from(this).cancel(NOTIFY_ERROR);
    }

    /**
     * Shown when handleIntent fails and from nativeError. The Enable action broadcasts to
     * NotificationButtonClickReceiver with request code 123, and tapping the body opens the home
     * screen. The notification is posted under id 100 at maximum priority, stamped with the
     * current time.
     */
    private void showErrorNotification() {
        Intent enableIntent = new Intent(this, NotificationButtonClickReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, 123, enableIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action enableAction = new NotificationCompat.Action.Builder(0, "Enable", pi).build();

        Intent main = new Intent(this, HomeScreenActivity.class);
        PendingIntent launch = PendingIntent.getActivity(this, NOTIFY_ERROR, main, PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue tv = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.colorOff, tv, true);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), "notify")
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Warning: Veilguard protection was turned off in the background. Please re-enable protection")
                .setContentIntent(launch)
                .setColor(tv.data)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .addAction(enableAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification.setSmallIcon(R.mipmap.rm_logo_flat);
            notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.rm_logo_flat));
        } else {
            notification.setSmallIcon(R.drawable.redmorph_logo);
            notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.setCategory(NotificationCompat.CATEGORY_STATUS).setVisibility(NotificationCompat.VISIBILITY_SECRET);
        }

        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle(notification);
        notificationStyle.bigText("Warning: Veilguard protection was turned off in the background. Please re-enable protection");

        NotificationManagerCompat.from(this).notify(100, notificationStyle.build());
    }

    /**
     * Shown when start or reload fails while VPN consent is still granted and the device is
     * connected; the Approve extra goes to the home screen. Posting failures are only printed.
     */
    private void showAutoStartNotification() {
        Intent main = new Intent(this, HomeScreenActivity.class);
        main.putExtra("Approve", true);
        PendingIntent pi = PendingIntent.getActivity(this, NOTIFY_AUTOSTART, main, PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue tv = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.colorOff, tv, true);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), "notify")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.rm_msg_autostart))
                .setContentIntent(pi)
                .setColor(tv.data)
                .setOngoing(false)
                .setAutoCancel(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            notification.setSmallIcon(R.mipmap.rm_logo_flat);
            notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.rm_logo_flat));
        } else {
            notification.setSmallIcon(R.drawable.redmorph_logo);
            notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.setCategory(NotificationCompat.CATEGORY_STATUS).setVisibility(NotificationCompat.VISIBILITY_SECRET);
        }

        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle(notification);
        notificationStyle.bigText(getString(R.string.rm_msg_autostart));

        try {
            NotificationManagerCompat.from(this).notify(NOTIFY_AUTOSTART, notificationStyle.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed error text, with the given reason as summary, posted under NOTIFY_EXIT.
     */
    private void showExitNotification(String text) {
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, HomeScreenActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue tv = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.colorOff, tv, true);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), "notify")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.rm_msg_error))
                .setContentIntent(pi)
                .setColor(tv.data)
                .setOngoing(false)
                .setAutoCancel(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            notification.setSmallIcon(R.mipmap.rm_logo_flat);
            notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.rm_logo_flat));
        } else {
            notification.setSmallIcon(R.drawable.redmorph_logo);
            notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.setCategory(NotificationCompat.CATEGORY_STATUS).setVisibility(NotificationCompat.VISIBILITY_SECRET);
        }

        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle(notification);
        notificationStyle.bigText(getString(R.string.rm_msg_error));
        notificationStyle.setSummaryText(text);

        NotificationManagerCompat.from(this).notify(NOTIFY_EXIT, notificationStyle.build());
    }

    /**
     * Ongoing minimum-priority notification that serves as the foreground notification while stop
     * keeps the service alive for show_stats.
     */
    private Notification getWaitingNotification() {
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, HomeScreenActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue tv = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), "foreground")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.rm_msg_waiting))
                .setContentIntent(pi)
                .setColor(tv.data)
                .setOngoing(true)
                .setAutoCancel(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification.setSmallIcon(R.mipmap.rm_logo_flat);
            notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.rm_logo_flat));
        } else {
            notification.setSmallIcon(R.drawable.redmorph_logo);
            notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }
        notification.setCategory(NotificationCompat.CATEGORY_STATUS).setVisibility(NotificationCompat.VISIBILITY_SECRET).setPriority(NotificationCompat.PRIORITY_MIN);

        return notification.build();
    }

    /**
     * Re-posts the enforcing notification under the same id after a start or reload, so its text
     * reflects the current consent state; FLAG_AUTO_CANCEL lets a tap dismiss it.
     */
    private void updateEnforcingNotification() {
        Notification notification = getEnforcingNotification();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification != null)
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (manager != null)
            manager.notify(NOTIFY_ENFORCING, notification);
    }

    /**
     * Ignores the error code and message and shows the generic error notification.
     */
    private void nativeError(int error, String message) {
        showErrorNotification();
    }

    /**
     * Hands a packet to the log thread with the current state packed into the message. arg1 is 0
     * when disconnected, 1 when connected and unmetered, and 2 when connected and metered; arg2 is
     * 1 while the screen is interactive. For example, a metered connection with the screen on
     * gives arg1 2 and arg2 1.
     */
    private void logPacket(Packet packet) {
        if (logHandler != null) {
            Message msg = logHandler.obtainMessage();
            msg.obj = packet;
            msg.what = MSG_PACKET;
            msg.arg2 = (last_interactive ? 1 : 0);
            msg.arg1 = (last_connected ? (last_metered ? 2 : 1) : 0);
            logHandler.sendMessage(msg);
        }
    }

    /**
     * The DNS resolved
     * @param rr ResourceRecord
     */
    private void dnsResolved(ResourceRecord rr) {
        // Queues the record for the dns thread, where insertDns stores it through DatabaseHelper.
        if (logHandler != null) {
            Message message = dnsHandler.obtainMessage();
            message.obj = rr;
            message.what = MSG_DNS;
            dnsHandler.sendMessage(message);
        }
    }

    /**
     * Check if the uid allowed
     * @param packet the packet
     * @return null if not allowed otherwise Allowed
     */
    private Allowed isAddressAllowed(Packet packet) {
        // Builds the verdict in stages on packet.allowed, which starts true. With the filter pref
        // on, it can be turned off by a cached host rule, by a uid missing from mapUidAllowed, or
        // by a global or per-app block. Then the per-app block, MAX data saver, own uid, UDP and
        // forwarding decide the return value: null means blocked, new Allowed() means pass
        // unchanged, and Allowed with an address and port means redirect.
        boolean filter = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        packet.allowed = true;
        // Both sides of the OR require the per-app APP_BLOCK_INTERNET_<uid> pref; for uid 10123
        // the key is APP_BLOCK_INTERNET_10123.
        packet.appBlocked = (blockAllInternet && prefs.getBoolean("APP_BLOCK_INTERNET_" + packet.uid, false)) || prefs.getBoolean("APP_BLOCK_INTERNET_" + packet.uid, false);

        filter = prefs.getBoolean("filter", false) ;

        if (filter) {
            // dname is the host name stored for the destination address in the DNS records;
            // without one, no host rule can apply.
            packet.dname = DatabaseHelper.getInstance(this).getQName(packet.daddr);
            if (packet.dname != null) {
                int protocol = packet.protocol;
                int dport = packet.dport;
                // Only TCP (6) and UDP (17) put their port into the key; other protocols use 0.
                int pos = protocol == 6 || protocol == 17 ? dport : 0;
                // Packs uid, IP version, protocol and port into one long, in the same layout
                // updateInMemoryDecisionTree uses to fill the map. Example: uid 10123, IPv4, TCP,
                // port 443 gives 10123 | 443<<16 | 6<<32 | 4<<40 = 4423845357451.
                long key = ((long) packet.uid) | (((long) packet.version) << 40) | (((long) packet.protocol) << 32) | (((long) pos)) << 16;
                if (mapUidIPFilters != null) {
                    // The dns thread writes this map, so reads lock on it as well.
                    synchronized (mapUidIPFilters) {
                        if (mapUidIPFilters.containsKey(key)) {
                            Map<String, Boolean> map = mapUidIPFilters.get(key);
                            if (map != null && map.containsKey(packet.dname)) {
                                // The stored value is the blocked flag, so true means disallow.
                                packet.allowed = !map.get(packet.dname);
                            }
                        }
                    }
                }
            }

            // Allow system applications in Wi-Fi and mobile, when screen on
            if (packet.uid > -1 && !mapUidAllowed.containsKey(packet.uid))
                packet.allowed = false;

            // The global block or a per-app block overrides any host rule for app traffic. Packets
            // with uid -1 are not touched by these uid checks.
            if (packet.uid > -1 && (blockAllInternet || prefs.getBoolean("APP_BLOCK_INTERNET_" + packet.uid, false)))
                packet.allowed = false;

            // The package name comes from the cache first, then from a full scan of installed apps
            // (which also caches the hit), then from getNameForUid, and finally from the
            // placeholder system.system, so the checks that follow never see null.
            if (packet.uid > -1) {
                PackageManager pm = getPackageManager();
                if (pm != null) {
                    packet.packageName = installedPackages.get(packet.uid);
                    if (packet.packageName == null) {
                        for (ApplicationInfo info : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
                            if (info.uid == packet.uid) {
                                packet.packageName = info.packageName;
                                installedPackages.put(info.uid, info.packageName);
                                break;
                            }
                        }
                    }
                }
            }

            if (packet.packageName == null) {
                packet.packageName = getPackageManager().getNameForUid(packet.uid);
                if (packet.packageName == null)
                    packet.packageName = "system.system";
            }

            // Packages in the always-allowed set skip every later check, including the per-app
            // block, unless data saver is MAX. This early return also skips logPacket.
            if (packagesAllowedToAccessInternetAllTimes.contains(packet.packageName) && !UserGlobalWhiteListSettingStatus.MAX.equals(settingsAtomicReference.get().getUserGlobalWhiteListSettingStatus())) {
                packet.allowed = true;
                return new Allowed();
            }
        }

        // An app-blocked packet stays allowed only when it is this app's own traffic.
        if (packet.appBlocked)
            packet.allowed = android.os.Process.myUid() == packet.uid;

        // MAX data saver blocks everything, this app's own traffic included, and the packet is not
        // logged.
        if(UserGlobalWhiteListSettingStatus.MAX.equals(settingsAtomicReference.get().getUserGlobalWhiteListSettingStatus())) {
            packet.allowed = false;
            return null;
        }

        Allowed allowed = null;
        // This app's own traffic and every UDP packet are accepted without logging; UDP is
        // accepted even when the stages above set packet.allowed to false.
        if (packet.uid == android.os.Process.myUid()) {
            packet.allowed = true;
            return new Allowed();
        } else if (packet.protocol == 17/*udp*/) {
            packet.allowed = true;
            return new Allowed();
        } else if (packet.allowed) {
            if (mapForward.containsKey(packet.dport)) {
                Forward fwd = mapForward.get(packet.dport);
                if (fwd != null) {
                    if (fwd.ruid == packet.uid)
                        allowed = new Allowed();
                    else {
                        allowed = new Allowed(fwd.raddr, fwd.rport);
                        packet.data = "> " + fwd.raddr + "/" + fwd.rport;
                    }
                }
            } else
                allowed = new Allowed();
        }

        // Only packets that reach this point are logged, allowed and blocked alike.
        logPacket(packet);

        return allowed;
    }

    /**
     * True only for a host stored with value true; a host that is absent counts as not blocked,
     * and the containsKey check keeps get from unboxing null.
     */
    private boolean isDomainBlocked(String name) {
        return (mapHostsBlocked.containsKey(name) && mapHostsBlocked.get(name));
    }

    /**
     * Builds the resolver list for the tunnel. The user-set dns and dns2 come first and are
     * returned alone when both are valid; otherwise system resolvers are appended without
     * duplicates. Loopback and wildcard addresses are dropped, as are IPv6 ones when ip6 is off,
     * and entries that fail to parse are skipped silently.
     */
    public static List<InetAddress> getDns(Context context) {
        List<InetAddress> listDns = new ArrayList<>();
        List<String> sysDns = Util.getDefaultDNS(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean ip6 = prefs.getBoolean("ip6", true);
        String vpnDns1 = prefs.getString("dns", null);
        String vpnDns2 = prefs.getString("dns2", null);
        boolean filter = prefs.getBoolean("filter", false);

        if (vpnDns1 != null) {
            try {
                InetAddress dns = InetAddress.getByName(vpnDns1);
                if (!dns.isLoopbackAddress() && !dns.isAnyLocalAddress() && (ip6 || dns instanceof Inet4Address))
                    listDns.add(dns);
            } catch (Throwable ex) {
            }
        }
        if (vpnDns2 != null) {
            try {
                InetAddress dns = InetAddress.getByName(vpnDns2);
                if (!dns.isLoopbackAddress() && !dns.isAnyLocalAddress() && (ip6 || dns instanceof Inet4Address))
                    listDns.add(dns);
            } catch (Throwable ex) {
            }
        }

        // Two valid custom servers win outright, and system resolvers are not consulted.
        if (listDns.size() == 2)
            return listDns;

        for (String def_dns : sysDns) {
            try {
                InetAddress ddns = InetAddress.getByName(def_dns);
                if (!listDns.contains(ddns) && !ddns.isLoopbackAddress() && !ddns.isAnyLocalAddress() && (ip6 || ddns instanceof Inet4Address))
                    listDns.add(ddns);
            } catch (Throwable ex) {
            }
        }

        int count = listDns.size();
        boolean usesysdns = prefs.getBoolean("lan", false);
        boolean hosts = prefs.getBoolean("use_hosts", false);
        // With lan, use_hosts and filter all on, resolvers inside the three private IPv4 ranges
        // are removed from the list.
        if (usesysdns && hosts && filter) {
            // Remove local DNS servers
            try {
                List<Pair<InetAddress, Integer>> subnets = new ArrayList<>();
                subnets.add(new Pair<>(InetAddress.getByName("10.0.0.0"), 8));
                subnets.add(new Pair<>(InetAddress.getByName("172.16.0.0"), 12));
                subnets.add(new Pair<>(InetAddress.getByName("192.168.0.0"), 16));

                for (Pair<InetAddress, Integer> subnet : subnets) {
                    BigInteger start = new BigInteger(1, subnet.first.getAddress());
                    int shift = (subnet.first.getAddress().length * 8 - subnet.second);
                    BigInteger mask = BigInteger.valueOf(-1).shiftLeft(shift);

                    // Iterates over a copy, so removing from listDns inside the loop does not
                    // disturb the iteration.
                    for (InetAddress ddns : new ArrayList<>(listDns))
                        if (subnet.first.getAddress().length == ddns.getAddress().length) {
                            BigInteger range = new BigInteger(1, ddns.getAddress());
                            if (start.and(mask).equals(range.and(mask))) {
                                listDns.remove(ddns);
                            }
                        }
                }
            } catch (Throwable ex) {
            }
        }

        if (listDns.size() == 0 || listDns.size() < count)
            try {
                listDns.add(InetAddress.getByName("8.8.8.8"));
                listDns.add(InetAddress.getByName("8.8.4.4"));
                if (ip6) {
                    listDns.add(InetAddress.getByName("2001:4860:4860::8888"));
                    listDns.add(InetAddress.getByName("2001:4860:4860::8844"));
                }
            } catch (Throwable ex) {
            }

        return listDns;
    }

    /**
     * Does nothing unless blockerEnabled is set. Otherwise it sends a reload command through
     * startForegroundService, so the work runs on the command thread; the caller name argument is
     * not used.
     */
    public static void reload(String reason, Context context, String callerFunctionName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = prefs.getBoolean("blockerEnabled", false);
        if (enabled) {
            Intent intent = new Intent(context, BlockerService.class);
            intent.putExtra(EXTRA_COMMAND, Command.reload);
            intent.putExtra(EXTRA_REASON, reason);
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * Unlike reload and uihidden, start and stop send their command whatever blockerEnabled says.
     */
    public static void start(String reason, Context context, String callerFunctionName) {
        Intent intent = new Intent(context, BlockerService.class);
        intent.putExtra(EXTRA_COMMAND, Command.start);
        intent.putExtra(EXTRA_REASON, reason);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void stop(String reason, Context context, String callerFunctionName) {
        Intent intent = new Intent(context, BlockerService.class);
        intent.putExtra(EXTRA_COMMAND, Command.stop);
        intent.putExtra(EXTRA_REASON, reason);
        ContextCompat.startForegroundService(context, intent);
    }
    /**
     * Sent only while enabled. handleIntent has no case of its own for uihidden, so it runs only
     * the shared receiver and foreground steps there.
     */
    public static void uihidden(String reason, Context context, String callerFunctionName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = prefs.getBoolean("blockerEnabled", false);
        if (enabled) {
            Intent intent = new Intent(context, BlockerService.class);
            intent.putExtra(EXTRA_COMMAND, Command.uihidden);
            intent.putExtra(EXTRA_REASON, reason);
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * Prepares the in-memory maps and native settings, then starts the native loop on vpn in a new
     * thread. With filter on, the maps are rebuilt; otherwise they are cleared. The loop starts
     * only when log, log_app or filter is on and no loop is running, so a reload that keeps the
     * tunnel must call stopNative first.
     */
    private void startNative(final ParcelFileDescriptor vpn, List<Rule> listAllowed, List<Rule> listRule) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BlockerService.this);

        boolean log = prefs.getBoolean("log", false);
        final boolean log_app = prefs.getBoolean("log_app", false);
        boolean filter = prefs.getBoolean("filter", false);

        if (filter) {
            // The allowed and known uid maps are rebuilt asynchronously on the dns thread, so
            // packets arriving right after a start may still see the old contents.
            prepareUidAllowed(listAllowed, listRule);
            prepareForwarding();
        } else {
            mapUidKnown.clear();
            mapHostsBlocked.clear();
            mapForward.clear();
        }

        if (log_app)
            prepareNotify(listRule);
        else
            mapNoNotify.clear();

        if (log || log_app || filter) {
            // rcode defaults to 3. A non-numeric rcode or socks5 port throws
            // NumberFormatException, which handleIntent catches and turns into a notification.
            final int rcode = Integer.parseInt(prefs.getString("rcode", "3"));

            // Set socks5 parameters
            boolean socks5Enabled = prefs.getBoolean("socks5_enabled", false);
            if (socks5Enabled) {
                String socks5Addr = prefs.getString("socks5_addr", "");
                String socks5Port = prefs.getString("socks5_port", "0");
                String socks5Username = prefs.getString("socks5_username", "");
                String socks5Password = prefs.getString("socks5_password", "");

                jni_socks5(socks5Addr, Integer.parseInt(socks5Port), socks5Username, socks5Password);
            } else
                jni_socks5("", 0, "", "");

            if (tunnelThread == null) {
                jni_start(jni_context, 100);

                if (vpn != null) {
                    tunnelThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // fwd53 is true when a forwarding rule exists for port 53. When
                            // jni_run returns, the thread clears tunnelThread itself, which is
                            // what ends the join loop in stopNative.
                            jni_run(jni_context, vpn.getFd(), mapForward.containsKey(53), rcode);
                            tunnelThread = null;
                        }
                    });
                    tunnelThread.start();
                }
            }
        }
    }

    /**
     * Does nothing when no loop is running. Otherwise it signals the native loop, joins until the
     * thread seen in tunnelThread is dead (re-reading the field after each join), and only then
     * clears native state. Interrupts are swallowed, so the wait always runs to completion.
     */
    private void stopNative(ParcelFileDescriptor vpn) {
        if (tunnelThread != null) {
            jni_stop(jni_context);

            Thread thread = tunnelThread;
            while (thread != null && thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException ex) {
                }
                thread = tunnelThread;
            }
            tunnelThread = null;

            jni_clear(jni_context);
        }
    }

    /**
     * A null reason is ignored; any other reason turns the blocker pref off and shows the exit
     * notification with that reason.
     */
    private void nativeExit(String reason) {
        if (reason != null) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit().putBoolean("blockerEnabled", false).apply();
            showExitNotification(reason);
        }
    }

    /**
     * Queues two messages in order, so the allowed map is rebuilt before the known map; both are
     * dropped if the dns handler is not set.
     */
    private void prepareUidAllowed(List<Rule> allowed, List<Rule> listAllRule) {
        if (dnsHandler != null) {
            Message msg1 = dnsHandler.obtainMessage();
            msg1.obj = allowed;
            msg1.what = MSG_PREPARE_LIST_ALLOWED;
            dnsHandler.sendMessage(msg1);

            Message msg2 = dnsHandler.obtainMessage();
            msg2.obj = listAllRule;
            msg2.what = MSG_PREPARE_LIST_RULE;
            dnsHandler.sendMessage(msg2);
        }
    }

    /**
     * Asks the dns thread to reload the access rows for one host into mapUidIPFilters. handleLog
     * calls it after recording an access, and so does the UPDATE_MAP_IP_FILTERS event.
     */
    private void prepareUidIPFilters(String hostname) {
        if (dnsHandler != null) {
            Message message = dnsHandler.obtainMessage();
            message.obj = hostname;
            message.what = MSG_UPDATE_IN_MEMORY_DECISION_TREE;
            dnsHandler.sendMessage(message);
        }
    }

    /**
     * With notify_access on, fills mapNoNotify with the uids of rules that want access
     * notifications, including system apps only when manage_system is on; with it off, the map
     * stays empty.
     */
    private void prepareNotify(List<Rule> listRule) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BlockerService.this);
        boolean notify = prefs.getBoolean("notify_access", false);
        boolean system = prefs.getBoolean("manage_system", false);

        mapNoNotify.clear();
        if (notify)
            for (Rule rule : listRule)
                if (rule.notify && (system || !rule.system))
                    mapNoNotify.put(rule.info.applicationInfo.uid, true);
    }

    /**
     * Rebuilds the uid cache from PackageManager. Apps that share a uid overwrite each other, so
     * the last one listed wins for that uid.
     */
    private void loadInstalledPackages() {
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        installedPackages.clear();
        for (ApplicationInfo info : installedApplications)
            installedPackages.put(info.uid, info.packageName);
    }

    /**
     * Load the tracker lists used for the protection checks
     */
    private void loadTrackerDefinition() {
        // Builds the lookup sets from the application's current tracker library. Analytics links
        // are extended with the malware/phishing links; the combined array becomes the high set
        // and the lowProtection array the low set. Nothing changes while the library is null, but
        // the always-allowed package set is built in every case.
        TrackerLibrary trackerLibrary = ((UltimatePrivacyApplication) getApplication()).getTrackerLibrary();

        if (trackerLibrary != null && this.trackerLibrary == null) {
            this.trackerLibrary = trackerLibrary;
        }

        if (this.trackerLibrary != null) {
            this.trackerLibrary = ((UltimatePrivacyApplication) getApplication()).getTrackerLibrary();
            this.trackerLibrary.analyticsLinks = StringUtils.addArray(this.trackerLibrary.analyticsLinks, this.trackerLibrary.malwarePhishingLinks);
            highProtectionList = new HashSet<>(Arrays.asList(this.trackerLibrary.analyticsLinks));
            lowProtectionList = new HashSet<>(Arrays.asList(this.trackerLibrary.lowProtection));
        }

        packagesAllowedToAccessInternetAllTimes = new HashSet<>(Arrays.asList(FirewallConstants.PACKAGES_ALLOWED_TO_ACCESS_INTERNET_ALL_TIMES));
    }

    /**
     * Advanced check, where true means block. Numeric hosts never block; a stored per-app record
     * with flag 8 blocks; then an exact match in the high set; then a substring match against
     * custAnalytics. With the substring rule, an entry example.com blocks ads.example.com and also
     * example.com.net.
     */
    private boolean checkInAdvanceProtection(String host, String packageName, int uid) {
        TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
        // Numeric addresses are never blocked
        if (Util.isNumericAddress(host))
            return false;
        else if (DatabaseHelper.getInstance(this).isRecordPresentForUidAndFlagValue(uid, packageName, host, 8)) {
            return true;
        }

        // The lazy load covers packets that arrive before the command thread has handled
        // MSG_LOAD_DEFINITION.
        if (highProtectionList == null) {
            // Load tracker definitions if not yet loaded
            loadTrackerDefinition();
        }
        if (highProtectionList != null) {
            if (highProtectionList.contains(host)) {
                return true;
            }
        }

        if (host != null && trackerLibrary != null) {
            for (String advanceProtectionTrackerUrl : trackerLibrary.custAnalytics) {
                if (host.contains(advanceProtectionTrackerUrl)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same steps as the advanced check, but with flag 10, the low set and custBasicAnalytics;
     * preferences is not read.
     */
    private boolean checkInStandardProtection(String host, String packageName, int uid, SharedPreferences preferences) {
        TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
        // Numeric addresses are never blocked
        if (Util.isNumericAddress(host))
            return false;
        else if (DatabaseHelper.getInstance(this).isRecordPresentForUidAndFlagValue(uid, packageName, host, 10)) {
            return true;
        }


        if (lowProtectionList == null) {
            // Load tracker definitions if not yet loaded
            loadTrackerDefinition();
        }


        if (lowProtectionList != null) {
            if (lowProtectionList.contains(host)) {
                return true;
            }
        }


        if (host != null && trackerLibrary != null) {
            for (String basicProtectionTrackerUrl : trackerLibrary.custBasicAnalytics) {
                if (host.contains(basicProtectionTrackerUrl)) {
                    return true;
                }
            }
        }


        return false;
    }

    /**
     * Finds the uid that owns a TCP or UDP connection through
     * ConnectivityManager.getConnectionOwnerUid, on Android Q and later. Other protocols, or a
     * missing ConnectivityManager, give -1; version is not used.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private int getUidQ(int version, int protocol, String saddr, int sport, String daddr, int dport) {
        if (protocol != 6 /* TCP */ && protocol != 17 /* UDP */)
            return -1;

        int uid = -1;

        // Get uid
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return uid;

        InetSocketAddress local = new InetSocketAddress(saddr, sport);
        InetSocketAddress remote = new InetSocketAddress(daddr, dport);

        uid = cm.getConnectionOwnerUid(protocol, local, remote);

        return uid;
    }

    /**
     * Create callback to monitor network changes
     */
    public ConnectivityManager.NetworkCallback networkMonitorCallback = new ConnectivityManager.NetworkCallback() {
        public String TAG = "RMConn.Monitor";
        // Time of the last successful probe per network. A network probed within the last 20
        // seconds is skipped, and onLost removes its entry; every access locks the map.
        public final Map<Network, Long> validated = new HashMap<>();

        // Probes only networks that are usable, not VPNs, and not yet validated by the system. It
        // opens a socket bound to that network and connects to port 443 of a fixed host with a 10
        // second timeout. On success it records the time and, on M and later, reports the network
        // as having working connectivity. Example: probed at t, a callback at t+15 s returns early
        // and one at t+25 s probes again.
        private void checkConnectivity(Network network, NetworkInfo ni, NetworkCapabilities capabilities) {
            if (ni != null && capabilities != null &&
                    ni.getDetailedState() != NetworkInfo.DetailedState.SUSPENDED &&
                    ni.getDetailedState() != NetworkInfo.DetailedState.BLOCKED &&
                    ni.getDetailedState() != NetworkInfo.DetailedState.DISCONNECTED &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                synchronized (validated) {
                    // Already validated recently
                    if (validated.containsKey(network) && validated.get(network) + 20 * 1000 > new Date().getTime())
                        return;
                }

                Socket socket = null;
                try {
                    socket = network.getSocketFactory().createSocket();
                    if (socket != null)
                        socket.connect(new InetSocketAddress("www.google.com", 443), 10 * 1000);
                    synchronized (validated) {
                        validated.put(network, new Date().getTime());
                    }

                    // Report the network as working
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        if (cm != null) {
                            cm.reportNetworkConnectivity(network, true);
                        }
                    }
                } catch (IOException ex) {
                    // No connectivity
                } finally {
                    if (socket != null)
                        try {
                            socket.close();
                        } catch (IOException ex) {
                        }
                }
            }
        }

        @Override
        public void onAvailable(@NonNull Network network) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getNetworkInfo(network);
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                checkConnectivity(network, ni, capabilities);
            }
        }

        @Override
        public void onLosing(@NonNull Network network, int maxMsToLive) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getNetworkInfo(network);
            }
        }

        @Override
        public void onLost(@NonNull Network network) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getNetworkInfo(network);
            }
            synchronized (validated) {
                validated.remove(network);
            }
        }

        @Override
        public void onUnavailable() {
        }

        @Override
        public void onCapabilitiesChanged(@NonNull final Network network, @NonNull NetworkCapabilities capabilities) {
            // Every capability change also queues a one-time background sync job before the probe
            // runs.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getNetworkInfo(network);

                RMHelper.runOneTimeBackgroundSyncJobOnWorker(FirewallBackgroundSync.performSystemBackgroundSyncAsPerUserPreferences, getApplicationContext());
                checkConnectivity(network, ni, capabilities);
            }
        }
    };

    /**
     * Registers a callback for internet networks the system has validated, and stores it in
     * networkCallback for unregisterNetworkChanges. Gaining or losing a network always reloads;
     * link property changes reload on O and later or when reload_onconnectivity is set. Capability
     * changes reload only when the mobile generation differs from the last one seen and an
     * unmetered_* pref is on, because only then can getAllowedRules reach a different metered
     * result.
     */
    private void listenNetworkChanges(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ConnectivityManager network_monitor = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            String last_generation = null;

            @Override
            public void onAvailable(@NonNull Network network) {
                BlockerService.reload("network available", BlockerService.this, BlockerService.class.getSimpleName() + " 2326");
            }

            @Override
            public void onLost(@NonNull Network network) {
                BlockerService.reload("network lost", BlockerService.this, BlockerService.class.getSimpleName() + " 2358");
            }

            @Override
            public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties link_properties) {
                if (prefs.getBoolean("reload_onconnectivity", false) || android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    BlockerService.reload("link properties changed", BlockerService.this, BlockerService.class.getSimpleName() + " 2336");
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities capabilities) {
                String generation = Util.getNetworkGeneration(BlockerService.this);
                if (last_generation == null || !(last_generation.equals(generation))) {
                    last_generation = generation;
                    if (prefs.getBoolean("unmetered_2g", false) ||
                            prefs.getBoolean("unmetered_3g", false) ||
                            prefs.getBoolean("unmetered_4g", false))
                        BlockerService.reload("data connection state changed", BlockerService.this, BlockerService.class.getSimpleName() + " 2352");
                }
            }
        };

        if (network_monitor != null) {
            network_monitor.registerNetworkCallback(builder.build(), callback);
        }
        networkCallback = callback;
    }

    /**
     * Fallback for platforms without network callbacks: the connectivity broadcast plus data
     * connection state from TelephonyManager, with flags set so onDestroy undoes exactly what was
     * registered.
     */
    private void listenConnectivityChanges() {
        IntentFilter ifConnectivity = new IntentFilter();
        ifConnectivity.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityChangedReceiver, ifConnectivity);
        registeredConnectivityChanged = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            phone_state = true;
        }
    }


    /**
     * Reloads mapForward from the forwarding table when filter is on; the map is cleared first in
     * either case. The cursor is closed in finally even if reading a row throws.
     */
    private void prepareForwarding() {
        mapForward.clear();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean filter = prefs.getBoolean("filter", false);
        if (filter) {
            Cursor cursor = null;
            try {
                cursor = DatabaseHelper.getInstance(this).getForwarding();

                // Column indexes are read only after the first moveToNext succeeds, so an empty
                // table leaves the map empty.
                if (cursor != null && cursor.moveToNext()) {
                    int colProtocol = cursor.getColumnIndex("protocol");
                    int colDPort = cursor.getColumnIndex("dport");
                    int colRAddr = cursor.getColumnIndex("raddr");
                    int colRPort = cursor.getColumnIndex("rport");
                    int colRUid = cursor.getColumnIndex("ruid");

                    do {
                        Forward fwd = new Forward();
                        fwd.protocol = cursor.getInt(colProtocol);
                        fwd.dport = cursor.getInt(colDPort);
                        fwd.raddr = cursor.getString(colRAddr);
                        fwd.rport = cursor.getInt(colRPort);
                        fwd.ruid = cursor.getInt(colRUid);

                        mapForward.put(fwd.dport, fwd);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

    }

    /**
     * Clears the per-tunnel maps after the tunnel closes, so the next start rebuilds them; the
     * installedPackages cache is kept.
     */
    private void unprepare() {
        mapUidAllowed.clear();
        mapUidKnown.clear();
        mapHostsBlocked.clear();
        if (mapUidIPFilters != null) mapUidIPFilters.clear();
        mapForward.clear();
        mapNoNotify.clear();
    }

    /**
     * Unregister network changes callback
     */
    private void unregisterNetworkChanges() {
        // networkCallback is stored as Object and cast back to a NetworkCallback here.
        if (networkCallback != null) {
            ConnectivityManager network_monitor = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (network_monitor != null)
                network_monitor.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) networkCallback);
        }
    }

    /**
     * Returns the tunnel descriptor or null. establish itself gives null when VPN consent is
     * missing, and every exception, SecurityException included, becomes null, so callers must
     * check. On LOLLIPOP_MR1 and later the active network is set as the tunnel's underlying
     * network, so the platform ties the VPN's traffic and metering to it.
     */
    private ParcelFileDescriptor startVPN(Builder builder) throws SecurityException {
        try {
            ParcelFileDescriptor vpn = builder.establish();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                Network active = (cm == null ? null : cm.getActiveNetwork());
                if (active != null) {
                    setUnderlyingNetworks(new Network[]{active});
                }
            }
            return vpn;
        } catch (SecurityException ex) {
            return null;

        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Close errors are ignored; stop and onDestroy close the same descriptor again afterwards.
     */
    private void stopVPN(ParcelFileDescriptor vpn) {
        try {
            vpn.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Runs on the log thread for each packet handed over by logPacket. It writes the packet to the
     * log when log is on, then recomputes packet.allowed from the protection level and the data
     * saver mode. When log_app is on it stores the access and has the dns thread reload that
     * host's rows into mapUidIPFilters, which isAddressAllowed consults for later packets.
     * connection and isDeviceInteractive are the values logPacket packed at capture time.
     */
    private void handleLog(Packet packet, int connection, boolean isDeviceInteractive) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean log = prefs.getBoolean("log", false);
        boolean log_app = prefs.getBoolean("log_app", false);

        DatabaseHelper dh = DatabaseHelper.getInstance(BlockerService.this);

        if (log)
            dh.insertLog(packet, packet.dname, connection, isDeviceInteractive);

        // Both fields start at 0 and are only raised below. isBlockable 1 marks an allowed host
        // that the advanced check would block; protectionFlagValue holds 10 or 8 for the check
        // that blocked, or the value stored in a custom URL record.
        packet.isBlockable = 0;
        packet.protectionFlagValue = 0;
        // Uses the host name when known, else the destination address, trimmed because it is
        // matched exactly against the sets and database rows.
        String dname = packet.dname == null ? packet.daddr : packet.dname;
        if (dname != null) dname = dname.trim();

        // Effective level: the per-app APP_PROTECTION_LEVEL_<uid> value, falling back to the
        // global PROTECTION_LEVEL, which in turn falls back to STANDARD when empty. Example:
        // global ADVANCED with no app entry gives pport ADVANCED.
        String globalPport = prefs.getString("PROTECTION_LEVEL", "STANDARD");

        if (globalPport == null || globalPport.trim().length() == 0) globalPport = "STANDARD";

        // App level protection level, falling back to the global one
        String pport1 = prefs.getString("APP_PROTECTION_LEVEL_" + packet.uid, globalPport);
        if (pport1 == null || pport1.trim().length() == 0) pport1 = globalPport;

        final String pport = pport1;

        boolean enabled = prefs.getBoolean("blockerEnabled", false);
        // Check data saver preference

        AtomicReference<UserGlobalDataSaverSettingsEntity> settingsAtomicReference = BlockerService.this.settingsAtomicReference;
        UserGlobalDataSaverSettingsEntity settings = settingsAtomicReference.get();

        // MAX blocks regardless of protection level, matching isAddressAllowed.
        if (UserGlobalWhiteListSettingStatus.MAX.equals(settingsAtomicReference.get().getUserGlobalWhiteListSettingStatus())) {
            packet.allowed = false;
        } else {
            boolean isFound = false;
            // App-blocked packets keep the verdict from isAddressAllowed and skip the protection
            // checks, but still go through the data saver step below.
            if (!packet.appBlocked) {
                // Protection applies when the blocker is enabled and the effective level is not
                // NO. pport falls back to a non-empty global level, so it is never empty here.
                if (enabled && !TextUtils.equals(pport, "NO") && (!TextUtils.equals(globalPport, "NO") || !TextUtils.isEmpty(pport))) {
                    // A user rule for this app and host, found with the flag 12 lookup, takes
                    // precedence over every level check. A NULL block column means allowed and any
                    // other value blocks, while the stored protection_flag is kept for the log.
                    // Example: a row with block 1 blocks; a row with block NULL allows.
                    if (isCustomUrlAvailable) {

                        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(BlockerService.this);
                        Cursor query = null;
                        try {
                            query = databaseHelper.getRecordsForUidUrlAndFlagValue(packet.uid, packet.packageName, dname, 12);
                            if (query != null) {
                                if (query.moveToNext()) {
                                    isFound = true;
                                    int protectionFlage = query.getColumnIndex("protection_flag");
                                    int blockColumnIndex = query.getColumnIndex("block");

                                    int block = -1;
                                    if (!query.isNull(blockColumnIndex)) {
                                        block = query.getInt(blockColumnIndex);
                                    }

                                    packet.protectionFlagValue = -1;
                                    if (!query.isNull(protectionFlage)) {
                                        packet.protectionFlagValue = query.getInt(protectionFlage);
                                    }

                                    // -1 represents allow
                                    packet.allowed = block == -1;
                                }
                            }
                        } finally {
                            if (query != null) query.close();
                        }
                    }


                    // Level checks run only when no custom rule was found. With both levels
                    // ADVANCED, traffic is allowed without checking when the app's package name
                    // contains the domain RedmorphUtils.getDomain extracts from the destination
                    // address.
                    if (!isFound && packet.packageName != null) {
                        if (pport.equalsIgnoreCase("ADVANCED") && globalPport.equalsIgnoreCase("ADVANCED") && packet.packageName.contains(RedmorphUtils.getDomain(packet.daddr))) {
                            packet.allowed = true;
                        } else if (pport.equalsIgnoreCase("CUSTOM") && prefs.contains("RECENT_APP_LEVEL_PROTECTION" + packet.uid)) {
                            String recentPProtectionLevel = prefs.getString("RECENT_APP_LEVEL_PROTECTION" + packet.uid, prefs.getString("PROTECTION_LEVEL", "STANDARD"));
                            if ("STANDARD".equalsIgnoreCase(recentPProtectionLevel)) {
                                packet.allowed = !checkInStandardProtection(dname, packet.packageName, packet.uid, prefs);
                                if(!packet.allowed) {
                                    packet.protectionFlagValue = 10;
                                }
                            } else if ("ADVANCED".equalsIgnoreCase(recentPProtectionLevel)) {
                                packet.allowed = !checkInAdvanceProtection(dname, packet.packageName, packet.uid);
                                if(!packet.allowed) {
                                    packet.protectionFlagValue = 8;
                                }
                            } else if ("NO".equalsIgnoreCase(recentPProtectionLevel)) {
                                packet.allowed = true;
                                if (checkInAdvanceProtection(dname, packet.packageName, packet.uid)) {
                                    packet.isBlockable = 1;
                                }

                            }
                        } else if (!TextUtils.isEmpty(pport) && (pport.equalsIgnoreCase("STANDARD") || (pport.equalsIgnoreCase("CUSTOM") && !prefs.contains("RECENT_APP_LEVEL_PROTECTION" + packet.uid) && globalPport.equalsIgnoreCase("STANDARD")))) {
                            packet.allowed = !checkInStandardProtection(dname, packet.packageName, packet.uid, prefs);
                            if(!packet.allowed) {
                                packet.protectionFlagValue = 10;
                            }
                        } else if (!TextUtils.isEmpty(pport) && (pport.equalsIgnoreCase("ADVANCED") || (pport.equalsIgnoreCase("CUSTOM") && !prefs.contains("RECENT_APP_LEVEL_PROTECTION" + packet.uid) && globalPport.equalsIgnoreCase("ADVANCED")))) {
                            packet.allowed = !checkInAdvanceProtection(dname, packet.packageName, packet.uid);
                            if(!packet.allowed) {
                                packet.protectionFlagValue = 8;
                            }
                        } else if (pport.equalsIgnoreCase("CUSTOM") && !prefs.contains("RECENT_APP_LEVEL_PROTECTION" + packet.uid) && globalPport.equalsIgnoreCase("NO")) {
                            packet.allowed = true;
                            if (checkInAdvanceProtection(dname, packet.packageName, packet.uid)) {
                                packet.isBlockable = 1;
                            }

                        } else if (TextUtils.isEmpty(pport)) {
                            if (globalPport.equalsIgnoreCase("STANDARD")) {
                                packet.allowed = !checkInStandardProtection(dname, packet.packageName, packet.uid, prefs);
                                if(!packet.allowed) {
                                    packet.protectionFlagValue = 10;
                                }
                            } else if (globalPport.equalsIgnoreCase("ADVANCED")) {
                                packet.allowed = !checkInAdvanceProtection(dname, packet.packageName, packet.uid);
                                if(!packet.allowed) {
                                    packet.protectionFlagValue = 8;
                                }
                            }
                        }
                    }
                } else {
                    // With the blocker off or level NO, traffic is allowed, and hosts the advanced
                    // check would block are marked blockable for the log.
                    packet.allowed = true;
                    if (checkInAdvanceProtection(dname, packet.packageName, packet.uid)) {
                        packet.isBlockable = 1;
                    }
                }
            }

            // Data saver applies only to packets still allowed after the protection step, and each
            // decision sets exactly one of the three counters to 1. Branches after OFF test the
            // enum ordinal, so reordering UserGlobalWhiteListSettingStatus changes which branch
            // runs; other ordinals leave the verdict and the counters untouched.
            try {
                if (packet.allowed) {
                    if (UserGlobalWhiteListSettingStatus.OFF.equals(settings.getUserGlobalWhiteListSettingStatus())) {
                        packet.allowed = true;
                        packet.countOfAllowedInWhiteList = 1;
                        packet.countOfAllowedInForeground = 0;
                        packet.countOfBlockedInBackground = 0;
                    } else {
                        int ordinal = settings.getUserGlobalWhiteListSettingStatus().ordinal();
                        if (ordinal == 1) {
                            // Allow only whitelisted or foreground apps
                            String packageName = packet.packageName;
                            // uid -1, unresolved packages and the one fixed package name skip the
                            // data saver check and are counted as whitelisted.
                            if (packet.uid > -1 && packageName != null && !"com.quavitec.privacy.redmorph.gcf".equals(packageName)) {
                                boolean ruleAvailable = false;

                                // The app's data saver rule is queried for every packet; only
                                // WHITELISTED_BY_USER and WHITELISTED_BY_APP count as whitelisted.
                                UserDataSaverPreferencesEntity userDataSaverPreferencesEntity = DataSaverDatabaseHelper.getHelper(getApplicationContext())
                                        .getUserDataSaverPreferencesEntityDao()
                                        .queryBuilder()
                                        .where().eq("packageName", packet.packageName)
                                        .queryForFirst();

                                if (userDataSaverPreferencesEntity != null && (UserDataSaverRuleStatus.WHITELISTED_BY_USER.equals(userDataSaverPreferencesEntity.getUserDataSaverRuleStatus()) || UserDataSaverRuleStatus.WHITELISTED_BY_APP.equals(userDataSaverPreferencesEntity.getUserDataSaverRuleStatus())))
                                    ruleAvailable = true;
                                if (packet.appBlocked) {
                                    packet.allowed = false;
                                    packet.countOfAllowedInWhiteList = 0;
                                    packet.countOfAllowedInForeground = 0;
                                    packet.countOfBlockedInBackground = 1;
                                } else if (ruleAvailable) {
                                    // Allowed
                                    packet.allowed = true;
                                    packet.countOfAllowedInWhiteList = 1;
                                    packet.countOfAllowedInForeground = 0;
                                    packet.countOfBlockedInBackground = 0;
                                } else {
                                    // Without a whitelist entry, only the foreground app is
                                    // allowed while the screen is interactive. The foreground
                                    // package comes from the value shared over EventBus, then from
                                    // usage stats, then from appSentrySystemHelper; if all three
                                    // are empty, the packet is allowed as foreground.
                                    if (last_interactive) {
                                        String currentForeGroundApp = currentForegroundAppFromSentinel.get();

                                        if (TextUtils.isEmpty(currentForeGroundApp)) {
                                            currentForeGroundApp = SentinelHelper.getForegroundAppFromUsageStats(getApplicationContext());
                                            if (TextUtils.isEmpty(currentForeGroundApp)) {
                                                currentForeGroundApp = appSentrySystemHelper.determineForegroundApp();
                                            }
                                        }

                                        if (TextUtils.isEmpty(currentForeGroundApp)) {
                                            packet.allowed = true;
                                            packet.countOfAllowedInWhiteList = 0;
                                            packet.countOfAllowedInForeground = 1;
                                            packet.countOfBlockedInBackground = 0;
                                        } else {
                                            packet.allowed = packet.packageName.equals(currentForeGroundApp);

                                            if (packet.allowed) {
                                                packet.countOfAllowedInWhiteList = 0;
                                                packet.countOfAllowedInForeground = 1;
                                                packet.countOfBlockedInBackground = 0;
                                            } else {
                                                packet.countOfAllowedInWhiteList = 0;
                                                packet.countOfAllowedInForeground = 0;
                                                packet.countOfBlockedInBackground = 1;
                                            }
                                        }
                                    } else {
                                        // With the screen off, every app that is not whitelisted
                                        // counts as background and is blocked.
                                        packet.allowed = false;
                                        packet.countOfAllowedInWhiteList = 0;
                                        packet.countOfAllowedInForeground = 0;
                                        packet.countOfBlockedInBackground = 1;
                                    }
                                }
                            } else {
                                packet.countOfAllowedInWhiteList = 1;
                                packet.countOfAllowedInForeground = 0;
                                packet.countOfBlockedInBackground = 0;
                            }
                        } else if (ordinal == 3) {
                            // Block everything
                            packet.allowed = false;
                            packet.countOfAllowedInWhiteList = 0;
                            packet.countOfAllowedInForeground = 0;
                            packet.countOfBlockedInBackground = 1;
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }


        // Access is stored only with log_app on and for a known uid, leaving out DNS queries that
        // uid 0 sends over UDP to port 53. Ports are zeroed for protocols other than TCP and UDP,
        // so their rows do not vary by port.
        if (log_app && packet.uid >= 0 && !(packet.uid == 0 && packet.protocol == 17 /* UDP */ && packet.dport == 53)) {
            if (!(packet.protocol == 6 /* TCP */ || packet.protocol == 17 /* UDP */))
                packet.dport = 0;


            // On Android Q and later, the one fixed DNS host name here is always stored as
            // allowed.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && TextUtils.equals(dname, "dns.google"))
                packet.allowed = true;

            dh.updateAccess(packet, dname, packet.packageName);
            // Reloads the in-memory verdicts for this host, on the dns thread, from the rows just
            // written.
            prepareUidIPFilters(dname);
        }
    }

    /**
     * Handles screen on, screen off and the delayed-off action on the executor, not the receiver
     * thread. Any pending delayed-off alarm is cancelled first. Screen on, or a delay of 0,
     * updates last_interactive and reloads at once. Screen off with a delay schedules
     * ACTION_SCREEN_OFF_DELAYED that many minutes ahead (on M and later), and only that delayed
     * broadcast marks the screen off and reloads. Example: screen_delay 5 schedules the alarm
     * 300000 ms ahead.
     */
    public BroadcastReceiver interactiveStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (StringUtils.equalsIgnoreCase("release", "developer")) {
                StrictMode.ThreadPolicy originalThreadPolicy = StrictMode.getThreadPolicy();
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(originalThreadPolicy).permitDiskWrites().build());
                StrictMode.setThreadPolicy(originalThreadPolicy);
            }

            executor.submit(new Runnable() {

                @Override
                public void run() {
                    AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_SCREEN_OFF_DELAYED), PendingIntent.FLAG_UPDATE_CURRENT);
                    am.cancel(pi);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String screenShareDelay = prefs.getString("screen_delay", "0");
                    // An empty pref counts as 0 minutes.
                    int delay = Integer.valueOf(TextUtils.isEmpty(screenShareDelay) ? "0" : screenShareDelay);

                    boolean interactive = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
                    // The first else belongs to the delayed-action check and the last one to the
                    // outer condition. So with delay 0, the delayed broadcast behaves like screen
                    // off: it sets last_interactive to false and reloads directly.
                    if (!interactive && delay != 0)
                        if (ACTION_SCREEN_OFF_DELAYED.equals(intent.getAction())) {
                            last_interactive = interactive;
                            BlockerService.reload("interactive state changed", BlockerService.this, BlockerService.class.getSimpleName() + " 1981");
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, new Date().getTime() + delay * 60 * 1000L, pi);
                        }
                    else {
                        last_interactive = interactive;
                        BlockerService.reload("interactive state changed", BlockerService.this, BlockerService.class.getSimpleName() + " 1977");
                    }
                }
            });
        }

    };

    /**
     * Reacts to user switches. Becoming the foreground user starts the blocker after a 3 second
     * pause if it is enabled; moving to the background stops it unconditionally. The pause blocks
     * the thread that delivers the broadcast.
     */
    public BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_USER_FOREGROUND.equals(intent.getAction())) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean enabled = prefs.getBoolean("blockerEnabled", false);
                if (enabled) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ignored) {
                    }
                    start("foreground", BlockerService.this, BlockerService.class.getSimpleName() + "2012");
                }
            } else
                stop("background", BlockerService.this, BlockerService.class.getSimpleName() + " 2015");
        }
    };

    /**
     * Only leaving device idle mode triggers a reload; entering it does nothing.
     */
    public BroadcastReceiver idleStateReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceive(Context context, Intent intent) {
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            if (!pm.isDeviceIdleMode())
                BlockerService.reload("idle state changed", BlockerService.this, BlockerService.class.getSimpleName() + " 2031");
        }
    };

    /**
     * VPN connectivity broadcasts are ignored, so the service's own tunnel coming up does not set
     * off another reload.
     */
    public BroadcastReceiver connectivityChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity changed
            int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_DUMMY);
            if (networkType == ConnectivityManager.TYPE_VPN)
                return; // ignore

            BlockerService.reload("connectivity changed", BlockerService.this, BlockerService.class.getSimpleName() + " 2044");
        }
    };

    /**
     * On install or replace, on JELLY_BEAN_MR2 and later: asks live UI to refresh, queues the app
     * profile worker for the new package, drops cached rules and reloads so the tunnel
     * configuration includes the new app.
     */
    public BroadcastReceiver packageAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, action) || TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, action)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    String packageName = intent.getDataString();
                    if (packageName != null) {

                        EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));

                        packageName = packageName.replace("package:", "");
                        Intent firewallIntent = new Intent(context, AppProfileJobIntentService.class);
                        firewallIntent.putExtra("command", AppProfileWorkerCommand.applyAppProfileForNewlyInstalledPackage.toString());
                        firewallIntent.putExtra("packageName", packageName);
                        AppProfileJobIntentService.enqueueWork(context, firewallIntent);
                        Rule.clearCache(BlockerService.this);
                        BlockerService.reload("package added", BlockerService.this, BlockerService.class.getSimpleName() + " 2110");
                    }
                }
            }

        }
    };

    /**
     * Callback registered by listenNetworkChanges, stored as Object and cast back on unregister;
     * it stays null when the fallback path was used.
     */
    public Object networkCallback = null;

    /**
     * Current global data saver row. The DAO observer replaces it as a whole, and the packet and
     * log paths read it without locks.
     */
    public AtomicReference<UserGlobalDataSaverSettingsEntity> settingsAtomicReference = new AtomicReference<>();
    /**
     * Unbounded cached pool, used by interactiveStateReceiver for its work.
     */
    public ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Foreground package reported through a ServiceToServiceEvent; it is the first source
     * handleLog consults.
     */
    public AtomicReference<String> currentForegroundAppFromSentinel = new AtomicReference<>();

    /**
     * Fallback for generation changes when network callbacks are not available. On each data
     * connection, a new mobile generation reloads only if an unmetered_* pref could make that
     * generation unmetered. The first connection always counts as new, because last_generation
     * starts null.
     */
    public PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public String last_generation = null;

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            if (state == TelephonyManager.DATA_CONNECTED) {
                String generation = Util.getNetworkGeneration(getApplicationContext());
                if (last_generation == null || !(last_generation.equals(generation))) {
                    last_generation = generation;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    if (prefs.getBoolean("unmetered_2g", false) ||
                            prefs.getBoolean("unmetered_3g", false) ||
                            prefs.getBoolean("unmetered_4g", false))
                        BlockerService.reload("data connection state changed", BlockerService.this, BlockerService.class.getSimpleName() + " 2834");
                }
            }
        }
    };

    /**
     * VpnService.Builder that also records every setting it receives, so two configurations can be
     * compared with equals. reload builds a fresh one and re-establishes the tunnel only when it
     * differs from last_builder, when filtering is off, or when no tunnel exists. Each override
     * must keep both recording and delegating, or equals stops seeing that setting.
     */
    public class Builder extends VpnService.Builder {
        public int mtu;
        public List<String> listAddress = new ArrayList<>();
        public List<String> listRoute = new ArrayList<>();
        public List<InetAddress> listDns = new ArrayList<>();
        public List<String> listDisallowed = new ArrayList<>();
        /**
         * Captured when the builder is created, so the active network at that moment is part of
         * the comparison.
         */
        public NetworkInfo networkInfo = ((ConnectivityManager) BlockerService.this.getSystemService(CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();

        private Builder() {
            super();
        }

        /**
         * Compares mtu, network info and the four recorded lists element by element in insertion
         * order, so the same routes added in a different order count as different.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof BlockerService.Builder))
                return false;

            BlockerService.Builder other = (BlockerService.Builder) obj;

            if (mtu != other.mtu)
                return false;
            if (networkInfo != null ? !networkInfo.equals(other.networkInfo) : other.networkInfo != null)
                return false;
            if (listAddress != null ? !listAddress.equals(other.listAddress) : other.listAddress != null)
                return false;
            if (listRoute != null ? !listRoute.equals(other.listRoute) : other.listRoute != null)
                return false;
            if (listDns != null ? !listDns.equals(other.listDns) : other.listDns != null)
                return false;
            return listDisallowed != null ? listDisallowed.equals(other.listDisallowed) : other.listDisallowed == null;
        }

        /**
         * Uses the same fields as equals, so equal builders produce equal hashes.
         */
        @Override
        public int hashCode() {
            int result = networkInfo != null ? networkInfo.hashCode() : 0;
            result = 31 * result + mtu;
            result = 31 * result + (listAddress != null ? listAddress.hashCode() : 0);
            result = 31 * result + (listRoute != null ? listRoute.hashCode() : 0);
            result = 31 * result + (listDns != null ? listDns.hashCode() : 0);
            result = 31 * result + (listDisallowed != null ? listDisallowed.hashCode() : 0);
            return result;
        }

        /**
         * Records the MTU that getBuilder takes from jni_get_mtu before passing it on.
         */
        @Override
        @NonNull
        public VpnService.Builder setMtu(int mtu) {
            this.mtu = mtu;
            super.setMtu(mtu);
            return this;
        }

        @Override
        @NonNull
        public BlockerService.Builder addAddress(@NonNull String address, int prefixLength) {
            listAddress.add(address + "/" + prefixLength);
            super.addAddress(address, prefixLength);
            return this;
        }

        /**
         * The name is recorded before the platform call, so it stays in the list even when that
         * call throws NameNotFoundException.
         */
        @Override
        @NonNull
        public BlockerService.Builder addDisallowedApplication(@NonNull String packageName)
                throws PackageManager.NameNotFoundException {
            listDisallowed.add(packageName);
            super.addDisallowedApplication(packageName);
            return this;
        }

        @Override
        @NonNull
        public BlockerService.Builder addDnsServer(@NonNull InetAddress address) {
            listDns.add(address);
            super.addDnsServer(address);
            return this;
        }

        @Override
        @NonNull
        public BlockerService.Builder addRoute(@NonNull String address, int prefixLength) {
            listRoute.add(address + "/" + prefixLength);
            super.addRoute(address, prefixLength);
            return this;
        }
    }

    /**
     * Commands carried in EXTRA_COMMAND. handleIntent acts on start, reload, stop, watchdog and
     * householding; start, reload and stop also reset the watchdog alarm and broadcast the
     * rules-changed state.
     */
    public enum Command {
        start, reload, stop, uihidden, overlayNotificaion, watchdog, householding, load_definitions
    }

    public enum State {none, waiting, enforcing, stats}

    /**
     * What values: MSG_SERVICE_INTENT and MSG_LOAD_DEFINITION go to the command handler,
     * MSG_PACKET to the log handler, and the others to the dns handler. Values only need to be
     * unique per handler; the command handler also receives HOT_SPOT_MESSAGE_INTENT and
     * INVALIDATE_MAX_IF_CONDITIONS_ARE_UNMET.
     */
    public static final int MSG_SERVICE_INTENT = 0;
    public static final int MSG_PACKET = 4;
    public static final int MSG_DNS = 6;

    public static final int MSG_UPDATE_IN_MEMORY_DECISION_TREE = 8;
    public static final int MSG_PREPARE_LIST_ALLOWED = 9;
    public static final int MSG_PREPARE_LIST_RULE = 10;
    public static final int MSG_LOAD_DEFINITION = 1011;

    /**
     * Serializes lifecycle work on the command thread, so start, reload, stop and hotspot handling
     * never run at the same time. vpn and last_builder are changed only here and, for vpn, in
     * onDestroy.
     */
    public final class CommandHandler extends Handler {
        /**
         * Reported queue size, broadcast as ACTION_QUEUE_CHANGED with the extra Size after each
         * change. Only queue() increments it, and the finally block of handleMessage decrements it
         * after every handled message.
         */
        public int queue = 0;
        private LocalBroadcastManager lbm = null;

        public CommandHandler(Looper looper) {
            super(looper);
            lbm = LocalBroadcastManager.getInstance(BlockerService.this);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            try {
                switch (msg.what) {
                    case MSG_SERVICE_INTENT:
                        handleIntent((Intent) msg.obj);
                        break;
                    case HOT_SPOT_MESSAGE_INTENT:
                        handleWifiHotspotClientDetector((Intent) msg.obj, msg.getData().getString("action"));
                        break;
                    case MSG_LOAD_DEFINITION:
                        loadTrackerDefinition();
                        break;

                    default:
                        break;
                }
            } finally {
                synchronized (this) {
                    queue--;
                    reportQueueSize();
                }
            }
        }

        /**
         * Counts the intent before posting it as MSG_SERVICE_INTENT, so the reported size includes
         * the intent while it waits.
         */
        public void queue(Intent intent) {
            synchronized (this) {
                queue++;
                reportQueueSize();
            }

            if (commandHandler != null) {
                Message msg = commandHandler.obtainMessage();
                msg.obj = intent;
                msg.what = MSG_SERVICE_INTENT;
                commandHandler.sendMessage(msg);
            }

        }
        /**
         * Bundles the action string with the intent, so handleWifiHotspotClientDetector can branch
         * on it on the command thread.
         */
        public void queueWifiHotspotClientDetector(Intent intent, String action) {
            if (commandHandler != null) {
                Message msg = commandHandler.obtainMessage();
                msg.obj = intent;
                Bundle bundle = new Bundle();
                bundle.putString("action", action);
                msg.setData(bundle);
                msg.what = HOT_SPOT_MESSAGE_INTENT;
                commandHandler.sendMessage(msg);
            }

        }

        public void loadDefinitions() {
            if (commandHandler != null) {
                commandHandler.sendEmptyMessage(MSG_LOAD_DEFINITION);
            }
        }

        /**
         * Sent as a local broadcast, so only receivers inside this app see the queue size.
         */
        private void reportQueueSize() {
            Intent intent = new Intent("com.quavitec.privacy.ACTION_QUEUE_CHANGED");
            intent.putExtra("Size", queue);
            lbm.sendBroadcast(intent);
        }

        /**
         * High-priority warning with two actions: Enable, sent to EnableBlockerServiceReceiver
         * with request code 65501, and Dismiss, sent to NotificationCancelReceiver with
         * notificationId 67955 and request code 65502. getEnforcingNotification cancels the same
         * 67955 id.
         */
        private Notification getWarnUserNotification() {
            Context context = BlockerService.this;
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.color.color_redmorph_white_warm, tv, true);

            PendingIntent enablePi = PendingIntent.getBroadcast(context, 65501,
                    new Intent(BlockerService.this, EnableBlockerServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            Intent dismissIntent = new Intent(BlockerService.this, NotificationCancelReceiver.class);
            dismissIntent.putExtra("notificationId", 67955);
            PendingIntent dismissPi = PendingIntent.getBroadcast(context, 65502, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notification = new NotificationCompat.Builder(context.getApplicationContext(), "notify")
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.msg_warn_user_vpn_off_normal))
                    .setColor(tv.data)
                    .setOngoing(false)
                    .setContentIntent(enablePi)
                    .addAction(R.drawable.ic_launch_white_24dp, "Enable", enablePi)
                    .addAction(R.drawable.ic_close_black, "Dismiss", dismissPi)
                    .setAutoCancel(false)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.msg_warn_user_vpn_off_big)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notification.setSmallIcon(R.mipmap.rm_logo_flat);
                notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.rm_logo_flat));
            } else {
                notification.setSmallIcon(R.drawable.redmorph_logo);
                notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
            }
            notification.setCategory(NotificationCompat.CATEGORY_STATUS).setVisibility(NotificationCompat.VISIBILITY_SECRET).setPriority(NotificationCompat.PRIORITY_HIGH);

            return notification.build();
        }

        /**
         * Turns preferences and rules into a recording Builder: session name, the tunnel's own
         * addresses, DNS servers when filtering, routes, MTU, and the apps excluded from the
         * tunnel. It establishes nothing; start and reload pass the result to startVPN.
         */
        private Builder getBuilder(List<Rule> listAllowed, List<Rule> listRule) {
            // Get shared preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BlockerService.this);
            boolean subnet = prefs.getBoolean("subnet", false);
            boolean tethering = prefs.getBoolean("tethering", false);
            boolean lan = prefs.getBoolean("lan", false);
            boolean ip6 = prefs.getBoolean("ip6", true);
            boolean filter = prefs.getBoolean("filter", false);
            boolean system = prefs.getBoolean("manage_system", false);

            // Build VPN service

            Builder builder = new Builder();
            builder.setSession(getString(R.string.app_name));

            // VPN address
            String vpn4 = prefs.getString("vpn4", "10.1.10.1");
            builder.addAddress(vpn4, 32);
            if (ip6) {
                String vpn6 = prefs.getString("vpn6", "fd00:1:fd00:1:fd00:1:fd00:1");
                builder.addAddress(vpn6, 128);
            }

            // DNS address
            if (filter)
                for (InetAddress dns : getDns(BlockerService.this)) {
                    // Tunnel DNS servers are set only with filter on; getDns already drops IPv6
                    // entries when ip6 is off, and this check repeats that rule.
                    if (ip6 || dns instanceof Inet4Address) {
                        builder.addDnsServer(dns);
                    }
                }

            // With subnet on, IPv4 is routed as the complement of an exclusion list rather than a
            // single default route. Each gap before a sorted exclusion becomes CIDR routes through
            // IPUtil.toCIDR, and start then moves past that excluded block, so the walk depends on
            // CIDR sorting by start address.
            if (subnet) {
                // Exclude IP ranges
                List<IPUtil.CIDR> listExclude = new ArrayList<>();
                listExclude.add(new IPUtil.CIDR("127.0.0.0", 8)); // localhost

                if (tethering && !lan) {
                    // USB tethering 192.168.42.x
                    // Wi-Fi tethering 192.168.43.x
                    listExclude.add(new IPUtil.CIDR("192.168.42.0", 23));
                    // Bluetooth tethering 192.168.44.x
                    // Wi-Fi direct 192.168.49.x
                    listExclude.add(new IPUtil.CIDR("192.168.44.0", 24));
                    listExclude.add(new IPUtil.CIDR("192.168.49.0", 24));
                }

                if (lan) {
                    listExclude.add(new IPUtil.CIDR("10.0.0.0", 8)); // RFC1918
                    listExclude.add(new IPUtil.CIDR("172.16.0.0", 12)); // RFC1918
                    listExclude.add(new IPUtil.CIDR("192.168.0.0", 16)); // RFC1918
                }

                // Carrier specific address ranges
                Configuration conf = getResources().getConfiguration();
                // Extra ranges are excluded only for the listed mobile country and network codes
                // read from the device configuration.
                if (conf.mcc == 310 && (conf.mnc == 160 || conf.mnc == 200 || conf.mnc == 210 || conf.mnc == 220 || conf.mnc == 230 ||
                        conf.mnc == 240 || conf.mnc == 250 || conf.mnc == 260 || conf.mnc == 270 || conf.mnc == 310 ||
                        conf.mnc == 490 || conf.mnc == 660 || conf.mnc == 800)) {
                    listExclude.add(new IPUtil.CIDR("66.94.2.0", 24));
                    listExclude.add(new IPUtil.CIDR("66.94.6.0", 23));
                    listExclude.add(new IPUtil.CIDR("66.94.8.0", 22));
                    listExclude.add(new IPUtil.CIDR("208.54.0.0", 16));
                }

                if (conf.mcc == 310 && (conf.mnc == 4 || conf.mnc == 5 || conf.mnc == 6 || conf.mnc == 10 || conf.mnc == 12 ||
                        conf.mnc == 13 || conf.mnc == 350 || conf.mnc == 590 || conf.mnc == 820 || conf.mnc == 890 ||
                        conf.mnc == 910)
                        ||
                        conf.mcc == 311 && (conf.mnc == 12 || conf.mnc == 110 || (conf.mnc >= 270 && conf.mnc <= 289) || conf.mnc == 390 ||
                                (conf.mnc >= 480 && conf.mnc <= 489) || conf.mnc == 590)
                        ||
                        conf.mcc == 312 && (conf.mnc == 770)) {
                    listExclude.add(new IPUtil.CIDR("66.174.0.0", 16));
                    listExclude.add(new IPUtil.CIDR("66.82.0.0", 15));
                    listExclude.add(new IPUtil.CIDR("69.96.0.0", 13));
                    listExclude.add(new IPUtil.CIDR("70.192.0.0", 11));
                    listExclude.add(new IPUtil.CIDR("97.128.0.0", 9));
                    listExclude.add(new IPUtil.CIDR("174.192.0.0", 9));
                    listExclude.add(new IPUtil.CIDR("72.96.0.0", 9));
                    listExclude.add(new IPUtil.CIDR("75.192.0.0", 9));
                    listExclude.add(new IPUtil.CIDR("97.0.0.0", 10));
                }

                listExclude.add(new IPUtil.CIDR("224.0.0.0", 3)); // multicast and reserved

                Collections.sort(listExclude);

                try {
                    InetAddress start = InetAddress.getByName("0.0.0.0");
                    for (IPUtil.CIDR exclude : listExclude) {
                        for (IPUtil.CIDR include : IPUtil.toCIDR(start, IPUtil.minus1(exclude.getStart()))) {
                            try {
                                builder.addRoute(include.address, include.prefix);
                            } catch (Throwable ex) {
                            }
                        }
                        start = IPUtil.plus1(exclude.getEnd());
                    }

                    String end = (lan ? "255.255.255.254" : "255.255.255.255");
                    for (IPUtil.CIDR include : IPUtil.toCIDR("224.0.0.0", end))
                        try {
                            builder.addRoute(include.address, include.prefix);
                        } catch (Throwable ex) {
                        }

                } catch (UnknownHostException ex) {
                }
            } else
                builder.addRoute("0.0.0.0", 0);

            // IPv6 is captured only through the global unicast block 2000::/3, so link-local and
            // unique-local IPv6 traffic stays outside the tunnel.
            if (ip6) {
                builder.addRoute("2000::", 3); // unicast
            }
            // MTU
            int mtu = jni_get_mtu();
            builder.setMtu(mtu);

            // Add list of allowed applications
            try {
                // This app is always excluded, so its own connections never pass through its own
                // tunnel.
                builder.addDisallowedApplication(getPackageName());
            } catch (PackageManager.NameNotFoundException ex) {
            }
            // Without filtering, apps allowed on the current network are excluded and bypass the
            // tunnel, leaving only blocked apps inside it. With filtering, every app goes through
            // except rules with apply off and, unless manage_system is on, system apps. When
            // disconnected and not filtering, no other app is excluded.
            if (last_connected && !filter) {
                for (Rule rule : listAllowed) {
                    try {
                        builder.addDisallowedApplication(rule.info.packageName);
                    } catch (PackageManager.NameNotFoundException ex) {
                    }
                }
            } else if (filter) {
                for (Rule rule : listRule)
                    if (!rule.apply || (!system && rule.system))
                        try {
                            builder.addDisallowedApplication(rule.info.packageName);
                        } catch (PackageManager.NameNotFoundException ex) {
                        }
            }

            // Build configure intent
            Intent configure = new Intent(BlockerService.this, HomeScreenActivity.class);
            PendingIntent pi = PendingIntent.getActivity(BlockerService.this, 0, configure, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setConfigureIntent(pi);

            return builder;
        }

        /**
         * Decides, rule by rule, whether the app may use the current network, and updates
         * last_connected and last_metered as a side effect. The network counts as metered (other)
         * when Util reports it; the adjustments below can override that, and the unmetered_2g,
         * unmetered_3g and unmetered_4g prefs make the matching generation unmetered.
         */
        private List<Rule> getAllowedRules(List<Rule> listRule) {
            // Get shared preferences
            List<Rule> listAllowed = new ArrayList<>();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BlockerService.this);
            boolean wifi = Util.isWifiActive(BlockerService.this);
            boolean other = Util.isMeteredNetwork(BlockerService.this);
            boolean useMetered = prefs.getBoolean("use_metered", false);
            Set<String> ssidHomes = prefs.getStringSet("wifi_homes", new HashSet<String>());
            String ssidNetwork = Util.getWifiSSID(BlockerService.this);
            String generation = Util.getNetworkGeneration(BlockerService.this);
            boolean unmetered_2g = prefs.getBoolean("unmetered_2g", false);
            boolean unmetered_3g = prefs.getBoolean("unmetered_3g", false);
            boolean unmetered_4g = prefs.getBoolean("unmetered_4g", false);
            boolean roaming = Util.isRoaming(BlockerService.this);
            boolean national = prefs.getBoolean("national_roaming", false);
            boolean european = prefs.getBoolean("eu_roaming", false);
            last_connected = Util.isConnected(BlockerService.this);

            // On O_MR1 and later the home SSID set is emptied, so the SSID rule never applies
            // there.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                ssidHomes.clear();

            // Wi-Fi counts as unmetered unless use_metered is on. A Wi-Fi whose SSID is not in a
            // non-empty home set counts as metered, and SSIDs are matched both bare and in quotes,
            // such as Home and "Home".
            if (wifi && !useMetered)
                other = false;

            // Update metered
            if (wifi && ssidHomes.size() > 0 && !(ssidHomes.contains(ssidNetwork) || ssidHomes.contains("\"" + ssidNetwork + "\""))) {
                other = true;
            }

            if (unmetered_2g && "2G".equals(generation))
                other = false;
            if (unmetered_3g && "3G".equals(generation))
                other = false;
            if (unmetered_4g && "4G".equals(generation))
                other = false;

            last_metered = other;

            // Roaming inside the EU or within the home country is ignored when eu_roaming or
            // national_roaming is set.
            if (roaming && european)
                roaming = !Util.isEU(BlockerService.this);
            if (roaming && national)
                roaming = !Util.isNational(BlockerService.this);

            // A rule is allowed when its app is not blocked on this network type, or is blocked
            // but has the screen exception while the screen is interactive. Either way, it is not
            // allowed when the rule blocks roaming, the network is metered and the device is
            // roaming. Example: with other_blocked and screen_other both true on mobile data, the
            // app is allowed only while interactive. Nothing is allowed while disconnected.
            if (last_connected && listRule != null)
                for (Rule rule : listRule) {
                    boolean blocked = (other ? rule.other_blocked : rule.wifi_blocked);
                    boolean screen = (other ? rule.screen_other : rule.screen_wifi);

                    if ((!blocked || (screen && last_interactive)) && !(other && rule.roaming && roaming)) {
                        listAllowed.add(rule);
                    }
                }

            return listAllowed;
        }

        /**
         * Handles Wi-Fi, connectivity and hotspot broadcasts on the command thread. It pauses the
         * blocker while a hotspot is up and restores it afterwards, with previousBlockerValue as
         * the saved state, and it reloads when the connected active network changes.
         */
        private void handleWifiHotspotClientDetector(Intent intent, String action) {

            final Context context = BlockerService.this;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // A pending app update request is passed on by local broadcast once any connection is
            // available.
            if(Util.isConnected(context) && prefs.contains("UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE")) {
                Intent houseHoldingSwitchIntent = new Intent(BlockerService.this, RMHouseHoldingReceiver.class);
                houseHoldingSwitchIntent.setAction("com.quavitec.privacy.HOUSE_HOLDING");
                LocalBroadcastManager.getInstance(BlockerService.this).sendBroadcast(houseHoldingSwitchIntent);
            }

            if (TextUtils.equals(ACTION_WIFI_HOTSPOT_CHANGED , action)) {

                int stateWiFiAP = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                if (stateWiFiAP == WIFI_HOTSPOT_ENABLED) {
                    // The saved value is written only when absent, so repeated enable events keep
                    // the original state; the disabled event restores it and removes the key.
                    // Example: blocker on, hotspot on, saved true and set false; hotspot off,
                    // restored to true.
                    if (!prefs.contains("previousBlockerValue")) {
                        prefs.edit().putBoolean("previousBlockerValue", prefs.getBoolean("blockerEnabled", false)).apply();
                        prefs.edit().putBoolean("blockerEnabled", false).apply();
                        BlockerService.stop("allow hotspot", context, BlockerService.class.getSimpleName() + " 1084");
                    }
                } else if (stateWiFiAP == WIFI_HOTSPOT_DISABLED) {
                    if (prefs.contains("previousBlockerValue")) {
                        prefs.edit().putBoolean("blockerEnabled", prefs.getBoolean("previousBlockerValue", false)).apply();
                        prefs.edit().remove("previousBlockerValue").apply();
                        BlockerService.start("start after hotspot off", context, BlockerService.class.getSimpleName() + " 1091");
                    }
                }

            }

            if (TextUtils.equals(ConnectivityManager.CONNECTIVITY_ACTION , action)) {
                String ipAddress = getLocalIpAddress(true);

                // On connectivity changes, a local IPv4 address containing 192.168.43 is treated
                // like an enabled hotspot, and any other address restores a saved state if there
                // is one. Only the first non-loopback IPv4 address from getLocalIpAddress is
                // checked.
                if (ipAddress.contains("192.168.43")) {
                    if (!prefs.contains("previousBlockerValue")) {
                        prefs.edit().putBoolean("previousBlockerValue", prefs.getBoolean("blockerEnabled", false)).apply();
                        prefs.edit().putBoolean("blockerEnabled", false).apply();
                        BlockerService.stop("allow hotspot", context, BlockerService.class.getSimpleName() + " 1105");
                    }
                } else {
                    if (prefs.contains("previousBlockerValue")) {
                        prefs.edit().putBoolean("blockerEnabled", prefs.getBoolean("previousBlockerValue", false)).apply();
                        prefs.edit().remove("previousBlockerValue").apply();
                        BlockerService.start("start after hotspot off", context, BlockerService.class.getSimpleName() + " 1112");
                    }
                }

                ConnectivityManager conMan = (ConnectivityManager)  context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = conMan.getActiveNetworkInfo();

                // Reloads for the first connected network, then only when the type or extra info
                // changes, such as moving from Wi-Fi to mobile; repeated broadcasts for the same
                // network do nothing.
                if(null != networkInfo && null != networkInfo.getExtraInfo() && NetworkInfo.DetailedState.CONNECTED == networkInfo.getDetailedState()) {
                    if(null == mPreviousNetworkInfo) {
                        mPreviousNetworkInfo = networkInfo;
                        BlockerService.reload("connectivity changed", context, BlockerService.class.getSimpleName() + " 1127");
                    } else {
                        if(networkInfo.getType() != mPreviousNetworkInfo.getType() ||
                                !networkInfo.getExtraInfo().equals(mPreviousNetworkInfo.getExtraInfo())) {
                            mPreviousNetworkInfo = networkInfo;

                            BlockerService.reload("connectivity changed", context, BlockerService.class.getSimpleName() + " 1135");
                        }
                    }
                } else {
                    mPreviousNetworkInfo = null;
                }
            }
        }

        /**
         * Common steps for every command: registers or drops the screen receiver according to
         * screen_on, and for start, reload and stop it resets the watchdog alarm. Then it
         * dispatches the command, broadcasts ACTION_RULES_CHANGED for start, reload and stop, and
         * leaves the foreground when the blocker is off. A Throwable from the dispatch is caught
         * and turned into a notification.
         */
        private void handleIntent(Intent intent) {
            Command cmd = (Command) intent.getSerializableExtra(EXTRA_COMMAND);
            String reason = intent.getStringExtra(EXTRA_REASON);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BlockerService.this);
            boolean user_foreground = prefs.getBoolean("screen_on", true);

            if (user_foreground) {
                last_interactive = Util.isInteractive(BlockerService.this);
                IntentFilter ifInteractive = new IntentFilter();
                ifInteractive.addAction(Intent.ACTION_SCREEN_ON);
                ifInteractive.addAction(Intent.ACTION_SCREEN_OFF);
                ifInteractive.addAction(ACTION_SCREEN_OFF_DELAYED);
                // The flag guard keeps repeated commands from registering the receiver twice.
                if (!registeredInteractiveState) {
                    registerReceiver(interactiveStateReceiver, ifInteractive);
                    registeredInteractiveState = true;
                }
            } else {
                if (registeredInteractiveState) {
                    unregisterReceiver(interactiveStateReceiver);
                    registeredInteractiveState = false;
                }
            }

            // The watchdog alarm is cancelled on start, reload and stop, and re-armed for start
            // and reload when watchdog is a positive number of minutes; for example, 15 gives a
            // 900000 ms interval. Using the same request code 1 and action lets cancel find the
            // alarm set earlier.
            if (cmd == BlockerService.Command.start || cmd == BlockerService.Command.reload || cmd == Command.stop) {
                Intent watchdogIntent = new Intent(BlockerService.this, BlockerService.class);
                watchdogIntent.setAction(ACTION_WATCHDOG);
                PendingIntent pi;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    pi = PendingIntent.getForegroundService(BlockerService.this, 1, watchdogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pi = PendingIntent.getService(BlockerService.this, 1, watchdogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmMgr.cancel(pi);
                if (cmd != Command.stop) {
                    final String watchcat = prefs.getString("watchdog", "0");

                    int watchdog = Integer.parseInt(watchcat == null ? "0" : watchcat);
                    if (watchdog > 0) {
                        alarmMgr.setRepeating(AlarmManager.RTC,
                                SystemClock.elapsedRealtime() + watchdog * 60 * 1000,
                                watchdog * 60 * 1000, pi);
                    }
                }
            }

            try {
                switch (cmd) {
                    case start:
                        start();
                        break;

                    case reload:
                        reload();
                        break;

                    case stop:
                        stop();
                        break;

                    case watchdog:
                        watchdog(prefs);
                        break;
                    case householding:
                        RMHelper.scheduleHouseHoldingService(getApplicationContext());
                        break;
                    default:
                        break;
                }

                // Session command
                if (cmd == Command.start || cmd == Command.reload || cmd == Command.stop) {
                    // Connected and Metered are forced to false on stop; otherwise they carry the
                    // values getAllowedRules just computed.
                    Intent ruleset = new Intent("com.quavitec.privacy.ACTION_RULES_CHANGED");
                    ruleset.putExtra("Connected", (cmd == Command.stop ? false : last_connected));
                    ruleset.putExtra("Metered", (cmd == Command.stop ? false : last_metered));
                    lbm.sendBroadcast(ruleset);
                }

                if (commandHandler != null) {
                    if (!commandHandler.hasMessages(Command.start.ordinal()) &&
                            !commandHandler.hasMessages(Command.reload.ordinal()) &&
                            !prefs.getBoolean("blockerEnabled", false))
                        stopForeground(true);
                }

            } catch (Throwable ex) {
                // For a failed start or reload, consent that is still valid (prepare returns null)
                // shows the autostart notification if connected, and missing consent shows the
                // error notification. A failure in any other command always shows the error
                // notification.
                if (cmd == BlockerService.Command.start || cmd == BlockerService.Command.reload) {
                    // Handle VPN approval revoked
                    try {
                        Intent prepare = VpnService.prepare(BlockerService.this);
                        if (prepare == null) {
                            if (last_connected)
                                showAutoStartNotification();
                        } else
                            showErrorNotification();
                    } catch (NullPointerException nullThrowable) {
                    }
                } else
                    showErrorNotification();
            }
        }

        /**
         * Does nothing while a tunnel exists, so duplicate start commands change nothing.
         * Otherwise it enters the foreground again, refreshes the global block flag, builds the
         * rules and the builder, establishes the tunnel and starts the native loop. If establish
         * fails, the UI gets a rebootrequiredforvpn event and vpn stays null, so a later watchdog
         * command can try again.
         */
        private void start() {
            if (vpn == null) {
                if (state != State.none) {
                    stopForeground(true);
                }

                startForeground(NOTIFY_ENFORCING, getEnforcingNotification());
                state = State.enforcing;

                // Start service
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BlockerService.this);
                blockAllInternet = prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false);

                List<Rule> listRule = Rule.getRules(true, BlockerService.this, false);
                List<Rule> listAllowed = getAllowedRules(listRule);
                last_builder = getBuilder(listAllowed, listRule);

                vpn = startVPN(last_builder);
                if (vpn == null) {
                    EventBus.getDefault().post(new ServiceToFragmentEvent("rebootrequiredforvpn"));
                } else {
                    startNative(vpn, listAllowed, listRule);

                    removeWarningNotifications();
                    updateEnforcingNotification();
                }
            }
        }

        /**
         * Stops the native loop before closing the descriptor, then clears the maps. From
         * enforcing it leaves the foreground and either shows the waiting notification
         * (show_stats) or ends the service with stopSelf; from other states it only closes the
         * tunnel.
         */
        private void stop() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BlockerService.this);
            if (vpn != null) {
                stopNative(vpn);
                stopVPN(vpn);

                try {
                    vpn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                vpn = null;

                unprepare();
            }

            if (state == State.enforcing)
                stopForeground(true);

            if (state == State.enforcing) {
                if (prefs.getBoolean("show_stats", false)) {
                    startForeground(NOTIFY_WAITING, getWaitingNotification());
                    state = State.waiting;
                } else {
                    state = State.none;
                    stopSelf();
                }
            }
        }

        /**
         * Makes sure the service is in the enforcing foreground state and rebuilds rules and
         * builder. It re-establishes the tunnel only when none exists, filtering is off, or the
         * builder differs from last_builder; otherwise only the native loop restarts on the same
         * descriptor.
         */
        private void reload() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BlockerService.this);
            boolean clear = prefs.getBoolean("clear_onreload", true);

            if (state != State.enforcing) {
                if (state != State.none)
                    stopForeground(true);
                startForeground(NOTIFY_ENFORCING, getEnforcingNotification());
                state = State.enforcing;
            }

            List<Rule> listRule = Rule.getRules(true, BlockerService.this, false);
            List<Rule> listAllowed = getAllowedRules(listRule);
            Builder builder = getBuilder(listAllowed, listRule);

            // Check if rules changed
            if (vpn == null || !prefs.getBoolean("filter", false) || !builder.equals(last_builder)) {
                last_builder = builder;

                // The new descriptor is established while the old one is still open, and the old
                // one is closed afterwards. If that fails, the old loop and tunnel are stopped
                // first, and after 3 seconds a second attempt is made with last_builder, which by
                // now equals builder.
                ParcelFileDescriptor prev = vpn;
                vpn = startVPN(builder);

                if (prev != null && vpn == null) {
                    stopNative(prev);
                    stopVPN(prev);
                    prev = null;

                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ignored) {
                    }

                    vpn = startVPN(last_builder);
                }

                // prev is still set here only when the first establish attempt succeeded; the
                // retry path has already stopped it and set it to null.
                if (prev != null) {
                    stopNative(prev);
                    stopVPN(prev);
                }
            } else
                stopNative(vpn);

            // vpn can be null here after a failed retry; startNative still prepares the maps and
            // native settings but starts no loop thread.
            startNative(vpn, listAllowed, listRule);

            removeWarningNotifications();
            updateEnforcingNotification();
        }

        /**
         * Restarts the tunnel when the pref says enabled but no descriptor exists, for example
         * after establish failed.
         */
        private void watchdog(SharedPreferences prefs) {
            if (vpn == null && prefs.getBoolean("blockerEnabled", false))
                start();
        }

        /**
         * Returns the first non-loopback address of the requested family across all interfaces, in
         * enumeration order, or an empty string. IPv6 results drop the zone suffix and are
         * upper-cased, so fe80::1%wlan0 becomes FE80::1.
         */
        public String getLocalIpAddress(boolean useIPv4) {
            List<NetworkInterface> interfaces;
            try {
                interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                if(interfaces == null) return "";
            } catch (SocketException ex) {
                return "";
            }

            for (NetworkInterface intf : interfaces) {

                List<InetAddress> addrs = intf != null ? Collections.list(intf.getInetAddresses()) : null;


                if (addrs != null) {
                    for (InetAddress addr : addrs) {
                        if (addr != null && !addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress();
                            boolean isIPv4 = !TextUtils.isEmpty(sAddr) && sAddr.indexOf(':') < 0;
                            if (useIPv4) {
                                if (isIPv4) return sAddr;
                            } else {
                                if (!isIPv4) {
                                    int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                    return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                                }
                            }
                        }
                    }
                }
            }
            return "";
        }
    }

    /**
     * Keeps database logging and the protection decisions off the command and native threads;
     * MSG_PACKET is the only message it handles.
     */
    public final class LogHandler extends Handler {
        public LogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == MSG_PACKET)
                handleLog((Packet) msg.obj, msg.arg1, msg.arg2 > 0);
        }
    }

    /**
     * Single thread for DNS inserts and for rebuilding the uid and host maps, so those rebuilds
     * run in the order they were queued.
     */
    public final class DnsHandler extends Handler {
        public DnsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_DNS:
                    insertDns((ResourceRecord) msg.obj);
                    break;

                case MSG_UPDATE_IN_MEMORY_DECISION_TREE: // host
                    updateInMemoryDecisionTree((String) msg.obj);
                    break;

                case MSG_PREPARE_LIST_ALLOWED:
                    updateMapUIDAllowed((List<Rule>) msg.obj);
                    break;

                case MSG_PREPARE_LIST_RULE:
                    updateMapUIDKnown((List<Rule>) msg.obj);
                    break;
                default:
                    break;
            }

        }

        private void insertDns(ResourceRecord rr) {
            DatabaseHelper dh = DatabaseHelper.getInstance(BlockerService.this);
            dh.insertDns(rr);
        }

        /**
         * Loads every access row for the host and stores its blocked flag in mapUidIPFilters under
         * the packed key isAddressAllowed computes, creating the inner map on first use. block 1
         * means blocked and any other value allowed. Rows whose daddr is numeric are skipped
         * because lookups are by host name, and a later row for the same key and host overwrites
         * an earlier one.
         */
        private void updateInMemoryDecisionTree(String hostname) {
            Cursor cursor = null;
            try {
                cursor = DatabaseHelper.getInstance(BlockerService.this).getAccessDns(hostname);
                if (cursor != null && cursor.moveToNext()) {
                    int colUid = cursor.getColumnIndex("uid");
                    int colVersion = cursor.getColumnIndex("version");
                    int colProtocol = cursor.getColumnIndex("protocol");
                    int colDAddr = cursor.getColumnIndex("daddr");
                    int colResource = cursor.getColumnIndex("resource");
                    int colDPort = cursor.getColumnIndex("dport");
                    int colBlock = cursor.getColumnIndex("block");

                    do {
                        int uid = cursor.getInt(colUid);
                        int version = cursor.getInt(colVersion);
                        int protocol = cursor.getInt(colProtocol);
                        String daddr = cursor.getString(colDAddr);
                        String resource = cursor.getString(colResource);
                        int dport = cursor.getInt(colDPort);
                        int block = cursor.getInt(colBlock);

                        boolean blocked = (block == 1);
                        int pos = (protocol == 6 || protocol == 17 ? dport : 0);
                        long key = ((long) uid) | (((long) version) << 40) | (((long) protocol) << 32) | ((long) pos) << 16;

                        if (daddr != null && !Util.isNumericAddress(daddr)) {
                            if (mapUidIPFilters != null) {
                                synchronized (mapUidIPFilters) {
                                    if (!mapUidIPFilters.containsKey(key))
                                        mapUidIPFilters.put(key, new HashMap<String, Boolean>());

                                    Map<String, Boolean> map = mapUidIPFilters.get(key);
                                    map.put(daddr, blocked);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        /**
         * Clears and refills the existing map rather than replacing it, because the field is final
         * and is read from other threads.
         */
        private void updateMapUIDAllowed(List<Rule> data) {
            mapUidAllowed.clear();
            for (Rule rule : data)
                mapUidAllowed.put(rule.info.applicationInfo.uid, true);
        }

        /**
         * Stores each rule's uid as both key and value.
         */
        private void updateMapUIDKnown(List<Rule> data) {
            mapUidKnown.clear();
            for (Rule rule : data)
                mapUidKnown.put(rule.info.applicationInfo.uid, rule.info.applicationInfo.uid);
        }
    }

    /**
     * Creates the foreground-app helper that handleLog falls back to; onCreate calls this last.
     */
    private void initializeHelper() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        appSentrySystemHelper = new AppSentrySystemHelper();
    }

    /**
     * EventBus delivers on a background thread. The home-tab release message becomes a uihidden
     * command, which is sent only while the blocker is enabled.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ReleaseResourcesEvent event) {
        if ("gotohometabtoreleaseuires".equals(event.message)) {
            uihidden("goforeground", this, BlockerService.class.getSimpleName() + " 2697");
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(TrackerLibrary trackerLibrary) {
        if ("RemoteTrackerDownloadIsSuccessful".equals(trackerLibrary.message)) {
            // Keeps the downloaded library, rebuilds the protection sets and requests a reload.
            this.trackerLibrary = trackerLibrary;
            if (commandHandler != null) commandHandler.loadDefinitions();
            BlockerService.reload("Tracker Definition Updated", getApplicationContext(), BlockerService.class.getSimpleName() + " 2706");
        }
    }

    /**
     * Lets UI code refresh the cached verdicts for one host after changing its rules.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(FragmentToServiceEvent fragmentToServiceEvent) {
        if ("UPDATE_MAP_IP_FILTERS".equalsIgnoreCase(fragmentToServiceEvent.message))
            prepareUidIPFilters(fragmentToServiceEvent.hostName);
    }
    
    /**
     * Stores the foreground package that another service shares; handleLog reads it before any
     * other source.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ServiceToServiceEvent event) {
        if ("currentForegroundAppShareEvent".equalsIgnoreCase(event.message))
            currentForegroundAppFromSentinel.set(event.currentForegroundApp);
    }

    private boolean isSupported(int protocol) {
        return (protocol == 1 /* ICMPv4 */ ||
                protocol == 59 /* ICMPv6 */ ||
                protocol == 6 /* TCP */ ||
                protocol == 17 /* UDP */);
    }
}
