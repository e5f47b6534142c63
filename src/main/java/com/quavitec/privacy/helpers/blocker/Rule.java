/*
 * Builds one firewall Rule per installed app (plus pseudo packages for system uids) from the
 * stored per-package and per-uid settings, and writes a changed rule back. getRules and
 * getSystemRules take a snapshot of the installed packages from getPackages, create one State that
 * reads the global preferences and the two databases once, then call State.build for each package
 * and sort the result. updateRule works the other way: it writes the flags and copies them to the
 * packages that share the uid. The static package, label and system-flag caches are shared between
 * threads under the Rule.class lock and stay until clearCache.
 */
package com.quavitec.privacy.helpers.blocker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleAppliedUnder;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appcategory.AppByOsCategory;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.datasaver.WhiteListRuleType;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.services.BlockerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The firewall rule of one app. The per-app state lives in SharedPreferences files keyed by
 * package name: "wifi" and "other" (blocked on Wi-Fi / on mobile), "screen_wifi" and
 * "screen_other" (allowed while the screen is on), "roaming" (blocked while roaming), "apply"
 * (false: the app bypasses the VPN), "notify" (false: no access notifications), "vip" (in a VIP
 * slot) and "user_system" (the user's system/non-system mark, true = non-system). A value equal
 * to its default is not stored. Per-uid state lives in the default preferences
 * (APP_PROTECTION_LEVEL_, APP_BLOCK_INTERNET_, USER_UPDATED_RULE_ followed by the uid).
 */
public class Rule {

    private static final String TAG = "Firewall.Rule";

    /**
     * Pseudo packages getRules adds for uids that belong to no app: root (0), the media server
     * (1013), the GPS daemon (1021) and nobody (9999).
     */
    public static final String[] PLACE_HOLDER_PACKAGES = new String[]{"root", "android.media", "android.gps", "nobody"};
    /**
     * Parallel to PLACE_HOLDER_PACKAGES and PLACE_HOLDER_NAMES: placeHolder(i) and getRules use
     * the same index i in all three arrays, so they must keep the same length and order.
     */
    private static final int[] PLACE_HOLDER_UIDS = new int[]{0, 1013, 1021, 9999};
    private static final String[] PLACE_HOLDER_NAMES = new String[]{"Root", "Media server", "GPS daemon", "Nobody"};

    /**
     * The background location permission is named by its string; build marks a rule when the app
     * requests any permission in this list.
     */
    private static final String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            "android.permission.ACCESS_BACKGROUND_LOCATION"};

    // Package data read from the package manager, kept until clearCache
    private static List<PackageInfo> cachePackageInfo = null;
    /**
     * Package name to display label, filled lazily by getLabel.
     */
    private static final Map<String, String> cacheLabel = new HashMap<>();
    /**
     * Package name to the OS system flag as computed by isOsSystem; the user's own system mark is
     * not cached here.
     */
    private static final Map<String, Boolean> cacheSystem = new HashMap<>();

    /**
     * For the pseudo packages this is a synthetic PackageInfo made by placeHolder.
     */
    public PackageInfo info;
    public String name;
    /**
     * Null for the pseudo packages and for packages the package manager gives no launch intent
     * for.
     */
    public Intent intent;

    /**
     * The effective system mark chosen in State.build, which can differ from the OS flags.
     */
    public boolean system;
    /**
     * True when the system mark came from the user rather than from the OS or a profile.
     */
    public boolean userModified;

    /**
     * Copies of the global defaults at build time; store drops any flag equal to these, so a rule
     * left at the default follows later changes of the global setting.
     */
    public boolean wifi_default = false;
    public boolean other_default = false;
    public boolean screen_wifi_default = true;
    public boolean screen_other_default = true;
    public boolean roaming_default = false;

    public boolean wifi_blocked = false;
    public boolean other_blocked = false;
    public boolean screen_wifi = true;
    public boolean screen_other = true;
    public boolean roaming = false;

    /**
     * apply and notify always default to true, whatever the global settings.
     */
    public boolean apply = true;
    public boolean notify = true;

    /**
     * The other package names sharing this uid; always empty for the pseudo packages.
     */
    public String[] related = new String[0];

    public String app_level_protection_default = "STANDARD";
    public String app_level_protection = "STANDARD";
    /**
     * Stays 0 for the pseudo packages and when the risk calculation throws.
     */
    public int app_risk_level;
    /**
     * Read from APP_BLOCK_INTERNET_ plus the uid, so all packages of one uid share it; updateRule
     * does not write it.
     */
    public boolean block_internet;
    public boolean ruleUpdatedByUser;

    public boolean whiteListed;
    public WhiteListRuleType globalWhiteListRuleType = WhiteListRuleType.appDefaults;
    public boolean vip_selected;
    public boolean vipModeEnabled;

    public boolean hasLocationPermissions;
    public boolean locationPermissionEnabled;
    public boolean appProfileMatchesByPackageOnly;

    // The rule differs from the defaults (see updateChanged)
    public boolean changed;

    /**
     * Only State.build creates rules; a null name falls back to the package name.
     */
    private Rule(PackageInfo info, String name) {
        this.info = info;
        this.name = (name == null ? info.packageName : name);
    }

    /**
     * Drops the cached package data, so the next getRules call reads the installed packages,
     * their labels and their system flags again.
     */
    public static void clearCache(Context context) {
        // The same lock as getPackages, getLabel and isOsSystem, so a reader never sees a
        // half-cleared cache.
        synchronized (Rule.class) {
            cachePackageInfo = null;
            cacheLabel.clear();
            cacheSystem.clear();
        }
    }

    /**
     * The rules of the installed apps, sorted by name; never null.
     *
     * @param all           every installed package plus the PLACE_HOLDER_PACKAGES pseudo
     *                      packages, as the VPN needs them; false gives the list the user manages:
     *                      no pseudo packages, not this app, no disabled apps and no apps that
     *                      count as system apps
     * @param includeSystem with all false, keep the apps that count as system apps too
     */
    public static List<Rule> getRules(boolean all, Context context, boolean includeSystem) {
        List<Rule> listRules = new ArrayList<>();
        try {
            // State is created inside the try: if reading the preferences fails, the method still
            // returns a sorted, possibly empty list.
            State state = new State(context);

            // The pseudo packages come first and are built with osSystem false, so without a
            // category or user mark they never count as system.
            if (all)
                for (int i = 0; i < PLACE_HOLDER_PACKAGES.length; i++)
                    listRules.add(state.build(placeHolder(i), PLACE_HOLDER_NAMES[i], false));

            for (PackageInfo info : getPackages(context)) {
                // build reads applicationInfo.uid, so packages without application info are
                // skipped in both modes.
                if (info.applicationInfo == null)
                    continue;
                boolean osSystem = isOsSystem(info);
                if (!all) {
                    if (context.getPackageName().equals(info.packageName))
                        continue;
                    if (!info.applicationInfo.enabled)
                        continue;
                }
                Rule rule = state.build(info, getLabel(context, info), osSystem);
                // The test uses the effective mark from build, so an OS system app the user marked
                // as non-system stays in the list even when includeSystem is false.
                if (!all && !includeSystem && rule.system)
                    continue;
                listRules.add(rule);
            }
        } catch (Throwable ex) {
            // Rules built before the failure are kept and still sorted and returned.
            Log.e(TAG, "Building the rules failed: " + ex + "\n" + Log.getStackTraceString(ex));
        }

        sortByName(listRules);
        return listRules;
    }

    /**
     * The rules of the apps the OS counts as system apps (except this app), for the screen where
     * the user marks them as system or not; system holds the current mark.
     */
    public static List<Rule> getSystemRules(Context context) {
        List<Rule> listRules = new ArrayList<>();
        try {
            State state = new State(context);
            for (PackageInfo info : getPackages(context)) {
                // Filters on the OS flags, not the effective mark, so apps the user or "mark all"
                // made non-system still appear here; disabled apps are included too.
                if (info.applicationInfo == null || !isOsSystem(info))
                    continue;
                if (context.getPackageName().equals(info.packageName))
                    continue;
                // osSystem is passed as true since isOsSystem has just returned true for this
                // package.
                listRules.add(state.build(info, getLabel(context, info), true));
            }
        } catch (Throwable ex) {
            Log.e(TAG, "Building the system rules failed: " + ex + "\n" + Log.getStackTraceString(ex));
        }

        sortByName(listRules);
        return listRules;
    }

    /**
     * Stores rule: each per-package flag that differs from its default (apply and notify only
     * when false) and the user-updated mark of the uid. The flags are copied to the rules of the
     * related packages in listRule, which are stored the same way. The root call works on a copy
     * of listRule, then cancels the app's notification and reloads the blocker. The protection
     * level and block internet keys of the uid are left to the callers.
     */
    public static void updateRule(Context context, Rule rule, boolean root, List<Rule> listRule) {
        SharedPreferences wifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        SharedPreferences other = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        SharedPreferences apply = context.getSharedPreferences("apply", Context.MODE_PRIVATE);
        SharedPreferences screenWifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        SharedPreferences screenOther = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        SharedPreferences roaming = context.getSharedPreferences("roaming", Context.MODE_PRIVATE);
        SharedPreferences notify = context.getSharedPreferences("notify", Context.MODE_PRIVATE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String packageName = rule.info.packageName;
        // Example: with whitelist_wifi true, wifi_default is true; a rule blocked on Wi-Fi equals
        // that default, so its key is removed and the rule keeps following the global setting.
        store(wifi, packageName, rule.wifi_blocked, rule.wifi_default);
        store(other, packageName, rule.other_blocked, rule.other_default);
        store(apply, packageName, rule.apply, true);
        store(screenWifi, packageName, rule.screen_wifi, rule.screen_wifi_default);
        store(screenOther, packageName, rule.screen_other, rule.screen_other_default);
        store(roaming, packageName, rule.roaming, rule.roaming_default);
        store(notify, packageName, rule.notify, true);

        // Keyed by uid, so the mark is shared by every package of that uid, not just this one.
        String userUpdatedKey = "USER_UPDATED_RULE_" + rule.info.applicationInfo.uid;
        if (rule.ruleUpdatedByUser)
            prefs.edit().putBoolean(userUpdatedKey, true).apply();
        else
            prefs.edit().remove(userUpdatedKey).apply();

        // Recomputed here because the flags just stored may have made the rule equal to, or
        // different from, the defaults.
        rule.updateChanged(context);

        // The related packages take over the flags of this rule
        List<Rule> listRelated = new ArrayList<>();
        if (listRule != null)
            for (String related : rule.related)
                for (Rule candidate : listRule)
                    if (candidate != rule && candidate.info.packageName.equals(related)) {
                        candidate.wifi_blocked = rule.wifi_blocked;
                        candidate.other_blocked = rule.other_blocked;
                        candidate.apply = rule.apply;
                        candidate.screen_wifi = rule.screen_wifi;
                        candidate.screen_other = rule.screen_other;
                        candidate.roaming = rule.roaming;
                        candidate.notify = rule.notify;
                        // Only the per-package flags and the user mark are copied; the protection
                        // level and block internet are keyed by uid and need no copy.
                        candidate.ruleUpdatedByUser = rule.ruleUpdatedByUser;
                        listRelated.add(candidate);
                    }

        // The caller's list is never shortened; the working copy loses every rule already stored,
        // so packages that name each other as related cannot recurse forever.
        List<Rule> listWork = (root || listRule == null ? new ArrayList<Rule>() : listRule);
        if (root && listRule != null)
            listWork.addAll(listRule);
        // Rule does not override equals, so this removes by identity. Example: A and B share a
        // uid, updateRule(A, true, [A, B, C]) copies to B, leaves [C] and calls updateRule(B,
        // false, [C]); B names A as related, but A is gone, so the recursion stops.
        listWork.remove(rule);
        for (Rule related : listRelated)
            listWork.remove(related);
        // The recursive calls pass root false, so the notification cancel and the blocker reload
        // run once, after all related packages are stored.
        for (Rule related : listRelated)
            updateRule(context, related, false, listWork);

        if (root) {
            // Cancels the notification posted under the uid as its id.
            NotificationManagerCompat.from(context).cancel(rule.info.applicationInfo.uid);
            BlockerService.reload("rule changed", context, Rule.class.getSimpleName() + " updateRule");
        }
    }

    /**
     * Recomputes changed: whether any setting of this rule differs from the defaults.
     */
    public void updateChanged(Context context) {
        // block_internet and the protection level count as changes too, compared with false and
        // the current default; so a rule with only apply false is changed, as is one whose stored
        // level differs from PROTECTION_LEVEL.
        changed = (wifi_blocked != wifi_default
                || other_blocked != other_default
                || screen_wifi != screen_wifi_default
                || screen_other != screen_other_default
                || roaming != roaming_default
                || !apply
                || !notify
                || block_internet
                || !TextUtils.equals(app_level_protection, app_level_protection_default));
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Removing instead of storing a value equal to the default keeps each preference file down to
     * the entries that differ.
     */
    private static void store(SharedPreferences prefs, String key, boolean value, boolean defaultValue) {
        if (value == defaultValue)
            prefs.edit().remove(key).apply();
        else
            prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Sorts in place, case-insensitively by label; equal labels such as "Maps" and "maps" are
     * ordered by package name, so the order is the same on every call.
     */
    private static void sortByName(List<Rule> listRules) {
        Collections.sort(listRules, new Comparator<Rule>() {
            @Override
            public int compare(Rule rule, Rule other) {
                int result = rule.name.compareToIgnoreCase(other.name);
                return (result != 0 ? result : rule.info.packageName.compareTo(other.info.packageName));
            }
        });
    }

    /**
     * The synthetic package has no requested permissions, so build never marks a pseudo package as
     * using location.
     */
    private static PackageInfo placeHolder(int index) {
        PackageInfo info = new PackageInfo();
        info.packageName = PLACE_HOLDER_PACKAGES[index];
        info.versionName = "";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = PLACE_HOLDER_UIDS[index];
        info.applicationInfo.icon = 0;
        info.applicationInfo.enabled = true;
        return info;
    }

    /**
     * GET_PERMISSIONS is needed because build reads requestedPermissions and
     * requestedPermissionsFlags; the copy returned keeps callers from changing the cache.
     */
    private static List<PackageInfo> getPackages(Context context) {
        synchronized (Rule.class) {
            if (cachePackageInfo == null) {
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
                // A null result from the package manager is cached as an empty list, so it is not
                // queried again until clearCache.
                cachePackageInfo = (packages == null ? new ArrayList<PackageInfo>() : packages);
            }
            return new ArrayList<>(cachePackageInfo);
        }
    }

    /**
     * Labels stay cached until clearCache, so a label that changes later is not seen before then.
     */
    private static String getLabel(Context context, PackageInfo info) {
        synchronized (Rule.class) {
            String label = cacheLabel.get(info.packageName);
            if (label == null) {
                CharSequence text = context.getPackageManager().getApplicationLabel(info.applicationInfo);
                // An empty or null label falls back to the package name, so sortByName always has
                // a name to compare.
                label = (TextUtils.isEmpty(text) ? info.packageName : text.toString());
                cacheLabel.put(info.packageName, label);
            }
            return label;
        }
    }

    /**
     * An app counts as an OS system app when either flag is set, so an updated system app
     * (FLAG_UPDATED_SYSTEM_APP) still counts, as does one carrying only FLAG_SYSTEM.
     */
    private static boolean isOsSystem(PackageInfo info) {
        synchronized (Rule.class) {
            Boolean system = cacheSystem.get(info.packageName);
            if (system == null) {
                system = (info.applicationInfo.flags
                        & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
                cacheSystem.put(info.packageName, system);
            }
            return system;
        }
    }

    /**
     * The settings every rule of one getRules call is built from, read once per call.
     */
    private static class State {
        final Context context;
        final PackageManager pm;
        final SharedPreferences prefs;
        /**
         * The per-package preference files also used by updateRule, plus vip and user_system,
         * which only build reads.
         */
        final SharedPreferences wifi, other, screenWifi, screenOther, roaming, apply, notify, vip, userSystem;

        final boolean wifiDefault, otherDefault, screenWifiDefault, screenOtherDefault, roamingDefault;
        /**
         * When true, OS system apps without a category row or user mark are built as non-system.
         */
        final boolean markAllNonSystem;
        final String protectionDefault;
        final WhiteListRuleType globalWhiteListRuleType;

        // package name to data saver status, OS category row and package-only profile match
        final Map<String, UserDataSaverRuleStatus> dataSaverStatus = new HashMap<>();
        final Map<String, AppByOsCategory> categories = new HashMap<>();
        final Set<String> packageOnlyProfiles = new HashSet<>();
        /**
         * Stays false unless the first global data saver settings row has the VIP status.
         */
        boolean vipModeEnabled = false;

        State(Context context) {
            this.context = context;
            this.pm = context.getPackageManager();
            this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
            this.wifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
            this.other = context.getSharedPreferences("other", Context.MODE_PRIVATE);
            this.screenWifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
            this.screenOther = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
            this.roaming = context.getSharedPreferences("roaming", Context.MODE_PRIVATE);
            this.apply = context.getSharedPreferences("apply", Context.MODE_PRIVATE);
            this.notify = context.getSharedPreferences("notify", Context.MODE_PRIVATE);
            this.vip = context.getSharedPreferences("vip", Context.MODE_PRIVATE);
            this.userSystem = context.getSharedPreferences("user_system", Context.MODE_PRIVATE);

            // Global defaults: whitelist_* true means apps are blocked unless allowed
            this.wifiDefault = prefs.getBoolean("whitelist_wifi", false);
            this.otherDefault = prefs.getBoolean("whitelist_other", false);
            this.screenWifiDefault = prefs.getBoolean("screen_wifi", true);
            this.screenOtherDefault = prefs.getBoolean("screen_other", true);
            this.roamingDefault = prefs.getBoolean("whitelist_roaming", false);

            this.markAllNonSystem = prefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);

            String level = prefs.getString("PROTECTION_LEVEL", "STANDARD");
            // A blank stored level, such as "  ", falls back to STANDARD as well.
            this.protectionDefault = (level == null || level.trim().length() == 0 ? "STANDARD" : level);

            WhiteListRuleType type = WhiteListRuleType.findByLabel(
                    prefs.getString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", WhiteListRuleType.appDefaults.toString()));
            // An unknown or missing label falls back to appDefaults, so rules never carry a null
            // type.
            this.globalWhiteListRuleType = (type == null ? WhiteListRuleType.appDefaults : type);

            // A database failure is only logged: the maps stay empty, so every app is built as not
            // whitelisted, with no category row and no package-only profile.
            try {
                DataSaverDatabaseHelper dataSaver = DataSaverDatabaseHelper.getHelper(context);
                // Rows without a package name are skipped; for a package listed twice, the later
                // row wins.
                for (UserDataSaverPreferencesEntity entity : dataSaver.getUserDataSaverPreferencesEntityDao().queryForAll())
                    if (entity.getPackageName() != null)
                        dataSaverStatus.put(entity.getPackageName(), entity.getUserDataSaverRuleStatus());
                // Only the first settings row is read.
                UserGlobalDataSaverSettingsEntity settings = dataSaver.getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();
                vipModeEnabled = (settings != null && UserGlobalWhiteListSettingStatus.VIP.equals(settings.getUserGlobalWhiteListSettingStatus()));
            } catch (Throwable ex) {
                Log.e(TAG, "Reading the data saver settings failed: " + ex);
            }

            try {
                AppProfileDatabaseHelper profiles = AppProfileDatabaseHelper.getHelper(context);
                // Rows are keyed by package name; build ignores rows whose applied category is
                // Not_Installed or null.
                for (AppByOsCategory category : profiles.getAppByOsUserCategoryDao().queryForAll())
                    if (category.getPackageName() != null)
                        categories.put(category.getPackageName(), category);
                // Only profile rules applied under Package_Only_Matched are loaded; the set
                // records the package names alone.
                for (AppProfileRule profileRule : profiles.getAppProfileRuleDao().queryBuilder()
                        .where().eq("profile_rule_applied_under", ProfileRuleAppliedUnder.Package_Only_Matched).query())
                    if (profileRule.getPackageName() != null)
                        packageOnlyProfiles.add(profileRule.getPackageName());
            } catch (Throwable ex) {
                Log.e(TAG, "Reading the app categories failed: " + ex);
            }
        }

        /**
         * Fills a new rule from the settings read by State; osSystem is the OS flag the caller
         * computed, used only when no other system mark exists.
         */
        Rule build(PackageInfo info, String label, boolean osSystem) {
            Rule rule = new Rule(info, label);
            String packageName = info.packageName;
            int uid = info.applicationInfo.uid;

            // System mark: the category table first (kept by the system app screens, the app
            // profiles and "mark all"), then the user's own mark, then what the OS says.
            AppByOsCategory category = categories.get(packageName);
            if (category != null && category.getAppliedCategory() != null && category.getAppliedCategory() != AppCategory.Not_Installed) {
                rule.system = AppCategory.System.equals(category.getAppliedCategory());
                rule.userModified = ProfileUser.User.equals(category.getLastModifier());
            } else if (userSystem.contains(packageName)) {
                // user_system stores true for non-system, so the value is inverted; contains has
                // already proved the key exists.
                rule.system = !userSystem.getBoolean(packageName, false);
                rule.userModified = true;
            } else {
                // Without a mark of its own, an OS system app counts as non-system while all
                // system apps are marked as non-system
                rule.system = osSystem && !markAllNonSystem;
                rule.userModified = false;
            }

            // The defaults are set on the rule before the flags are read, so the stored values
            // fall back to them and updateChanged compares against them.
            rule.wifi_default = wifiDefault;
            rule.other_default = otherDefault;
            rule.screen_wifi_default = screenWifiDefault;
            rule.screen_other_default = screenOtherDefault;
            rule.roaming_default = roamingDefault;

            rule.wifi_blocked = wifi.getBoolean(packageName, rule.wifi_default);
            rule.other_blocked = other.getBoolean(packageName, rule.other_default);
            rule.screen_wifi = screenWifi.getBoolean(packageName, rule.screen_wifi_default);
            rule.screen_other = screenOther.getBoolean(packageName, rule.screen_other_default);
            rule.roaming = roaming.getBoolean(packageName, rule.roaming_default);
            rule.apply = apply.getBoolean(packageName, true);
            rule.notify = notify.getBoolean(packageName, true);

            rule.app_level_protection_default = protectionDefault;
            // Per-uid keys: all packages sharing a uid read the same level, block flag and user
            // mark.
            String level = prefs.getString("APP_PROTECTION_LEVEL_" + uid, protectionDefault);
            rule.app_level_protection = (level == null || level.trim().length() == 0 ? protectionDefault : level);
            rule.block_internet = prefs.getBoolean("APP_BLOCK_INTERNET_" + uid, false);
            rule.ruleUpdatedByUser = prefs.getBoolean("USER_UPDATED_RULE_" + uid, false);

            // A package without a data saver row gets a null status and is not whitelisted.
            UserDataSaverRuleStatus status = dataSaverStatus.get(packageName);
            rule.whiteListed = (UserDataSaverRuleStatus.WHITELISTED_BY_USER.equals(status)
                    || UserDataSaverRuleStatus.WHITELISTED_BY_APP.equals(status));
            rule.globalWhiteListRuleType = globalWhiteListRuleType;
            rule.vip_selected = vip.getBoolean(packageName, false);
            rule.vipModeEnabled = vipModeEnabled;
            rule.appProfileMatchesByPackageOnly = packageOnlyProfiles.contains(packageName);

            boolean placeHolder = Arrays.asList(PLACE_HOLDER_PACKAGES).contains(packageName);

            // Packages sharing the uid are related: they share one network identity
            List<String> related = new ArrayList<>();
            if (!placeHolder) {
                // getPackagesForUid can return null, hence the check; the package itself is left
                // out of related.
                String[] shared = pm.getPackagesForUid(uid);
                if (shared != null)
                    for (String pkg : shared)
                        if (!packageName.equals(pkg))
                            related.add(pkg);
                rule.intent = pm.getLaunchIntentForPackage(packageName);
            }
            rule.related = related.toArray(new String[0]);

            // requestedPermissionsFlags runs parallel to requestedPermissions, so index i carries
            // the granted bit; the bound check guards a shorter flags array.
            if (info.requestedPermissions != null)
                for (int i = 0; i < info.requestedPermissions.length; i++)
                    if (Arrays.asList(LOCATION_PERMISSIONS).contains(info.requestedPermissions[i])) {
                        rule.hasLocationPermissions = true;
                        if (info.requestedPermissionsFlags != null && i < info.requestedPermissionsFlags.length
                                && (info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0)
                            rule.locationPermissionEnabled = true;
                    }

            if (!placeHolder)
                try {
                    // Skipped for pseudo packages; a throw leaves app_risk_level at 0 and the rule
                    // is still returned.
                    rule.app_risk_level = RMHelper.calculateRiskLevelForApp(context, info);
                } catch (Throwable ex) {
                    Log.e(TAG, "Risk level of " + packageName + " failed: " + ex);
                }

            // Run last, after the defaults, flags, protection level and block flag are all set.
            rule.updateChanged(context);
            return rule;
        }
    }
}
