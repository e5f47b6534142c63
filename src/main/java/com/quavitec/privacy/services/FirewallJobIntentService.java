/*
 * Runs firewall and data saver mode changes as queued background work. Each intent carries a
 * "command" label that onHandleWork maps to a FirewallWorkerCommand and dispatches through one
 * switch. The handlers share state through the default SharedPreferences (blockerEnabled,
 * GLOBAL_BLOCK_INTERNET, MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM, manage_system, the per-app
 * APP_BLOCK_INTERNET_<uid> flags and the saved previous states), through the "wifi", "other",
 * "screen_wifi" and "screen_other" rule files, and through the first global data saver settings
 * row in the ORMLite database. Private helpers rewrite these stores and then reload or stop
 * BlockerService, and most commands post EventBus events so open screens refresh. Follow-up work
 * is handed to AppProfileJobIntentService as separate jobs, or queued again on this service.
 */
package com.quavitec.privacy.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.MyJobIntentService;
import androidx.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.enums.datasaver.LastBlockInternetState;
import com.quavitec.privacy.enums.datasaver.LastMarkAllSystemAppsState;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.datasaver.WhiteListRuleType;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.events.FirewallJobServiceToSystemAppsFragmentEvent;
import com.quavitec.privacy.events.FirewallServiceToUIControllersEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.SystemAppsHelper;
import com.quavitec.privacy.helpers.resource.WhiteListHelper;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Worker for firewall commands; all of its real work happens in onHandleWork, one queued intent at
 * a time.
 */
public class FirewallJobIntentService extends MyJobIntentService {
    public static final String TAG = "Firewall.Worker";

    /**
     * Queues an intent for onHandleWork under the fixed job id 1011. JobIntentService expects the
     * same id every time for the same service class, so this id should not be changed per call.
     * The intent must carry a "command" string extra, or the work is dropped on arrival.
     */
    public static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, FirewallJobIntentService.class, 1011, work);
    }

    //applies the user's custom block internet rules
    //for each app, the user's own wifi and other selections decide APP_BLOCK_INTERNET_<uid>
    //and the access rules in the "wifi", "other", "screen_wifi" and "screen_other" preferences
    private void applyCustomBlockInternetRules(Context context, SharedPreferences prefSecure, boolean mustNotClearBlockerRulesCache){
        // When the flag is true, the blocker is switched on here if it is not already; when false,
        // blockerEnabled is left as it is.
        if (mustNotClearBlockerRulesCache){
            if (!prefSecure.getBoolean("blockerEnabled", false)) {
                prefSecure.edit().putBoolean("blockerEnabled", true).apply();
            }
        }

        //the user's own selections
        final SharedPreferences pref_wifi = context.getSharedPreferences("user_wifi", MODE_PRIVATE);
        final SharedPreferences pref_other = context.getSharedPreferences("user_other", MODE_PRIVATE);

        //the access rules used by the blocker
        final SharedPreferences wifi = context.getSharedPreferences("wifi", MODE_PRIVATE);
        final SharedPreferences other = context.getSharedPreferences("other", MODE_PRIVATE);

        //the screen off access rules
        final SharedPreferences screen_wifi = context.getSharedPreferences("screen_wifi", MODE_PRIVATE);
        final SharedPreferences screen_other = context.getSharedPreferences("screen_other", MODE_PRIVATE);

        // Each returned rule supplies a package name for the rule files, an app uid for the
        // APP_BLOCK_INTERNET_ key, and the wifi_default and other_default fallbacks.
        List<Rule> listAll = Rule.getRules(false, context, false);
        for (int i = 0, l = listAll.size(); i < l; i++) {
            Rule rule = listAll.get(i);
            boolean wifiExists = pref_wifi.contains(rule.info.packageName);
            boolean otherExists = pref_other.contains(rule.info.packageName);

            // A value only counts when the user file holds the package, so a missing key reads as
            // false rather than as the rule default. Example: wifi stored true and no "other" key
            // gives wifiVal true, otherVal false, and the app's flag below is written false.
            boolean wifiVal = wifiExists && pref_wifi.getBoolean(rule.info.packageName, rule.wifi_default);
            boolean otherVal = otherExists && pref_other.getBoolean(rule.info.packageName, rule.other_default);

            //user selection decides whether APP_BLOCK_INTERNET_<uid> is true or false
            if (otherExists || wifiExists){
                // Only a stored true for both networks keeps the app blocked. One stored false, or
                // one selection missing while the other exists, writes false.
                if (wifiVal && otherVal){
                    //both wifi and other are selected
                    prefSecure.edit().putBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, true).apply();
                }
                else {
                    prefSecure.edit().putBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, false).apply();
                }
            }
            else {
                //no user selection exists, default to blocked
                prefSecure.edit().putBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, true).apply();
            }

            // A stored user choice is mirrored into the blocker files. True writes wifi true and
            // screen_wifi false. False removes both keys, so the blocker falls back to its own
            // default for that package.
            if (wifiExists){
                if (pref_wifi.getBoolean(rule.info.packageName, rule.wifi_default)){
                    wifi.edit().putBoolean(rule.info.packageName, true).apply();
                    screen_wifi.edit().putBoolean(rule.info.packageName, false).apply();
                }
                else {
                    //reset to the state before block internet was applied
                    wifi.edit().remove(rule.info.packageName).apply();
                    screen_wifi.edit().remove(rule.info.packageName).apply();
                }
            }
            else {
                //no user selection exists, block it
                if (!wifi.getBoolean(rule.info.packageName, rule.wifi_default)){
                    wifi.edit().putBoolean(rule.info.packageName, true).apply();
                    screen_wifi.edit().putBoolean(rule.info.packageName, false).apply();
                }
            }

            // Same handling as the wifi block above, applied to the "other" and "screen_other"
            // files.
            if (otherExists){
                if (pref_other.getBoolean(rule.info.packageName, rule.other_default)){
                    other.edit().putBoolean(rule.info.packageName, true).apply();
                    screen_other.edit().putBoolean(rule.info.packageName, false).apply();
                }
                else {
                    //reset to the state before block internet was applied
                    other.edit().remove(rule.info.packageName).apply();
                    screen_other.edit().remove(rule.info.packageName).apply();
                }
            }
            else {
                //no user selection exists, block it
                if (!other.getBoolean(rule.info.packageName, rule.other_default)){
                    other.edit().putBoolean(rule.info.packageName, true).apply();
                    screen_other.edit().putBoolean(rule.info.packageName, false).apply();
                }
            }

        }

        //As block internet rules changed, we also want to clear the blocker rules cache as otherwise the block internet toggling will get confused
        Rule.clearCache(context);
    }

    //clears the global block, all wifi/other access rules and every per-app block internet flag, then reloads the blocker
    private void turnOffBlockAllInternet(Context context, SharedPreferences prefSecure, boolean mustNotClearBlockerRulesCache){
        // Same optional blocker switch-on as in applyCustomBlockInternetRules; a true flag also
        // ensures blockerEnabled is true before the block is lifted.
        if (mustNotClearBlockerRulesCache){
            if (!prefSecure.getBoolean("blockerEnabled", false)) {
                prefSecure.edit().putBoolean("blockerEnabled", true).apply();
            }
        }

        // The key is removed and then written as false, so afterwards GLOBAL_BLOCK_INTERNET reads
        // false, not absent.
        prefSecure.edit().remove("GLOBAL_BLOCK_INTERNET").apply();
        prefSecure.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();

        final SharedPreferences wifi = context.getSharedPreferences("wifi", MODE_PRIVATE);
        // Every key in the four rule files is removed one by one, so any per-app wifi and other
        // rules, including user-set ones, are gone afterwards. Each removal is applied
        // asynchronously on its own editor.
        for (Map.Entry<String, ?> entry : wifi.getAll().entrySet()){
            wifi.edit().remove(entry.getKey()).apply();
        }

        final SharedPreferences other = context.getSharedPreferences("other", MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : other.getAll().entrySet()){
            other.edit().remove(entry.getKey()).apply();
        }

        final SharedPreferences screen_wifi = context.getSharedPreferences("screen_wifi", MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : screen_wifi.getAll().entrySet()){
            screen_wifi.edit().remove(entry.getKey()).apply();
        }

        final SharedPreferences screen_other = context.getSharedPreferences("screen_other", MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : screen_other.getAll().entrySet()){
            screen_other.edit().remove(entry.getKey()).apply();
        }

        //here we remove all our individual app based blocks for our APP_BLOCK_INTERNET
        List<Rule> listAll = Rule.getRules(true, context, false);
        for (int i = 0, l = listAll.size(); i<l; i++){

            Rule rule = listAll.get(i);

            prefSecure.edit().remove("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid).apply();

        }

        // The reload runs last so the blocker starts from the emptied files and removed flags.
        // This method does not call Rule.clearCache itself; callers that need it do so.
        BlockerService.reload("blocking rules changed", context, FirewallJobIntentService.class.getSimpleName() + " 161");
    }

    private void turnOnBlockAllInternet(Context context, SharedPreferences prefSecure){
        // Unlike the two helpers above, this one always turns the blocker on.
        if (!prefSecure.getBoolean("blockerEnabled", false)) {
            prefSecure.edit().putBoolean("blockerEnabled", true).apply();
        }

        // Every returned app gets its APP_BLOCK_INTERNET_<uid> flag set to true before the global
        // flag is raised, and the reload comes last, after both writes.
        List<Rule> listAll = Rule.getRules(false, context, true);
        for (int i = 0, l = listAll.size(); i<l; i++){
            Rule rule = listAll.get(i);

            prefSecure.edit()
                    .putBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, true)
                    .apply();
        }

        prefSecure.edit().putBoolean("GLOBAL_BLOCK_INTERNET", true).apply();

        BlockerService.reload("blocking rules changed", context, FirewallJobIntentService.class.getSimpleName() + " 124");
    }

    private void turnOnBlockAllInternetExcludingVipApps(Context context, SharedPreferences prefGlobal){
        // The blocker is enabled first, as in turnOnBlockAllInternet.
        if (!prefGlobal.getBoolean("blockerEnabled", false)) {
            prefGlobal.edit().putBoolean("blockerEnabled", true).apply();
        }

        List<Rule> listAll = Rule.getRules(false, context, true);
        for (int i = 0, l = listAll.size(); i<l; i++){
            Rule rule = listAll.get(i);

            // Apps with vip_selected lose their block flag (removed, not set to false); all others
            // are blocked. Example: three apps with one VIP leave two flags true and one key
            // absent.
            if (rule.vip_selected) {
                prefGlobal.edit()
                        .remove("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid)
                        .apply();
            }
            else {
                prefGlobal.edit()
                        .putBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, true)
                        .apply();
            }
        }

        // The global flag ends up false, so in this mode blocking rests only on the per-app flags
        // written above.
        prefGlobal.edit().remove("GLOBAL_BLOCK_INTERNET").apply();
        prefGlobal.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();

        // The rules cache is cleared before the reload, so the reload comes after the per-app flag
        // changes have been made.
        Rule.clearCache(context);
        BlockerService.reload("blocking rules changed", context, FirewallJobIntentService.class.getSimpleName() + " 472");
    }

    private void turnOffFirewall(Context context){
        //disable firewall

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is removed and then written false, leaving an explicit false that the other
        // helpers read through getBoolean("blockerEnabled", false).
        pref.edit().remove("blockerEnabled").apply();
        pref.edit().putBoolean("blockerEnabled", false).apply();

        // The blocker is stopped here and stopped a second time at the end, after the notification
        // is cancelled, the protection level is recorded and the database thread is started.
        BlockerService.stop("switch off", context, BlockerService.class.getSimpleName() + " 1126");

        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancel(1100);
        // The database call runs on its own background-priority thread and is not awaited, so it
        // may finish after this method and after onHandleWork return.
        Thread thread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
            databaseHelper.setNoProtectionGlobal(false);
        });
        thread.start();
        // PROTECTION_LEVEL is stored as the string "NO" after the database thread is started.
        pref.edit().putString("PROTECTION_LEVEL", "NO").apply();
        BlockerService.stop("service off", context, "FirewallJobIntentService 357");
    }

    private void turnOffSentinel(Context context) {
        UltimatePrivacyApplication mainApplication = UltimatePrivacyApplication.getInstance();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Same remove-then-write-false pattern as for blockerEnabled, then the sentinel service is
        // force-stopped.
        pref.edit().remove("sentinelEnabled").apply();
        pref.edit().putBoolean("sentinelEnabled", false).apply();

        SentinelService.forceStopSentinelService(context,"HomeFragment 201");
    }

    /**
     * Stores MAX as the global data saver status if it isn't already.
     */
    private void enableMaxMode(Context context) {
        // Reads the first settings row and writes only when the stored status differs, so a repeat
        // call makes no update. An SQLException is printed and swallowed, and the caller carries
        // on with its preference changes either way. The three methods below follow the same steps
        // with a different status.
        try {
            Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
            UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettings = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
            if (!UserGlobalWhiteListSettingStatus.MAX.equals(userGlobalDataSaverSettings.getUserGlobalWhiteListSettingStatus())){
                userGlobalDataSaverSettings.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.MAX);
                userGlobalDataSaverSettingsEntityDao.update(userGlobalDataSaverSettings);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three flags must be true. Example: blockerEnabled true and GLOBAL_BLOCK_INTERNET true
     * but MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM false gives false, so callers treat the current state
     * as not max.
     */
    private boolean isMaxConditionsEnabled(SharedPreferences prefGlobal) {
        return prefGlobal.getBoolean("blockerEnabled", false) && prefGlobal.getBoolean("GLOBAL_BLOCK_INTERNET", false) && prefGlobal.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
    }

    /**
     * Stores ESSENTIAL as the global data saver status if it isn't already.
     */
    private void enableEssentialMode(Context context) {
        try {
            Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
            UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettings = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
            // Same read-compare-update steps as enableMaxMode, with ESSENTIAL.
            if (!UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(userGlobalDataSaverSettings.getUserGlobalWhiteListSettingStatus())){
                userGlobalDataSaverSettings.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.ESSENTIAL);
                userGlobalDataSaverSettingsEntityDao.update(userGlobalDataSaverSettings);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores OFF as the global data saver status if it isn't already.
     */
    private void enableOffMode(Context context) {
        try {
            Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
            UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettings = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
            // Same read-compare-update steps as enableMaxMode, with OFF.
            if (!UserGlobalWhiteListSettingStatus.OFF.equals(userGlobalDataSaverSettings.getUserGlobalWhiteListSettingStatus())){
                userGlobalDataSaverSettings.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.OFF);
                userGlobalDataSaverSettingsEntityDao.update(userGlobalDataSaverSettings);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores VIP as the global data saver status if it isn't already.
     */
    private void enableVipMode(Context context) {
        try {
            Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
            UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettings = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
            // Same read-compare-update steps as enableMaxMode, with VIP.
            if (!UserGlobalWhiteListSettingStatus.VIP.equals(userGlobalDataSaverSettings.getUserGlobalWhiteListSettingStatus())){
                userGlobalDataSaverSettings.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.VIP);
                userGlobalDataSaverSettingsEntityDao.update(userGlobalDataSaverSettings);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one queued command. Intents without a "command" extra, or with a label that findByLabel
     * does not recognise, change nothing. Each case writes preferences and the settings row, then
     * reloads the blocker, posts refresh events or queues follow-up jobs, in the order shown.
     */
    @Override
    public void onHandleWork(@NonNull Intent intent) {
        String commandLabel = intent.getStringExtra("command");
        if (commandLabel == null){
            return;
        }

        FirewallWorkerCommand command = FirewallWorkerCommand.findByLabel(commandLabel);

        // The application context, not the service, is passed to every helper and to every intent
        // built below.
        final Context context = getApplicationContext();
        SharedPreferences prefGlobal = PreferenceManager.getDefaultSharedPreferences(context);

        if (command != null){
            String commandStr = "##### command is ".concat(command.toString());
            switch (command) {
                // Turns off the firewall, then the sentinel, then runs the firewall shutdown a
                // second time.
                case turnOffMainControls:
                    turnOffFirewall(context);
                    turnOffSentinel(context);
                    turnOffFirewall(context);
                    break;
                case turnOffFirewall:
                    turnOffFirewall(context);
                    break;
                case turnOffSentinel:
                    turnOffSentinel(context);
                    break;
                // Three commands share this block. Only homeTabTransitionToEssentialMode stores
                // ESSENTIAL; homeTabTransitionToOffMode and undoMaxPreConditions both store OFF.
                case homeTabTransitionToOffMode:
                case undoMaxPreConditions:
                case homeTabTransitionToEssentialMode: {
                    boolean toEssentialMode = FirewallWorkerCommand.homeTabTransitionToEssentialMode.equals(command);
                    if (toEssentialMode) {
                        enableEssentialMode(context);
                    }
                    else {
                        enableOffMode(context);
                    }

                    //leaving max mode: undo its preconditions first
                    boolean mustNotClearBlockerRulesCache = false;
                    boolean maxModeEnabled = false;
                    // When all max conditions hold, they are undone first: system apps are no
                    // longer marked, manage_system is cleared and the global block is lifted.
                    // mustNotClearBlockerRulesCache then records that the block was already
                    // lifted, so the OFF branch below skips lifting it again.
                    if (isMaxConditionsEnabled(prefGlobal)){
                        maxModeEnabled = true;
                        prefGlobal.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();
                        prefGlobal.edit().putBoolean("manage_system", false).apply();
                        turnOffBlockAllInternet(context, prefGlobal, false);
                        mustNotClearBlockerRulesCache = true;
                    }

                    // Decides whether the refresh event is posted. It stays true except in the OFF
                    // branch when no marking is restored, where it takes the value of
                    // reloadBlockerService, and in the default branch.
                    boolean applyAnyChangesDirectly = true;

                    boolean reloadBlockerService = false;

                    //restore the block internet and mark all system apps states saved for off and essential modes
                    LastBlockInternetState lastBlockInternetState = LastBlockInternetState.findByLabel(prefGlobal.getString("previousBlockAllOnInOffOrEssential", LastBlockInternetState.OFF.toString()));
                    if (lastBlockInternetState == null){
                        lastBlockInternetState = LastBlockInternetState.OFF;
                    }
                    LastMarkAllSystemAppsState lastMarkAllSystemAppsState = LastMarkAllSystemAppsState.findByLabel(prefGlobal.getString("previousMarkAllSystemOnInOffOrEssential", LastMarkAllSystemAppsState.OFF.toString()));
                    if (lastMarkAllSystemAppsState == null){
                        lastMarkAllSystemAppsState = LastMarkAllSystemAppsState.OFF;
                    }

                    switch (lastBlockInternetState){
                        case ON:
                            //turn on block internet
                            turnOnBlockAllInternet(context, prefGlobal);
                            reloadBlockerService = true;
                            break;
                        case OFF:
                            // Block internet is only lifted here if the max undo above has not
                            // already done it. Profile rules are then reapplied with no override
                            // in a separate job. Example: leaving max with saved states OFF/OFF
                            // skips this, leaves reloadBlockerService false, and so posts no
                            // reload or refresh from this block; only the two max follow-up jobs
                            // are queued.
                            if (!mustNotClearBlockerRulesCache) {
                                turnOffBlockAllInternet(context, prefGlobal, false);
                                Intent reApplyProfileWithNoOverride = new Intent(context, AppProfileJobIntentService.class);
                                reApplyProfileWithNoOverride.putExtra("command", AppProfileWorkerCommand.reApplyProfileWithNoOverride.toString());
                                AppProfileJobIntentService.enqueueWork(context, reApplyProfileWithNoOverride);
                                reloadBlockerService = true;
                            }
                            // A saved ON state marks all system apps again, which is the state
                            // markAllSystemAppsAsNonSystemAndTryYieldingMax stores when max could
                            // not be completed.
                            if (LastMarkAllSystemAppsState.ON.equals(lastMarkAllSystemAppsState)){
                                prefGlobal.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", true).apply();
                                SystemAppsHelper.toggleAllSystemApps(context, true, FirewallJobIntentService.class.getSimpleName() + (toEssentialMode ? " line 315" : " line 230"));
                                reloadBlockerService = true;
                            }
                            else {
                                applyAnyChangesDirectly = reloadBlockerService;
                            }
                            break;
                        case CUSTOM: {
                            //previous block internet was in custom mode
                            applyCustomBlockInternetRules(context, prefGlobal, false);
                            Intent reApplyProfileWithNoOverride = new Intent(context, AppProfileJobIntentService.class);
                            reApplyProfileWithNoOverride.putExtra("command", AppProfileWorkerCommand.reApplyProfileWithNoOverride.toString());
                            AppProfileJobIntentService.enqueueWork(context, reApplyProfileWithNoOverride);
                            reloadBlockerService = true;
                            break;
                        }
                        default:
                            applyAnyChangesDirectly = false;
                            break;
                    }

                    if (reloadBlockerService) {
                        BlockerService.reload("rule changed", context, FirewallJobIntentService.class.getSimpleName() + " 157");
                    }
                    if (applyAnyChangesDirectly){
                        EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    }
                    // Only when max was undone above: profile rules for system apps, then for
                    // block internet by app, are queued as two separate jobs, in that order.
                    if (maxModeEnabled){
                        //reload system apps firewall lockdown permissions
                        Intent reApplyProfileRulesForSystemApps = new Intent(context, AppProfileJobIntentService.class);
                        reApplyProfileRulesForSystemApps.putExtra("command", AppProfileWorkerCommand.reApplyProfileRulesForSystemApps.toString());
                        AppProfileJobIntentService.enqueueWork(context, reApplyProfileRulesForSystemApps);
                    }

                    if (maxModeEnabled){
                        //reload block internet apps
                        Intent reApplyProfileRulesForBlockInternetByApp = new Intent(context, AppProfileJobIntentService.class);
                        reApplyProfileRulesForBlockInternetByApp.putExtra("command", AppProfileWorkerCommand.reApplyProfileRulesForBlockInternetByApp.toString());
                        AppProfileJobIntentService.enqueueWork(context, reApplyProfileRulesForBlockInternetByApp);
                    }
                    break;
                }
                case performDisableBlockAllInternetInEssentialMode: {
                    //quickly enable essential mode
                    try {
                        Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
                        UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettings = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
                        if (!UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(userGlobalDataSaverSettings.getUserGlobalWhiteListSettingStatus())){
                            userGlobalDataSaverSettings.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.ESSENTIAL);
                            userGlobalDataSaverSettingsEntityDao.update(userGlobalDataSaverSettings);
                            userGlobalDataSaverSettingsEntityDao.notifyChanges();
                        }
                    } catch (SQLException throwables) {
                        throwables.printStackTrace();
                    }

                    // With the global block off, nothing else happens. With it on, the block is
                    // lifted (also making sure blockerEnabled is true) and per-app block internet
                    // profile rules are reapplied in a separate job.
                    if (prefGlobal.getBoolean("GLOBAL_BLOCK_INTERNET", false)){
                        turnOffBlockAllInternet(context, prefGlobal, true);
                        Intent reApplyProfileRulesForBlockInternetByApp = new Intent(context, AppProfileJobIntentService.class);
                        reApplyProfileRulesForBlockInternetByApp.putExtra("command", AppProfileWorkerCommand.reApplyProfileRulesForBlockInternetByApp.toString());
                        AppProfileJobIntentService.enqueueWork(context, reApplyProfileRulesForBlockInternetByApp);
                    }

                    break;
                }
                case performDisableBlockAllInternetInOffMode: {
                    //quickly enable off mode
                    try {
                        // Same as the essential case above, but storing OFF and without
                        // notifyChanges.
                        Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
                        UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettings = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
                        if (!UserGlobalWhiteListSettingStatus.OFF.equals(userGlobalDataSaverSettings.getUserGlobalWhiteListSettingStatus())){
                            userGlobalDataSaverSettings.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.OFF);
                            userGlobalDataSaverSettingsEntityDao.update(userGlobalDataSaverSettings);
                        }
                    } catch (SQLException throwables) {
                        throwables.printStackTrace();
                    }
                    if (prefGlobal.getBoolean("GLOBAL_BLOCK_INTERNET", false)){
                        turnOffBlockAllInternet(context, prefGlobal, true);
                        Intent reApplyProfileRulesForBlockInternetByApp = new Intent(context, AppProfileJobIntentService.class);
                        reApplyProfileRulesForBlockInternetByApp.putExtra("command", AppProfileWorkerCommand.reApplyProfileRulesForBlockInternetByApp.toString());
                        AppProfileJobIntentService.enqueueWork(context, reApplyProfileRulesForBlockInternetByApp);
                    }
                    break;
                }
                case homeTabTransitionToMaxMode:
                    // Sets every max condition: the status row, manage_system, marking of system
                    // apps and the global block. turnOnBlockAllInternet then enables the blocker,
                    // flags every app and reloads, so isMaxConditionsEnabled reads true
                    // afterwards.
                    enableMaxMode(context);

                    prefGlobal.edit().putBoolean("manage_system", true).apply();
                    prefGlobal.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", true).apply();
                    prefGlobal.edit().putBoolean("GLOBAL_BLOCK_INTERNET", true).apply();
                    SystemAppsHelper.toggleAllSystemApps(context, true, FirewallJobIntentService.class.getSimpleName() + " line 286");

                    turnOnBlockAllInternet(context, prefGlobal);

                    EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    break;
                case enableBlockAllInternetAndTryYieldingMax:
                    //with system apps already marked, blocking all internet completes max mode
                    if (prefGlobal.getBoolean("blockerEnabled", false) && prefGlobal.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false)) {
                        enableMaxMode(context);
                        prefGlobal.edit().putString("userSelectedDataSaverMode", UserGlobalWhiteListSettingStatus.MAX.toString()).apply();
                    }
                    turnOnBlockAllInternet(context, prefGlobal);

                    EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    break;
                case markAllSystemAppsAsNonSystemAndTryYieldingMax:
                    //with all internet already blocked, marking system apps completes max mode
                    if (prefGlobal.getBoolean("blockerEnabled", false) && prefGlobal.getBoolean("GLOBAL_BLOCK_INTERNET", false)) {
                        enableMaxMode(context);
                        prefGlobal.edit().putBoolean("manage_system", true).apply();
                        prefGlobal.edit().putString("userSelectedDataSaverMode", UserGlobalWhiteListSettingStatus.MAX.toString()).apply();
                        prefGlobal.edit().putString("previousMarkAllSystemOnInOffOrEssential", LastMarkAllSystemAppsState.OFF.toString()).apply();
                    }
                    else {
                        prefGlobal.edit().putString("previousMarkAllSystemOnInOffOrEssential", LastMarkAllSystemAppsState.ON.toString()).apply();
                    }
                    prefGlobal.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", true).apply();
                    SystemAppsHelper.toggleAllSystemApps(context, true, FirewallJobIntentService.class.getSimpleName() + " line 111");
                    // The blocker is reloaded after the marking, then the system apps screen and
                    // the tab controllers are notified through two separate events.
                    BlockerService.reload("rule changed", context, FirewallJobIntentService.class.getSimpleName() + " 112");
                    EventBus.getDefault().post(new FirewallJobServiceToSystemAppsFragmentEvent("markedAllSystemAsNonSystem"));
                    EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    break;
                case unMarkAllSystemAppsAsNonSystem: {
                    // The saved mark state is also reset to OFF, so a later off or essential
                    // transition does not mark system apps again. No blocker reload happens here;
                    // the system apps profile job is queued instead.
                    prefGlobal.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();
                    prefGlobal.edit().putString("previousMarkAllSystemOnInOffOrEssential", LastMarkAllSystemAppsState.OFF.toString()).apply();
                    SystemAppsHelper.toggleAllSystemApps(context, false, FirewallJobIntentService.class.getSimpleName() + " line 118");
                    Intent reApplyProfileRulesForSystemApps = new Intent(context, AppProfileJobIntentService.class);
                    reApplyProfileRulesForSystemApps.putExtra("command", AppProfileWorkerCommand.reApplyProfileRulesForSystemApps.toString());
                    AppProfileJobIntentService.enqueueWork(context, reApplyProfileRulesForSystemApps);
                    break;
                }
                case reApplyVipRules:
                case applyVipMode: {
                    // Leaving max clears manage_system only; MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM is
                    // cleared a few steps below whether or not max was on.
                    if (isMaxConditionsEnabled(prefGlobal)){
                        prefGlobal.edit().putBoolean("manage_system", false).apply();
                    }
                    prefGlobal.edit().putString("userSelectedDataSaverMode", UserGlobalWhiteListSettingStatus.VIP.toString()).apply();
                    boolean reloadBlockerService_ = false;

                    // The marking flag is read before it is cleared below, because its old value
                    // decides which follow-up runs.
                    boolean enable_mark_all_as_system_apps = prefGlobal.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);

                    enableVipMode(context);

                    turnOnBlockAllInternetExcludingVipApps(context, prefGlobal);
                    prefGlobal.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();

                    //if system apps were marked before, reapply their profile rules
                    if (enable_mark_all_as_system_apps){
                        Intent reApplyProfileRulesForSystemApps = new Intent(context, AppProfileJobIntentService.class);
                        reApplyProfileRulesForSystemApps.putExtra("command", AppProfileWorkerCommand.reApplyProfileRulesForSystemApps.toString());
                        AppProfileJobIntentService.enqueueWork(context, reApplyProfileRulesForSystemApps);
                    }
                    else {
                        reloadBlockerService_ = true;
                    }
                    if (reloadBlockerService_) {
                        BlockerService.reload("rule changed", context, FirewallJobIntentService.class.getSimpleName() + " 367");
                        EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    }


                    break;
                }
                case stopVipMode: {
                    //turn off block internet, then return to the mode used before VIP mode
                    turnOffBlockAllInternet(context, prefGlobal, false);

                    String previousNonVipMode = prefGlobal.getString("previousNonVipMode", "");
                    prefGlobal.edit().putString("userSelectedDataSaverMode", previousNonVipMode).apply();
                    // The stored label is written to userSelectedDataSaverMode as is. Only MAX,
                    // ESSENTIAL or OFF queue a transition command on this service, which runs
                    // after this command returns; any other result of findByLabel queues nothing.
                    UserGlobalWhiteListSettingStatus status = UserGlobalWhiteListSettingStatus.findByLabel(previousNonVipMode);
                    if (UserGlobalWhiteListSettingStatus.MAX.equals(status)){
                        //we previously were in max mode
                        final Intent intent2 = new Intent(context, FirewallJobIntentService.class);
                        intent2.putExtra("command", FirewallWorkerCommand.homeTabTransitionToMaxMode.toString());
                        enqueueWork(context, intent2);
                    }
                    else if (UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(status)){
                        //we previously were in essential mode
                        final Intent intent2 = new Intent(context, FirewallJobIntentService.class);
                        intent2.putExtra("command", FirewallWorkerCommand.homeTabTransitionToEssentialMode.toString());
                        enqueueWork(context, intent2);
                    }
                    else if (UserGlobalWhiteListSettingStatus.OFF.equals(status)){
                        final Intent intent2 = new Intent(context, FirewallJobIntentService.class);
                        intent2.putExtra("command", FirewallWorkerCommand.homeTabTransitionToOffMode.toString());
                        enqueueWork(context, intent2);
                    }

                    break;
                }
                case blackListAllAppsShownOnDataTab:
                    // The chosen rule type is saved as the global choice and applied to all apps
                    // listed on the data tab; then the blocker reloads and tabs refresh.
                    prefGlobal.edit().putString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", WhiteListRuleType.markAsBlacklist.toString()).apply();
                    WhiteListHelper.applyWhiteListRulesByTypeToAllAppsShownInDataTab(context, WhiteListRuleType.markAsBlacklist);

                    BlockerService.reload("rule changed", context, FirewallJobIntentService.class.getSimpleName() + " 218");
                    EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    break;
                case whiteListAllAppsShownOnDataTab:
                    prefGlobal.edit().putString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", WhiteListRuleType.markAsWhitelist.toString()).apply();
                    WhiteListHelper.applyWhiteListRulesByTypeToAllAppsShownInDataTab(context, WhiteListRuleType.markAsWhitelist);

                    BlockerService.reload("rule changed", context, FirewallJobIntentService.class.getSimpleName() + " 212");
                    EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    break;
                case resetGlobalWhiteListToAppDefaults:
                    // Unlike the two cases above, resetting to app defaults does not reload the
                    // blocker here.
                    prefGlobal.edit().putString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", WhiteListRuleType.appDefaults.toString()).apply();

                    WhiteListHelper.resetGlobalWhiteListRulesToAppDefaults(context);
                    EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    break;
                case prepareVip: {
                    // Lowers the priority of the thread running this command before the preference
                    // rewrites.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    //let us first store what it was before we changed our mind here
                    boolean isResetSystemAppsRequired = prefGlobal.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);

                    prefGlobal.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();
                    prefGlobal.edit().putBoolean("manage_system", false).apply();

                    prefGlobal.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();

                    boolean reloadBlockerService = false;

                    if (isResetSystemAppsRequired){
                        Intent reApplyProfileRulesForSystemApps = new Intent(context, AppProfileJobIntentService.class);
                        reApplyProfileRulesForSystemApps.putExtra("command", AppProfileWorkerCommand.reApplyProfileRulesForSystemApps.toString());
                        AppProfileJobIntentService.enqueueWork(context, reApplyProfileRulesForSystemApps);
                    }
                    else {
                        reloadBlockerService = true;
                    }

                    if (reloadBlockerService) {
                        BlockerService.reload("rule changed", context, FirewallJobIntentService.class.getSimpleName() + " 367");
                        EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
