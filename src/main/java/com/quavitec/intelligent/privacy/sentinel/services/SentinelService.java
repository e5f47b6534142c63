/*
 * Runs an accessibility service that watches for apps drawing over other apps, stores verdicts
 * about them in an OrmLite database, shows full-screen alert windows and repeatedly kills the
 * background processes of blocked apps. Accessibility events go to one of two detection engines
 * and to a handler on a background thread. That handler kills blocked or malicious-marked packages
 * and works out the foreground app. processOverlayState is the IOverlayNotifyService callback
 * handed to the engine, and it decides whether to show the Trusted/Isolated prompt. A package
 * broadcast receiver classifies new installs by their requested permissions and any profile rule,
 * and removes records on uninstall. EventBus messages and start commands steer the service, and
 * these paths share the static serviceStopped flag, the allowOffender package and the settings
 * loaded from shared preferences.
 */
package com.quavitec.intelligent.privacy.sentinel.services;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.abstracts.IOverlayNotifyService;
import com.quavitec.intelligent.privacy.sentinel.engines.AbstractDetectionEngine;
import com.quavitec.intelligent.privacy.sentinel.engines.DrawOnTopOverlayDetectionEngine;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.SentinelBlacklist;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.SuspiciousBehavior;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.events.ServiceToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.appsentry.AppSentrySystemHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.AppSentrySettings;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayState;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.SuspiciousApp;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelBootstrapUtils;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lifecycle as arranged here: onCreate builds the notification, the handler thread and the package
 * receiver. onServiceConnected loads settings and the engine, then starts the service again with
 * the init command. onDestroy tears these down. Database and process-kill work is posted to
 * ProcessControlHandler and runs on its thread, not on the thread that delivers accessibility
 * events.
 */
public class SentinelService extends AccessibilityService implements IOverlayNotifyService {

    public static final String TAG = "Detection.Service";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final int ONE_DAY = 86400000;
    /**
     * Intent extra key holding a Command enum; onStartCommand and handler case 11 read it back
     * with getSerializableExtra.
     */
    public static final String EXTRA_COMMAND = "Command";
    /**
     * Process-wide flag. forceStopSentinelService and removeForeground set it, and
     * initSentinelService and the init command clear it. While it is true, the kill loops in
     * ProcessControlHandler break out and processOverlayState does not add its alert window.
     */
    public static boolean serviceStopped = false;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Rebuilt by initSystemAlertWindowEngine; handler case 10 calls it as the fallback when usage
     * stats yield no foreground app.
     */
    public AppSentrySystemHelper appSentrySystemHelper;
    /**
     * Receives every accessibility event that is not a notification-state change.
     * initSystemAlertWindowEngine creates it on demand and onDestroy destroys it.
     */
    public AbstractDetectionEngine systemAlertWindowEngine;
    /**
     * Receives only toast-like notification-state events; every use is null-checked, so those
     * events are dropped while it is unset.
     */
    public AbstractDetectionEngine toastOverlayEngine;
    /**
     * Starts as defaults and is replaced as a whole by refreshSettings whenever the shared
     * preference holds non-blank JSON; handler case 9 reads the kill timeout from it.
     */
    public AppSentrySettings settings = new AppSentrySettings();
    /**
     * Database helper for verdict records. It is set in onServiceConnected, or in onStartCommand
     * if still null, and processOverlayState and handler case 9 use it without null checks.
     */
    public AppSentryDatabaseHelper helper;
    /**
     * Held in an AtomicReference because it is written where accessibility events and start
     * commands arrive and read on the handler thread in cases 11 and 12.
     */
    public AtomicReference<Context> context = new AtomicReference<>();
    /**
     * Package the user asked to stop killing. The csStopPrecludingOffenderProcesses event sets it
     * and onServiceConnected resets it to an empty string. The kill paths skip any name equal to
     * it.
     */
    public AtomicReference<String> allowOffender = new AtomicReference<>();
    /**
     * Registered in onCreate for package added and removed broadcasts with the package data
     * scheme, and unregistered in onDestroy.
     */
    public BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action or a data URI are ignored, because the package name
            // comes from the data.
            if (null != intent && null != intent.getAction() && null != intent.getData()) {
                // Data URIs look like package:com.example.app, so removing the scheme prefix
                // leaves com.example.app.
                String packageName = intent.getData().toString().replace("package:", "");
                String.format("Install/Uninstall intent for %s received!", packageName);
                try {
                    // All three DAOs are fetched first, so a database failure here skips the add
                    // and remove handling and also the timestamp update below.
                    final Dao<SuspiciousApp, Integer> suspiciousAppDao = AppSentryDatabaseHelper.getHelper(context).getSuspiciousAppDao();
                    final Dao<OverlayControlCenter, Integer> controlCenterDao = AppSentryDatabaseHelper.getHelper(context).getOverlayControlCenterDao();
                    final Dao<AppProfileRule, Integer> appProfileRuleDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
                    // A new install gets records at most once: the branches below write only when
                    // no control-center entry with any outcome exists for the package yet.
                    if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED)) {
                        final PackageManager packageManager = context.getPackageManager();
                        // GET_PERMISSIONS fills requestedPermissions. A package that is gone again
                        // throws NameNotFoundException, which the catch at the bottom handles,
                        // skipping the settings update.
                        final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                        if (packageInfo != null) {
                            String[] requestedPermissions = packageInfo.requestedPermissions;
                            if (null != requestedPermissions) {
                                List<String> permissionList = Arrays.asList(requestedPermissions);
                                boolean hasUsageState = false;
                                boolean hasGetTasks = false;
                                // Both flags need the overlay permission. For example, an app
                                // requesting SYSTEM_ALERT_WINDOW and GET_TASKS but not
                                // PACKAGE_USAGE_STATS gets hasGetTasks true and hasUsageState
                                // false.
                                hasGetTasks = permissionList.contains(Manifest.permission.SYSTEM_ALERT_WINDOW) && permissionList.contains(Manifest.permission.GET_TASKS);
                                hasUsageState = permissionList.contains(Manifest.permission.SYSTEM_ALERT_WINDOW) && permissionList.contains(Manifest.permission.PACKAGE_USAGE_STATS);
                                SuspiciousApp suspiciousApp = new SuspiciousApp();
                                suspiciousApp.setPackageName(packageInfo.packageName);
                                String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                                suspiciousApp.setAppName(appName);
                                // Counts existing entries for this package across every outcome in
                                // Outcome.allOutcomes(); a non-zero count means a verdict already
                                // exists, and the branches below then write nothing.
                                long controlRulesCount = controlCenterDao.queryBuilder().where().eq("packageName",packageName).and().in("outcome",Outcome.allOutcomes()).query().size();
                                boolean isSystem = SentinelUtils.isSystem(packageInfo.packageName,context);
                                // Profile rule from the separate profile database. A MALICIOUS
                                // rule takes precedence over the permission check, and a BLOCK
                                // rule sets the outcome below.
                                AppProfileRule rule = appProfileRuleDao.queryBuilder().where().eq("package_name",packageName).queryForFirst();
                                // A package on the malicious list is recorded whatever its
                                // permissions, as a BLOCKED entry of type MARKED_MALICIOUS.
                                // showUninstallPromptsForMaliciousApps and handler case 12 query
                                // for exactly that pair.
                                if (null != rule && SentinelBlacklist.MALICIOUS.equals(rule.getSentinelBlacklist())) {
                                    if (controlRulesCount <=0) {
                                        suspiciousApp.setSuspiciousBehavior(SuspiciousBehavior.FOUND_IN_MALICIOUS_LIST);
                                        suspiciousAppDao.createIfNotExists(suspiciousApp);
                                        OverlayControlCenter overlayControlCenter = new OverlayControlCenter();
                                        overlayControlCenter.setApplicationName(appName);
                                        overlayControlCenter.setPackageName(packageName);
                                        overlayControlCenter.setOverlayType(AppSentryDetectionEngines.MARKED_MALICIOUS);
                                        overlayControlCenter.setOutcome(Outcome.BLOCKED);
                                        overlayControlCenter.setCreatedBy("system");
                                        overlayControlCenter.setCreatedDate(Calendar.getInstance().getTime());
                                        overlayControlCenter.setAppCategory(isSystem ? AppCategory.System : AppCategory.Non_System);
                                        controlCenterDao.create(overlayControlCenter);
                                        EventBus.getDefault().post(new AdapterToFragmentEvent("csAppPackageAddedOrRemovedEvent"));
                                    }
                                } else {
                                    // Only apps that combine the overlay permission with GET_TASKS
                                    // or PACKAGE_USAGE_STATS are flagged; other non-malicious
                                    // installs get no records at all.
                                    if ((hasUsageState || hasGetTasks)) {
                                        // When both pairs are present, usage stats wins: an app
                                        // with SYSTEM_ALERT_WINDOW, GET_TASKS and
                                        // PACKAGE_USAGE_STATS is recorded as
                                        // DRAW_OVER_OTHER_APPS_WITH_USAGE_STATS.
                                        if (hasUsageState) {
                                            suspiciousApp.setSuspiciousBehavior(SuspiciousBehavior.DRAW_OVER_OTHER_APPS_WITH_USAGE_STATS);
                                        } else if (hasGetTasks) {
                                            suspiciousApp.setSuspiciousBehavior(SuspiciousBehavior.DRAW_OVER_OTHER_APPS_WITH_GET_TASKS);
                                        }
                                        if (controlRulesCount <=0) {
                                            suspiciousAppDao.createIfNotExists(suspiciousApp);
                                            OverlayControlCenter overlayControlCenter = new OverlayControlCenter();
                                            overlayControlCenter.setApplicationName(appName);
                                            overlayControlCenter.setPackageName(packageInfo.packageName);
                                            overlayControlCenter.setOverlayType(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW);
                                            // Outcome table: a BLOCK rule gives BLOCKED for any
                                            // app. Any other rule gives ALLOWED for system apps
                                            // and QUARANTINED otherwise, and no rule gives
                                            // QUARANTINED. processOverlayState shows its prompt
                                            // only for quarantined-type verdicts.
                                            if (null != rule) {
                                                if (isSystem) {
                                                    if (SentinelBlacklist.BLOCK.equals(rule.getSentinelBlacklist())) {
                                                        overlayControlCenter.setOutcome(Outcome.BLOCKED);
                                                    } else {
                                                        overlayControlCenter.setOutcome(Outcome.ALLOWED);
                                                    }
                                                } else {
                                                    if (SentinelBlacklist.BLOCK.equals(rule.getSentinelBlacklist())) {
                                                        overlayControlCenter.setOutcome(Outcome.BLOCKED);
                                                    } else {
                                                        overlayControlCenter.setOutcome(Outcome.QUARANTINED);
                                                    }
                                                }
                                            } else {
                                                overlayControlCenter.setOutcome(Outcome.QUARANTINED);
                                            }

                                            overlayControlCenter.setCreatedBy("system");
                                            overlayControlCenter.setCreatedDate(Calendar.getInstance().getTime());
                                            overlayControlCenter.setAppCategory(isSystem ? AppCategory.System : AppCategory.Non_System);
                                            controlCenterDao.create(overlayControlCenter);
                                        }
                                    }
                                }
                            }

                        }
                        // Posted after every install, flagged or not, so listening screens can
                        // reload their lists.
                        EventBus.getDefault().post(new AdapterToFragmentEvent("csAppPackageAddedOrRemovedEvent"));
                    } else if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REMOVED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        SentinelBootstrapUtils.deleteSuspiciousBehavior(suspiciousAppDao,packageName);
                        SentinelBootstrapUtils.deleteSentryRuleFromControlCenter(controlCenterDao,packageName);
                        EventBus.getDefault().post(new AdapterToFragmentEvent("csAppPackageAddedOrRemovedEvent"));
                    }

                    // Runs after either branch, and also after a remove broadcast that belongs to
                    // an update. It writes the current time into suspectedAppUpdateTimestamp
                    // inside the stored settings JSON.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String json = sharedPreferences.getString("settings", "");
                    GsonBuilder builder = new GsonBuilder();
                    // Only @Expose fields are read and written, as in refreshSettings, so fields
                    // without that annotation are neither loaded nor saved back.
                    builder.excludeFieldsWithoutExposeAnnotation();
                    Gson gson = builder.create();
                    AppSentrySettings appSentrySettings = gson.fromJson(json, AppSentrySettings.class);
                    // Gson returns null for the empty default string, so nothing is written when
                    // no settings were ever saved.
                    if (null != appSentrySettings) {
                        appSentrySettings.setSuspectedAppUpdateTimestamp(System.currentTimeMillis());
                        sharedPreferences.edit().putString("settings", gson.toJson(appSentrySettings)).apply();
                    }
                } catch (SQLException|PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    e.getMessage();
                }
            }
        }
    };
    /**
     * Looper of the handler thread started in onCreate; onDestroy quits it, which ends message
     * handling on that thread.
     */
    public volatile Looper looper;
    /**
     * Handler on that thread; every kill request, foreground lookup and housekeeping request goes
     * through it as a numbered message.
     */
    public volatile ProcessControlHandler processControlHandler;

    /**
     * Sets the stop flag at once so running kill loops break, then asks the running instance to
     * stop through EventBus. onMessageEvent handles stopService on a background thread.
     */
    public static void forceStopSentinelService(Context context, String reason) {
        String message = "stop was called by " + reason;
        serviceStopped = true;
        EventBus.getDefault().post(new AdapterToServiceEvent("stopService", ""));
    }

    /**
     * Clears the stop flag and starts the service in the foreground with the init command;
     * onStartCommand acts on it only when both the extra and the OP_UPDATE_SETTINGS action match.
     */
    public static void initSentinelService(Context context) {
        serviceStopped = false;

        //call the service with Init command
        Intent intent = new Intent(context, SentinelService.class);
        // Command is an enum, so it travels as a Serializable extra and comes back as the same
        // constant, which is why onStartCommand can compare it with ==.
        intent.putExtra(EXTRA_COMMAND, Command.init);
        intent.setAction("OP_UPDATE_SETTINGS");
        // On Android O and later a service started this way must call startForeground soon after,
        // which onStartCommand does before anything else.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Keeps the existing engine when it is already an instance of the detection class named in the
     * settings. Otherwise it creates a DrawOnTopOverlayDetectionEngine and passes this service as
     * its IOverlayNotifyService.
     */
    private void initSystemAlertWindowEngine() {
        // Precondition: settings and its system alert window engine entry must be non-null, or
        // this dereference throws.
        Class<?> cls = settings.getSystemAlertWindowEngine().getDetectionClass();
        if (!(null != systemAlertWindowEngine && cls.isInstance(systemAlertWindowEngine))) {
            ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            this.appSentrySystemHelper = new AppSentrySystemHelper();
            systemAlertWindowEngine = new DrawOnTopOverlayDetectionEngine(getApplicationContext(), helper, this);
        }
    }

    /**
     * Called from both onCreate and onStartCommand, so the text follows the current
     * sentinelEnabled preference. For example, turning the preference off and then sending a start
     * command switches the text to the off title.
     */
    private void initializeNotification() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean sentinelEnabled = sharedPreferences.getBoolean("sentinelEnabled", false);
        CharSequence text = getText(sentinelEnabled ? R.string.blocker_on_title : R.string.blocker_off_title);

        // Uses the channel id notify; on Android O and later that channel must exist for the
        // notification to appear.
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "notify");
        notificationBuilder.setContentTitle(getText(R.string.sentinel_protection_title))
                .setContentText(text);
        Bitmap redMorphIcon;

        // Android N and later use the flat mipmap logo for both icons; older versions use the
        // drawable logo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setSmallIcon(R.mipmap.rm_logo_flat);
            redMorphIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.rm_logo_flat);
            notificationBuilder.setLargeIcon(redMorphIcon);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.redmorph_logo);
            redMorphIcon = BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo);
            notificationBuilder.setLargeIcon(redMorphIcon);
        }

        Intent notificationIntent = new Intent();
        // The target activity is named by a class-name string, so renaming that activity breaks
        // the notification tap without a compile error.
        notificationIntent.setComponent(new ComponentName(getApplicationContext().getPackageName(),"com.quavitec.privacy.activities.HomeScreenActivity"));
        notificationIntent.setAction("GoToSentinelDashboard");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild updates the same
        // PendingIntent rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        // Ongoing keeps the notification from being swiped away, and setOnlyAlertOnce stops the
        // repeated startForeground calls from alerting again.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setOnlyAlertOnce(true);
    }

    /**
     * Builds full-screen, translucent layout parameters shared by both alert windows. The window
     * type passed to the constructor depends on the API level, with one value below Android O and
     * another from O on.
     */
    private WindowManager.LayoutParams prepareAlertWindowMetaData() {
        int android_version = Build.VERSION.SDK_INT;
        int applicationOverlayFlag = 2003;
        if (android_version >= Build.VERSION_CODES.O) {
            applicationOverlayFlag = 2038;
        }

        final WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        applicationOverlayFlag,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        PixelFormat.TRANSLUCENT);
        return params;
    }

    /**
     * Acts only when the accessibility service is switched off in system settings. It then sets
     * the stop flag and asks the instance to leave the foreground, without stopping it.
     */
    public static void removeForeground(Context context, String reason) {
        if (!AppSentrySystemHelper.isAccessibilitySettingsOn(context)) {
            String message = "stop was called by " + reason;
            serviceStopped = true;
            EventBus.getDefault().post(new AdapterToServiceEvent("removeForeground", ""));
        }
    }

    /**
     * Shows one full-screen uninstall prompt for each non-system package that has a BLOCKED
     * MARKED_MALICIOUS entry. Each prompt is its own window, so three such apps produce three
     * stacked windows.
     */
    private void showUninstallPromptsForMaliciousApps(Context context) {
        try {
            AppSentryDatabaseHelper helper = AppSentryDatabaseHelper.getHelper(context);
            Dao<OverlayControlCenter, Integer> controlCenterDao = helper.getOverlayControlCenterDao();
            // in() with a single value works as equality, so this selects entries of type
            // MARKED_MALICIOUS whose outcome is BLOCKED.
            List<OverlayControlCenter> maliciousOverlayControls = controlCenterDao.queryBuilder().where().in("overlayType", AppSentryDetectionEngines.MARKED_MALICIOUS).and().in("outcome",Outcome.BLOCKED).query();

            for (int i=0; i<maliciousOverlayControls.size();i++) {
                // System packages, as judged by SentinelUtils.isSystem, get no prompt.
                if (!SentinelUtils.isSystem(maliciousOverlayControls.get(i).getPackageName(),context)) {
                    // Each pass inflates a fresh view, so each window's button listener is bound
                    // to its own package and its own view.
                    final WindowManager.LayoutParams params = prepareAlertWindowMetaData();
                    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    View alertView = View.inflate(getApplicationContext(), R.layout.sentinel_malicious_app_uninstall_layout, null);
                    if (null != alertView) {
                        Typeface rubikRegularFont = ResourcesCompat.getFont(context, R.font.rubik_regular);
                        Typeface rubikMediumFont = ResourcesCompat.getFont(context, R.font.rubik_medium);
                        Typeface rubikLightFont = ResourcesCompat.getFont(context, R.font.rubik_light);

                        TextView offenderPackageName = alertView.findViewById(R.id.text_offenderAppName);
                        TextView offenderPermissionTitle = alertView.findViewById(R.id.text_offenderPermissionTitle);
                        TextView offenderPermissionDescription = alertView.findViewById(R.id.text_offenderPermissionDesc);
                        final TextView helpText = alertView.findViewById(R.id.textView_warning);


                        final String offenderAppPackage = maliciousOverlayControls.get(i).getPackageName();

                        PackageManager packageManager = getApplicationContext().getPackageManager();

                        offenderPackageName.setTypeface(rubikMediumFont);
                        offenderPermissionTitle.setTypeface(rubikRegularFont);
                        offenderPermissionDescription.setTypeface(rubikLightFont);
                        helpText.setTypeface(rubikMediumFont);

                        String helpTextString = helpText.getText().toString();
                        SpannableString helpTextSpannableString = new SpannableString(helpTextString);
                        // Colours characters 0 to 8 of the warning text; the text must be at least
                        // 8 characters long, or setSpan throws IndexOutOfBoundsException.
                        helpTextSpannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_redmorph_red_primary_warm)), 0, 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        helpText.setText(helpTextSpannableString);

                        String permissionTitle = offenderPermissionTitle.getText().toString();
                        SpannableString permissionTitleSpannableText = new SpannableString(permissionTitle);
                        // Covers characters 0 to 10 of the title, which must therefore be at least
                        // 10 characters long.
                        permissionTitleSpannableText.setSpan(rubikMediumFont, 0, 10, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        offenderPermissionTitle.setText(permissionTitleSpannableText);
                        String offenderAppName = null;
                        ApplicationInfo appInfo = null;
                        try {
                            // If the package is gone, appInfo stays null and the package name is
                            // shown instead of the label, for example com.example.app.
                            appInfo = packageManager.getApplicationInfo(offenderAppPackage, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        offenderAppName = String.valueOf((appInfo != null) ? packageManager.getApplicationLabel(appInfo) : offenderAppPackage);
                        offenderPackageName.setText(offenderAppName);

                        Drawable appIcon;
                        ImageView offenderAppImage = alertView.findViewById(R.id.image_offenderApp);
                        try {
                            // A missing package falls back to the question-mark icon.
                            appIcon = getPackageManager().getApplicationIcon(offenderAppPackage);
                        } catch (PackageManager.NameNotFoundException e) {
                            appIcon = getResources().getDrawable(R.drawable.ic_question_icon);
                        }
                        offenderAppImage.setImageDrawable(appIcon);


                        Button uninstallButton = alertView.findViewById(R.id.button_uninstall);
                        uninstallButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens the system uninstall screen for package:<name>. NEW_TASK
                                // is needed because the activity is started from a service rather
                                // than an activity.
                                Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                String packageName = "package:" + offenderAppPackage;
                                intent.setData(Uri.parse(packageName));
                                String.format("Started uninstall intent for %s", packageName);
                                startActivity(intent);
                                // The prompt closes as soon as the uninstall screen is requested,
                                // whether or not the user then confirms the uninstall.
                                if (null != windowManager) {
                                    windowManager.removeViewImmediate(alertView);
                                }

                            }
                        });

                        if (null != windowManager) {
                            // Adding the window needs this app's draw-over-other-apps permission.
                            windowManager.addView(alertView, params);
                        }


                    }
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Set on every event so the handler thread has a context, even when events arrive before
        // onServiceConnected.
        context.set(getApplicationContext());
        if (event != null) {
            if (null!=processControlHandler) {
                // Each event's source package is sent to handler case 12, which kills only
                // packages with a BLOCKED MARKED_MALICIOUS entry;
                // curbBackgroundActivityForMaliciousApp drops events that have no package name.
                processControlHandler.curbBackgroundActivityForMaliciousApp(event.getPackageName());
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                    // Only clicks trigger a foreground-app lookup, and 1 is the only argument
                    // value handler case 10 acts on.
                    processControlHandler.determineForegroundApp(1);
                }
            }

            Parcelable parcelable = event.getParcelableData();
            // A notification-state change whose parcelable is not a Notification counts as a
            // toast. One carrying a Notification goes to neither engine. Any event without
            // parcelable data goes to the system alert window engine, whatever its type.
            boolean isToastEvent = (null!= parcelable && event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED && !(parcelable instanceof Notification)) ? true : false;
            boolean isNotificationEvent = (null != parcelable && event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED && parcelable instanceof Notification) ? true : false;

            // For example, a TYPE_WINDOW_STATE_CHANGED event has no notification type, so only the
            // system alert window engine receives it.
            if (isToastEvent) {
                if (null != toastOverlayEngine)
                    toastOverlayEngine.handleEvent(event);
            } else if (!isNotificationEvent) {
                if (null != systemAlertWindowEngine)
                    systemAlertWindowEngine.handleEvent(event);
            }

        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The notification is built and the service put in the foreground before the rest of
        // setup, keeping a foreground start within Android's time limit.
        initializeNotification();
        if (null != notificationBuilder) {
            // Same id as in onStartCommand, so both calls update one notification instead of
            // posting two.
            startForeground(934442, notificationBuilder.build());
        }

        // Guarded because EventBus throws when a subscriber that is already registered is
        // registered again.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // All ProcessControlHandler messages and the kill timers it starts run in order on this
        // one thread, so a kill pass and a foreground lookup never run at the same time.
        final HandlerThread handlerThread = new HandlerThread("killBackgroundProcesses");
        handlerThread.start();
        looper = handlerThread.getLooper();
        processControlHandler = new ProcessControlHandler(looper);
        IntentFilter packageIntentFilter = new IntentFilter();
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so the filter must declare that scheme or
        // no broadcast matches.
        packageIntentFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageIntentFilter);

        //schedule the alarm for house-holding
        Intent scheduledIntent = new Intent(this, SentinelService.class);
        // This action returns to onStartCommand, which tags the intent with Command.house_holding
        // and passes it to handler case 11.
        scheduledIntent.setAction("com.quavitec.privacy.SCHEDULE_SENTINEL_HOUSE_HOLDING");

        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From Android O, a PendingIntent that starts a service from the background must be a
            // foreground-service one; onStartCommand calls startForeground when it arrives, as
            // that start requires.
            pendingIntent = PendingIntent.getForegroundService(this, 0, scheduledIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(this, 0, scheduledIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (null != alarmManager) {
            // One-shot alarm 60 × 1000 = 60,000 ms from now on the elapsed-realtime clock, which
            // does not wake a sleeping device. When it fires, case 11 calls
            // SentinelHelper.scheduleSentinelHouseHolding.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (60 * 1000), pendingIntent);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A service created while the feature is switched off stops itself straight away through
        // the stopService event.
        if (!sharedPreferences.getBoolean("sentinelEnabled", false)) {
            forceStopSentinelService(getApplicationContext(),
                    "AppSentry 166");
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: engines first, then EventBus, then the handler looper, then the
        // receiver. looper.quit assumes onCreate ran, and unregisterReceiver throws if the
        // receiver was never registered.
        stopForeground(true);
        if (null != systemAlertWindowEngine) {
            systemAlertWindowEngine.destroy();
        }
        if (null != toastOverlayEngine) {
            toastOverlayEngine.destroy();
        }
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        // Quitting discards pending messages, so queued kill requests and timer ticks that have
        // not run yet are dropped.
        looper.quit();
        unregisterReceiver(packageReceiver);
        super.onDestroy();
    }

    /**
     * BACKGROUND mode delivers on a background thread, or on the posting thread when that is not
     * the main thread, so these branches must not touch views.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(AdapterToServiceEvent adapterToServiceEvent) {
        if (null != adapterToServiceEvent) {
            if ("csStopPrecludingOffenderProcesses".equals(adapterToServiceEvent.message)) {
                // Stores the package to spare. Later kill passes skip it, but a CountDownTimer
                // that is already running keeps the value it captured when it started.
                allowOffender.set(adapterToServiceEvent.data);
            } else if ("resetOverlayStates".equals(adapterToServiceEvent.message)) {
                if (systemAlertWindowEngine != null) {
                    // Clearing is forwarded only when the engine exists.
                    systemAlertWindowEngine.clear();
                }
            } else if ("removeForeground".equals(adapterToServiceEvent.message)) {
                // Drops the foreground state and its notification but keeps the service running.
                stopForeground(true);
            } else if ("stopService".equals(adapterToServiceEvent.message)) {
                stopForeground(true);
                // Leaves the foreground first, then stops the service.
                stopSelf();
            }
        }

    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Runs once the system binds the accessibility service. Settings load before the engine is
     * created, because initSystemAlertWindowEngine reads the engine class from them. The init
     * start then makes onStartCommand push those settings into the engine.
     */
    @Override
    public void onServiceConnected() {
        helper = AppSentryDatabaseHelper.getHelper(getApplicationContext());
        refreshSettings();
        initSystemAlertWindowEngine();
        context.set(getApplicationContext());
        initSentinelService(getApplicationContext());
        // The empty string clears any package spared in an earlier run, because no real package
        // name is empty.
        allowOffender.set("");
        super.onServiceConnected();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start re-enters the foreground first, which a start made through
        // startForegroundService requires.
        initializeNotification();
        if (null != notificationBuilder) {
            startForeground(934442, notificationBuilder.build());
        }
        String message = "Entered onStartCommand intent=" + intent + " flags=" + flags + " startId=" + startId;


        // onStartCommand can arrive before onServiceConnected, so the helper is created here if it
        // is still missing.
        if (null == helper) {
            helper = AppSentryDatabaseHelper.getHelper(getApplicationContext());
        }
        context.set(getApplicationContext());
        //refresh the settings and the alert window detection engine on the init command
        if (null != intent && intent.hasExtra(EXTRA_COMMAND) && intent.getSerializableExtra(EXTRA_COMMAND) == Command.init && TextUtils.equals("OP_UPDATE_SETTINGS", intent.getAction())) {
            // The init command clears the stop flag, reloads settings, makes sure an engine of the
            // configured class exists and pushes the new settings into it.
            serviceStopped = false;
            String.format("Received intent action %s", intent.getAction());
            refreshSettings();
            initSystemAlertWindowEngine();
            if (null != systemAlertWindowEngine) {
                systemAlertWindowEngine.refreshSettings();
            }
        } else if (null != intent && intent.hasExtra(EXTRA_COMMAND) && intent.getSerializableExtra(EXTRA_COMMAND) == Command.prompt_uninstall_for_malicious) {
            showUninstallPromptsForMaliciousApps(getApplicationContext());
        }

        // The housekeeping alarm intent carries only the action, so the command extra is added
        // here before case 11 checks it.
        if (null != intent && "com.quavitec.privacy.SCHEDULE_SENTINEL_HOUSE_HOLDING".equals(intent.getAction())) {
            intent.putExtra(EXTRA_COMMAND, Command.house_holding);
            processControlHandler.household(intent);
        }

        // Returns Service's default value, which tells the system how to treat this service if its
        // process is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void processOverlayState(final OverlayState overlayState) {
        String msg = "Entered processOverlayState state=" + overlayState;
        if (!overlayState.isOverlayDetectedForOffender())
            return;
        // Queued before the verdict checks, and case 9 decides on its own whether the offender is
        // blocked; an offender with no blocked verdict is not killed there.
        processControlHandler.killBackgroundProcesses(overlayState);
        // The flag is set just before the window is added below, so later callbacks for the same
        // state stop here.
        if (overlayState.isSentryWindowAlertShown())
            return;

        try {
            // An allowed verdict for this offender and overlay type, from a rule or the Trusted
            // button, means no prompt is shown.
            if (helper.getOverlayControlCenterDao().queryBuilder().where().eq("packageName",
                    overlayState.getOffender()).and().eq("overlayType", overlayState.getTypeOfOverlay()).and().in("outcome",
                    Outcome.allowedOutcomes()).query().size() > 0) {
                return;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            // An offender already marked malicious with a blocked outcome gets no overlay prompt;
            // the uninstall prompts and handler case 12 deal with it.
            if (helper.getOverlayControlCenterDao().queryBuilder().where().eq("packageName",
                    overlayState.getOffender()).and().eq("overlayType", AppSentryDetectionEngines.MARKED_MALICIOUS).and().in("outcome",
                    Outcome.blockedOutcomes()).query().size() > 0) {
                return;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        final WindowManager.LayoutParams params = prepareAlertWindowMetaData();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Inflated before the quarantine check at the end, so a view is built even when it is
        // never shown.
        View alertView = View.inflate(getApplicationContext(), R.layout.overlay_detected_alert_layout, null);

        if (null != alertView) {

            // Fonts load through the shared context, which onAccessibilityEvent,
            // onServiceConnected and onStartCommand set.
            Typeface rubikRegularFont = ResourcesCompat.getFont(context.get(), R.font.rubik_regular);
            Typeface rubikMediumFont = ResourcesCompat.getFont(context.get(), R.font.rubik_medium);
            Typeface rubikLightFont = ResourcesCompat.getFont(context.get(), R.font.rubik_light);

            TextView offenderPackageName = alertView.findViewById(R.id.text_offenderAppName);
            TextView offenderPermissionTitle = alertView.findViewById(R.id.text_offenderPermissionTitle);
            TextView offenderPermissionDescription = alertView.findViewById(R.id.text_offenderPermissionDesc);
            final TextView helpText = alertView.findViewById(R.id.textView_warning);

            final String offenderAppPackage = overlayState.getOffender();
            String targetAppPackage = overlayState.getTarget();

            msg = "Offender=" + offenderAppPackage;
            msg = "Target=" + targetAppPackage;

            PackageManager packageManager = getApplicationContext().getPackageManager();

            offenderPackageName.setTypeface(rubikMediumFont);
            offenderPermissionTitle.setTypeface(rubikRegularFont);
            offenderPermissionDescription.setTypeface(rubikLightFont);
            helpText.setTypeface(rubikMediumFont);

            String helpTextString = helpText.getText().toString();
            SpannableString helpTextSpannableString = new SpannableString(helpTextString);
            // Same 8-character colour span as in the uninstall prompt, with the same length
            // requirement on the warning text.
            helpTextSpannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_redmorph_red_primary_warm)), 0, 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            helpText.setText(helpTextSpannableString);

            String offenderAppName = null;
            ApplicationInfo appInfo = null;
            try {
                appInfo = packageManager.getApplicationInfo(offenderAppPackage, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            // Falls back to the package name when the offender is no longer installed.
            offenderAppName = String.valueOf((appInfo != null) ? packageManager.getApplicationLabel(appInfo) : offenderAppPackage);
            offenderPackageName.setText(offenderAppName);

            Drawable appIcon;
            ImageView offenderAppImage = alertView.findViewById(R.id.image_offenderApp);
            try {
                appIcon = getPackageManager().getApplicationIcon(offenderAppPackage);
            } catch (PackageManager.NameNotFoundException e) {
                appIcon = getResources().getDrawable(R.drawable.ic_question_icon);
            }
            offenderAppImage.setImageDrawable(appIcon);

            String targetAppName = null;
            ApplicationInfo targetAppInfo = null;
            try {
                targetAppInfo = packageManager.getApplicationInfo(targetAppPackage, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            // The target app's label fills the spying_alert_for_target format; a target that
            // cannot be found shows its package name.
            targetAppName = String.valueOf((targetAppInfo != null) ? packageManager.getApplicationLabel(targetAppInfo) : targetAppPackage);
            String permissionTitle = String.format(Locale.getDefault(), getString(R.string.spying_alert_for_target), targetAppName);
            offenderPermissionTitle.setText(permissionTitle);

            // Copied into a final variable so both click listeners can capture it.
            final String finalOffenderAppName = offenderAppName;
            Button trustedButton = alertView.findViewById(R.id.button_trusted);
            // Trusted creates or updates the entry for this offender and overlay type as ALLOWED,
            // marked as set by the user. The allowed check above then suppresses further prompts
            // for that pair.
            trustedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Dao<OverlayControlCenter, Integer> controlCenterDao = helper.getOverlayControlCenterDao();
                        List<OverlayControlCenter> overlayControlCenters = controlCenterDao.queryBuilder().where().eq("packageName", offenderAppPackage).and().eq("overlayType", overlayState.getTypeOfOverlay()).query();
                        Calendar calendar = Calendar.getInstance();
                        long count = overlayControlCenters.size();
                        // With several matching entries, only the first one returned is updated;
                        // with none, a new entry is created.
                        if (count == 0) {
                            OverlayControlCenter overlayControlCenter = new OverlayControlCenter();
                            overlayControlCenter.setApplicationName(finalOffenderAppName);
                            overlayControlCenter.setPackageName(offenderAppPackage);
                            overlayControlCenter.setOverlayType(overlayState.getTypeOfOverlay());
                            overlayControlCenter.setCreatedBy("user");
                            overlayControlCenter.setCreatedDate(calendar.getTime());
                            overlayControlCenter.setOutcome(Outcome.ALLOWED);
                            controlCenterDao.create(overlayControlCenter);

                        } else if (count > 0) {
                            OverlayControlCenter overlayControlCenter = overlayControlCenters.get(0);
                            overlayControlCenter.setOutcome(Outcome.ALLOWED);
                            overlayControlCenter.setUpdatedBy("user");
                            overlayControlCenter.setUpdatedDate(calendar.getTime());
                            controlCenterDao.update(overlayControlCenter);
                        }
                        String.format(count > 0 ? "Updated" : "Added %s to trusted list", offenderAppPackage);

                        Dao<OffenderUILoopEvents, Integer> controlCenterUILoopDao = helper.getOffenderUILoopEventsDao();
                        // Finds the quarantined UI-loop records for the same offender, target and
                        // event type, and moves the first match to ALLOWED.
                        List<OffenderUILoopEvents> overlayControlUILoops = controlCenterUILoopDao.queryBuilder().where().eq("offenderPackage", overlayState.getOffender()).and().eq("targetPackage", overlayState.getTarget()).and().eq("eventType", overlayState.getEventType()).and().eq("eventStatus", Outcome.QUARANTINED).query();
                        if (overlayControlUILoops.size() > 0) {
                            OffenderUILoopEvents offenderUILoopEvents = overlayControlUILoops.get(0);
                            offenderUILoopEvents.setTime(calendar.getTime());
                            offenderUILoopEvents.setEventStatus(Outcome.ALLOWED);
                            controlCenterUILoopDao.update(offenderUILoopEvents);

                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        String.format("Failed to update white list entry for %s", offenderAppPackage);
                    }

                    // The window is removed even when the database update failed.
                    if (null != windowManager) {
                        windowManager.removeViewImmediate(alertView);

                    }
                    // resetState runs on the shared OverlayState only after the choice is recorded
                    // and the window removed.
                    overlayState.resetState();

                    // Each button asks for a stats refresh over EventBus once its choice is
                    // stored.
                    EventBus.getDefault().post(new AdapterToServiceEvent("updateSentinelStats", ""));
                }
            });

            Button isolatedButton = alertView.findViewById(R.id.button_isolated);
            // Isolated mirrors Trusted, writing BLOCKED instead of ALLOWED to both the
            // control-center entry and the quarantined UI-loop record; a blocked verdict for this
            // pair is what handler case 9 checks before killing.
            isolatedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Dao<OverlayControlCenter, Integer> controlCenterDao = helper.getOverlayControlCenterDao();
                        List<OverlayControlCenter> overlayControlCenters = controlCenterDao.queryBuilder().where().eq("packageName", offenderAppPackage).and().eq("overlayType", overlayState.getTypeOfOverlay()).query();
                        Calendar calendar = Calendar.getInstance();
                        long count = overlayControlCenters.size();
                        if (count == 0) {
                            OverlayControlCenter overlayControlCenter = new OverlayControlCenter();
                            overlayControlCenter.setApplicationName(finalOffenderAppName);
                            overlayControlCenter.setPackageName(offenderAppPackage);
                            overlayControlCenter.setOverlayType(overlayState.getTypeOfOverlay());
                            overlayControlCenter.setCreatedBy("user");
                            overlayControlCenter.setCreatedDate(calendar.getTime());
                            overlayControlCenter.setOutcome(Outcome.BLOCKED);
                            controlCenterDao.create(overlayControlCenter);
                        } else if (count > 0) {
                            OverlayControlCenter overlayControlCenter = overlayControlCenters.get(0);
                            overlayControlCenter.setOutcome(Outcome.BLOCKED);
                            overlayControlCenter.setUpdatedBy("user");
                            overlayControlCenter.setUpdatedDate(calendar.getTime());
                            controlCenterDao.update(overlayControlCenter);
                        }
                        String.format(count > 0 ? "Updated" : "Added %s to isolated", offenderAppPackage);
                        Dao<OffenderUILoopEvents, Integer> controlCenterUILoopDao = helper.getOffenderUILoopEventsDao();
                        List<OffenderUILoopEvents> overlayControlUILoops = controlCenterUILoopDao.queryBuilder().where().eq("offenderPackage", overlayState.getOffender()).and().eq("targetPackage", overlayState.getTarget()).and().eq("eventType", overlayState.getEventType()).and().eq("eventStatus", Outcome.QUARANTINED).query();
                        if (overlayControlUILoops.size() > 0) {
                            OffenderUILoopEvents offenderUILoopEvents = overlayControlUILoops.get(0);
                            offenderUILoopEvents.setEventStatus(Outcome.BLOCKED);
                            offenderUILoopEvents.setTime(calendar.getTime());
                            controlCenterUILoopDao.update(offenderUILoopEvents);
                        }
                    } catch (SQLException e) {
                        String.format("Failed to update white list entry for %s", offenderAppPackage);
                    }

                    if (null != windowManager) {
                        windowManager.removeViewImmediate(alertView);
                    }
                    overlayState.resetState();
                    EventBus.getDefault().post(new AdapterToServiceEvent("updateSentinelStats", ""));
                }
            });

            // The window appears only when this offender and overlay type have a quarantined-type
            // verdict, such as the QUARANTINED entries the package receiver writes; an offender
            // with no entry at all gets no window.
            try {
                if (helper.getOverlayControlCenterDao().queryBuilder().where().eq("packageName",
                        overlayState.getOffender()).and().eq("overlayType", overlayState.getTypeOfOverlay()).and().in("outcome",
                        Outcome.quarantinedOutcomes()).query().size() > 0) {
                    if (null != windowManager && !serviceStopped) {
                        msg = "!!! Alert Window Is Added for " + overlayState.getOffender() + " !!!";
                        // Set before addView, so later callbacks for this state return at the
                        // shown check.
                        overlayState.setSentryWindowAlertShown(true);

                        windowManager.addView(alertView, params);

                    }
                }

            } catch (WindowManager.BadTokenException | SecurityException e) {
                //the alert window could not be added, usually because the overlay permission is missing
                Toast.makeText(this, "Please enable draw over other apps permission for Redmorph App", Toast.LENGTH_SHORT).show();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Replaces settings only when the preference holds non-blank JSON. A missing or blank value
     * keeps the previous object, so the default settings object stays in place on a fresh install.
     */
    public void refreshSettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String json = sharedPreferences.getString("settings", "");
        if (null != json && json.trim().length() > 0) {
            GsonBuilder builder = new GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            Gson gson = builder.create();
            settings = gson.fromJson(json, AppSentrySettings.class);
        }
    }

    /**
     * Sent as the EXTRA_COMMAND extra: init reloads settings, house_holding tags the alarm intent
     * for case 11, and prompt_uninstall_for_malicious shows the uninstall prompts.
     */
    public enum Command {init, house_holding, prompt_uninstall_for_malicious}

    /**
     * Inner handler bound to the looper created in onCreate. Message codes 9 to 12 map to the four
     * sender methods at the bottom. Each case reads shared service state such as helper, settings,
     * allowOffender and serviceStopped.
     */
    public class ProcessControlHandler extends Handler {
        public ProcessControlHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Context applicationContext = getApplicationContext();
            switch (msg.what) {
                case 9:
                    // Lowers the priority of the calling thread, which is this handler thread, and
                    // it stays lowered for every later message handled on it.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    OverlayState overlayState = (OverlayState) msg.obj;
                    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    try {
                        // Acts only on offenders with a blocked verdict for this overlay type; all
                        // other detections fall through without any kill.
                        if (helper.getOverlayControlCenterDao().queryBuilder().where().eq("packageName",
                                overlayState.getOffender()).and().eq("overlayType", overlayState.getTypeOfOverlay()).and().in("outcome",
                                Outcome.blockedOutcomes()).query().size() > 0 && null != activityManager) {
                            // Captured once. The timer below keeps using this value even if the
                            // spared package changes while it runs.
                            String offenderToBeFreed = allowOffender.get();
                            // The immediate kill is skipped for the spared package or after a stop
                            // request, but the service scan and the timer below still run.
                            if (TextUtils.equals(offenderToBeFreed, overlayState.getOffender()) || serviceStopped) {

                            } else {
                                activityManager.killBackgroundProcesses(overlayState.getOffender());
                            }
                            List<String> allOffenderProcesses = new ArrayList<String>();
                            allOffenderProcesses.add(overlayState.getOffender());
                            // Lists up to 2000 running services and keeps the class names of those
                            // in the offender's process, except one whose class name equals the
                            // target.
                            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(2000);

                            for (ActivityManager.RunningServiceInfo serviceInfo : services) {
                                if (serviceStopped) {
                                    break;
                                }
                                // Matches on process name, which equals the package name only for
                                // services running in the app's default process.
                                if (serviceInfo.process.equals(overlayState.getOffender())) {
                                    String serviceLog = "serviceInfo.process: " + serviceInfo.process + " serviceInfo.service.getClassName(): " + serviceInfo.service.getClassName() + " overlayState.getTarget(): " + overlayState.getTarget();
                                    if (TextUtils.equals(serviceInfo.service.getClassName(), overlayState.getTarget())) {
                                        serviceLog = "Skipping target " + overlayState.getTarget();
                                    } else {
                                        allOffenderProcesses.add(serviceInfo.service.getClassName());
                                    }
                                }

                            }
                            // keep killing the offender processes every 100 ms for the timeout seconds multiplied by 5000 ms
                            long timeoutMillis = settings.getKillProcessesTimeoutSeconds() * 5000;
                            // With a timeout setting of 3, the timer runs 3 × 5000 = 15,000 ms and
                            // ticks about every 100 ms, giving each listed name about 150 kill
                            // calls. The timer is created on this handler thread, so its ticks run
                            // through the same looper.
                            CountDownTimer countDownTimer = new CountDownTimer(timeoutMillis, 100) {
                                @Override
                                public void onTick(long l) {
                                    for (String offenderApp : allOffenderProcesses) {
                                        // A stop request ends each pass early, but the timer keeps
                                        // ticking until its time runs out.
                                        if (serviceStopped) {
                                            break;
                                        }
                                        if (!TextUtils.equals(offenderToBeFreed, offenderApp)) {
                                            activityManager.killBackgroundProcesses(offenderApp);
                                        }
                                    }
                                }

                                @Override
                                public void onFinish() {

                                }
                            };
                            countDownTimer.start();
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
                case 10:
                    String foregroundApp;
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    //start foreground app determination in background process
                    if (msg.arg1 == 1) {
                        // Usage stats are tried first. An empty result falls back to
                        // appSentrySystemHelper, which initSystemAlertWindowEngine must have
                        // created.
                        foregroundApp = SentinelHelper.getForegroundAppFromUsageStats(applicationContext);
                        if (TextUtils.isEmpty(foregroundApp)) {
                            foregroundApp = appSentrySystemHelper.determineForegroundApp();
                        }
                        if (null != systemAlertWindowEngine) {
                            systemAlertWindowEngine.setCurrentForegroundApp(foregroundApp);
                        }
                        // The result is also broadcast to other components as a
                        // ServiceToServiceEvent.
                        EventBus.getDefault().post(new ServiceToServiceEvent("currentForegroundAppShareEvent", foregroundApp));
                    }
                    break;
                case 11:
                    Intent scheduledIntent = (Intent) msg.obj;
                    Command command = (Command) scheduledIntent.getSerializableExtra(EXTRA_COMMAND);
                    // Only house_holding reschedules; onStartCommand sets that extra before
                    // sending, so every alarm intent passes this check.
                    if (Command.house_holding.equals(command)) {
                        SentinelHelper.scheduleSentinelHouseHolding(context.get());
                    }
                    break;

                case 12:
                    // The package arrives as the event's CharSequence and is turned into a String
                    // for the query and the kill calls.
                    String appPackage = String.valueOf((CharSequence) msg.obj);
                    try {
                        // Unlike case 9, this has no overlay type from a detection: it looks only
                        // for MARKED_MALICIOUS entries whose outcome is exactly BLOCKED.
                        if (AppSentryDatabaseHelper.getHelper(context.get()).getOverlayControlCenterDao().queryBuilder().where().eq("packageName",
                                appPackage).and().in("overlayType", AppSentryDetectionEngines.MARKED_MALICIOUS).and().in("outcome",
                                Outcome.BLOCKED).query().size() > 0) {
                            ActivityManager systemService = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                            String offenderToBeFreed = allowOffender.get();
                            // The spared package, or a missing ActivityManager, skips the first
                            // kill.
                            if (TextUtils.equals(offenderToBeFreed, appPackage)||null==systemService) {

                            } else {
                                systemService.killBackgroundProcesses(appPackage);
                            }
                            List<String> appProcesses = new ArrayList<>();
                            appProcesses.add(appPackage);
                            // The package name is the first list entry, so unless spared it is
                            // killed again in the loop along with the class names of services in
                            // its process.
                            if (null != systemService) {
                                List<ActivityManager.RunningServiceInfo> services = systemService.getRunningServices(2000);
                                for (ActivityManager.RunningServiceInfo service : services) {

                                    if (service.process.equals(appPackage)) {
                                        appProcesses.add(service.service.getClassName());
                                    }
                                }
                                // A single pass with no timer; it repeats each time an
                                // accessibility event from this package arrives.
                                for (String runningProcess : appProcesses) {
                                    if (TextUtils.equals(offenderToBeFreed,runningProcess)) {
                                        continue;
                                    }
                                    String m = "Killing background processes for "+runningProcess;
                                    systemService.killBackgroundProcesses(runningProcess);
                                }
                            }

                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        /**
         * Sends code 9 with the OverlayState, taking the message from the handler's pool through
         * obtainMessage.
         */
        public void killBackgroundProcesses(OverlayState overlayState) {
            Message message = obtainMessage();
            message.obj = overlayState;
            message.what = 9;
            sendMessage(message);
        }

        /**
         * Sends code 10 with arg1 as the trigger value that case 10 checks.
         */
        public void determineForegroundApp(int arg) {
            Message message = obtainMessage();
            message.what = 10;
            message.arg1 = arg;
            sendMessage(message);
        }

        /**
         * Sends code 11 carrying the housekeeping intent.
         */
        public void household(Intent intent) {
            Message message = obtainMessage();
            message.what = 11;
            message.obj = intent;
            sendMessage(message);
        }

        /**
         * Sends code 12 for a package name; a null name sends nothing.
         */
        public void curbBackgroundActivityForMaliciousApp(CharSequence appPackage) {
            if (null!=appPackage) {
                Message message = obtainMessage();
                message.what = 12;
                message.obj = appPackage;
                sendMessage(message);
            }
        }
    }


}
