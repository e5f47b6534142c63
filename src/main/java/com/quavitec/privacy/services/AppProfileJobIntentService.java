/*
 * Runs profile commands on a background job queue: each intent names a command, and the matching
 * branch reads per-package profile rows from the database and applies them to the installed apps'
 * Rule objects, to shared preference files and to the data saver and overlay tables. Preserving
 * variants of the apply methods skip anything the user set, while discarding variants overwrite it
 * and clear the user's keys. Apps that changed are written back through updateRule, their profile
 * rows are marked InEffect, and BlockerService is then reloaded once. EventBus events tell the
 * screens when a run starts, which package is being processed and when it ends.
 */
package com.quavitec.privacy.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.MyJobIntentService;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.enums.appcategory.LastOperationSource;
import com.quavitec.intelligent.privacy.sentinel.enums.appcategory.PreserveIndicator;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.BackgroundDataAllow;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.BlockInternet;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.MonitorSystemApp;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleAppliedUnder;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProtectionLevel;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.SentinelBlacklist;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AppProfileServiceProfileProcessedEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.profile.ProfileHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.JSONResourceReader;
import com.quavitec.intelligent.privacy.sentinel.models.appcategory.AppByOsCategory;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileVersionMeta;
import com.quavitec.intelligent.privacy.sentinel.models.profile.DecryptedProfileDefinition;
import com.quavitec.intelligent.privacy.sentinel.models.profile.IndividualAppProfileDefinition;
import com.quavitec.intelligent.privacy.sentinel.serializers.DecryptedProfileDefinitionSerializer;
import com.quavitec.intelligent.privacy.sentinel.serializers.IndividualAppProfileDefinitionSerializer;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelUtils;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.ApplyProfileWithAnimationActivity;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.datasaver.WhiteListRuleType;
import com.quavitec.privacy.enums.vip.VipFrame;
import com.quavitec.privacy.events.AppProfileServiceToMySettingsEvent;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.events.VipNavigationEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.utils.blocker.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-instance state beyond a log tag. Everything a command needs is read from the
 * database and SharedPreferences inside onHandleWork, so each enqueued intent is self-contained
 * and can be processed without any setup call first.
 */
public class AppProfileJobIntentService extends MyJobIntentService {
    public static final String TAG = "Profile.Worker";

    /**
     * Enqueues through JobIntentService under the fixed job id 2319. The version check below
     * re-enters the service this way, and JobIntentService expects every enqueue for one service
     * class to use the same id.
     */
    public static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, AppProfileJobIntentService.class, 2319, work);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        String command = intent.getStringExtra("command");

        if (command == null) {
            return;
        }
        final Context context = getApplicationContext();
        AppProfileWorkerCommand appProfileWorkerCommand = AppProfileWorkerCommand.findByLabel(command);

        // settings is the default preference file holding per-uid keys such as
        // APP_PROTECTION_LEVEL_ and APP_BLOCK_INTERNET_ plus global flags. user_wifi and
        // user_other are only tested for whether a package key exists, which the preserving
        // block-internet method treats as the user's own choice and the discarding one deletes.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences preferences_wifi = context.getSharedPreferences("user_wifi", MODE_PRIVATE);
        final SharedPreferences preferences_other = context.getSharedPreferences("user_other", MODE_PRIVATE);
        // Both locals are shared by every branch. overallRuleChanged is reset to false before each
        // app and then ORed with each apply method's result, so one change anywhere marks the app
        // for updateRule and a metadata update.
        AppProfileRule appProfileRule;
        boolean overallRuleChanged = false;

        if (appProfileWorkerCommand != null) {
            // Dispatch is by enum ordinal, not by constant, so inserting or reordering
            // AppProfileWorkerCommand constants changes which branch a command reaches. Ordinals
            // without a case here, including 0, fall to default and do nothing.
            switch (appProfileWorkerCommand.ordinal()) {
                // Applies only rows still in status New, package by package, with the preserving
                // methods, then gives every app the profile did not match by package a default
                // data saver row and protection level. Rows that changed become InEffect, so a
                // second run of this branch does not reapply them.
                case 2: {
                    // Started is posted before any database work and Completed plus ResultsReady
                    // after the try block, so the UI receives the closing pair even when a
                    // SQLException cuts the loops short.
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent("applyingProfileStarted"));
                    PackageManager packageManager = context.getPackageManager();
                    try {
                        // The single global data saver row is fetched once and passed to the
                        // monitor and block-internet methods, which read its status without a null
                        // check; this branch therefore expects the row to exist.
                        final UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();
                        Dao<OverlayControlCenter, Integer> overlayControlCenterDao = AppSentryDatabaseHelper.getHelper(context).getOverlayControlCenterDao();
                        Dao<AppProfileRule, Integer> appProfileRuleDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
                        Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserDataSaverPreferencesEntityDao();
                        // The Rule objects in this list are mutated by the apply methods and then
                        // persisted by updateRule, which also walks the same list to copy settings
                        // onto related packages.
                        List<Rule> arrRules = Rule.getRules(true, context, false);
                        boolean updateAffected = false;

                        // ----------------Process App Specific Rules First--------------------------------------------
                        for (Rule rule : arrRules) {
                            // Placeholder packages listed in Rule.PLACE_HOLDER_PACKAGES are never
                            // touched by either pass of this branch.
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) {
                                continue;
                            }
                            // Only a package-wide row counts: version_name must be null, and of
                            // several matches only the first one returned is used. Status New
                            // limits this branch to rules that have not been applied yet.
                            appProfileRule = appProfileRuleDao.queryBuilder()
                                    .where().eq("package_name", rule.info.packageName)
                                    .and().isNull("version_name")
                                    .and().eq("profile_rule_status", ProfileRuleStatus.New)
                                    .queryForFirst();
                            if (appProfileRule != null) {
                                // The five methods run in a fixed order, and those taking
                                // overallRuleChanged hand it back unchanged when they do nothing,
                                // so an earlier true survives. For example, monitor returns true,
                                // sentinel is NA and returns the true it was given, block-internet
                                // finds a user key and returns false, and the OR keeps the value
                                // true.
                                overallRuleChanged = false;
                                // The monitor rule sets currentRule.system and clears
                                // currentRule.userModified when it takes effect; it returns false
                                // at once when the global data saver status is VIP.
                                overallRuleChanged |= applyMonitorSystemRuleForPackagePreservingUserChanges(context, appProfileRule, rule, userGlobalDataSaverSettingsEntity);
                                overallRuleChanged |= applySentinelRuleForPackagePreservingUserChanges(context, overlayControlCenterDao, appProfileRule, overallRuleChanged, packageManager, rule.info.applicationInfo);
                                overallRuleChanged |= applyBlockInternetRuleForPackagePreservingUserChanges(settings, preferences_wifi, preferences_other, appProfileRule, overallRuleChanged, rule.info.applicationInfo, rule, userGlobalDataSaverSettingsEntity);
                                overallRuleChanged |= applyDataSaverRuleForPackagePreservingUserChanges(context, userDataSaverPreferencesEntityDao, appProfileRule, overallRuleChanged, rule);
                                overallRuleChanged |= applyProtectionLevelRuleForPackagePreservingUserChanges(settings, appProfileRule, overallRuleChanged, rule.info.applicationInfo, rule);
                                // Only a changed app is persisted: updateRule writes its Rule
                                // fields into the preference files and cascades to related
                                // packages, and updateAppProfileMetadata stamps the profile row
                                // InEffect with Package_Only_Matched.
                                if (overallRuleChanged) {
                                    updateRule(context, rule, true, arrRules);
                                    updateAppProfileMetadata(appProfileRuleDao, appProfileRule, overallRuleChanged, ProfileRuleAppliedUnder.Package_Only_Matched);
                                }
                                // Accumulated across apps so BlockerService reloads once after the
                                // loop rather than once per app.
                                updateAffected |= overallRuleChanged;
                            }
                        }
                        // ----------------Then, for all other apps, do Generic Settings--------------------------------------------
                        arrRules = Rule.getRules(true, context, false);
                        for (Rule rule : arrRules) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) {
                                continue;
                            }
                            else if (rule.appProfileMatchesByPackageOnly) {
                                continue;
                            }
                            // The data saver table is keyed by a packageName column, unlike the
                            // package_name column of the profile tables; the first matching row is
                            // used.
                            UserDataSaverPreferencesEntity userDataSaverPreferencesEntity = userDataSaverPreferencesEntityDao.queryBuilder()
                                    .where()
                                    .eq("packageName", rule.info.packageName)
                                    .queryForFirst();
                            // Both branches do the same thing whether or not the app is a system
                            // app. Every remaining app ends up whitelisted, either through an
                            // update or a new row, unless the user owns its row.
                            if (userDataSaverPreferencesEntity != null) {
                                if (isOwnedByUser(userDataSaverPreferencesEntity)) {
                                    // a row that the user created or changed is kept, as in the package pass
                                } else if (Util.isSystem(rule.info.packageName, context)) {
                                    updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                                } else {
                                    updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                                }
                            }
                            else {
                                if (Util.isSystem(rule.info.packageName, context)) {
                                    // A missing row is created as WHITELISTED_BY_APP with
                                    // createdBy System, so a later preserving pass still regards
                                    // it as the profile's and may change it.
                                    createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                } else {
                                    createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                }
                            }
                            // A missing or blank level becomes STANDARD; any stored value,
                            // including CUSTOM, is kept. For an app with uid 10123 and no key,
                            // APP_PROTECTION_LEVEL_10123 is set to STANDARD. Apps sharing a uid
                            // share this one key.
                            String app_level_protection = settings.getString("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid, "");
                            if (app_level_protection == null || app_level_protection.trim().length() == 0) {
                                settings.edit().putString("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid, "STANDARD").apply();
                            }
                        }
                        // Only package-pass changes set updateAffected; the generic-pass writes
                        // above do not by themselves trigger a reload.
                        if (updateAffected) {
                            BlockerService.reload("rule changed", context, "AppProfileJobIntentService 677");
                        }
                    } catch (SQLException sqlException) {
                        sqlException.printStackTrace();
                    }
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent("applyingProfileCompleted"));
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent("applyingProfileResultsReady"));
                    return;
                }
                // Resets global blocking and data saver state, then falls into the discarding
                // apply below. Both ordinals share this path.
                case 3:
                case 13: {
                    // Marks clearCacheIsCompleted true and drops CUSTOM_URL_AVAILABLE when
                    // present, before the global switches are reset.
                    settings.edit().remove("clearCacheIsCompleted").apply();
                    settings.edit().putBoolean("clearCacheIsCompleted", true).apply();

                    if (settings.contains("CUSTOM_URL_AVAILABLE")) {
                        settings.edit().remove("CUSTOM_URL_AVAILABLE").apply();
                    }

                    // The global switches are written before turnOffBlockAllInternet, which itself
                    // removes and rewrites GLOBAL_BLOCK_INTERNET as false, turns blockerEnabled
                    // on, clears the per-app network files and reloads BlockerService.
                    settings.edit().putString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", WhiteListRuleType.appDefaults.toString()).apply();
                    settings.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();
                    settings.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();
                    turnOffBlockAllInternet(context, settings, true);

                    Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = null;
                    try {
                        userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
                        // The global data saver status is forced to ESSENTIAL, with a database
                        // update only when it differs, and the same value is mirrored into
                        // userSelectedDataSaverMode. The getter is called on the fetched row
                        // directly, so this step expects the row to exist.
                        final UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
                        if (!UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                            userGlobalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.ESSENTIAL);
                            userGlobalDataSaverSettingsEntityDao.update(userGlobalDataSaverSettingsEntity);
                        }
                        settings.edit().putString("userSelectedDataSaverMode", UserGlobalWhiteListSettingStatus.ESSENTIAL.toString()).apply();
                    } catch (SQLException sqlException) {
                        sqlException.printStackTrace();
                    }
                }
                // fall through: the reset is followed by a full apply that discards user changes
                case 4: {
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent("applyingProfileStarted"));
                    PackageManager packageManager = context.getPackageManager();
                    try {
                        Dao<OverlayControlCenter, Integer> overlayControlCenterDao = AppSentryDatabaseHelper.getHelper(context).getOverlayControlCenterDao();
                        Dao<AppProfileRule, Integer> appProfileRuleDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
                        Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserDataSaverPreferencesEntityDao();
                        List<Rule> arrRules = Rule.getRules(true, context, false);
                        boolean updateAffected = false;

                        // ----------------Process App Specific Rules First--------------------------------------------
                        for (Rule rule : arrRules) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) {
                                continue;
                            }
                            appProfileRule = appProfileRuleDao.queryBuilder()
                                    .where().eq("package_name", rule.info.packageName)
                                    .and().isNull("version_name")
                                    .and().in("profile_rule_status", Arrays.asList(ProfileRuleStatus.New, ProfileRuleStatus.InEffect))
                                    .queryForFirst();
                            if (appProfileRule != null) {
                                overallRuleChanged = false;
                                // Unlike the preserving variant, this monitor call returns true
                                // whenever the rule is not NA, whether or not a category row was
                                // actually written.
                                overallRuleChanged |= applyMonitorSystemRuleForPackageDiscardingUserChanges(context, appProfileRule, rule);
                                overallRuleChanged |= applySentinelRuleForPackageDiscardingUserChanges(context, overlayControlCenterDao, appProfileRule, overallRuleChanged, packageManager, rule.info.applicationInfo);
                                // Also deletes the package's user_wifi and user_other keys, so
                                // later preserving runs no longer see a user choice for it.
                                overallRuleChanged |= applyBlockInternetRuleForPackageDiscardUserChanges(settings, preferences_wifi, preferences_other, appProfileRule, overallRuleChanged, rule.info.applicationInfo, rule, arrRules);
                                overallRuleChanged |= applyDataSaverRuleForPackageDiscardingUserChanges(context, userDataSaverPreferencesEntityDao, appProfileRule, overallRuleChanged, rule);
                                overallRuleChanged |= applyProtectionLevelRuleForPackageDiscardingUserChanges(settings, appProfileRule, overallRuleChanged, rule.info.applicationInfo, rule);
                                if (overallRuleChanged) {
                                    updateRule(context, rule, true, arrRules);
                                    updateAppProfileMetadata(appProfileRuleDao, appProfileRule, overallRuleChanged, ProfileRuleAppliedUnder.Package_Only_Matched);
                                }
                                updateAffected |= overallRuleChanged;
                            }
                        }
                        // ----------------Then, for all other apps, do Generic Settings--------------------------------------------
                        arrRules = Rule.getRules(true, context, false);
                        for (Rule rule : arrRules) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) {
                                continue;
                            }
                            else if (rule.appProfileMatchesByPackageOnly) {
                                continue;
                            }
                            UserDataSaverPreferencesEntity userDataSaverPreferencesEntity = userDataSaverPreferencesEntityDao.queryBuilder()
                                    .where()
                                    .eq("packageName", rule.info.packageName)
                                    .queryForFirst();
                            // The generic pass here has no ownership test: every existing row of
                            // an unmatched app is set to WHITELISTED_BY_APP, with its updatedBy
                            // left as it was.
                            if (userDataSaverPreferencesEntity != null) {
                                if (Util.isSystem(rule.info.packageName, context)) {
                                    updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                                } else {
                                    updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                                }
                            }
                            else {
                                if (Util.isSystem(rule.info.packageName, context)) {
                                    createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                } else {
                                    createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                }
                            }

                            String app_level_protection = settings.getString("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid, "");
                            if (app_level_protection == null || app_level_protection.trim().length() == 0) {
                                settings.edit().putString("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid, "STANDARD").apply();
                            }
                        }
                        if (updateAffected) {
                            BlockerService.reload("rule changed", context, "AppProfileJobIntentService 677");
                        }
                    } catch (SQLException sqlException) {
                        sqlException.printStackTrace();
                    }
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent("applyingProfileCompleted"));
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent("applyingProfileResultsReady"));
                    return;
                }
                // Rebuilds the profile database via ProfileHelper, then, in ESSENTIAL data saver
                // mode, clears at most one global flag before falling into the preserving apply.
                // With both GLOBAL_BLOCK_INTERNET and MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM true,
                // only the first is cleared on this run.
                case 1: {
                    ProfileHelper.reInitializeProfileDatabaseWithNewProfile(context);
                    try {
                        UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();
                        if (UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                            boolean globalBlockInternet = settings.getBoolean("GLOBAL_BLOCK_INTERNET", false);
                            boolean markSystemAppsAsNonSystem = settings.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
                            if (globalBlockInternet) {
                                settings.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();
                            } else if (markSystemAppsAsNonSystem) {
                                settings.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();
                            }
                        }
                    } catch (Exception exception) {
                        // Exception is caught broadly, so a failure here, including one from a
                        // missing global row, is printed and the apply below still runs.
                        exception.printStackTrace();
                    }
                }
                // fall through: the re-initialized profile is applied while preserving user changes
                case 5: {
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent("applyingProfileStarted"));
                    PackageManager packageManager = context.getPackageManager();
                    try {
                        Dao<OverlayControlCenter, Integer> overlayControlCenterDao = AppSentryDatabaseHelper.getHelper(context).getOverlayControlCenterDao();
                        Dao<AppProfileRule, Integer> appProfileRuleDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
                        Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserDataSaverPreferencesEntityDao();
                        // Read before the loop for the VIP checks in the monitor and
                        // block-internet methods; the branch expects the row to exist.
                        final UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();
                        List<Rule> arrRules = Rule.getRules(true, context, false);
                        boolean updateAffected = false;

                        // ----------------Process App Specific Rules First--------------------------------------------
                        for (Rule rule : arrRules) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) {
                                continue;
                            }
                            appProfileRule = appProfileRuleDao.queryBuilder()
                                    .where().eq("package_name", rule.info.packageName)
                                    .and().isNull("version_name")
                                    .and().in("profile_rule_status", Arrays.asList(ProfileRuleStatus.New, ProfileRuleStatus.InEffect))
                                    .queryForFirst();
                            if (appProfileRule != null) {
                                overallRuleChanged = false;
                                overallRuleChanged |= applyMonitorSystemRuleForPackagePreservingUserChanges(context, appProfileRule, rule, userGlobalDataSaverSettingsEntity);
                                overallRuleChanged |= applySentinelRuleForPackagePreservingUserChanges(context, overlayControlCenterDao, appProfileRule, overallRuleChanged, packageManager, rule.info.applicationInfo);
                                overallRuleChanged |= applyBlockInternetRuleForPackagePreservingUserChanges(settings, preferences_wifi, preferences_other, appProfileRule, overallRuleChanged, rule.info.applicationInfo, rule, userGlobalDataSaverSettingsEntity);
                                overallRuleChanged |= applyDataSaverRuleForPackagePreservingUserChanges(context, userDataSaverPreferencesEntityDao, appProfileRule, overallRuleChanged, rule);
                                overallRuleChanged |= applyProtectionLevelRuleForPackagePreservingUserChanges(settings, appProfileRule, overallRuleChanged, rule.info.applicationInfo, rule);
                                if (overallRuleChanged) {
                                    updateRule(context, rule, true, arrRules);
                                    updateAppProfileMetadata(appProfileRuleDao, appProfileRule, overallRuleChanged, ProfileRuleAppliedUnder.Package_Only_Matched);
                                }
                                updateAffected |= overallRuleChanged;
                            }
                        }
                        // ----------------Then, for all other apps, do Generic Settings--------------------------------------------
                        arrRules = Rule.getRules(true, context, false);
                        for (Rule rule : arrRules) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) {
                                continue;
                            }
                            else if (rule.appProfileMatchesByPackageOnly) {
                                continue;
                            }
                            UserDataSaverPreferencesEntity userDataSaverPreferencesEntity = userDataSaverPreferencesEntityDao.queryBuilder()
                                    .where()
                                    .eq("packageName", rule.info.packageName)
                                    .queryForFirst();
                            if (userDataSaverPreferencesEntity != null) {
                                if (isOwnedByUser(userDataSaverPreferencesEntity)) {
                                    // a row that the user created or changed is kept, as in the package pass
                                } else if (Util.isSystem(rule.info.packageName, context)) {
                                    updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                                } else {
                                    updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                                }
                            }
                            else {
                                if (Util.isSystem(rule.info.packageName, context)) {
                                    createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                } else {
                                    createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                }
                            }
                            String app_level_protection = settings.getString("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid, "");
                            if (app_level_protection == null || app_level_protection.trim().length() == 0) {
                                settings.edit().putString("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid, "STANDARD").apply();
                            }
                        }
                        if (updateAffected) {
                            BlockerService.reload("rule changed", context, "AppProfileJobIntentService 677");
                        }
                    } catch (SQLException sqlException) {
                        sqlException.printStackTrace();
                    }
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent("applyingProfileCompleted"));
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent("applyingProfileResultsReady"));
                    return;
                }
                // Re-runs only the system-app monitoring rule for rows already InEffect, reloads
                // BlockerService if any app changed, then posts Completed and a
                // VipNavigationEvent. No Started event is posted for this command.
                case 6: {
                    try {
                        Dao<AppProfileRule, Integer> appProfileRuleDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
                        UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();
                        boolean appProfileAffected = false;
                        List<Rule> arrRules = Rule.getRules(true, context, false);
                        for (Rule rule : arrRules) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) {
                                continue;
                            }
                            appProfileRule = appProfileRuleDao.queryBuilder()
                                    .where()
                                    .eq("package_name", rule.info.packageName)
                                    .and().isNull("version_name")
                                    .and().eq("profile_rule_status", ProfileRuleStatus.InEffect)
                                    .queryForFirst();
                            if (appProfileRule != null) {
                                overallRuleChanged = false;
                                // In VIP mode this returns false for every app, so nothing is
                                // written, no metadata changes and no reload follows.
                                overallRuleChanged |= applyMonitorSystemRuleForPackagePreservingUserChanges(context, appProfileRule, rule, userGlobalDataSaverSettingsEntity);
                                if (overallRuleChanged) {
                                    updateRule(context, rule, true, arrRules);
                                    updateAppProfileMetadata(appProfileRuleDao, appProfileRule, overallRuleChanged, ProfileRuleAppliedUnder.Package_Only_Matched);
                                }
                                appProfileAffected |= overallRuleChanged;
                            }
                        }
                        if (appProfileAffected) {
                            BlockerService.reload("rule changed", context, "AppProfileJobIntentService 291");
                        }
                    } catch (SQLException sqlException) {
                        sqlException.printStackTrace();
                    }
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent("applyingProfileCompleted"));
                    // Asks the VIP screen to reload its child frame with items loaded; posted even
                    // after a SQLException.
                    VipNavigationEvent vipNavigationEvent = new VipNavigationEvent();
                    vipNavigationEvent.setVipFrame(VipFrame.RELOAD_CHILD);
                    vipNavigationEvent.setLoadItems(true);
                    EventBus.getDefault().post(vipNavigationEvent);
                    return;
                }
                // Re-applies only the internet blocking rule to InEffect rows, honouring VIP mode
                // and user_wifi or user_other keys. Changed apps go through updateRule and a
                // metadata update; this branch triggers no BlockerService reload and posts only
                // Completed.
                case 7: {
                    try {
                        UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();
                        Dao<AppProfileRule, Integer> appProfileRuleDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
                        List<Rule> arrRules = Rule.getRules(true, context, false);
                        for (Rule rule : arrRules) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) {
                                continue;
                            }
                            appProfileRule = appProfileRuleDao.queryBuilder()
                                    .where()
                                    .eq("package_name", rule.info.packageName)
                                    .and().isNull("version_name")
                                    .and().eq("profile_rule_status", ProfileRuleStatus.InEffect)
                                    .queryForFirst();
                            if (appProfileRule != null) {
                                overallRuleChanged = false;
                                overallRuleChanged |= applyBlockInternetRuleForPackagePreservingUserChanges(settings, preferences_wifi, preferences_other, appProfileRule, overallRuleChanged, rule.info.applicationInfo, rule, userGlobalDataSaverSettingsEntity);
                                if (overallRuleChanged) {
                                    updateRule(context, rule, true, arrRules);
                                    updateAppProfileMetadata(appProfileRuleDao, appProfileRule, overallRuleChanged, ProfileRuleAppliedUnder.Package_Only_Matched);
                                }
                            }
                        }

                    } catch (SQLException sqlException) {
                        sqlException.printStackTrace();
                    }
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent("applyingProfileCompleted"));
                    return;
                }
                // Applies the profile to one package named by the packageName extra, for a New row
                // only, then runs the generic settings and the overlay check for it. A missing
                // extra, a null rule list or a package without a Rule ends the job without any
                // event.
                case 8: {
                    String packageName = intent.getStringExtra("packageName");
                    if (packageName == null) return;
                    PackageManager packageManager = context.getPackageManager();
                    List<Rule> arrRules = Rule.getRules(true, context, false);
                    if (arrRules == null) return;
                    Rule targetRule = findRuleForApp(packageName, arrRules);
                    if (targetRule == null) return;
                    try {
                        // GET_PERMISSIONS fills requestedPermissions; an uninstalled package
                        // throws NameNotFoundException, caught below, which still lets Completed
                        // be posted.
                        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                        if (packageInfo == null) return;
                        Dao<OverlayControlCenter, Integer> overlayControlCenterDao = AppSentryDatabaseHelper.getHelper(context).getOverlayControlCenterDao();
                        Dao<AppProfileRule, Integer> appProfileRuleDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
                        Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserDataSaverPreferencesEntityDao();
                        final UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();
                        // Only a New row is applied here, so an app whose profile is already
                        // InEffect gets at most the generic and overlay steps below.
                        appProfileRule = appProfileRuleDao.queryBuilder()
                                .where().eq("package_name", packageInfo.packageName)
                                .and().isNull("version_name")
                                .and().eq("profile_rule_status", ProfileRuleStatus.New)
                                .queryForFirst();
                        if (appProfileRule != null) {
                            overallRuleChanged = false;
                            overallRuleChanged |= applyMonitorSystemRuleForPackagePreservingUserChanges(context, appProfileRule, targetRule, userGlobalDataSaverSettingsEntity);
                            // packageInfo.applicationInfo supplies the label and uid, while
                            // targetRule carries the Rule state that the other methods update and
                            // updateRule persists.
                            overallRuleChanged |= applySentinelRuleForPackagePreservingUserChanges(context, overlayControlCenterDao, appProfileRule, overallRuleChanged, packageManager, packageInfo.applicationInfo);
                            overallRuleChanged |= applyBlockInternetRuleForPackagePreservingUserChanges(settings, preferences_wifi, preferences_other, appProfileRule, overallRuleChanged, packageInfo.applicationInfo, targetRule, userGlobalDataSaverSettingsEntity);
                            overallRuleChanged |= applyDataSaverRuleForPackagePreservingUserChanges(context, userDataSaverPreferencesEntityDao, appProfileRule, overallRuleChanged, targetRule);
                            overallRuleChanged |= applyProtectionLevelRuleForPackagePreservingUserChanges(settings, appProfileRule, overallRuleChanged, packageInfo.applicationInfo, targetRule);
                            if (overallRuleChanged) {
                                // No BlockerService reload follows this single-package apply.
                                updateRule(context, targetRule, true, arrRules);
                                updateAppProfileMetadata(appProfileRuleDao, appProfileRule, overallRuleChanged, ProfileRuleAppliedUnder.Package_Only_Matched);
                            }
                        }
                        // ----------------Then apply the Generic Settings to this package--------------------------------------------
                        for (Rule rule : arrRules) {
                            if (rule.appProfileMatchesByPackageOnly) {
                                continue;
                            }
                            if (TextUtils.equals(rule.info.packageName, packageName)) {
                                UserDataSaverPreferencesEntity userDataSaverPreferencesEntity = userDataSaverPreferencesEntityDao.queryBuilder()
                                        .where()
                                        .eq("packageName", rule.info.packageName)
                                        .queryForFirst();
                                if (userDataSaverPreferencesEntity != null) {
                                    if (isOwnedByUser(userDataSaverPreferencesEntity)) {
                                        // a row that the user created or changed is kept, as in the package pass
                                    } else if (Util.isSystem(rule.info.packageName, context)) {
                                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                                    } else {
                                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                                    }
                                }
                                else {
                                    if (Util.isSystem(rule.info.packageName, context)) {
                                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                    } else {
                                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                    }
                                }
                                String app_level_protection = settings.getString("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid, "");
                                if (app_level_protection == null || app_level_protection.trim().length() == 0) {
                                    settings.edit().putString("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid, "STANDARD").apply();
                                }

                                // Now begin the Draw Over Other Apps Routine
                                if (rule.info != null && rule.info.requestedPermissions != null) {
                                    List<String> permissions = Arrays.asList(rule.info.requestedPermissions);
                                    boolean applySentinelRule = false;
                                    if (permissions.contains("android.permission.SYSTEM_ALERT_WINDOW")
                                            && (permissions.contains("android.permission.GET_TASKS")
                                            || permissions.contains("android.permission.PACKAGE_USAGE_STATS"))) {
                                        applySentinelRule = true;
                                    }
                                    if (applySentinelRule) {
                                        OverlayControlCenter appSentryPreferences = overlayControlCenterDao.queryBuilder()
                                                .where()
                                                .eq("packageName", rule.info.packageName)
                                                .queryForFirst();
                                        // An existing row is overwritten whatever its updatedBy
                                        // value: system apps become ALLOWED, others QUARANTINED,
                                        // and updatedBy is set to system.
                                        if (appSentryPreferences != null) {
                                            if (rule.system) {
                                                appSentryPreferences.setOutcome(Outcome.ALLOWED);
                                            } else {
                                                appSentryPreferences.setOutcome(Outcome.QUARANTINED);
                                            }
                                            // The category follows rule.system as loaded or as
                                            // changed by the monitor rule above, not a fresh
                                            // Util.isSystem lookup.
                                            appSentryPreferences.setAppCategory(rule.system ? AppCategory.System : AppCategory.Non_System);
                                            appSentryPreferences.setOverlayType(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW);
                                            appSentryPreferences.setUpdatedDate(Calendar.getInstance().getTime());
                                            appSentryPreferences.setUpdatedBy("system");
                                            overlayControlCenterDao.update(appSentryPreferences);
                                        } else {
                                            // A new row takes its name from the PackageManager
                                            // label and is stamped createdBy system; the sentinel
                                            // apply methods further down only update existing
                                            // rows, so rows are created on this path.
                                            final String applicationName = packageManager.getApplicationLabel(rule.info.applicationInfo).toString();
                                            appSentryPreferences = new OverlayControlCenter();
                                            appSentryPreferences.setApplicationName(applicationName);
                                            appSentryPreferences.setPackageName(rule.info.packageName);
                                            appSentryPreferences.setOverlayType(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW);
                                            if (rule.system) {
                                                appSentryPreferences.setOutcome(Outcome.ALLOWED);
                                            } else {
                                                appSentryPreferences.setOutcome(Outcome.QUARANTINED);
                                            }
                                            appSentryPreferences.setCreatedBy("system");
                                            appSentryPreferences.setCreatedDate(Calendar.getInstance().getTime());
                                            appSentryPreferences.setAppCategory(rule.system ? AppCategory.System : AppCategory.Non_System);
                                            overlayControlCenterDao.create(appSentryPreferences);
                                        }
                                    }
                                }
                                // That ends the Draw Over Other Apps Routine
                                break;
                            }
                        }
                    } catch (SQLException | PackageManager.NameNotFoundException sqlException) {
                        // Either failure skips the rest of the try block but still reaches the
                        // Completed event.
                        sqlException.printStackTrace();
                    }
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent("applyingProfileCompleted"));
                    return;
                }
                // Applies only the background data rule, discarding user rows, to New and InEffect
                // rows, then whitelists every remaining app's data saver row without an ownership
                // test. Protection levels are not touched, and Completed is the only closing
                // event.
                case 9: {
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent("applyingProfileStarted"));
                    try {
                        Dao<AppProfileRule, Integer> appProfileRuleDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
                        Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserDataSaverPreferencesEntityDao();
                        List<Rule> arrRules = Rule.getRules(true, context, false);
                        boolean updateAffected = false;

                        // ----------------Process App Specific Rules First--------------------------------------------
                        for (Rule rule : arrRules) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) {
                                continue;
                            }
                            appProfileRule = appProfileRuleDao.queryBuilder()
                                    .where().eq("package_name", rule.info.packageName)
                                    .and().isNull("version_name")
                                    .and().in("profile_rule_status", Arrays.asList(ProfileRuleStatus.New, ProfileRuleStatus.InEffect))
                                    .queryForFirst();
                            if (appProfileRule != null) {
                                overallRuleChanged = false;
                                overallRuleChanged |= applyDataSaverRuleForPackageDiscardingUserChanges(context, userDataSaverPreferencesEntityDao, appProfileRule, overallRuleChanged, rule);
                                if (overallRuleChanged) {
                                    updateRule(context, rule, true, arrRules);
                                    updateAppProfileMetadata(appProfileRuleDao, appProfileRule, overallRuleChanged, ProfileRuleAppliedUnder.Package_Only_Matched);
                                }
                                updateAffected |= overallRuleChanged;
                            }
                        }
                        // ----------------Then, for all other apps, do Generic Settings--------------------------------------------
                        arrRules = Rule.getRules(true, context, false);
                        for (Rule rule : arrRules) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) {
                                continue;
                            }
                            else if (rule.appProfileMatchesByPackageOnly) {
                                continue;
                            }
                            UserDataSaverPreferencesEntity userDataSaverPreferencesEntity = userDataSaverPreferencesEntityDao.queryBuilder()
                                    .where()
                                    .eq("packageName", rule.info.packageName)
                                    .queryForFirst();
                            if (userDataSaverPreferencesEntity != null) {
                                if (Util.isSystem(rule.info.packageName, context)) {
                                    updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                                } else {
                                    updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                                }
                            }
                            else {
                                if (Util.isSystem(rule.info.packageName, context)) {
                                    createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                } else {
                                    createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                }
                            }
                        }
                        // Reload is requested only when the package pass changed at least one app.
                        if (updateAffected) {
                            BlockerService.reload("rule changed", context, "AppProfileJobIntentService 926");
                        }
                    } catch (SQLException sqlException) {
                        sqlException.printStackTrace();
                    }
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent("applyingProfileCompleted"));
                    return;
                }
                // Compares the stored profile version with the version in the bundled
                // app_profile_definition resource. Equal versions report that the latest is
                // installed; an older stored version reports the update and launches
                // ApplyProfileWithAnimationActivity with the preserving reset command; a newer
                // stored version produces nothing.
                case 10:
                    try {
                        GsonBuilder builder = new GsonBuilder();
                        // Nulls are kept, and the two profile definition types use their own
                        // registered adapters when Gson handles them.
                        builder.serializeNulls();
                        builder.registerTypeAdapter(DecryptedProfileDefinition.class, new DecryptedProfileDefinitionSerializer());
                        builder.registerTypeAdapter(IndividualAppProfileDefinition.class, new IndividualAppProfileDefinitionSerializer());
                        Gson gson = builder.create();

                        JSONResourceReader jsonResourceReader = new JSONResourceReader(context.getResources(), R.raw.app_profile_definition);
                        String jsonString = jsonResourceReader.getJson();
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // The raw resource JSON goes through
                        // ProfileHelper.convertProfileJsonToString before Gson parses it into a
                        // DecryptedProfileDefinition.
                        String jsonAppProfileDefinition = ProfileHelper.convertProfileJsonToString(jsonObject);
                        DecryptedProfileDefinition jsonDecryptedProfileDefinition = gson.fromJson(jsonAppProfileDefinition, DecryptedProfileDefinition.class);

                        AppProfileDatabaseHelper appProfileDatabaseHelper = AppProfileDatabaseHelper.getHelper(context);
                        Dao<AppProfileVersionMeta, Integer> appProfileVersionMetaDao = appProfileDatabaseHelper.getAppProfileVersionMetaDao();
                        // The first AppProfileVersionMeta row is taken as the stored version; the
                        // comparison calls into it directly and expects the row and both versions
                        // to be present.
                        AppProfileVersionMeta appProfileVersionMeta = appProfileVersionMetaDao.queryBuilder().queryForFirst();
                        if (appProfileVersionMeta.getProfileVersion().compareTo(jsonDecryptedProfileDefinition.getProfileVersion()) == 0) {
                            EventBus.getDefault().post(new AppProfileServiceToMySettingsEvent(context.getString(R.string.already_have_latest_app_profile_definition)));
                        }
                        else if (appProfileVersionMeta.getProfileVersion().compareTo(jsonDecryptedProfileDefinition.getProfileVersion()) < 0) {
                            EventBus.getDefault().post(new AppProfileServiceToMySettingsEvent(context.getString(R.string.applying_latest_app_profile_definition)));
                            Intent intentApplyProfileNeedsUserIntervention = new Intent(context, ApplyProfileWithAnimationActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from a service context rather than from an activity.
                            intentApplyProfileNeedsUserIntervention.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentApplyProfileNeedsUserIntervention.putExtra("command", AppProfileWorkerCommand.resetAndApplyProfilePreserveUserChanges.toString());
                            startActivity(intentApplyProfileNeedsUserIntervention);
                        }
                    } catch (JSONException | SQLException e) {
                        e.printStackTrace();
                    }
                    return;
                // Silent version check: equal versions end the job, and an older stored version
                // enqueues this service again with the preserving reset command, so the reset runs
                // as a later job with no screen shown.
                case 11:
                    try {
                        GsonBuilder builder = new GsonBuilder();
                        builder.serializeNulls();
                        builder.registerTypeAdapter(DecryptedProfileDefinition.class, new DecryptedProfileDefinitionSerializer());
                        builder.registerTypeAdapter(IndividualAppProfileDefinition.class, new IndividualAppProfileDefinitionSerializer());
                        Gson gson = builder.create();

                        JSONResourceReader jsonResourceReader = new JSONResourceReader(context.getResources(), R.raw.app_profile_definition);
                        String jsonString = jsonResourceReader.getJson();
                        JSONObject jsonObject = new JSONObject(jsonString);
                        String jsonAppProfileDefinition = ProfileHelper.convertProfileJsonToString(jsonObject);
                        DecryptedProfileDefinition jsonDecryptedProfileDefinition = gson.fromJson(jsonAppProfileDefinition, DecryptedProfileDefinition.class);

                        AppProfileDatabaseHelper appProfileDatabaseHelper = AppProfileDatabaseHelper.getHelper(context);
                        Dao<AppProfileVersionMeta, Integer> appProfileVersionMetaDao = appProfileDatabaseHelper.getAppProfileVersionMetaDao();
                        AppProfileVersionMeta appProfileVersionMeta = appProfileVersionMetaDao.queryBuilder().queryForFirst();
                        if (appProfileVersionMeta.getProfileVersion().compareTo(jsonDecryptedProfileDefinition.getProfileVersion()) == 0) {
                            return;
                        }
                        else if (appProfileVersionMeta.getProfileVersion().compareTo(jsonDecryptedProfileDefinition.getProfileVersion()) < 0) {
                            Intent intentResetAndApplyProfile = new Intent(context, AppProfileJobIntentService.class);
                            intentResetAndApplyProfile.putExtra("command", AppProfileWorkerCommand.resetAndApplyProfilePreserveUserChanges.toString());
                            enqueueWork(context, intentResetAndApplyProfile);
                        }
                    } catch (JSONException | SQLException e) {
                        e.printStackTrace();
                    }
                    return;
                // Marks one package as the user's choice of system or non-system; the system extra
                // defaults to false, which records the package as Non_System.
                case 12: {
                    String packageName = intent.getStringExtra("packageName");
                    boolean markAsSystem = intent.getBooleanExtra("system", false);
                    if (packageName == null) return;
                    greenLightApp(context, packageName, markAsSystem);
                    return;
                }
                default:
                    return;
            }
        }
    }

    /**
     * Writes the profile's background data choice into the data saver table, ignoring who owns the
     * row. Ordinals 0 and 2 whitelist and 1 blacklists, setting currentRule.whiteListed to match
     * and returning true; any other ordinal writes nothing and returns the incoming flag. For
     * ordinal 1 with no row, a BLACKLISTED_BY_APP row created by System is inserted and
     * whiteListed becomes false.
     */
    private boolean applyDataSaverRuleForPackageDiscardingUserChanges(Context context, @NonNull Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao, AppProfileRule pendingRule, boolean overallRuleChanged, final Rule currentRule) throws  SQLException {
        BackgroundDataAllow ruleToApply = pendingRule.getBackgroundDataAllow();
        UserDataSaverPreferencesEntity userDataSaverPreferencesEntity = userDataSaverPreferencesEntityDao.queryBuilder()
                .where()
                .eq("packageName", pendingRule.getPackageName())
                .queryForFirst();
        if (userDataSaverPreferencesEntity != null) {
            switch (ruleToApply.ordinal()) {
                case 0:
                    updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                    currentRule.whiteListed = true;
                    overallRuleChanged = true;
                    break;
                case 1:
                    updateBlackListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                    currentRule.whiteListed = false;
                    overallRuleChanged = true;
                    break;
                case 2:
                    if (Util.isSystem(pendingRule.getPackageName(), context)) {
                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                        currentRule.whiteListed = true;
                        overallRuleChanged = true;
                    } else {
                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                        currentRule.whiteListed = true;
                        overallRuleChanged = true;
                    }
                    break;
            }
        } else {
            switch (ruleToApply.ordinal()) {
                case 0:
                    createWhiteListUserPreference(userDataSaverPreferencesEntityDao, pendingRule.getPackageName());
                    currentRule.whiteListed = true;
                    overallRuleChanged = true;
                    break;
                case 1:
                    createBlackListUserPreference(userDataSaverPreferencesEntityDao, pendingRule.getPackageName());
                    currentRule.whiteListed = false;
                    overallRuleChanged = true;
                    break;
                case 2:
                    if (Util.isSystem(pendingRule.getPackageName(), context)) {
                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, pendingRule.getPackageName());
                        currentRule.whiteListed = true;
                    } else {
                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, pendingRule.getPackageName());
                        currentRule.whiteListed = true;
                    }
                    overallRuleChanged = true;
                    break;
            }
        }
        return overallRuleChanged;
    }

    /**
     * Same mapping as the discarding variant, but a user-owned row stops it with false. Returning
     * false instead of the incoming flag does not undo earlier changes for the app, because the
     * caller ORs the result into its own flag.
     */
    private boolean applyDataSaverRuleForPackagePreservingUserChanges(final Context context, @NonNull Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao, final AppProfileRule pendingRule, boolean overallRuleChanged, final Rule currentRule) throws SQLException {
        BackgroundDataAllow ruleToApply = pendingRule.getBackgroundDataAllow();
        UserDataSaverPreferencesEntity userDataSaverPreferencesEntity = userDataSaverPreferencesEntityDao.queryBuilder()
                .where()
                .eq("packageName", pendingRule.getPackageName())
                .queryForFirst();
        if (userDataSaverPreferencesEntity != null) {
            if (isOwnedByUser(userDataSaverPreferencesEntity)) {
                return false; // User wins Hands Down each and every single time
            }
            switch (ruleToApply.ordinal()) {
                case 0:
                    updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                    currentRule.whiteListed = true;
                    overallRuleChanged = true;
                    break;
                case 1:
                    updateBlackListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                    currentRule.whiteListed = false;
                    overallRuleChanged = true;
                    break;
                case 2:
                    if (Util.isSystem(pendingRule.getPackageName(), context)) {
                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                        currentRule.whiteListed = true;
                        overallRuleChanged = true;
                    } else {
                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, userDataSaverPreferencesEntity);
                        currentRule.whiteListed = true;
                        overallRuleChanged = true;
                    }
                    break;
            }
        } else {
            // A package with no data saver row has no user choice to keep, so the profile value is
            // written as a new System row.
            switch (ruleToApply.ordinal()) {
                case 0:
                    createWhiteListUserPreference(userDataSaverPreferencesEntityDao, pendingRule.getPackageName());
                    currentRule.whiteListed = true;
                    overallRuleChanged = true;
                    break;
                case 1:
                    createBlackListUserPreference(userDataSaverPreferencesEntityDao, pendingRule.getPackageName());
                    currentRule.whiteListed = false;
                    overallRuleChanged = true;
                    break;
                case 2:
                    if (Util.isSystem(pendingRule.getPackageName(), context)) {
                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, pendingRule.getPackageName());
                        currentRule.whiteListed = true;
                    } else {
                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, pendingRule.getPackageName());
                        currentRule.whiteListed = true;
                    }
                    overallRuleChanged = true;
                    break;
            }
        }
        return overallRuleChanged;
    }

    /**
     * Applies the profile's overlay verdict to an existing OverlayControlCenter row unless its
     * updatedBy is user. An NA rule returns the incoming flag with no event; otherwise the
     * package-changed event is posted even when no row exists or the row is left alone. A missing
     * row is not created here.
     */
    private boolean applySentinelRuleForPackagePreservingUserChanges(final Context context, @NonNull Dao<OverlayControlCenter, Integer> overlayControlCenterDao, final AppProfileRule pendingRule, boolean overallRuleChanged, final PackageManager packageManager, ApplicationInfo applicationInfo) throws SQLException {
        final SentinelBlacklist sentinelBlacklist = pendingRule.getSentinelBlacklist();
        if (!SentinelBlacklist.NA.equals(sentinelBlacklist)) {
            String packageName = pendingRule.getPackageName();
            OverlayControlCenter overlayControlCenter = overlayControlCenterDao.queryBuilder()
                        .where()
                        .eq("packageName", packageName)
                        .queryForFirst();
            final Calendar calendar = Calendar.getInstance();
            if (overlayControlCenter != null) {
                // ALLOW, BLOCK and QUARANTINE map to ALLOWED, BLOCKED and QUARANTINED; any other
                // verdict leaves outcome null, and that null is what gets written below.
                final Outcome outcome = SentinelBlacklist.ALLOW.equals(sentinelBlacklist) ? Outcome.ALLOWED
                        : SentinelBlacklist.BLOCK.equals(sentinelBlacklist) ? Outcome.BLOCKED
                        : SentinelBlacklist.QUARANTINE.equals(sentinelBlacklist) ?  Outcome.QUARANTINED
                        : null;
                final String applicationName = String.valueOf((applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo) : packageName);
                AppSentryDetectionEngines overlayType = null;
                // Ordinals 1 to 3 record SYSTEM_ALERT_WINDOW and 4 MARKED_MALICIOUS; other
                // ordinals leave the type null. For example, QUARANTINE on a row last updated by
                // system writes QUARANTINED, the type for its ordinal, a category from
                // Util.isSystem and updatedBy system, and returns true.
                switch (sentinelBlacklist.ordinal()) {
                    case 1:
                    case 2:
                    case 3:
                        overlayType = AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW;
                        break;
                    case 4:
                        overlayType = AppSentryDetectionEngines.MARKED_MALICIOUS;
                        break;
                }
                if ("user".equals(overlayControlCenter.getUpdatedBy())) {
                    // The User Wins Hands Down Each And Every Single Time
                } else {
                    overlayControlCenter.setOverlayType(overlayType);
                    overlayControlCenter.setOutcome(outcome);
                    // Util.isSystem is given the package name here, not the label.
                    overlayControlCenter.setAppCategory(Util.isSystem(packageName, context) ? AppCategory.System : AppCategory.Non_System);
                    overlayControlCenter.setUpdatedBy("system");
                    overlayControlCenter.setUpdatedDate(calendar.getTime());
                    overlayControlCenterDao.update(overlayControlCenter);
                    overallRuleChanged = true;
                }
            }
            EventBus.getDefault().post(new AdapterToFragmentEvent("csAppPackageAddedOrRemovedEvent"));
        }
        return overallRuleChanged;
    }

    /**
     * Same mapping as the preserving variant, but the row is rewritten even when the user set it,
     * and its updatedBy becomes system so later preserving runs may change it too.
     */
    private boolean applySentinelRuleForPackageDiscardingUserChanges(final Context context, @NonNull Dao<OverlayControlCenter, Integer> overlayControlCenterDao, final AppProfileRule pendingRule, boolean overallRuleChanged, final PackageManager packageManager, ApplicationInfo applicationInfo) throws SQLException {
        final SentinelBlacklist sentinelBlacklist = pendingRule.getSentinelBlacklist();
        if (!SentinelBlacklist.NA.equals(sentinelBlacklist)) {
            String packageName = pendingRule.getPackageName();
            OverlayControlCenter overlayControlCenter = overlayControlCenterDao.queryBuilder()
                    .where()
                    .eq("packageName", packageName)
                    .queryForFirst();
            final Calendar calendar = Calendar.getInstance();
            if (overlayControlCenter != null) {
                final Outcome outcome = SentinelBlacklist.ALLOW.equals(sentinelBlacklist) ? Outcome.ALLOWED
                        : SentinelBlacklist.BLOCK.equals(sentinelBlacklist) ? Outcome.BLOCKED
                        : SentinelBlacklist.QUARANTINE.equals(sentinelBlacklist) ?  Outcome.QUARANTINED
                        : null;
                final String applicationName = String.valueOf((applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo) : packageName);
                AppSentryDetectionEngines overlayType = null;
                switch (sentinelBlacklist.ordinal()) {
                    case 1:
                    case 2:
                    case 3:
                        overlayType = AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW;
                        break;
                    case 4:
                        overlayType = AppSentryDetectionEngines.MARKED_MALICIOUS;
                        break;
                }
                overlayControlCenter.setOverlayType(overlayType);
                overlayControlCenter.setOutcome(outcome);
                overlayControlCenter.setAppCategory(Util.isSystem(packageName, context) ? AppCategory.System : AppCategory.Non_System);
                overlayControlCenter.setUpdatedBy("system");
                overlayControlCenter.setUpdatedDate(calendar.getTime());
                overlayControlCenterDao.update(overlayControlCenter);
                overallRuleChanged = true;
            }
            EventBus.getDefault().post(new AdapterToFragmentEvent("csAppPackageAddedOrRemovedEvent"));
        }
        return overallRuleChanged;
    }

    /**
     * Returns false at once in VIP mode or when the rule is NA. Otherwise markAsSystem is true
     * exactly when the rule is NO, and only when the category helper reports a write are
     * currentRule.system and userModified updated and true returned.
     */
    private boolean applyMonitorSystemRuleForPackagePreservingUserChanges(final Context context, final AppProfileRule pendingRule, final Rule currentRule, UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity) {
        if (UserGlobalWhiteListSettingStatus.VIP.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
            // If the user has chosen VIP mode, everything else defers to it
            return false;
        }
        boolean overallRuleChanged = false;
        MonitorSystemApp monitorSystemApp = pendingRule.getMonitorSystemApp();
        if (!MonitorSystemApp.NA.equals(monitorSystemApp)) {
            boolean succeeded = applySystemAppMonitoringRulePreservingUserChanges(context, pendingRule.getPackageName(), MonitorSystemApp.NO.equals(monitorSystemApp));
            if (succeeded) {
                currentRule.system = MonitorSystemApp.NO.equals(monitorSystemApp);
                currentRule.userModified = false;
                overallRuleChanged = true;
            }
        }
        return overallRuleChanged;
    }

    /**
     * No VIP check and no user check: any rule other than NA sets currentRule.system, clears
     * userModified and returns true, because the void helper reports nothing back, even when it
     * returned early for lack of a profile row.
     */
    private boolean applyMonitorSystemRuleForPackageDiscardingUserChanges(final Context context, final AppProfileRule pendingRule, final Rule currentRule) {
        boolean overallRuleChanged = false;
        MonitorSystemApp monitorSystemApp = pendingRule.getMonitorSystemApp();
        if (!MonitorSystemApp.NA.equals(monitorSystemApp)) {
            applySystemAppMonitoringRuleDiscardingUserChanges(context, pendingRule.getPackageName(), MonitorSystemApp.NO.equals(monitorSystemApp));
            currentRule.system = MonitorSystemApp.NO.equals(monitorSystemApp);
            currentRule.userModified = false;
            overallRuleChanged = true;
        }
        return overallRuleChanged;
    }

    /**
     * Writes the profile's protection level into APP_PROTECTION_LEVEL_<uid> and currentRule unless
     * the Rule is at CUSTOM. Ordinals 0, 1 and 2 write ADVANCED, STANDARD and NO; 3 writes nothing
     * and returns false; other ordinals and a null applicationInfo return the incoming flag. For
     * uid 10080 and ordinal 0, APP_PROTECTION_LEVEL_10080 becomes ADVANCED.
     */
    private boolean applyProtectionLevelRuleForPackagePreservingUserChanges(final SharedPreferences settings, final AppProfileRule pendingRule, boolean overallRuleChanged, final ApplicationInfo applicationInfo, final Rule currentRule) {
        // A CUSTOM level on the Rule is taken as the user's choice and left in place, with false
        // returned.
        if ("CUSTOM".equals(currentRule.app_level_protection)) {
            return false;
        }
        ProtectionLevel appProtectionLevelToApply = pendingRule.getProtectionLevel();
        if (applicationInfo != null) {
            switch (appProtectionLevelToApply.ordinal()) {
                case 0:
                    settings.edit().putString("APP_PROTECTION_LEVEL_" + applicationInfo.uid, "ADVANCED").apply();
                    currentRule.app_level_protection = "ADVANCED";
                    overallRuleChanged = true;
                    break;
                case 1:
                    settings.edit().putString("APP_PROTECTION_LEVEL_" + applicationInfo.uid, "STANDARD").apply();
                    currentRule.app_level_protection = "STANDARD";
                    overallRuleChanged = true;
                    break;
                case 2:
                    settings.edit().putString("APP_PROTECTION_LEVEL_" + applicationInfo.uid, "NO").apply();
                    currentRule.app_level_protection = "NO";
                    overallRuleChanged = true;
                    break;
                case 3:
                    // Returning false here does not clear earlier changes for the app, since the
                    // caller ORs it in.
                    overallRuleChanged = false;
                    break;
                default:
                    break;
            }
        }
        return overallRuleChanged;
    }

    /**
     * Like the preserving variant but also overwrites CUSTOM, and after the switch deletes
     * USER_UPDATED_RULE_<uid> and RECENT_APP_LEVEL_PROTECTION<uid> using the Rule's own uid. The
     * second key has no underscore: for uid 10080 it is RECENT_APP_LEVEL_PROTECTION10080. Both
     * removals happen whenever applicationInfo is non-null, even for ordinal 3.
     */
    private boolean applyProtectionLevelRuleForPackageDiscardingUserChanges(final SharedPreferences settings, final AppProfileRule pendingRule, boolean overallRuleChanged, final ApplicationInfo applicationInfo, final Rule currentRule) {
        ProtectionLevel appProtectionLevelToApply = pendingRule.getProtectionLevel();
        if (applicationInfo != null) {
            switch (appProtectionLevelToApply.ordinal()) {
                case 0:
                    settings.edit().putString("APP_PROTECTION_LEVEL_" + applicationInfo.uid, "ADVANCED").apply();
                    currentRule.app_level_protection = "ADVANCED";
                    overallRuleChanged = true;
                    break;
                case 1:
                    settings.edit().putString("APP_PROTECTION_LEVEL_" + applicationInfo.uid, "STANDARD").apply();
                    currentRule.app_level_protection = "STANDARD";
                    overallRuleChanged = true;
                    break;
                case 2:
                    settings.edit().putString("APP_PROTECTION_LEVEL_" + applicationInfo.uid, "NO").apply();
                    currentRule.app_level_protection = "NO";
                    overallRuleChanged = true;
                    break;
                case 3:
                    overallRuleChanged = false;
                    break;
                default:
                    break;
            }
            settings.edit().remove("USER_UPDATED_RULE_" + currentRule.info.applicationInfo.uid).apply();
            settings.edit().remove("RECENT_APP_LEVEL_PROTECTION" + currentRule.info.applicationInfo.uid).apply();
        }
        return overallRuleChanged;
    }

    /**
     * Sets or clears APP_BLOCK_INTERNET_<uid> from the profile and copies the verdict onto the
     * Rule's block_internet, wifi_blocked and other_blocked, which updateRule then writes out. VIP
     * mode or a user_wifi or user_other key for the package returns false with nothing written; NA
     * or a null applicationInfo returns the incoming flag.
     */
    private boolean applyBlockInternetRuleForPackagePreservingUserChanges(final SharedPreferences settings, final SharedPreferences preferences_wifi, final SharedPreferences preferences_other, final AppProfileRule pendingRule, boolean overallRuleChanged, final ApplicationInfo applicationInfo, final Rule currentRule, UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity) {
        if (UserGlobalWhiteListSettingStatus.VIP.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
            // If the user has chosen VIP mode, everything else defers to it
            return false;
        }
        if (preferences_wifi.contains(pendingRule.getPackageName()) || preferences_other.contains(pendingRule.getPackageName())) {
            // The application already has user-based internet blocking settings, so the user wins each and every single time
            return false;
        }
        BlockInternet blockInternet = pendingRule.getBlockInternet();
        if (!BlockInternet.NA.equals(blockInternet)) {
            final boolean blockInternetRule = (BlockInternet.YES.equals(blockInternet));
            if (applicationInfo != null) {
                // YES stores true; any other non-NA value removes the key rather than storing
                // false, so an absent key means not blocked.
                if (blockInternetRule) {
                    settings.edit().putBoolean("APP_BLOCK_INTERNET_" + applicationInfo.uid, blockInternetRule).apply();
                } else {
                    settings.edit().remove("APP_BLOCK_INTERNET_" + applicationInfo.uid).apply();
                }
                overallRuleChanged = true;
                currentRule.block_internet = blockInternetRule;
                currentRule.wifi_blocked = blockInternetRule;
                currentRule.other_blocked = blockInternetRule;
            }
        }
        return overallRuleChanged;
    }

    /**
     * Same writes as the preserving variant with no VIP or user-key test; it also deletes the
     * package's user_wifi and user_other keys, ending the user's claim on internet blocking for
     * later preserving runs.
     */
    private boolean applyBlockInternetRuleForPackageDiscardUserChanges(final SharedPreferences settings, final SharedPreferences preferences_wifi, final SharedPreferences preferences_other, final AppProfileRule pendingRule, boolean overallRuleChanged, final ApplicationInfo applicationInfo, final Rule currentRule, List<Rule> arrRules) {
        BlockInternet blockInternet = pendingRule.getBlockInternet();
        if (!BlockInternet.NA.equals(blockInternet)) {
            final boolean blockInternetRule = (BlockInternet.YES.equals(blockInternet));
            if (applicationInfo != null) {
                if (blockInternetRule) {
                    settings.edit().putBoolean("APP_BLOCK_INTERNET_" + applicationInfo.uid, blockInternetRule).apply();
                } else {
                    settings.edit().remove("APP_BLOCK_INTERNET_" + applicationInfo.uid).apply();
                }
                preferences_wifi.edit().remove(pendingRule.getPackageName()).apply();
                preferences_other.edit().remove(pendingRule.getPackageName()).apply();
                overallRuleChanged = true;
                currentRule.block_internet = blockInternetRule;
                currentRule.wifi_blocked = blockInternetRule;
                currentRule.other_blocked = blockInternetRule;
            }
        }
        return overallRuleChanged;
    }

    /**
     * Does nothing when rulesChanged is false. Otherwise posts a progress event naming the package
     * and marks the row InEffect under the given match type, with updatedBy System and the current
     * time, so New-only queries skip it afterwards.
     */
    private void updateAppProfileMetadata(Dao<AppProfileRule, Integer> appProfileRuleDao, AppProfileRule appProfileRule, boolean rulesChanged, ProfileRuleAppliedUnder profileRuleAppliedUnder) throws SQLException {
        if (rulesChanged) {
            if (TextUtils.isEmpty(appProfileRule.getVersionName())) {
                EventBus.getDefault().post(new AppProfileServiceProfileProcessedEvent("nextProfilePackageBeingProcessed", "Applying profile for package\n" + appProfileRule.getPackageName()));
            } else {
                EventBus.getDefault().post(new AppProfileServiceProfileProcessedEvent("nextProfilePackageBeingProcessed", "Applying profile for package\n" + appProfileRule.getPackageName()));
            }
            appProfileRule.setProfileRuleStatus(ProfileRuleStatus.InEffect);
            appProfileRule.setProfileRuleAppliedUnder(profileRuleAppliedUnder);
            appProfileRule.setUpdatedDate(Calendar.getInstance().getTime());
            appProfileRule.setUpdatedBy(ProfileUser.System);
            appProfileRuleDao.update(appProfileRule);
        }
    }

    /**
     * Drops any user_system override for the package, then, if a package-wide profile row exists
     * in any status, writes the applied category from markAsSystem to the AppByOsCategory row,
     * creating it when missing, marked DISCARDABLE and last modified by System. Without a profile
     * row only the override removal happens.
     */
    private void applySystemAppMonitoringRuleDiscardingUserChanges(Context context, String packageName, boolean markAsSystem) {
        final SharedPreferences preferences_system = context.getSharedPreferences("user_system", MODE_PRIVATE);
        preferences_system.edit().remove(packageName).apply();
        try {
            AppProfileRule appProfileRule = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao().queryBuilder()
                    .where()
                    .eq("package_name", packageName)
                    .and().isNull("version_name")
                    .queryForFirst();
            if (appProfileRule == null) {
                return;
            }
            Dao<AppByOsCategory, Integer> appByOsCategoryDao = AppProfileDatabaseHelper.getHelper(context).getAppByOsUserCategoryDao();
            AppByOsCategory appByOsCategory = appByOsCategoryDao.queryBuilder()
                    .where()
                    .eq("package_name", packageName)
                    .queryForFirst();
            if (appByOsCategory != null) {
                appByOsCategory.setPreserveIndicator(PreserveIndicator.DISCARDABLE);
                appByOsCategory.setAppliedCategory(markAsSystem ? AppCategory.System : AppCategory.Non_System);
                appByOsCategory.setUpdatedDate(Calendar.getInstance().getTime());
                appByOsCategory.setLastModifier(ProfileUser.System);
                appByOsCategory.setUpdatedBy(ProfileUser.System);
                appByOsCategory.setLastOperationSource(LastOperationSource.RunAppProfile);
                appByOsCategoryDao.update(appByOsCategory);
            } else {
                // No category stored for this package yet
                AppByOsCategory appByOsCategoryCreate = new AppByOsCategory();
                appByOsCategoryCreate.setPackageName(packageName);
                appByOsCategoryCreate.setPreserveIndicator(PreserveIndicator.DISCARDABLE);
                appByOsCategoryCreate.setLastModifier(ProfileUser.System);
                appByOsCategoryCreate.setCreatedBy(ProfileUser.System);
                appByOsCategoryCreate.setCreatedDate(Calendar.getInstance().getTime());
                // A new row records what the device reports: Not_Installed when SentinelUtils says
                // the package is absent, otherwise System or Non_System from
                // SentinelUtils.isSystem. The applied category is stored separately from this.
                boolean targetPackageHasCategory = SentinelUtils.isPackageInstalled(packageName, context);
                boolean targetPackageIsSystem = SentinelUtils.isSystem(packageName, context);
                if (!targetPackageHasCategory) {
                    appByOsCategoryCreate.setSystemCategory(AppCategory.Not_Installed);
                } else {
                    appByOsCategoryCreate.setSystemCategory(targetPackageIsSystem ? AppCategory.System : AppCategory.Non_System);
                }
                appByOsCategoryCreate.setAppliedCategory(markAsSystem ? AppCategory.System : AppCategory.Non_System);
                appByOsCategoryCreate.setLastOperationSource(LastOperationSource.RunAppProfile);
                appByOsCategoryDao.create(appByOsCategoryCreate);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the applied category only where the user has not claimed the row, returning true when
     * a row was created or updated. No profile row, a category row last modified by anyone other
     * than System, or a SQLException all return false. A user_system key, when present, decides
     * the category instead of markAsSystem.
     */
    private boolean applySystemAppMonitoringRulePreservingUserChanges(Context context, String packageName, boolean markAsSystem) {
        try {
            final SharedPreferences preferences_system = context.getSharedPreferences("user_system", MODE_PRIVATE);
            // Presence of the key marks a user override; its boolean value is read only when the
            // category is chosen.
            final boolean userOverride = preferences_system.contains(packageName);
            AppProfileRule appProfileRule = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao().queryBuilder()
                    .where()
                    .eq("package_name", packageName)
                    .and().isNull("version_name")
                    .queryForFirst();
            if (appProfileRule == null) {
                return false;
            }
            Dao<AppByOsCategory, Integer> appByOsCategoryDao = AppProfileDatabaseHelper.getHelper(context).getAppByOsUserCategoryDao();
            AppByOsCategory appByOsCategory = appByOsCategoryDao.queryBuilder()
                    .where()
                    .eq("package_name", packageName)
                    .queryForFirst();
            if (appByOsCategory == null) {
                // No category stored for this package yet
                AppByOsCategory appByOsCategoryCreate = new AppByOsCategory();
                appByOsCategoryCreate.setPackageName(packageName);
                appByOsCategoryCreate.setPreserveIndicator(PreserveIndicator.DISCARDABLE);
                appByOsCategoryCreate.setLastModifier(ProfileUser.System);
                appByOsCategoryCreate.setCreatedBy(ProfileUser.System);
                appByOsCategoryCreate.setCreatedDate(Calendar.getInstance().getTime());
                boolean targetPackageHasCategory = SentinelUtils.isPackageInstalled(packageName, context);
                boolean targetPackageIsSystem = SentinelUtils.isSystem(packageName, context);
                if (!targetPackageHasCategory) {
                    appByOsCategoryCreate.setSystemCategory(AppCategory.Not_Installed);
                } else {
                    appByOsCategoryCreate.setSystemCategory(targetPackageIsSystem ? AppCategory.System : AppCategory.Non_System);
                }
                if (userOverride) {
                    // The stored value maps inversely: true gives Non_System and false gives
                    // System.
                    final boolean userOverrideAsSystem = preferences_system.getBoolean(packageName, false);
                    appByOsCategoryCreate.setAppliedCategory(userOverrideAsSystem ? AppCategory.Non_System : AppCategory.System);
                } else {
                    appByOsCategoryCreate.setAppliedCategory(markAsSystem ? AppCategory.System : AppCategory.Non_System);
                }
                appByOsCategoryCreate.setLastOperationSource(LastOperationSource.RunAppProfile);
                appByOsCategoryDao.create(appByOsCategoryCreate);
                return true;
            } else {
                // lastModifier is not changed on this update, so a System-owned row stays
                // updatable on later runs even after a user override was applied. For example,
                // lastModifier System with user_system holding false for the package writes System
                // and updatedBy User. greenLightApp sets lastModifier to User, after which this
                // method leaves the row alone.
                if (ProfileUser.System.equals(appByOsCategory.getLastModifier())) {
                    // This rule was set by a System profile; a temporary user override still takes precedence
                    if (userOverride) {
                        final boolean userOverrideAsSystem = preferences_system.getBoolean(packageName, false);
                        appByOsCategory.setAppliedCategory(userOverrideAsSystem ? AppCategory.Non_System : AppCategory.System);
                        appByOsCategory.setUpdatedBy(ProfileUser.User);
                    } else {
                        appByOsCategory.setAppliedCategory(markAsSystem ? AppCategory.System : AppCategory.Non_System);
                        appByOsCategory.setUpdatedBy(ProfileUser.System);
                    }
                    appByOsCategory.setUpdatedDate(Calendar.getInstance().getTime());
                    appByOsCategory.setLastOperationSource(LastOperationSource.RunAppProfile);
                    appByOsCategoryDao.update(appByOsCategory);
                    return true;
                } else {
                    // This rule was set by the user, so it wins each and
                    // every single solitary time
                    return false;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Persists one Rule to the firewall preference files and cascades its settings to related
     * packages. Each boolean is stored only when it differs from its default and removed
     * otherwise; apply and notify are removed when true and stored only as false. For wifi_blocked
     * true against wifi_default false, the wifi file gets the package set to true; equal values
     * remove the key.
     */
    private void updateRule(Context context, Rule rule, boolean remove, List<Rule> listAllRule) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // These wifi and other files are separate from the user_wifi and user_other files that the
        // block-internet methods read.
        SharedPreferences preferences_wifi = context.getSharedPreferences("wifi", MODE_PRIVATE);
        SharedPreferences preferences_other = context.getSharedPreferences("other", MODE_PRIVATE);
        SharedPreferences preferences_apply = context.getSharedPreferences("apply", MODE_PRIVATE);
        SharedPreferences preferences_screen_wifi = context.getSharedPreferences("screen_wifi", MODE_PRIVATE);
        SharedPreferences preferences_screen_other = context.getSharedPreferences("screen_other", MODE_PRIVATE);
        SharedPreferences preferences_roaming = context.getSharedPreferences("roaming", MODE_PRIVATE);
        SharedPreferences preferences_notify = context.getSharedPreferences("notify", MODE_PRIVATE);
        if (rule.wifi_blocked == rule.wifi_default) {
            preferences_wifi.edit().remove(rule.info.packageName).apply();
        } else {
            preferences_wifi.edit().putBoolean(rule.info.packageName, rule.wifi_blocked).apply();
        }
        if (rule.other_blocked == rule.other_default) {
            preferences_other.edit().remove(rule.info.packageName).apply();
        } else {
            preferences_other.edit().putBoolean(rule.info.packageName, rule.other_blocked).apply();
        }
        if (rule.apply) {
            preferences_apply.edit().remove(rule.info.packageName).apply();
        } else {
            preferences_apply.edit().putBoolean(rule.info.packageName, rule.apply).apply();
        }
        if (rule.screen_wifi == rule.screen_wifi_default) {
            preferences_screen_wifi.edit().remove(rule.info.packageName).apply();
        } else {
            preferences_screen_wifi.edit().putBoolean(rule.info.packageName, rule.screen_wifi).apply();
        }
        if (rule.screen_other == rule.screen_other_default) {
            preferences_screen_other.edit().remove(rule.info.packageName).apply();
        } else {
            preferences_screen_other.edit().putBoolean(rule.info.packageName, rule.screen_other).apply();
        }
        if (rule.roaming == rule.roaming_default) {
            preferences_roaming.edit().remove(rule.info.packageName).apply();
        } else {
            preferences_roaming.edit().putBoolean(rule.info.packageName, rule.roaming).apply();
        }
        if (rule.notify) {
            preferences_notify.edit().remove(rule.info.packageName).apply();
        } else {
            preferences_notify.edit().putBoolean(rule.info.packageName, rule.notify).apply();
        }

        // A null level falls back to the Rule's app_level_protection_default before being written
        // to APP_PROTECTION_LEVEL_<uid>.
        if (rule.app_level_protection == null) {
            rule.app_level_protection = rule.app_level_protection_default;
        }
        preferences.edit().putString("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid, rule.app_level_protection).apply();

        rule.updateChanged(context);

        // Every rule whose package appears in rule.related receives the same seven network and
        // notify fields; the protection level, block_internet and whiteListed are not copied.
        List<Rule> listModified = new ArrayList<>();
        for (String pkg : rule.related) {
            for (Rule apprule : listAllRule) {
                if (apprule.info.packageName.equals(pkg)) {
                    apprule.wifi_blocked = rule.wifi_blocked;
                    apprule.other_blocked = rule.other_blocked;
                    apprule.apply = rule.apply;
                    apprule.screen_wifi = rule.screen_wifi;
                    apprule.screen_other = rule.screen_other;
                    apprule.roaming = rule.roaming;
                    apprule.notify = rule.notify;
                    listModified.add(apprule);
                }
            }
        }
        // At the top level the list is copied so the caller's arrRules keeps all its entries. The
        // rule and the related ones just changed are then removed from the working list before
        // recursing, so each nested call sees a shorter list and cannot reach a package already
        // handled, which ends the recursion. Nested calls pass remove as false and share that one
        // working list.
        if (remove) {
            listAllRule = new ArrayList<>(listAllRule);
        }
        listAllRule.remove(rule);
        for (Rule apprule : listModified) {
            listAllRule.remove(apprule);
        }
        for (Rule apprule : listModified) {
            updateRule(context, apprule, false, listAllRule);
        }

        // Only the top-level call cancels the notification whose id is the app's uid.
        if (remove) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(rule.info.applicationInfo.uid);
        }
    }

    /**
     * Linear search returning the first Rule for the package, or null when none matches;
     * TextUtils.equals tolerates null names on either side.
     */
    private Rule findRuleForApp(String packageName, List<Rule> appsList) {
        for (Rule app : appsList) {
            if (TextUtils.equals(packageName, app.info.packageName)) {
                return app;
            }
        }
        return null;
    }

    /**
     * Records the user's system or non-system choice for a package: any user_system override is
     * dropped, and the AppByOsCategory row is set or created with lastModifier User, PERMANENT and
     * WhitelistApp as source. A row owned this way is skipped by the preserving monitor method
     * from then on, while the discarding one resets it to DISCARDABLE and System.
     */
    private void greenLightApp(Context context, String packageName, boolean markAsSystem) {
        final SharedPreferences preferences_system = context.getSharedPreferences("user_system", MODE_PRIVATE);
        preferences_system.edit().remove(packageName).apply();
        try {
            Dao<AppByOsCategory, Integer> appByOsCategoryDao = AppProfileDatabaseHelper.getHelper(context).getAppByOsUserCategoryDao();
            AppByOsCategory appByOsCategory = appByOsCategoryDao.queryBuilder()
                    .where()
                    .eq("package_name", packageName)
                    .queryForFirst();
            if (appByOsCategory != null) {
                appByOsCategory.setAppliedCategory(markAsSystem ? AppCategory.System : AppCategory.Non_System);
                appByOsCategory.setUpdatedDate(Calendar.getInstance().getTime());
                appByOsCategory.setLastModifier(ProfileUser.User);
                appByOsCategory.setUpdatedBy(ProfileUser.User);
                appByOsCategory.setLastOperationSource(LastOperationSource.WhitelistApp);
                appByOsCategory.setPreserveIndicator(PreserveIndicator.PERMANENT);
                appByOsCategoryDao.update(appByOsCategory);
            } else {
                // No category stored for this package yet
                AppByOsCategory appByOsCategoryCreate = new AppByOsCategory();
                appByOsCategoryCreate.setPackageName(packageName);
                appByOsCategoryCreate.setPreserveIndicator(PreserveIndicator.PERMANENT);
                appByOsCategoryCreate.setLastModifier(ProfileUser.User);
                appByOsCategoryCreate.setCreatedBy(ProfileUser.User);
                appByOsCategoryCreate.setCreatedDate(Calendar.getInstance().getTime());
                boolean targetPackageHasCategory = SentinelUtils.isPackageInstalled(packageName, context);
                boolean targetPackageIsSystem = SentinelUtils.isSystem(packageName, context);
                if (!targetPackageHasCategory) {
                    appByOsCategoryCreate.setSystemCategory(AppCategory.Not_Installed);
                } else {
                    appByOsCategoryCreate.setSystemCategory(targetPackageIsSystem ? AppCategory.System : AppCategory.Non_System);
                }
                appByOsCategoryCreate.setAppliedCategory(markAsSystem ? AppCategory.System : AppCategory.Non_System);
                appByOsCategoryCreate.setLastOperationSource(LastOperationSource.WhitelistApp);
                appByOsCategoryDao.create(appByOsCategoryCreate);

            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes all internet blocking: blockerEnabled is switched on when enableBlocker is set,
     * GLOBAL_BLOCK_INTERNET ends false, every key in the wifi, other, screen_wifi and screen_other
     * files is removed, and APP_BLOCK_INTERNET_<uid> is removed for each app from Rule.getRules.
     * BlockerService is reloaded at the end so the cleared state takes effect.
     */
    private void turnOffBlockAllInternet(Context context, SharedPreferences settings, boolean enableBlocker) {
        if (enableBlocker) {
            if (!settings.getBoolean("blockerEnabled", false)) {
                settings.edit().putBoolean("blockerEnabled", true).apply();
            }
        }

        // Reset global
        settings.edit().remove("GLOBAL_BLOCK_INTERNET").apply();
        settings.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();

        // Reset wifi, not connected
        SharedPreferences prefs_wifi = context.getSharedPreferences("wifi", MODE_PRIVATE);
        // Each key found is removed with its own edit and apply.
        for (Map.Entry<String, ?> entry : prefs_wifi.getAll().entrySet()) {
            prefs_wifi.edit().remove(entry.getKey()).apply();
        }

        // Reset other, not connected
        SharedPreferences prefs_other = context.getSharedPreferences("other", MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs_other.getAll().entrySet()) {
            prefs_other.edit().remove(entry.getKey()).apply();
        }

        // Reset wifi, screen on / off
        SharedPreferences prefs_screen_wifi = context.getSharedPreferences("screen_wifi", MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs_screen_wifi.getAll().entrySet()) {
            prefs_screen_wifi.edit().remove(entry.getKey()).apply();
        }

        // Reset other, screen on / off
        SharedPreferences prefs_screen_other = context.getSharedPreferences("screen_other", MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs_screen_other.getAll().entrySet()) {
            prefs_screen_other.edit().remove(entry.getKey()).apply();
        }

        // Reset modified apps
        List<Rule> arrRules = Rule.getRules(true, context, false);
        // Per-app keys are cleared by uid, so apps sharing a uid share one key and one removal.
        for (int i = 0; i < arrRules.size(); i++) {
            settings.edit().remove("APP_BLOCK_INTERNET_" + arrRules.get(i).info.applicationInfo.uid).apply();
        }

        BlockerService.reload("blocking rules changed", context, FirewallJobIntentService.class.getSimpleName() + " 161");
    }

    /**
     * Inserts a System-created BLACKLISTED_BY_APP row without checking for an existing one, so
     * callers look the package up first. A SQLException is printed and not rethrown, so callers
     * still set whiteListed and report a change.
     */
    public static void createBlackListUserPreference(Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao, String packageName) {
        try {
            UserDataSaverPreferencesEntity entity = new UserDataSaverPreferencesEntity();
            entity.setCreatedBy(ProfileUser.System);
            entity.setCreatedDate(Calendar.getInstance().getTime());
            entity.setPackageName(packageName);
            entity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.BLACKLISTED_BY_APP);
            userDataSaverPreferencesEntityDao.create(entity);
        } catch (SQLException adbException) {
            adbException.printStackTrace();
        }
    }

    /**
     * Inserts a System-created WHITELISTED_BY_APP row; as with the blacklist insert there is no
     * existing-row check, and errors are printed, not rethrown.
     */
    public static void createWhiteListUserPreference(Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao, String packageName) {
        try {
            UserDataSaverPreferencesEntity entity = new UserDataSaverPreferencesEntity();
            entity.setCreatedBy(ProfileUser.System);
            entity.setCreatedDate(Calendar.getInstance().getTime());
            entity.setPackageName(packageName);
            entity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.WHITELISTED_BY_APP);
            userDataSaverPreferencesEntityDao.create(entity);
        } catch (SQLException adbException) {
            adbException.printStackTrace();
        }
    }

    /**
     * Sets the row to BLACKLISTED_BY_APP and stamps updatedBy System. A row whose only user mark
     * was updatedBy thereby stops counting as user-owned for isOwnedByUser; a user-created row
     * still counts.
     */
    public static void updateBlackListUserPreference(Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao, UserDataSaverPreferencesEntity userDataSaverPreferencesEntity) {
        try {
            userDataSaverPreferencesEntity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.BLACKLISTED_BY_APP);
            userDataSaverPreferencesEntity.setUpdatedBy(ProfileUser.System);
            userDataSaverPreferencesEntity.setUpdatedDate(Calendar.getInstance().getTime());
            userDataSaverPreferencesEntityDao.update(userDataSaverPreferencesEntity);
        } catch (SQLException adbException) {
            adbException.printStackTrace();
        }
    }

    /**
     * A data saver row that the user created or changed; the preserving passes leave it alone.
     */
    private static boolean isOwnedByUser(UserDataSaverPreferencesEntity userDataSaverPreferencesEntity) {
        // Either stamp is enough: a row created by System but last updated by User counts, as does
        // one created by User and later updated by System.
        return ProfileUser.User.equals(userDataSaverPreferencesEntity.getCreatedBy()) || ProfileUser.User.equals(userDataSaverPreferencesEntity.getUpdatedBy());
    }

    /**
     * Sets the row to whitelisted and stamps the time, leaving updatedBy as it was. A row last
     * updated by the user therefore stays user-owned for isOwnedByUser.
     */
    public static void updateWhiteListUserPreference(Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao, UserDataSaverPreferencesEntity userDataSaverPreferencesEntity) {
        // A SQLException is printed and swallowed, so the caller's change flag does not depend on
        // this write succeeding.
        try {
            userDataSaverPreferencesEntity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.WHITELISTED_BY_APP);
            userDataSaverPreferencesEntity.setUpdatedDate(Calendar.getInstance().getTime());
            userDataSaverPreferencesEntityDao.update(userDataSaverPreferencesEntity);
        } catch (SQLException adbException) {
            adbException.printStackTrace();
        }
    }
}
