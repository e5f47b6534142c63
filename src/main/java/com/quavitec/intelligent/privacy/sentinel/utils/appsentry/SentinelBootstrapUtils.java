/*
 * Scans installed packages once to seed the suspicious-app and overlay control center tables, and
 * offers helpers that delete one package's rows from either table. bootStrapSuspiciousApps reads
 * AppSentrySettings JSON from default preferences and returns early if an earlier run saved a
 * timestamp. Otherwise it clears the suspicious-app table and classifies each package by its
 * profile blacklist rule and its requested permissions. It then writes rows and saves a new
 * timestamp. Event-bus messages tell fragments the package list changed and ask the service to
 * refresh its stats.
 */
package com.quavitec.intelligent.privacy.sentinel.utils.appsentry;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.SentinelBlacklist;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.SuspiciousBehavior;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.AppSentrySettings;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.SuspiciousApp;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SentinelBootstrapUtils {
    public static final String TAG = "Sentry.DBUtils";

    public SentinelBootstrapUtils() {
    }

    public static void bootStrapSuspiciousApps(Context context) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Only fields marked @Expose are read from or written back to the "settings" preference;
        // any other settings field is dropped on the round trip.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String settingsJson = preferences.getString("settings", "");
        AppSentrySettings settings = new AppSentrySettings();
        // Blank or whitespace-only JSON keeps a fresh AppSentrySettings. If the JSON parses to
        // null, the guard below lets the scan run, and the timestamp save at the end is skipped,
        // so the scan repeats on every call.
        if(!TextUtils.isEmpty(((CharSequence)settingsJson)) && TextUtils.getTrimmedLength(((CharSequence)settingsJson)) > 0) {
            settings = gson.fromJson(settingsJson, AppSentrySettings.class);
        }

        // Suspicious apps are only bootstrapped once
        if(settings != null && settings.getSuspectedAppUpdateTimestamp() > 0) {
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(4104);
        try {
            Dao suspiciousAppDao = AppSentryDatabaseHelper.getHelper(context).getSuspiciousAppDao();
            Dao overlayControlCenterDao = AppSentryDatabaseHelper.getHelper(context).getOverlayControlCenterDao();

            Dao appProfileRuleDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();

            DeleteBuilder deleteBuilder = suspiciousAppDao.deleteBuilder();
            // Removes every suspicious-app row with an id above 0 so the scan rebuilds that table
            // from scratch. Overlay control center rows are kept, and the existingCount checks
            // below rely on them.
            deleteBuilder.where().gt("id", Integer.valueOf(0));
            String deleteMessage = "Deleted " + deleteBuilder.delete() + " entries from suspicious apps";

            for(PackageInfo info : installedPackages) {
                // Packages that request no permissions are skipped before any check. That includes
                // the malicious-list check, so such a package is never recorded even when its rule
                // is MALICIOUS.
                if(info == null || info.requestedPermissions == null) {
                    continue;
                }

                if(info.packageName != null) {
                    // The app never records itself as suspicious.
                    if(info.packageName.equals(context.getPackageName())) {
                        continue;
                    }
                }

                List permissions = Arrays.asList(info.requestedPermissions);
                // Each flag is true only when both permissions of its pair are requested. For
                // example, {SYSTEM_ALERT_WINDOW, INTERNET} makes both flags false.
                boolean overlayWithGetTasks = !permissions.contains("android.permission.SYSTEM_ALERT_WINDOW") || !permissions.contains("android.permission.GET_TASKS") ? false : true;
                boolean overlayWithUsageStats = !permissions.contains("android.permission.SYSTEM_ALERT_WINDOW") || !permissions.contains("android.permission.PACKAGE_USAGE_STATS") ? false : true;

                SuspiciousApp app = new SuspiciousApp();
                app.setPackageName(info.packageName);
                String appName = packageManager.getApplicationLabel(info.applicationInfo).toString();
                app.setAppName(appName);
                // Any existing control-center row for this package with an outcome in
                // Outcome.allOutcomes() means it was recorded before. The later branches use that
                // to avoid a duplicate row.
                List existingEntries = overlayControlCenterDao.queryBuilder().where().eq("packageName", info.packageName).and().in("outcome", Outcome.allOutcomes()).query();
                int existingCount = existingEntries.size();
                boolean system = SentinelUtils.isSystem(info.packageName, context);
                Calendar now = Calendar.getInstance();
                // The profile rule comes from the profile database by package_name and is null
                // when the package has no rule.
                AppProfileRule rule = (AppProfileRule)appProfileRuleDao.queryBuilder().where().eq("package_name", info.packageName).queryForFirst();
                // A MALICIOUS rule takes precedence over permissions. The package is recorded as
                // BLOCKED under MARKED_MALICIOUS even if it requests neither permission pair,
                // unless a control-center row already exists.
                if(rule != null && SentinelBlacklist.MALICIOUS.equals(rule.getSentinelBlacklist())) {
                    if(((long)existingCount) > 0) {
                        continue;
                    }

                    app.setSuspiciousBehavior(SuspiciousBehavior.FOUND_IN_MALICIOUS_LIST);
                    suspiciousAppDao.createIfNotExists(app);
                    OverlayControlCenter center = new OverlayControlCenter();
                    center.setApplicationName(appName);
                    center.setPackageName(info.packageName);
                    center.setOverlayType(AppSentryDetectionEngines.MARKED_MALICIOUS);
                    center.setOutcome(Outcome.BLOCKED);
                    center.setCreatedBy("system");
                    center.setCreatedDate(now.getTime());
                    AppCategory category = system ? AppCategory.System : AppCategory.Non_System;
                    center.setAppCategory(category);
                    overlayControlCenterDao.create(center);
                    // One event is posted per created row, so a scan that adds three packages
                    // posts three events.
                    EventBus.getDefault().post(new AdapterToFragmentEvent("csAppPackageAddedOrRemovedEvent"));
                    continue;
                }

                // A package that requests neither permission pair is not suspicious and gets no
                // rows.
                if(!overlayWithUsageStats) {
                    if(!overlayWithGetTasks) {
                        continue;
                    }
                }

                // When both pairs are requested, the usage-stats behavior is the one recorded.
                if(overlayWithUsageStats) {
                    app.setSuspiciousBehavior(SuspiciousBehavior.DRAW_OVER_OTHER_APPS_WITH_USAGE_STATS);
                }
                else if(overlayWithGetTasks) {
                    app.setSuspiciousBehavior(SuspiciousBehavior.DRAW_OVER_OTHER_APPS_WITH_GET_TASKS);
                }

                // Already-recorded packages never get a second row; the only change made to them
                // is the escalation below.
                if(((long)existingCount) > 0) {
                    // Escalate an allowed system app entry to blocked when its profile rule says BLOCK
                    if(system && rule != null && rule.getSentinelBlacklist() == SentinelBlacklist.BLOCK) {
                        // Matches this package's rows with any engine type, category System and
                        // outcome ALLOWED, excluding rows whose updatedBy is "user" so a user's
                        // own choice is kept. Only the first match is promoted to BLOCKED.
                        List allowedEntries = overlayControlCenterDao.queryBuilder().where().eq("packageName", info.packageName).and().in("overlayType", AppSentryDetectionEngines.getAllEngines()).and().ne("updatedBy", "user").and().eq("appCategory", AppCategory.System).and().in("outcome", Outcome.ALLOWED).query();
                        if(allowedEntries.size() > 0) {
                            OverlayControlCenter center = (OverlayControlCenter)allowedEntries.get(0);
                            center.setUpdatedBy("system");
                            center.setUpdatedDate(now.getTime());
                            center.setOverlayType(AppSentryDetectionEngines.MARKED_MALICIOUS);
                            center.setOutcome(Outcome.BLOCKED);
                            overlayControlCenterDao.update(center);
                        }
                    }
                    continue;
                }

                suspiciousAppDao.createIfNotExists(app);
                OverlayControlCenter center = new OverlayControlCenter();
                center.setApplicationName(appName);
                center.setPackageName(info.packageName);
                center.setOverlayType(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW);
                // Outcome rules: no rule gives QUARANTINED. A system app gets BLOCKED for a BLOCK
                // rule and ALLOWED otherwise. A non-system app gets BLOCKED for BLOCK and
                // QUARANTINED otherwise. So the same non-BLOCK rule allows a system app but
                // quarantines a third-party one.
                if(rule == null) {
                    center.setOutcome(Outcome.QUARANTINED);
                }
                else if(system) {
                    if(rule.getSentinelBlacklist() == SentinelBlacklist.BLOCK) {
                        center.setOutcome(Outcome.BLOCKED);
                    }
                    else {
                        center.setOutcome(Outcome.ALLOWED);
                    }
                }
                else if(rule.getSentinelBlacklist() == SentinelBlacklist.BLOCK) {
                    center.setOutcome(Outcome.BLOCKED);
                }
                else {
                    center.setOutcome(Outcome.QUARANTINED);
                }

                center.setCreatedBy("system");
                center.setCreatedDate(now.getTime());
                center.setAppCategory(system ? AppCategory.System : AppCategory.Non_System);
                overlayControlCenterDao.create(center);
                EventBus.getDefault().post(new AdapterToFragmentEvent("csAppPackageAddedOrRemovedEvent"));
            }

            // The timestamp is saved only after the whole loop finishes without an SQLException.
            // After a failure nothing is saved, and the next call clears the table and scans
            // again.
            if(settings != null) {
                settings.setSuspectedAppUpdateTimestamp(System.currentTimeMillis());
                settingsJson = gson.toJson(settings);
                preferences.edit().putString("settings", settingsJson).apply();
            }
        }
        catch(SQLException e) {
            e.printStackTrace();
        }

        // Posted after a completed or failed scan, but not after the early return for an
        // already-bootstrapped device.
        EventBus.getDefault().post(new AdapterToServiceEvent("updateSentinelStats", ""));
    }

    /**
     * Deletes every control-center row for the package, whatever its engine or outcome, then
     * notifies fragments. An SQLException reaches the caller before the event is posted.
     */
    public static void deleteSentryRuleFromControlCenter(Dao<OverlayControlCenter, Integer> dao, String packageName) throws SQLException {
        DeleteBuilder<OverlayControlCenter, Integer> builder = dao.deleteBuilder();
        builder.where().eq("packageName", packageName);
        dao.delete(builder.prepare());
        EventBus.getDefault().post(new AdapterToFragmentEvent("csAppPackageAddedOrRemovedEvent"));
    }

    /**
     * Deletes the package's suspicious-app rows. Unlike the control-center helper, this posts no
     * event, so callers that need the list refreshed must trigger that themselves.
     */
    public static void deleteSuspiciousBehavior(Dao<SuspiciousApp, Integer> dao, String packageName) throws SQLException {
        DeleteBuilder<SuspiciousApp, Integer> builder = dao.deleteBuilder();
        builder.where().eq("packageName", packageName);
        dao.delete(builder.prepare());
        String message = "Suspicious App " + packageName + " has been removed";
    }
}
