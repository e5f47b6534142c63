/*
 * Shows the network rules of installed apps in a searchable list. Per app, the user can block
 * Wi-Fi, mobile or all traffic and toggle background-data whitelisting; globally, the user can
 * block all internet or whitelist, blacklist or reset every app. GetApplicationsList loads Rule
 * objects off the main thread into mApplications and DataTabAdapter. The adapter's row callbacks
 * write SharedPreferences and ORMLite rows, then updateRule saves the rule, reloads BlockerService
 * and posts an EventBus event that reloads the list. Global choices are queued as message codes on
 * DataTabHandler, which checks the stored data-saver mode before enqueuing
 * FirewallJobIntentService commands.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.eyalbira.loadingdots.LoadingDots;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.BackgroundDataAllow;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.DataHelpActivity;
import com.quavitec.privacy.activities.DataTabMenuSettingsActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.adapters.DataTabAdapter;
import com.quavitec.privacy.enums.datasaver.LastBlockInternetState;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.datasaver.WhiteListRuleType;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.events.FirewallServiceToUIControllersEvent;
import com.quavitec.privacy.events.FragmentToActivityEvent;
import com.quavitec.privacy.events.FragmentToServiceEvent;
import com.quavitec.privacy.events.ReleaseResourcesEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.listeners.DataTabAppInternetClickListener;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.FirewallJobIntentService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.Utils;
import com.quavitec.privacy.utils.blocker.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the data tab screen and as the click listener that DataTabAdapter calls for each row, so
 * the row callbacks below run on the thread that handles the adapter's clicks. It also serves as a
 * preference listener between onStart and onStop, and as the ComponentCallbacks2 whose
 * onTrimMemory forwards a release request over EventBus.
 */
public class DataTabFragment extends Fragment implements
        FragmentLifeCycle,
        SharedPreferences.OnSharedPreferenceChangeListener,
        ComponentCallbacks2, DataTabAppInternetClickListener {

    /**
     * Message.what codes handled by DataTabHandler.handleMessage. Their values only need to be
     * distinct from each other, because they share one handler queue and onDestroy removes some of
     * them by code. The dialogs queue the three whitelist codes from the background-connections
     * segment positions 0, 1 and 2.
     */
    public static final int WHITE_LIST_ALL_APPS_COMMAND = 2132;
    public static final int BLACK_LIST_ALL_APPS_COMMAND = 2133;
    public static final int RESET_WHITE_LIST_RULES_COMMAND = 2134;
    /**
     * The plain on and off codes do the real work: they check the global data-saver mode and
     * enqueue a FirewallJobIntentService command.
     */
    public static final int BLOCK_ALL_INTERNET_ON_COMMAND = 2932;
    public static final int BLOCK_ALL_INTERNET_OFF_COMMAND = 2933;
    /**
     * The discard variants first wipe the per-app user overrides, then queue the matching plain
     * code, so one tap runs two handler messages one after the other.
     */
    public static final int BLOCK_ALL_INTERNET_ON_COMMAND_WITH_DISCARD_PREFERENCES = 2936;
    public static final int BLOCK_ALL_INTERNET_OFF_COMMAND_WITH_DISCARD_PREFERENCES = 2935;
    /**
     * onResume queues this code whenever the showGreenLightPopUpDialog preference key exists,
     * whatever value it holds.
     */
    public static final int TASK_SHOW_GREEN_LIGHT_POP_UP = 6623;

    /**
     * Created in onViewCreated on the main looper and null before that, so onResume,
     * onCreateOptionsMenu and the dialogs can only use it once the view exists. Every message it
     * receives is handled on the main thread.
     */
    public volatile DataTabHandler dataTabHandler;
    /**
     * Tinted by initializeGlobalWhiteListImageColor from the
     * GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS and GLOBAL_BLOCK_INTERNET preferences.
     */
    public ImageView mGlobalWhiteListImage;
    /**
     * In-memory copy of the GLOBAL_BLOCK_INTERNET preference, first read in onViewCreated and
     * refreshed in onSharedPreferenceChanged. The per-app click handlers read it to decide whether
     * unblocking one app must also switch the global flag off.
     */
    public boolean mBlockAllInternet;

    /**
     * Marks an existing background-data row as WHITELISTED_BY_APP, stamped with ProfileUser.System
     * and the current time, and writes it through the DAO. A SQLException is only printed, so the
     * caller cannot tell the write failed, and the entity object keeps the new status in memory
     * either way.
     */
    public static void updateWhiteListUserPreference(@NonNull Dao<UserDataSaverPreferencesEntity, Integer> dao,
                                                     UserDataSaverPreferencesEntity dataSaverPreferencesEntity) {
        try {
            dataSaverPreferencesEntity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.WHITELISTED_BY_APP);
            dataSaverPreferencesEntity.setUpdatedBy(ProfileUser.System);
            dataSaverPreferencesEntity.setUpdatedDate(Calendar.getInstance().getTime());
            dao.update(dataSaverPreferencesEntity);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Blacklist counterpart of updateWhiteListUserPreference: the same stamping and the same
     * silent handling of SQLException, but with the BLACKLISTED_BY_APP status.
     */
    public static void updateBlackListUserPreference(@NonNull Dao<UserDataSaverPreferencesEntity, Integer> dao,
                                                     UserDataSaverPreferencesEntity dataSaverPreferencesEntity) {
        try {
            dataSaverPreferencesEntity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.BLACKLISTED_BY_APP);
            dataSaverPreferencesEntity.setUpdatedBy(ProfileUser.System);
            dataSaverPreferencesEntity.setUpdatedDate(Calendar.getInstance().getTime());
            dao.update(dataSaverPreferencesEntity);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts a new row whitelisting the package, with only the created-by and created-date fields
     * stamped. It does not look for an existing row with the same packageName. The callers in this
     * class query by packageName first and create only when nothing is found, which keeps the
     * package to one row.
     */
    public static void createWhiteListUserPreference(@NonNull Dao<UserDataSaverPreferencesEntity, Integer> dao, String packageName) {
        try {
            UserDataSaverPreferencesEntity dataSaverPreferencesEntity = new UserDataSaverPreferencesEntity();
            dataSaverPreferencesEntity.setCreatedBy(ProfileUser.System);
            dataSaverPreferencesEntity.setCreatedDate(Calendar.getInstance().getTime());
            dataSaverPreferencesEntity.setPackageName(packageName);
            dataSaverPreferencesEntity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.WHITELISTED_BY_APP);
            dao.create(dataSaverPreferencesEntity);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts a new row blacklisting the package with status BLACKLISTED_BY_APP. As with the
     * whitelist creator, it does no duplicate check, and onAppWhiteListImageClicked calls it only
     * after its query returns no row.
     */
    public static void createBlackListUserPreference(@NonNull Dao<UserDataSaverPreferencesEntity, Integer> dao, String packageName) {
        try {
            UserDataSaverPreferencesEntity dataSaverPreferencesEntity = new UserDataSaverPreferencesEntity();
            dataSaverPreferencesEntity.setCreatedBy(ProfileUser.System);
            dataSaverPreferencesEntity.setCreatedDate(Calendar.getInstance().getTime());
            dataSaverPreferencesEntity.setPackageName(packageName);
            dataSaverPreferencesEntity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.BLACKLISTED_BY_APP);
            dao.create(dataSaverPreferencesEntity);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set to true while GetApplicationsList is loading. The data-settings menu item ignores taps
     * while it is true, so the settings screen cannot open over a half-built list.
     */
    public boolean disableMenuTouch = false;
    /**
     * Found again in every onPrepareOptionsMenu call; its listeners keep mSearchText and the
     * adapter filter in step.
     */
    public SearchView mSearchView;
    /**
     * The latest list from GetApplicationsList, and null until the first load completes. It is
     * passed to updateRule as the pool in which related packages are looked up. Each finished load
     * replaces it.
     */
    public List<Rule> mApplications;
    public ImageView mGlobalBlockInternetImage;
    public RecyclerView mApplicationsRecyclerView;
    /**
     * Built by the first onPostExecute and reused afterwards through updateCursor. The row
     * callbacks come from this adapter, so it exists whenever they call notifyDataSetChanged.
     */
    public DataTabAdapter mDataAdapter;
    /**
     * The last search text. onPostExecute filters with it again after a reload when it is not
     * blank. onResumeFragment and closing the search view reset it to "".
     */
    public String mSearchText = "";
    /**
     * Shown during list loads and global commands. Only onPostExecute and the handler branches
     * that end their work hide it again.
     */
    public LoadingDots mLoadingDots;
    public ImageView mGlobalBlockInternetWiFiImage;
    public ImageView mGlobalBlockInternetMobileImage;
    /**
     * The search view's open button, disabled while the list loads and enabled again in
     * onPostExecute. It stays null until the menu is first prepared, hence the null checks.
     */
    public ImageView searchIcon;

    /**
     * Maps an app profile's BackgroundDataAllow onto the package's background-data row by ordinal:
     * 0 whitelists, 1 blacklists and 2 whitelists. It updates the row found by packageName or
     * creates one, and sets rule.whiteListed to match. Any other ordinal changes nothing. Because
     * the switch uses ordinal(), reordering the enum constants changes the mapping. The
     * BackgroundDataAllow must be non-null.
     */
    private void applyDataSaverRuleForPackage(Context context, Dao<UserDataSaverPreferencesEntity, Integer> dao,
                                              AppProfileRule appProfileRule, Rule rule) throws SQLException {
        BackgroundDataAllow backgroundDataAllow = appProfileRule.getBackgroundDataAllow();
        // queryForFirst returns the first matching row, or null when the package has no row yet,
        // which selects the create path below.
        UserDataSaverPreferencesEntity dataSaverPreferencesEntity = dao.queryBuilder().where().eq("packageName", appProfileRule.getPackageName()).queryForFirst();
        if (dataSaverPreferencesEntity != null) {
            // Existing row: only its status, updater and update date change; the row keeps its id
            // and creation stamp.
            switch (backgroundDataAllow.ordinal()) {
                case 0: {
                    updateWhiteListUserPreference(dao, dataSaverPreferencesEntity);
                    rule.whiteListed = true;
                    break;
                }
                case 1: {
                    updateBlackListUserPreference(dao, dataSaverPreferencesEntity);
                    rule.whiteListed = false;
                    break;
                }
                case 2: {
                    if (Util.isSystem(appProfileRule.getPackageName(), context)) {
                        updateWhiteListUserPreference(dao, dataSaverPreferencesEntity);
                        rule.whiteListed = true;
                    } else {
                        updateWhiteListUserPreference(dao, dataSaverPreferencesEntity);
                        rule.whiteListed = true;
                    }
                    break;
                }
            }
        } else {
            // No row yet: the same mapping, but a new row is inserted instead.
            switch (backgroundDataAllow.ordinal()) {
                case 0: {
                    createWhiteListUserPreference(dao, appProfileRule.getPackageName());
                    rule.whiteListed = true;
                    break;
                }
                case 1: {
                    createBlackListUserPreference(dao, appProfileRule.getPackageName());
                    rule.whiteListed = false;
                    break;
                }
                case 2: {
                    if (Util.isSystem(appProfileRule.getPackageName(), context)) {
                        createWhiteListUserPreference(dao, appProfileRule.getPackageName());
                        rule.whiteListed = true;
                    } else {
                        createWhiteListUserPreference(dao, appProfileRule.getPackageName());
                        rule.whiteListed = true;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Puts the package's background-data row into the blacklisted-by-app state, updating the row
     * if one exists and inserting one otherwise, and also sets the rule's whiteListed flag.
     */
    private void blacklistBackgroundDataForPackage(Dao<UserDataSaverPreferencesEntity, Integer> dao, Rule rule) throws SQLException {
        UserDataSaverPreferencesEntity dataSaverPreferencesEntity = dao.queryBuilder().where().eq("packageName", rule.info.packageName).queryForFirst();
        if (dataSaverPreferencesEntity != null) {
            updateBlackListUserPreference(dao, dataSaverPreferencesEntity);
            rule.whiteListed = true;
        } else {
            createBlackListUserPreference(dao, rule.info.packageName);
            rule.whiteListed = true;
        }
    }

    /**
     * Wipes the per-app user overrides that the Wi-Fi and mobile toggles store in the user_wifi
     * and user_other files under package-name keys, and clears Rule's cache after both files are
     * emptied. It then holds the calling thread for 500 ms, so the queue() call that follows it in
     * DataTabHandler is sent at least half a second later.
     */
    private void discardUserBlockingPreferences(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences wifiBlock = context.getSharedPreferences("user_wifi", Context.MODE_PRIVATE);
        // Each key is removed with its own editor and apply(). apply() changes the in-memory
        // preferences at once, so later reads in the same process already miss the key even before
        // the disk write ends.
        for (Map.Entry<String, ?> entry : wifiBlock.getAll().entrySet()) {
            wifiBlock.edit().remove(entry.getKey()).apply();
        }
        SharedPreferences otherBlock = context.getSharedPreferences("user_other", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : otherBlock.getAll().entrySet()) {
            otherBlock.edit().remove(entry.getKey()).apply();
        }
        Rule.clearCache(context);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the four per-package rule files that updateRule writes (wifi, other, screen_wifi,
     * screen_other). It also removes APP_BLOCK_INTERNET_<uid> for each rule returned by
     * Rule.getRules(true, …). It then schedules onResumeFragment after 500 ms, which waits another
     * 1000 ms before reloading, so the list refreshes about 1.5 s after this returns.
     */
    private void removeBlockInternetOnAppsWithOverride(Context mContext) {
        SharedPreferences wifi = mContext.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : wifi.getAll().entrySet()) {
            wifi.edit().remove(entry.getKey()).apply();
        }
        SharedPreferences other = mContext.getSharedPreferences("other", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : other.getAll().entrySet()) {
            other.edit().remove(entry.getKey()).apply();
        }
        SharedPreferences screenWifi = mContext.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : screenWifi.getAll().entrySet()) {
            screenWifi.edit().remove(entry.getKey()).apply();
        }
        SharedPreferences screenOther = mContext.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : screenOther.getAll().entrySet()) {
            screenOther.edit().remove(entry.getKey()).apply();
        }
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // This passes true as the first argument, while the list task passes false, so the uids
        // cleared here come from this call's own result and not from mApplications.
        List<Rule> rules = Rule.getRules(true, mContext, false);
        int size = rules.size();
        for (int i = 0; i < size; i++) {
            // The key uses the uid, not the package name, so apps that share one Linux uid also
            // share this flag, and removing it once covers all of them.
            defaultPreferences.edit().remove("APP_BLOCK_INTERNET_" + rules.get(i).info.applicationInfo.uid).apply();
        }
        // Needs dataTabHandler to be non-null. The delayed call runs on the main looper, and
        // onResumeFragment itself creates a Handler there.
        dataTabHandler.postDelayed(() -> onResumeFragment(mContext), 500);
    }

    /**
     * Saves one rule into seven package-keyed preference files, keeping only values that differ
     * from the rule's defaults; a matching value removes the key. It then copies the settings onto
     * rules of related packages and repeats for each of them. Only the top call (root true)
     * cancels the app's notification, reloads BlockerService and posts the event that makes this
     * fragment reload its list.
     */
    private void updateRule(Context context, Rule rule, boolean root, List<Rule> listAll) {
        SharedPreferences wifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        SharedPreferences other = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        SharedPreferences apply = context.getSharedPreferences("apply", Context.MODE_PRIVATE);
        SharedPreferences screenWifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        SharedPreferences screenOther = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        SharedPreferences roaming = context.getSharedPreferences("roaming", Context.MODE_PRIVATE);
        SharedPreferences notify = context.getSharedPreferences("notify", Context.MODE_PRIVATE);
        // Example: wifi_blocked true with wifi_default false stores true under the package name.
        // If both are false the key is removed, so a missing key always means "use the default".
        if (rule.wifi_blocked == rule.wifi_default) {
            wifi.edit().remove(rule.info.packageName).apply();
        } else {
            wifi.edit().putBoolean(rule.info.packageName, rule.wifi_blocked).apply();
        }
        if (rule.other_blocked == rule.other_default) {
            other.edit().remove(rule.info.packageName).apply();
        } else {
            other.edit().putBoolean(rule.info.packageName, rule.other_blocked).apply();
        }
        // apply and notify have no default field. A true value removes the key and only false is
        // stored, so a missing key reads as true.
        if (rule.apply) {
            apply.edit().remove(rule.info.packageName).apply();
        } else {
            apply.edit().putBoolean(rule.info.packageName, rule.apply).apply();
        }
        if (rule.screen_wifi == rule.screen_wifi_default) {
            screenWifi.edit().remove(rule.info.packageName).apply();
        } else {
            screenWifi.edit().putBoolean(rule.info.packageName, rule.screen_wifi).apply();
        }
        if (rule.screen_other == rule.screen_other_default) {
            screenOther.edit().remove(rule.info.packageName).apply();
        } else {
            screenOther.edit().putBoolean(rule.info.packageName, rule.screen_other).apply();
        }
        if (rule.roaming == rule.roaming_default) {
            roaming.edit().remove(rule.info.packageName).apply();
        } else {
            roaming.edit().putBoolean(rule.info.packageName, rule.roaming).apply();
        }
        if (rule.notify) {
            notify.edit().remove(rule.info.packageName).apply();
        } else {
            notify.edit().putBoolean(rule.info.packageName, rule.notify).apply();
        }
        // Called after all seven files are written, so it sees the saved state.
        rule.updateChanged(context);
        // Rules of related packages take over the settings of this rule
        List<Rule> listModified = new ArrayList<>();
        // Nested scan: every related package name is looked up in listAll, and each match gets
        // this rule's seven settings in place. Because the Rule objects are shared, the change
        // also shows in mApplications.
        for (String packageName : rule.related) {
            for (Rule related : listAll) {
                if (related.info.packageName.equals(packageName)) {
                    related.wifi_blocked = rule.wifi_blocked;
                    related.other_blocked = rule.other_blocked;
                    related.apply = rule.apply;
                    related.screen_wifi = rule.screen_wifi;
                    related.screen_other = rule.screen_other;
                    related.roaming = rule.roaming;
                    related.notify = rule.notify;
                    listModified.add(related);
                }
            }
        }
        // Only the top call copies the list, so removals never shrink the caller's list
        // (mApplications). Recursive calls share and shrink that one copy.
        if (root) {
            listAll = new ArrayList<>(listAll);
        }
        // The current rule and each changed relative are removed before recursing. With a cycle
        // such as A listing B and B listing A, the call for B no longer finds A, so the recursion
        // ends.
        listAll.remove(rule);
        for (Rule modified : listModified) {
            listAll.remove(modified);
        }
        for (Rule modified : listModified) {
            updateRule(context, modified, false, listAll);
        }
        // These effects run once per user action and not once per related package, because
        // recursive calls pass root as false.
        if (root) {
            // The notification id cancelled is the app's uid.
            NotificationManagerCompat.from(context).cancel(rule.info.applicationInfo.uid);
            BlockerService.reload("rule changed", context, "ManageSecurityAlertActivity 595");
            // The fragment's own subscriber for this message starts GetApplicationsList, but only
            // while it is registered, between onStart and onStop.
            EventBus.getDefault().post(new FragmentToActivityEvent("rulesUpdatedForManageSecurityTab"));
        }
    }

    /**
     * Opens the dialog whose three segments choose whitelist-all (0), blacklist-all (1) or app
     * defaults (2) for background connections. Apply sends a device without a subscription to
     * TrialEndedActivity and shows the firewall-off notice when the blocker is disabled. Otherwise
     * it queues the matching handler command, unless the choice equals the stored preference.
     */
    private void onGlobalControlBackgroundConnectionsForAllAppsClicked(@NonNull Context mContext) {
        if (!isAdded()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            LayoutInflater mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mDialogView = mLayoutInflater.inflate(R.layout.partial_whitelist_all_or_blacklist_all_layout, null, false);
            final RadioRealButtonGroup buttonGroup = mDialogView.findViewById(R.id.segmentedButton_controlBackgroundConnections);
            MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(activity)
                    .setView(mDialogView)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int position) {
                            di.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.apply_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int position) {
                            di.dismiss();
                            // blockerEnabled and the segment position are read when Apply is
                            // pressed, not when the dialog opens.
                            boolean blockerEnabled = sharedPreferences.getBoolean("blockerEnabled", false);
                            if (!Utils.isDeviceSubscribed(mContext)) {
                                Intent intent = new Intent(activity, TrialEndedActivity.class);
                                intent.putExtra("isTrialPeriodEnded", true);
                                startActivity(intent);
                            } else {
                                if (blockerEnabled) {
                                    mLoadingDots.setVisibility(View.VISIBLE);
                                    mLoadingDots.startAnimation();
                                    int mSelectedControlBackgroundConnectionSetting = buttonGroup.getPosition();
                                    String preferredControlBackgroundConnectionSetting = sharedPreferences.getString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", WhiteListRuleType.appDefaults.toString());
                                    // Guard so the label comparisons below always have a non-null
                                    // string, falling back to appDefaults.
                                    if (preferredControlBackgroundConnectionSetting == null) {
                                        preferredControlBackgroundConnectionSetting = WhiteListRuleType.appDefaults.toString();
                                    }
                                    // Example: the stored value is markAsBlacklist and the user
                                    // keeps position 1, so nothing is queued and the dots are
                                    // hidden again at once.
                                    if ((mSelectedControlBackgroundConnectionSetting == 0 && WhiteListRuleType.markAsWhitelist.toString().equals(preferredControlBackgroundConnectionSetting)) ||
                                            (mSelectedControlBackgroundConnectionSetting == 1 && WhiteListRuleType.markAsBlacklist.toString().equals(preferredControlBackgroundConnectionSetting)) ||
                                            (mSelectedControlBackgroundConnectionSetting == 2 && WhiteListRuleType.appDefaults.toString().equals(preferredControlBackgroundConnectionSetting))) {
                                        mLoadingDots.stopAnimation();
                                        mLoadingDots.setVisibility(View.GONE);
                                        return;
                                    }

                                    // The queued handler branch enqueues the firewall work and
                                    // keeps the dots animating; a later
                                    // GetApplicationsList.onPostExecute hides them.
                                    switch (mSelectedControlBackgroundConnectionSetting) {
                                        case 0: {
                                            dataTabHandler.queue(WHITE_LIST_ALL_APPS_COMMAND);
                                            break;
                                        }
                                        case 1: {
                                            dataTabHandler.queue(BLACK_LIST_ALL_APPS_COMMAND);
                                            break;
                                        }
                                        case 2: {
                                            dataTabHandler.queue(RESET_WHITE_LIST_RULES_COMMAND);
                                            break;
                                        }
                                    }
                                } else {
                                    AlertDialog.Builder mBuilderConfirmation = new AlertDialog.Builder(activity);
                                    mBuilderConfirmation.setTitle(getResources().getText(R.string.firewall_off_title));
                                    mBuilderConfirmation.setMessage(getResources().getText(R.string.firewall_off_message));
                                    mBuilderConfirmation.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    mBuilderConfirmation.setCancelable(true);
                                    mBuilderConfirmation.create().show();
                                }
                            }
                        }
                    });
            AlertDialog mDialog = materialAlertDialogBuilder.create();
            // The segment is set from the stored preference only after show(), so the dialog first
            // appears with the layout's own selection.
            mDialog.show();

            String mControlBackgroundConnectionPreference = sharedPreferences.getString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", WhiteListRuleType.appDefaults.toString());
            if (mControlBackgroundConnectionPreference == null) {
                mControlBackgroundConnectionPreference = WhiteListRuleType.appDefaults.toString();
            }
            // If findByLabel gives null, initializeWhiteListControlSettingColors does nothing and
            // the segment keeps its layout default.
            WhiteListRuleType mWhiteListRuleType = WhiteListRuleType.findByLabel(mControlBackgroundConnectionPreference);
            initializeWhiteListControlSettingColors(mContext, buttonGroup, mWhiteListRuleType);
            // A click on the segment that is already selected is ignored. Otherwise
            // applyWhiteListControlSettingColors moves the selection itself through setPosition
            // and recolors it for the new choice.
            buttonGroup.setOnClickedButtonListener(new RadioRealButtonGroup.OnClickedButtonListener() {
                @Override
                public void onClickedButton(RadioRealButton button, int position) {
                    if (buttonGroup.getPosition() == position) {
                        return;
                    }
                    switch (position) {
                        case 0: {
                            applyWhiteListControlSettingColors(mContext, buttonGroup, WhiteListRuleType.markAsWhitelist);
                            break;
                        }
                        case 1: {
                            applyWhiteListControlSettingColors(mContext, buttonGroup, WhiteListRuleType.markAsBlacklist);
                            break;
                        }
                        case 2: {
                            applyWhiteListControlSettingColors(mContext, buttonGroup, WhiteListRuleType.appDefaults);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Selects the segment for the given type and colors it: white text on the selected button, and
     * the type's color (allowed blue, standard protection or not-allowed grey) on the others and
     * on the selector and border. It expects the group to hold at least three buttons and ignores
     * a null type.
     */
    private void applyWhiteListControlSettingColors(@NonNull Context context, @NonNull RadioRealButtonGroup buttonGroup,
                                                    WhiteListRuleType whiteListRuleType) {
        if (whiteListRuleType != null) {
            switch (whiteListRuleType) {
                case markAsWhitelist: {
                    buttonGroup.setPosition(0, true);
                    ((RadioRealButton) buttonGroup.getButtons().get(0)).setTextColor(context.getResources().getColor(R.color.white, null));
                    ((RadioRealButton) buttonGroup.getButtons().get(1)).setTextColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                    ((RadioRealButton) buttonGroup.getButtons().get(2)).setTextColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                    buttonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                    buttonGroup.setBorderColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                    break;
                }
                case markAsBlacklist: {
                    buttonGroup.setPosition(1, true);
                    ((RadioRealButton) buttonGroup.getButtons().get(0)).setTextColor(context.getResources().getColor(R.color.standard_protection_color, null));
                    ((RadioRealButton) buttonGroup.getButtons().get(1)).setTextColor(context.getResources().getColor(R.color.white, null));
                    ((RadioRealButton) buttonGroup.getButtons().get(2)).setTextColor(context.getResources().getColor(R.color.standard_protection_color, null));
                    buttonGroup.setSelectorColor(context.getResources().getColor(R.color.standard_protection_color, null));
                    buttonGroup.setBorderColor(context.getResources().getColor(R.color.standard_protection_color, null));
                    break;
                }
                case appDefaults: {
                    buttonGroup.setPosition(2, true);
                    ((RadioRealButton) buttonGroup.getButtons().get(0)).setTextColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                    ((RadioRealButton) buttonGroup.getButtons().get(1)).setTextColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                    ((RadioRealButton) buttonGroup.getButtons().get(2)).setTextColor(context.getResources().getColor(R.color.white, null));
                    buttonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                    buttonGroup.setBorderColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                    break;
                }
            }
        }
    }

    /**
     * Sets the same selection and colors as applyWhiteListControlSettingColors. Its only
     * difference is an SDK check that chooses between the two-argument getColor and the older
     * one-argument form. It is used when the dialog opens.
     */
    private void initializeWhiteListControlSettingColors(Context context, RadioRealButtonGroup buttonGroup,
                                                         WhiteListRuleType whiteListRuleType) {
        if (whiteListRuleType != null) {
            switch (whiteListRuleType) {
                case markAsWhitelist: {
                    buttonGroup.setPosition(0, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((RadioRealButton) buttonGroup.getButtons().get(0)).setTextColor(context.getResources().getColor(R.color.white, null));
                        ((RadioRealButton) buttonGroup.getButtons().get(1)).setTextColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                        ((RadioRealButton) buttonGroup.getButtons().get(2)).setTextColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                        buttonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                        buttonGroup.setBorderColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                    } else {
                        ((RadioRealButton) buttonGroup.getButtons().get(0)).setTextColor(context.getResources().getColor(R.color.white));
                        ((RadioRealButton) buttonGroup.getButtons().get(1)).setTextColor(context.getResources().getColor(R.color.internet_allowed_blue));
                        ((RadioRealButton) buttonGroup.getButtons().get(2)).setTextColor(context.getResources().getColor(R.color.internet_allowed_blue));
                        buttonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_allowed_blue));
                        buttonGroup.setBorderColor(context.getResources().getColor(R.color.internet_allowed_blue));
                    }
                    break;
                }
                case markAsBlacklist: {
                    buttonGroup.setPosition(1, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((RadioRealButton) buttonGroup.getButtons().get(0)).setTextColor(context.getResources().getColor(R.color.standard_protection_color, null));
                        ((RadioRealButton) buttonGroup.getButtons().get(1)).setTextColor(context.getResources().getColor(R.color.white, null));
                        ((RadioRealButton) buttonGroup.getButtons().get(2)).setTextColor(context.getResources().getColor(R.color.standard_protection_color, null));
                        buttonGroup.setSelectorColor(context.getResources().getColor(R.color.standard_protection_color, null));
                        buttonGroup.setBorderColor(context.getResources().getColor(R.color.standard_protection_color, null));
                    } else {
                        ((RadioRealButton) buttonGroup.getButtons().get(0)).setTextColor(context.getResources().getColor(R.color.standard_protection_color));
                        ((RadioRealButton) buttonGroup.getButtons().get(1)).setTextColor(context.getResources().getColor(R.color.white));
                        ((RadioRealButton) buttonGroup.getButtons().get(2)).setTextColor(context.getResources().getColor(R.color.standard_protection_color));
                        buttonGroup.setSelectorColor(context.getResources().getColor(R.color.standard_protection_color));
                        buttonGroup.setBorderColor(context.getResources().getColor(R.color.standard_protection_color));
                    }
                    break;
                }
                case appDefaults: {
                    buttonGroup.setPosition(2, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((RadioRealButton) buttonGroup.getButtons().get(0)).setTextColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                        ((RadioRealButton) buttonGroup.getButtons().get(1)).setTextColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                        ((RadioRealButton) buttonGroup.getButtons().get(2)).setTextColor(context.getResources().getColor(R.color.white, null));
                        buttonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                        buttonGroup.setBorderColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                    } else {
                        ((RadioRealButton) buttonGroup.getButtons().get(0)).setTextColor(context.getResources().getColor(R.color.internet_not_allowed_grey));
                        ((RadioRealButton) buttonGroup.getButtons().get(1)).setTextColor(context.getResources().getColor(R.color.internet_not_allowed_grey));
                        ((RadioRealButton) buttonGroup.getButtons().get(2)).setTextColor(context.getResources().getColor(R.color.white));
                        buttonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_not_allowed_grey));
                        buttonGroup.setBorderColor(context.getResources().getColor(R.color.internet_not_allowed_grey));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Layout manager for the app list that catches IndexOutOfBoundsException during layout.
     * RecyclerView raises that exception when the adapter's contents and its change notifications
     * disagree. The catch turns the crash into a printed stack trace and ends that layout pass
     * early.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the search text, then starts a full refresh through publishChanges after 1000 ms. The
     * Handler is bound to the calling thread's looper, so this must be called on a looper thread.
     * If the fragment is detached by then, GetApplicationsList cancels itself in onPreExecute.
     */
    @Override
    public void onResumeFragment(Context context) {
        mSearchText = "";
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            publishChanges(context);
        }, 1000);
    }

    /**
     * Starts the asynchronous list reload and recolors the three global block icons right away,
     * without waiting for the reload to finish.
     */
    public void publishChanges(Context context) {
        publishChangesToBlockInternet(context);
        initializeGlobalBlockInternetImageColor(context);
    }

    /**
     * When the tab becomes visible and the list is loaded, it waits 300 ms and then checks the
     * removeCustomURL flag. If the flag is set, every rule goes back to STANDARD protection with
     * both networks allowed, and its per-uid keys and stored custom changes are cleared. The flag
     * is then reset, so this happens once each time it is set. The adapter is refreshed in either
     * case.
     */
    @Override
    public void setMenuVisibility(boolean isVisible) {
        super.setMenuVisibility(isVisible);
        if (isVisible) {
            new Handler().postDelayed(() -> {
                // The context is checked again inside the delayed task, because the fragment can
                // be detached during the 300 ms wait.
                Context context = getContext();
                if (context == null) {
                    return;
                }
                if (mApplications != null && mApplications.size() > 0) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                    boolean removeCustomURL = settings.getBoolean("removeCustomURL", false);
                    if (removeCustomURL) {
                        for (Rule rule : mApplications) {
                            rule.app_level_protection = "STANDARD";
                            if (settings.contains("RECENT_APP_LEVEL_PROTECTION" + rule.info.applicationInfo.uid)) {
                                settings.edit().remove("RECENT_APP_LEVEL_PROTECTION" + rule.info.applicationInfo.uid).apply();
                            }
                            settings.edit().remove("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid).apply();
                            settings.edit().remove("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid).apply();
                            rule.wifi_blocked = false;
                            rule.screen_wifi = true;
                            rule.other_blocked = false;
                            rule.screen_other = true;
                            // Derived as wifi_blocked && other_blocked, so both being false here
                            // always leaves the app unblocked.
                            rule.block_internet = rule.wifi_blocked && rule.other_blocked;
                            rule.ruleUpdatedByUser = false;
                            // This is Rule's static updateRule, not this fragment's private method
                            // of the same name.
                            Rule.updateRule(getActivity(), rule, true, mApplications);
                            // Each rule's database reset runs on its own background-priority
                            // thread, so the main thread does not wait for it. The loop does not
                            // wait for these threads either.
                            Thread thread = new Thread(() -> {
                                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());
                                databaseHelper.resetCustomChangeIfPresent(rule.info.applicationInfo.uid);
                            });
                            thread.start();
                        }
                        // Cleared after the loop, so a single set of the flag resets the list
                        // once.
                        settings.edit().putBoolean("removeCustomURL", false).apply();
                    }
                    if (mDataAdapter != null) {
                        mDataAdapter.updateCursor(mApplications);
                        mDataAdapter.notifyDataSetChanged();
                    }
                    mApplications = mApplications;
                }
            }, 300);
        }
    }

    /**
     * Toggles one app's background-data state. A row marked WHITELISTED_BY_APP or
     * WHITELISTED_BY_USER becomes BLACKLISTED_BY_USER, and any other status becomes
     * WHITELISTED_BY_USER. A package with no row gets a new BLACKLISTED_BY_APP row. Every path
     * then saves the rule and sets the global all-apps choice back to appDefaults, so the global
     * selector stops showing whitelist-all or blacklist-all after a per-app change.
     */
    @Override
    public void onAppWhiteListImageClicked(Rule rule) {
        if (!isAdded()) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            AppProfileDatabaseHelper appProfileDatabaseHelper = AppProfileDatabaseHelper.getHelper(context);
            Dao<AppProfileRule, Integer> appProfileRuleDao = appProfileDatabaseHelper.getAppProfileRuleDao();
            Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserDataSaverPreferencesEntityDao();
            UserDataSaverPreferencesEntity dataSaverPreferencesEntity = userDataSaverPreferencesEntityDao.queryBuilder().where().eq("packageName", rule.info.packageName).queryForFirst();
            if (dataSaverPreferencesEntity != null) {
                UserDataSaverRuleStatus userDataSaverRuleStatus = dataSaverPreferencesEntity.getUserDataSaverRuleStatus();
                // Example: a row in WHITELISTED_BY_APP flips to BLACKLISTED_BY_USER with
                // rule.whiteListed false, and the next click brings it to WHITELISTED_BY_USER.
                if (Arrays.asList(UserDataSaverRuleStatus.WHITELISTED_BY_APP, UserDataSaverRuleStatus.WHITELISTED_BY_USER).contains(userDataSaverRuleStatus)) {
                    rule.whiteListed = false;
                    dataSaverPreferencesEntity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.BLACKLISTED_BY_USER);
                    dataSaverPreferencesEntity.setUpdatedBy(ProfileUser.User);
                    userDataSaverPreferencesEntityDao.update(dataSaverPreferencesEntity);
                } else {
                    rule.whiteListed = true;
                    dataSaverPreferencesEntity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.WHITELISTED_BY_USER);
                    dataSaverPreferencesEntity.setUpdatedBy(ProfileUser.User);
                    userDataSaverPreferencesEntityDao.update(dataSaverPreferencesEntity);
                }
                updateRule(context, rule, true, mApplications);
                // Writing this preference reaches onSharedPreferenceChanged, which reloads the
                // list and recolors the global whitelist icon.
                defaultPreferences.edit().putString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", WhiteListRuleType.appDefaults.toString()).apply();
                mDataAdapter.notifyDataSetChanged();
            } else {
                DataTabFragment.createBlackListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                rule.whiteListed = false;
                updateRule(context, rule, true, mApplications);
                defaultPreferences.edit().putString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", WhiteListRuleType.appDefaults.toString()).apply();
                mDataAdapter.notifyDataSetChanged();
            }
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Loads the rule list on a background thread and installs it in the adapter. onPreExecute
     * locks the list, the search button and the settings menu and shows the dots; onPostExecute
     * unlocks them. execute() runs AsyncTasks one at a time by default, so back-to-back loads
     * finish in order and the last one decides mApplications.
     */
    @SuppressLint("StaticFieldLeak")
    public class GetApplicationsList extends AsyncTask<Void, Void, List<Rule>> {

        public final Context mContext;

        public GetApplicationsList(Context context) {
            mContext = context;
        }

        /**
         * Cancels the task once the fragment is no longer added, so no work is bound to a detached
         * fragment. Each stage calls it before touching views.
         */
        private boolean isTaskCancelled() {
            if (!isAdded()) {
                cancel(true);
                return true;
            }
            return false;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (isTaskCancelled()) {
                return;
            }
            if (DataTabFragment.this.mApplicationsRecyclerView != null) {
                DataTabFragment.this.mApplicationsRecyclerView.setClickable(false);
                DataTabFragment.this.mApplicationsRecyclerView.setEnabled(false);
            }
            disableMenuTouch = true;
            if (searchIcon != null) {
                searchIcon.setEnabled(false);
            }
            // mLoadingDots comes from onCreateView, so this assumes the view has been created.
            mLoadingDots.setVisibility(View.VISIBLE);
            mLoadingDots.startAnimation();
        }

        @Override
        public List<Rule> doInBackground(Void... voids) {
            if (isTaskCancelled()) {
                return null;
            }
            // The first argument is false here, unlike the true passed in
            // removeBlockInternetOnAppsWithOverride.
            return Rule.getRules(false, mContext, false);
        }

        @Override
        public void onPostExecute(final List<Rule> applications) {
            // A null result comes from the early return in doInBackground and leaves everything as
            // it was.
            if (applications == null) {
                return;
            }
            if (isTaskCancelled()) {
                return;
            }
            super.onPostExecute(applications);
            mApplications = applications;
            // The first load builds the adapter and the list's layout manager. Later loads swap
            // the data with updateCursor and apply the current search again. Example: with "map"
            // typed, a reload shows only entries matching "map".
            if (mDataAdapter == null) {
                mDataAdapter = new DataTabAdapter(mContext, applications, DataTabFragment.this);
                LinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(mContext);
                mApplicationsRecyclerView.setLayoutManager(linearLayoutManager);
                mApplicationsRecyclerView.setAdapter(mDataAdapter);
            } else {
                mDataAdapter.updateCursor(applications);
                if (mSearchText != null && mSearchText.trim().length() > 0) {
                    mDataAdapter.getFilter().filter(mSearchText);
                }
            }
            mDataAdapter.notifyDataSetChanged();
            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.GONE);
            DataTabFragment.this.mApplicationsRecyclerView.setVisibility(View.VISIBLE);
            if (mApplicationsRecyclerView != null) {
                DataTabFragment.this.mApplicationsRecyclerView.setClickable(true);
                DataTabFragment.this.mApplicationsRecyclerView.setEnabled(true);
            }
            disableMenuTouch = false;
            if (searchIcon != null) {
                searchIcon.setEnabled(true);
            }
            // Tells any listener of this message that the rule list has been refreshed.
            EventBus.getDefault().post(new FragmentToActivityEvent("updateDialogActivity"));
        }
    }

    /**
     * Reloads the list when updateRule's root call reports changed rules. In EventBus MAIN_ORDERED
     * mode the event is queued on the main thread, so the reload starts after the posting click
     * handler has returned.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FragmentToActivityEvent fragmentToActivityEvent) {
        if ("rulesUpdatedForManageSecurityTab".equalsIgnoreCase(fragmentToActivityEvent.message)) {
            Context context = getContext();
            if (context != null) {
                new GetApplicationsList(context).execute();
            }
        }
    }

    /**
     * Toggles one app's mobile-data block. MAX mode (when RMHelper reports its conditions active)
     * or the app's VIP flag shows a refusal dialog and changes nothing. An unsubscribed device
     * goes to TrialEndedActivity. Otherwise other_blocked flips, screen_other becomes its inverse,
     * and the override is stored in user_other. block_internet is then derived as wifi_blocked &&
     * other_blocked and stored under APP_BLOCK_INTERNET_<uid>.
     */
    @Override
    public void onAppInternetMobileImageClicked(Rule rule) {
        if (!isAdded()) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            boolean isMaxConditionsEnabled = RMHelper.isMaxConditionsEnabled(context, defaultPreferences);
            DataSaverDatabaseHelper dataSaverDatabaseHelper = DataSaverDatabaseHelper.getHelper(context);
            Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = dataSaverDatabaseHelper.getUserGlobalDataSaverSettingsEntityDao();
            // Reads the first row of the global data-saver settings table, which holds the mode
            // compared against MAX.
            UserGlobalDataSaverSettingsEntity dataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
            if (UserGlobalWhiteListSettingStatus.MAX.equals(dataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus()) && isMaxConditionsEnabled) {
                if (!isAdded()) {
                    return;
                }
                AlertDialog.Builder mBuilderConfirmation = new AlertDialog.Builder(context);
                mBuilderConfirmation.setTitle(getResources().getText(R.string.max_mode_is_on_title));
                mBuilderConfirmation.setCancelable(false);
                mBuilderConfirmation.setMessage(getResources().getText(R.string.to_preserve_max_mode_operation_not_permitted));
                mBuilderConfirmation.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                });
                AlertDialog alertDialog = mBuilderConfirmation.create();
                alertDialog.show();
                mLoadingDots.stopAnimation();
                mLoadingDots.setVisibility(View.GONE);
            } else if (rule.vipModeEnabled) {
                if (!isAdded()) {
                    return;
                }
                AlertDialog.Builder mBuilderConfirmation = new AlertDialog.Builder(context);
                mBuilderConfirmation.setTitle(getResources().getText(R.string.vip_mode_is_on_title));
                mBuilderConfirmation.setCancelable(false);
                mBuilderConfirmation.setMessage(getResources().getText(R.string.to_preserve_vip_mode_operation_not_permitted));
                mBuilderConfirmation.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                });
                AlertDialog alertDialog = mBuilderConfirmation.create();
                alertDialog.show();
                mLoadingDots.stopAnimation();
                mLoadingDots.setVisibility(View.GONE);
            } else {
                if (Utils.isDeviceSubscribed(context)) {
                    SharedPreferences otherBlock;
                    otherBlock = context.getSharedPreferences("user_other", Context.MODE_PRIVATE);
                    rule.other_blocked = !rule.other_blocked;
                    rule.screen_other = !rule.other_blocked;
                    otherBlock.edit().putBoolean(rule.info.packageName, rule.other_blocked).apply();
                    // Example: with Wi-Fi already blocked, blocking mobile makes block_internet
                    // true. Unblocking mobile again makes it false.
                    rule.block_internet = rule.wifi_blocked && rule.other_blocked;
                    defaultPreferences.edit().putBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, rule.block_internet).apply();
                    // If an app becomes reachable while block-all is on, the global flag is
                    // dropped and the state recorded as CUSTOM. The preference change then
                    // refreshes mBlockAllInternet and the list.
                    if (!rule.block_internet && mBlockAllInternet) {
                        defaultPreferences.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();
                        defaultPreferences.edit().putString("previousBlockAllOnInOffOrEssential", LastBlockInternetState.CUSTOM.toString()).apply();
                    }
                    if (mApplications != null && mApplications.size() > 0) {
                        updateRule(context, rule, true, mApplications);
                    }
                    mDataAdapter.notifyDataSetChanged();
                } else {
                    Intent intent = new Intent(context, TrialEndedActivity.class);
                    intent.putExtra("isTrialPeriodEnded", true);
                    startActivity(intent);
                }
            }
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Wi-Fi counterpart of onAppInternetMobileImageClicked, with the same MAX, VIP and
     * subscription checks. It flips wifi_blocked, stores the override in user_wifi and sets
     * screen_wifi to its inverse. block_internet is derived the same way, and the global flag is
     * dropped on unblock in the same way.
     */
    @Override
    public void onAppInternetWiFiImageClicked(Rule rule) {
        if (!isAdded()) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            boolean isMaxConditionsEnabled = RMHelper.isMaxConditionsEnabled(context, defaultPreferences);
            DataSaverDatabaseHelper dataSaverDatabaseHelper = DataSaverDatabaseHelper.getHelper(context);
            Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = dataSaverDatabaseHelper.getUserGlobalDataSaverSettingsEntityDao();
            UserGlobalDataSaverSettingsEntity dataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
            if (UserGlobalWhiteListSettingStatus.MAX.equals(dataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus()) && isMaxConditionsEnabled) {
                if (!isAdded()) {
                    return;
                }
                AlertDialog.Builder mBuilderConfirmation = new AlertDialog.Builder(context);
                mBuilderConfirmation.setTitle(getResources().getText(R.string.max_mode_is_on_title));
                mBuilderConfirmation.setCancelable(false);
                mBuilderConfirmation.setMessage(getResources().getText(R.string.to_preserve_max_mode_operation_not_permitted));
                mBuilderConfirmation.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                });
                AlertDialog alertDialog = mBuilderConfirmation.create();
                alertDialog.show();
                mLoadingDots.stopAnimation();
                mLoadingDots.setVisibility(View.GONE);
            } else if (rule.vipModeEnabled) {
                if (!isAdded()) {
                    return;
                }
                AlertDialog.Builder mBuilderConfirmation = new AlertDialog.Builder(context);
                mBuilderConfirmation.setTitle(getResources().getText(R.string.vip_mode_is_on_title));
                mBuilderConfirmation.setCancelable(false);
                mBuilderConfirmation.setMessage(getResources().getText(R.string.to_preserve_vip_mode_operation_not_permitted));
                mBuilderConfirmation.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                });
                AlertDialog alertDialog = mBuilderConfirmation.create();
                alertDialog.show();
                mLoadingDots.stopAnimation();
                mLoadingDots.setVisibility(View.GONE);
            } else {
                if (Utils.isDeviceSubscribed(context)) {
                    SharedPreferences wifiBlock;
                    wifiBlock = context.getSharedPreferences("user_wifi", Context.MODE_PRIVATE);
                    rule.wifi_blocked = !rule.wifi_blocked;
                    rule.screen_wifi = !rule.wifi_blocked;
                    wifiBlock.edit().putBoolean(rule.info.packageName, rule.wifi_blocked).apply();
                    // Example: with mobile blocked, blocking Wi-Fi makes block_internet true and
                    // APP_BLOCK_INTERNET_<uid> true.
                    rule.block_internet = rule.wifi_blocked && rule.other_blocked;
                    defaultPreferences.edit().putBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, rule.block_internet).apply();
                    if (!rule.block_internet && mBlockAllInternet) {
                        defaultPreferences.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();
                        defaultPreferences.edit().putString("previousBlockAllOnInOffOrEssential", LastBlockInternetState.CUSTOM.toString()).apply();
                    }
                    if (mApplications != null && mApplications.size() > 0) {
                        updateRule(context, rule, true, mApplications);
                    }
                    mDataAdapter.notifyDataSetChanged();
                } else {
                    Intent intent = new Intent(context, TrialEndedActivity.class);
                    intent.putExtra("isTrialPeriodEnded", true);
                    startActivity(intent);
                }
            }
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Toggles whole-app blocking after the same MAX and VIP refusals. Blocking sets both networks
     * blocked, stores APP_BLOCK_INTERNET_<uid> as true and marks the rule as changed by the user
     * under USER_UPDATED_RULE_<uid>. Unblocking clears both networks and removes the APP_BLOCK key
     * instead of storing false. Neither path changes screen_wifi or screen_other.
     */
    @Override
    public void onAppInternetImageClicked(Rule rule) {
        if (!isAdded()) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            boolean isMaxConditionsEnabled = RMHelper.isMaxConditionsEnabled(context, defaultPreferences);
            DataSaverDatabaseHelper dataSaverDatabaseHelper = DataSaverDatabaseHelper.getHelper(context);
            Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = dataSaverDatabaseHelper.getUserGlobalDataSaverSettingsEntityDao();
            UserGlobalDataSaverSettingsEntity dataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
            if (UserGlobalWhiteListSettingStatus.MAX.equals(dataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus()) && isMaxConditionsEnabled) {
                if (!isAdded()) {
                    return;
                }
                AlertDialog.Builder mBuilderConfirmation = new AlertDialog.Builder(context);
                mBuilderConfirmation.setTitle(getResources().getText(R.string.max_mode_is_on_title));
                mBuilderConfirmation.setCancelable(false);
                mBuilderConfirmation.setMessage(getResources().getText(R.string.to_preserve_max_mode_operation_not_permitted));
                mBuilderConfirmation.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                });
                AlertDialog alertDialog = mBuilderConfirmation.create();
                alertDialog.show();
                mLoadingDots.stopAnimation();
                mLoadingDots.setVisibility(View.GONE);
            } else if (rule.vipModeEnabled) {
                if (!isAdded()) {
                    return;
                }
                AlertDialog.Builder mBuilderConfirmation = new AlertDialog.Builder(context);
                mBuilderConfirmation.setTitle(getResources().getText(R.string.vip_mode_is_on_title));
                mBuilderConfirmation.setCancelable(false);
                mBuilderConfirmation.setMessage(getResources().getText(R.string.to_preserve_vip_mode_operation_not_permitted));
                mBuilderConfirmation.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                });
                AlertDialog alertDialog = mBuilderConfirmation.create();
                alertDialog.show();
                mLoadingDots.stopAnimation();
                mLoadingDots.setVisibility(View.GONE);
            } else {
                // The new block_internet value decides which branch below runs, so both network
                // flags follow it.
                rule.block_internet = !rule.block_internet;
                SharedPreferences wifiBlock, otherBlock;
                wifiBlock = context.getSharedPreferences("user_wifi", Context.MODE_PRIVATE);
                otherBlock = context.getSharedPreferences("user_other", Context.MODE_PRIVATE);
                if (rule.block_internet) {
                    rule.wifi_blocked = true;
                    rule.other_blocked = true;
                    defaultPreferences.edit().putBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, rule.block_internet).apply();
                    rule.ruleUpdatedByUser = true;
                    defaultPreferences.edit().putBoolean("USER_UPDATED_RULE_" + rule.info.applicationInfo.uid, true).apply();
                    wifiBlock.edit().putBoolean(rule.info.packageName, rule.wifi_blocked).apply();
                    otherBlock.edit().putBoolean(rule.info.packageName, rule.other_blocked).apply();
                } else {
                    rule.wifi_blocked = false;
                    rule.other_blocked = false;
                    defaultPreferences.edit().remove("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid).apply();
                    wifiBlock.edit().putBoolean(rule.info.packageName, rule.wifi_blocked).apply();
                    otherBlock.edit().putBoolean(rule.info.packageName, rule.other_blocked).apply();
                }
                // Unblocking while block-all is on drops the global flag and records CUSTOM, the
                // same as the single-network toggles.
                if (!rule.block_internet && mBlockAllInternet) {
                    defaultPreferences.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();
                    defaultPreferences.edit().putString("previousBlockAllOnInOffOrEssential", LastBlockInternetState.CUSTOM.toString()).apply();
                }
                if (mApplications != null && mApplications.size() > 0) {
                    updateRule(context, rule, true, mApplications);
                }
                mDataAdapter.notifyDataSetChanged();
            }
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Inflates the data settings menu, then posts the help item's creation to dataTabHandler. The
     * posted task therefore runs after the inflate and needs the handler from onViewCreated. The
     * item with id 512 is removed first, so repeated menu creation never leaves two help items.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Context context = getContext();
        dataTabHandler.post(() -> {
            if (isAdded() && context != null) {
                if (menu.findItem(512) != null) {
                    menu.removeItem(512);
                }
                // Added at order 4 with the help title. Its icon is scaled by RMHelper and tinted
                // with the warm red primary color.
                MenuItem menuItemInfo = menu.add(0, 512, 4, getString(R.string.option_menu_help_i));
                Drawable drawable = getResources().getDrawable(R.drawable.ic_info_black_24dp, null);
                RMHelper.applyFontToMenuItem(context, menuItemInfo);
                drawable = RMHelper.scaleDrawable(context, drawable);
                drawable.setColorFilter(getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN);
                menuItemInfo.setIcon(drawable);
                menuItemInfo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        Intent intentHelpActivity = new Intent(context, DataHelpActivity.class);
                        startActivity(intentHelpActivity);
                        // Returning false lets the menu's other click handling run after the help
                        // screen starts.
                        return false;
                    }
                });
            }
        });
        inflater.inflate(R.menu.menu_data_settings, menu);
    }

    /**
     * Only inflates the layout and looks up the views; onViewCreated attaches their tooltips and
     * click listeners.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mRootView = inflater.inflate(R.layout.fragment_data_layout, container, false);
        mApplicationsRecyclerView = mRootView.findViewById(R.id.recyclerView_appsList);
        mGlobalBlockInternetImage = mRootView.findViewById(R.id.image_globalBlockInternet);
        mGlobalBlockInternetWiFiImage = mRootView.findViewById(R.id.image_globalBlockInternetWifi);
        mGlobalBlockInternetMobileImage = mRootView.findViewById(R.id.image_globalBlockInternetMobile);
        mGlobalWhiteListImage = mRootView.findViewById(R.id.image_globalWhiteList);
        mLoadingDots = mRootView.findViewById(R.id.loadingDots);
        return mRootView;
    }

    /**
     * Drops pending block-all and whitelist/blacklist-all messages so they cannot run after the
     * fragment is destroyed. Messages left in the queue still meet the isAdded check in
     * handleMessage. When Util.isInteractive reports false, it also posts a resource-release
     * event.
     */
    @Override
    public void onDestroy() {
        if (dataTabHandler != null) {
            if (dataTabHandler.hasMessages(BLOCK_ALL_INTERNET_ON_COMMAND)) {
                dataTabHandler.removeMessages(BLOCK_ALL_INTERNET_ON_COMMAND);
            }
            if (dataTabHandler.hasMessages(BLOCK_ALL_INTERNET_OFF_COMMAND)) {
                dataTabHandler.removeMessages(BLOCK_ALL_INTERNET_OFF_COMMAND);
            }
            if (dataTabHandler.hasMessages(WHITE_LIST_ALL_APPS_COMMAND)) {
                dataTabHandler.removeMessages(WHITE_LIST_ALL_APPS_COMMAND);
            }
            if (dataTabHandler.hasMessages(BLACK_LIST_ALL_APPS_COMMAND)) {
                dataTabHandler.removeMessages(BLACK_LIST_ALL_APPS_COMMAND);
            }
        }
        // requireContext is still valid here, because onDestroy runs before the fragment is
        // detached.
        if (!Util.isInteractive(requireContext())) {
            EventBus.getDefault().post(new ReleaseResourcesEvent("gotohometabtoreleaseuires"));
        }
        super.onDestroy();
    }

    /**
     * Clears the adapter filter when the menu goes away, so the full list shows again.
     */
    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        if (mDataAdapter != null) {
            mDataAdapter.getFilter().filter("");
        }
    }

    /**
     * Wires the search view and the settings item every time the menu is prepared, replacing any
     * earlier listeners. Typing filters the list on each change, submitting also hides the
     * keyboard, and closing resets the filter and mSearchText. The settings item does nothing
     * while disableMenuTouch is set.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Context context = getContext();
        MenuItem menuItemSearch = menu.findItem(R.id.menu_action_search);
        if (menuItemSearch != null) {
            menuItemSearch.setVisible(true);
            mSearchView = (SearchView) menuItemSearch.getActionView();
            SearchView.SearchAutoComplete autoComplete = mSearchView.findViewById(R.id.search_src_text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                autoComplete.setTextColor(getResources().getColor(R.color.white, null));
            } else {
                autoComplete.setTextColor(getResources().getColor(R.color.white));
            }
            searchIcon = mSearchView.findViewById(R.id.search_button);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (mDataAdapter != null) {
                        mSearchText = query;
                        mDataAdapter.getFilter().filter(query);
                    }
                    if (getActivity() != null) {
                        RedmorphUtils.hideKeyboard(getActivity());
                    }
                    mApplicationsRecyclerView.requestFocus();
                    mDataAdapter.notifyDataSetChanged();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // The text is stored before filtering, so a reload that finishes while typing
                    // filters with the latest text.
                    mSearchText = newText;
                    if (mDataAdapter != null) {
                        mDataAdapter.getFilter().filter(newText);
                    }
                    // Clearing the text also drops focus and hides the keyboard, the same as a
                    // submit.
                    if (newText.equals("")) {
                        mSearchView.clearFocus();
                        if (getActivity() != null) {
                            RedmorphUtils.hideKeyboard(getActivity());
                        }
                    }
                    return false;
                }
            });
            mSearchView.setOnCloseListener(() -> {
                if (mDataAdapter != null) {
                    // Closing passes null, while onDestroyOptionsMenu passes "", and the adapter's
                    // filter receives either one.
                    mDataAdapter.getFilter().filter(null);
                }
                if (getActivity() != null) {
                    RedmorphUtils.hideKeyboard(getActivity());
                }
                mApplicationsRecyclerView.requestFocus();
                mSearchText = "";
                return false;
            });
        }
        MenuItem menuItemDataTabSettings = menu.findItem(R.id.menu_action_data_settings);
        if (menuItemDataTabSettings != null) {
            menuItemDataTabSettings.setOnMenuItemClickListener(menuItem -> {
                if (disableMenuTouch) {
                    return false;
                }
                Intent intentDataSettingsActivity = new Intent(getActivity(), DataTabMenuSettingsActivity.class);
                // Uses the context captured when the menu was prepared, so nothing starts if that
                // context was null.
                if (context != null) {
                    context.startActivity(intentDataSettingsActivity);
                }
                return false;
            });
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reloads the list on every resume. If the green-light flag key exists, it also queues the
     * popup, which needs dataTabHandler from onViewCreated; onViewCreated always runs before
     * onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        new GetApplicationsList(requireContext()).execute();
        if (defaultPreferences.contains("showGreenLightPopUpDialog")) {
            dataTabHandler.queue(TASK_SHOW_GREEN_LIGHT_POP_UP);
        }
    }

    /**
     * Reacts to three default-preference keys and ignores all others. GLOBAL_BLOCK_INTERNET
     * updates mBlockAllInternet, clears Rule's cache and reloads the list. The all-apps whitelist
     * key reloads the list, and clearCacheIsCompleted only reloads. The first two also recolor the
     * whitelist icon, which turns grey while block-all is on.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Context mContext = getContext();
        if (mContext == null) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        switch (key) {
            case "GLOBAL_BLOCK_INTERNET": {
                mBlockAllInternet = prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false);
                Rule.clearCache(mContext);
                onResumeFragment(mContext);
                initializeGlobalWhiteListImageColor(mContext);
                break;
            }
            case "GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS": {
                onResumeFragment(mContext);
                initializeGlobalWhiteListImageColor(mContext);
                break;
            }
            case "clearCacheIsCompleted": {
                onResumeFragment(mContext);
                break;
            }
            default:
        }
    }

    /**
     * Registers with EventBus and the preference listener; onStop undoes both. Keeping the two
     * calls paired avoids registering twice with EventBus, which throws on a second register.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * TRIM_MEMORY_UI_HIDDEN and every higher trim level post the release request, so the request
     * is posted both when the UI is hidden and under heavier memory pressure.
     */
    @Override
    public void onTrimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            EventBus.getDefault().post(new FragmentToActivityEvent("gotohometabtoreleaseuires"));
        }
    }

    /**
     * Creates dataTabHandler first, since later lifecycle calls and clicks use it. It then sets
     * tooltips and the header font. Reading the global flag, coloring the icons and attaching
     * click listeners are posted to run after the current main-thread work, once view creation has
     * finished.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dataTabHandler = new DataTabHandler(Looper.getMainLooper());
        setHasOptionsMenu(true);
        Context context = requireContext();
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        TooltipCompat.setTooltipText(mGlobalBlockInternetImage, context.getString(R.string.global_block_internet_short_desc));
        TooltipCompat.setTooltipText(mGlobalBlockInternetWiFiImage, context.getString(R.string.global_block_internet_short_wifi_desc));
        TooltipCompat.setTooltipText(mGlobalBlockInternetMobileImage, context.getString(R.string.global_block_internet_short_mobile_desc));
        TooltipCompat.setTooltipText(mGlobalWhiteListImage, context.getString(R.string.whitelist_all_text_label));
        Typeface dataTabSettingsTypeface = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
        TextView textView = view.findViewById(R.id.text_dataTabGlobalSettings);
        textView.setTypeface(dataTabSettingsTypeface);
        // The no-argument Handler binds to this thread's looper, which is the main looper in
        // onViewCreated.
        Handler handler = new Handler();
        handler.post(() -> {
            mBlockAllInternet = defaultPreferences.getBoolean("GLOBAL_BLOCK_INTERNET", false);
            initializeGlobalBlockInternetImageColor(context);
            initializeGlobalWhiteListImageColor(context);
            mGlobalBlockInternetImage.setOnClickListener((view1 -> {
                if (Utils.isDeviceSubscribed(context)) {
                    onGlobalBlockInternetClicked(context);
                } else {
                    Intent intent = new Intent(context, TrialEndedActivity.class);
                    intent.putExtra("isTrialPeriodEnded", true);
                    startActivity(intent);
                }
            }));
            mGlobalWhiteListImage.setOnClickListener((view12 -> {
                if (Utils.isDeviceSubscribed(context)) {
                    // The whitelist-all dialog is refused with a toast while block-all is on. The
                    // preference is read at click time, not from mBlockAllInternet.
                    if (defaultPreferences.getBoolean("GLOBAL_BLOCK_INTERNET", false)) {
                        Toast.makeText(context, context.getText(R.string.data_saver_setting_change_not_allowed_globally_message), Toast.LENGTH_LONG).show();
                    } else {
                        onGlobalControlBackgroundConnectionsForAllAppsClicked(context);
                    }
                } else {
                    Intent intent = new Intent(context, TrialEndedActivity.class);
                    intent.putExtra("isTrialPeriodEnded", true);
                    startActivity(intent);
                }
            }));
        });
    }

    /**
     * Selects segment 1 when GLOBAL_BLOCK_INTERNET is true and segment 0 otherwise. The selected
     * button's text turns white and the other button's text takes the warm red primary color,
     * while the selector and border use the no-protection color in both cases. It expects at least
     * two buttons.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void initializeGlobalBlockInternetColors(@NonNull Context context, @NonNull RadioRealButtonGroup buttonGroup, SharedPreferences prefs) {
        if (prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false)) {
            buttonGroup.setPosition(1, true);
            ((RadioRealButton) buttonGroup.getButtons().get(0)).setTextColor(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
            ((RadioRealButton) buttonGroup.getButtons().get(1)).setTextColor(context.getResources().getColor(R.color.white, null));
            buttonGroup.setSelectorColor(context.getResources().getColor(R.color.no_protection_color, null));
            buttonGroup.setBorderColor(context.getResources().getColor(R.color.no_protection_color, null));
        } else {
            buttonGroup.setPosition(0, true);
            ((RadioRealButton) buttonGroup.getButtons().get(0)).setTextColor(context.getResources().getColor(R.color.white, null));
            ((RadioRealButton) buttonGroup.getButtons().get(1)).setTextColor(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
            buttonGroup.setSelectorColor(context.getResources().getColor(R.color.no_protection_color, null));
            buttonGroup.setBorderColor(context.getResources().getColor(R.color.no_protection_color, null));
        }
    }

    /**
     * A filter-update message reloads the list. The reload is posted once more on the main thread
     * and checks the context when it runs, so nothing starts after the fragment is detached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FragmentToServiceEvent fragmentToServiceEvent) {
        if ("UPDATE_MAP_IP_FILTERS".equalsIgnoreCase(fragmentToServiceEvent.message)) {
            Handler handler = new Handler();
            handler.post(() -> {
                Context context = getContext();
                if (context != null) {
                    new GetApplicationsList(context).execute();
                }
            });
        }
    }

    /**
     * Opens the block-all dialog: segment 0 turns block-all off and segment 1 turns it on, and a
     * checkbox chooses whether per-app overrides are discarded first. MAX mode with its conditions
     * active, or VIP mode, shows an explanation instead and returns. On Apply, it checks the
     * subscription and the blocker and then queues the plain or discarding command.
     */
    private void onGlobalBlockInternetClicked(Context mContext) {
        if (!isAdded()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            AlertDialog.Builder mBuilderConfirmation = new AlertDialog.Builder(activity);
            mBuilderConfirmation.setTitle(getResources().getText(R.string.mark_all_non_system_title));
            mBuilderConfirmation.setCancelable(false);
            // If reading the global settings fails, both flags stay false and the dialog continues
            // as if neither mode were on.
            boolean isMaxModeEnabled = false;
            boolean isVIPModeEnabled = false;
            try {
                DataSaverDatabaseHelper mDataSaverDatabaseHelper;
                mDataSaverDatabaseHelper = DataSaverDatabaseHelper.getHelper(mContext);
                Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = mDataSaverDatabaseHelper.getUserGlobalDataSaverSettingsEntityDao();
                UserGlobalDataSaverSettingsEntity globalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
                isMaxModeEnabled = UserGlobalWhiteListSettingStatus.MAX.equals(globalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus());
                isVIPModeEnabled = UserGlobalWhiteListSettingStatus.VIP.equals(globalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus());
            } catch (SQLException exception) {
                exception.printStackTrace();
            }
            boolean isMaxConditionsToPreserveMaxModePresent = RMHelper.isMaxConditionsEnabled(mContext, sharedPreferences);
            boolean shouldNotProceed = false;
            if (isMaxModeEnabled && isMaxConditionsToPreserveMaxModePresent) {
                shouldNotProceed = true;
                mBuilderConfirmation.setTitle(getResources().getText(R.string.mark_all_non_system_title));
                mBuilderConfirmation.setMessage(getResources().getText(R.string.to_preserve_max_mode_operation_not_permitted));
                mBuilderConfirmation.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                });
            } else if (isVIPModeEnabled) {
                shouldNotProceed = true;
                mBuilderConfirmation.setTitle(getResources().getText(R.string.mark_all_non_system_title));
                mBuilderConfirmation.setMessage(getResources().getText(R.string.to_preserve_vip_mode_operation_not_permitted));
                mBuilderConfirmation.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                });
            }
            if (shouldNotProceed) {
                AlertDialog alertDialog = mBuilderConfirmation.create();
                alertDialog.show();
                return;
            }
            LayoutInflater mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mDialogView = mLayoutInflater.inflate(R.layout.partial_block_all_internet_layout, null, false);
            final CheckBox mCheckBoxApplyToCustomApps = mDialogView.findViewById(R.id.checkbox_removePreferencesAndApplyBlockInternetRules);
            Typeface checkBoxTypeface;
            checkBoxTypeface = ResourcesCompat.getFont(mContext, R.font.rubik_regular);
            final RadioRealButtonGroup buttonGroup = mDialogView.findViewById(R.id.segmentedButton_blockAllInternet);
            DialogInterface.OnClickListener positiveButtonClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int position) {
                    // The segment position is read before dismiss, so the choice shown at Apply
                    // time is used.
                    int mSelectedBlockAllButton = buttonGroup.getPosition();
                    di.dismiss();
                    boolean blockerEnabled = sharedPreferences.getBoolean("blockerEnabled", false);
                    switch (mSelectedBlockAllButton) {
                        case 1: {
                            if (!Utils.isDeviceSubscribed(mContext)) {
                                Intent intent = new Intent(activity, TrialEndedActivity.class);
                                intent.putExtra("isTrialPeriodEnded", true);
                                startActivity(intent);
                            } else {
                                if (!blockerEnabled) {
                                    AlertDialog.Builder mBuilderConfirmation = new AlertDialog.Builder(activity);
                                    mBuilderConfirmation.setTitle(getResources().getText(R.string.firewall_off_title));
                                    mBuilderConfirmation.setMessage(getResources().getText(R.string.firewall_off_message));
                                    mBuilderConfirmation.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    mBuilderConfirmation.setCancelable(true);
                                    mBuilderConfirmation.create().show();
                                } else {
                                    mLoadingDots.setVisibility(View.VISIBLE);
                                    mLoadingDots.startAnimation();
                                    // The checkbox chooses the discarding variant, which clears
                                    // user_wifi and user_other before the plain command runs.
                                    if (mCheckBoxApplyToCustomApps != null && mCheckBoxApplyToCustomApps.isChecked()) {
                                        dataTabHandler.queue(BLOCK_ALL_INTERNET_ON_COMMAND_WITH_DISCARD_PREFERENCES);
                                    } else {
                                        dataTabHandler.queue(BLOCK_ALL_INTERNET_ON_COMMAND);
                                    }
                                }
                            }
                            break;
                        }
                        case 0: {
                            if (!Utils.isDeviceSubscribed(mContext)) {
                                Intent intent = new Intent(activity, TrialEndedActivity.class);
                                intent.putExtra("isTrialPeriodEnded", true);
                                startActivity(intent);
                            } else {
                                if (!blockerEnabled) {
                                    AlertDialog.Builder mBuilderConfirmation = new AlertDialog.Builder(activity);
                                    mBuilderConfirmation.setTitle(getResources().getText(R.string.firewall_off_title));
                                    mBuilderConfirmation.setMessage(getResources().getText(R.string.firewall_off_message));
                                    mBuilderConfirmation.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    mBuilderConfirmation.setCancelable(true);
                                    mBuilderConfirmation.create().show();
                                } else {
                                    mLoadingDots.setVisibility(View.VISIBLE);
                                    mLoadingDots.startAnimation();
                                    if (mCheckBoxApplyToCustomApps != null && mCheckBoxApplyToCustomApps.isChecked()) {
                                        dataTabHandler.queue(BLOCK_ALL_INTERNET_OFF_COMMAND_WITH_DISCARD_PREFERENCES);
                                    } else {
                                        dataTabHandler.queue(BLOCK_ALL_INTERNET_OFF_COMMAND);
                                    }
                                    // Removed right away, while the queued OFF message runs later.
                                    // In OFF or ESSENTIAL mode the handler then writes
                                    // LastBlockInternetState.OFF, so that value wins.
                                    sharedPreferences.edit().remove("previousBlockAllOnInOffOrEssential").apply();
                                }
                            }
                            break;
                        }
                    }
                }
            };
            MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(activity)
                    .setPositiveButton(R.string.apply_text, positiveButtonClick)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setView(mDialogView);

            AlertDialog mDialog = materialAlertDialogBuilder.create();
            mDialog.show();
            // The segment starts from the stored GLOBAL_BLOCK_INTERNET value and is set after
            // show().
            initializeGlobalBlockInternetColors(mContext, buttonGroup, sharedPreferences);
            if (mCheckBoxApplyToCustomApps != null) {
                mCheckBoxApplyToCustomApps.setTypeface(checkBoxTypeface);
                mCheckBoxApplyToCustomApps.setOnCheckedChangeListener((buttonView, isChecked) -> {
                });
            }
            // Re-clicking the selected segment is ignored; other clicks move the selection and
            // recolor it.
            buttonGroup.setOnClickedButtonListener(new RadioRealButtonGroup.OnClickedButtonListener() {
                @Override
                public void onClickedButton(RadioRealButton button, int position) {
                    if (buttonGroup.getPosition() == position) {
                        return;
                    }
                    switch (position) {
                        case 0: {
                            applyColorsOfGlobalBlockInternetDialogElements(mContext, buttonGroup, position);
                            break;
                        }
                        case 1: {
                            applyColorsOfGlobalBlockInternetDialogElements(mContext, buttonGroup, position);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Same colors as initializeGlobalBlockInternetColors, but chosen by the clicked position. Any
     * position other than 1 selects segment 0.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void applyColorsOfGlobalBlockInternetDialogElements(@NonNull Context context, @NonNull RadioRealButtonGroup buttonGroup, int position) {
        if (position == 1) {
            buttonGroup.setPosition(1, true);
            ((RadioRealButton) buttonGroup.getButtons().get(0)).setTextColor(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
            ((RadioRealButton) buttonGroup.getButtons().get(1)).setTextColor(context.getResources().getColor(R.color.white, null));
            buttonGroup.setSelectorColor(context.getResources().getColor(R.color.no_protection_color, null));
            buttonGroup.setBorderColor(context.getResources().getColor(R.color.no_protection_color, null));
        } else {
            buttonGroup.setPosition(0, true);
            ((RadioRealButton) buttonGroup.getButtons().get(0)).setTextColor(context.getResources().getColor(R.color.white, null));
            ((RadioRealButton) buttonGroup.getButtons().get(1)).setTextColor(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
            buttonGroup.setSelectorColor(context.getResources().getColor(R.color.no_protection_color, null));
            buttonGroup.setBorderColor(context.getResources().getColor(R.color.no_protection_color, null));
        }
    }

    /**
     * When the firewall service asks the tabs to refresh, the block icons are recolored at once.
     * onResumeFragment then reloads the list and recolors them again after 1000 ms.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FirewallServiceToUIControllersEvent firewallServiceToUIControllersEvent) {
        Context context = getContext();
        if (context != null) {
            if (isAdded()) {
                if ("refreshTabsIfAlive".equalsIgnoreCase(firewallServiceToUIControllersEvent.message)) {
                    onResumeFragment(context);
                    initializeGlobalBlockInternetImageColor(context);
                }
            }
        }
    }

    /**
     * Same refresh when profile application completes. This message is compared case-sensitively,
     * while the other handlers here ignore case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppProfileServiceToUIControllersEvent event) {
        Context context = getContext();
        if (context != null) {
            if (isAdded()) {
                if ("applyingProfileCompleted".equals(event.message)) {
                    onResumeFragment(context);
                    initializeGlobalBlockInternetImageColor(context);
                }
            }
        }
    }

    /**
     * Chooses off or on icons for the overall, Wi-Fi and mobile images from the stored
     * GLOBAL_BLOCK_INTERNET value: grey when blocked, blue when allowed. Each image is
     * null-checked, so this is harmless before onCreateView has run.
     */
    private void initializeGlobalBlockInternetImageColor(Context context) {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultPreferences.getBoolean("GLOBAL_BLOCK_INTERNET", false)) {
            if (mGlobalBlockInternetImage != null) {
                mGlobalBlockInternetImage.setImageResource(R.drawable.ic_internet_off);
                ImageViewCompat.setImageTintList(mGlobalBlockInternetImage, ColorStateList.valueOf(context.getResources().getColor(R.color.internet_not_allowed_grey, null)));
            }
            if (mGlobalBlockInternetWiFiImage != null) {
                mGlobalBlockInternetWiFiImage.setImageResource(R.drawable.ic_signal_wifi_off_white_24dp);
                ImageViewCompat.setImageTintList(mGlobalBlockInternetWiFiImage, ColorStateList.valueOf(context.getResources().getColor(R.color.internet_not_allowed_grey, null)));
            }
            if (mGlobalBlockInternetMobileImage != null) {
                mGlobalBlockInternetMobileImage.setImageResource(R.drawable.ic_signal_cellular_off_white_24dp);
                ImageViewCompat.setImageTintList(mGlobalBlockInternetMobileImage, ColorStateList.valueOf(context.getResources().getColor(R.color.internet_not_allowed_grey, null)));
            }
        } else {
            if (mGlobalBlockInternetImage != null) {
                mGlobalBlockInternetImage.setImageResource(R.drawable.ic_internet);
                ImageViewCompat.setImageTintList(mGlobalBlockInternetImage, ColorStateList.valueOf(context.getResources().getColor(R.color.internet_allowed_blue, null)));
            }
            if (mGlobalBlockInternetWiFiImage != null) {
                mGlobalBlockInternetWiFiImage.setImageResource(R.drawable.ic_signal_wifi_4_bar_white_24dp);
                ImageViewCompat.setImageTintList(mGlobalBlockInternetWiFiImage, ColorStateList.valueOf(context.getResources().getColor(R.color.internet_allowed_blue, null)));
            }
            if (mGlobalBlockInternetMobileImage != null) {
                mGlobalBlockInternetMobileImage.setImageResource(R.drawable.ic_signal_cellular_4_bar_white_24dp);
                ImageViewCompat.setImageTintList(mGlobalBlockInternetMobileImage, ColorStateList.valueOf(context.getResources().getColor(R.color.internet_allowed_blue, null)));
            }
        }
    }

    /**
     * Block-all on always shows the grey "off" whitelist icon, whatever the stored choice.
     * Otherwise whitelist-all is blue, blacklist-all uses the standard protection color and app
     * defaults is grey. A null or unknown stored label counts as appDefaults.
     */
    private void initializeGlobalWhiteListImageColor(Context context) {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String controlBackgroundPreference = defaultPreferences.getString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", WhiteListRuleType.appDefaults.toString());
        if (controlBackgroundPreference == null) {
            controlBackgroundPreference = WhiteListRuleType.appDefaults.toString();
        }
        WhiteListRuleType whiteListRuleType = WhiteListRuleType.findByLabel(controlBackgroundPreference);
        if (whiteListRuleType == null) {
            whiteListRuleType = WhiteListRuleType.appDefaults;
        }
        if (defaultPreferences.getBoolean("GLOBAL_BLOCK_INTERNET", false)) {
            mGlobalWhiteListImage.setImageResource(R.drawable.baseline_invert_colors_off_white_24);
            ImageViewCompat.setImageTintList(mGlobalWhiteListImage, ColorStateList.valueOf(context.getResources().getColor(R.color.internet_not_allowed_grey, null)));
        } else {
            switch (whiteListRuleType) {
                case markAsWhitelist: {
                    mGlobalWhiteListImage.setImageResource(R.drawable.baseline_invert_colors_on_white_24);
                    ImageViewCompat.setImageTintList(mGlobalWhiteListImage, ColorStateList.valueOf(context.getResources().getColor(R.color.internet_allowed_blue, null)));
                    break;
                }
                case markAsBlacklist: {
                    mGlobalWhiteListImage.setImageResource(R.drawable.baseline_invert_colors_off_white_24);
                    ImageViewCompat.setImageTintList(mGlobalWhiteListImage, ColorStateList.valueOf(context.getResources().getColor(R.color.standard_protection_color, null)));
                    break;
                }
                case appDefaults: {
                    mGlobalWhiteListImage.setImageResource(R.drawable.baseline_invert_colors_off_white_24);
                    ImageViewCompat.setImageTintList(mGlobalWhiteListImage, ColorStateList.valueOf(context.getResources().getColor(R.color.internet_not_allowed_grey, null)));
                    break;
                }
            }
        }
    }

    /**
     * Starts a fresh GetApplicationsList; it does not change any blocking state itself.
     */
    private void publishChangesToBlockInternet(Context context) {
        new GetApplicationsList(context).execute();
    }

    /**
     * Runs the queued commands on the main looper. Every message first checks that the fragment is
     * still added and has a context, so a message that arrives after detach does nothing.
     */
    public final class DataTabHandler extends Handler {
        public DataTabHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message message) {
            if (!isAdded()) {
                return;
            }
            Context context = getContext();
            if (context == null) {
                return;
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            switch (message.what) {
                // Shows the green-light dialog once, with the app's icon, and then removes both
                // keys. If greenLightedApp is missing or empty it returns early and leaves
                // showGreenLightPopUpDialog set, so the next onResume queues the popup again.
                case TASK_SHOW_GREEN_LIGHT_POP_UP: {
                    Activity activity = getActivity();
                    if (activity != null) {
                        if (!sharedPreferences.contains("greenLightedApp")) {
                            return;
                        }
                        String packageName = sharedPreferences.getString("greenLightedApp", "");
                        if (TextUtils.isEmpty(packageName)) {
                            return;
                        }
                        PackageManager pm = activity.getPackageManager();
                        LayoutInflater mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View mDialogView = mLayoutInflater.inflate(R.layout.partial_green_light_confirm_layout, null, false);
                        final ImageView starAppIcon = mDialogView.findViewById(R.id.image_starAppIcon);
                        PackageInfo packageInfo;
                        try {
                            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                            // An app without an icon gets a null drawable through SentinelHelper.
                            // If the package is not found at all, the exception is printed and the
                            // dialog still shows, with the icon the layout provides.
                            if (packageInfo.applicationInfo == null || packageInfo.applicationInfo.icon == 0) {
                                //Couldn't find icon
                                SentinelHelper.setImageDrawable(activity, null, starAppIcon);
                            } else {
                                try {
                                    //load icon
                                    SentinelHelper.setImageDrawable(activity, activity.getPackageManager().getApplicationIcon(packageInfo.packageName), starAppIcon);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(activity)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setView(mDialogView);

                        AlertDialog mDialog = materialAlertDialogBuilder.create();
                        mDialog.show();
                        sharedPreferences.edit().remove("greenLightedApp").apply();
                        sharedPreferences.edit().remove("showGreenLightPopUpDialog").apply();
                    }
                    break;
                }
                // Stops when VIP mode is on. Otherwise it discards the user overrides and queues
                // the plain ON command, which checks VIP again when it runs. The dots are hidden
                // here, and the ON branch hides them once more.
                case BLOCK_ALL_INTERNET_ON_COMMAND_WITH_DISCARD_PREFERENCES: {
                    try {
                        DataSaverDatabaseHelper mDataSaverDatabaseHelper;
                        mDataSaverDatabaseHelper = DataSaverDatabaseHelper.getHelper(context);
                        Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = mDataSaverDatabaseHelper.getUserGlobalDataSaverSettingsEntityDao();
                        UserGlobalDataSaverSettingsEntity globalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
                        if (UserGlobalWhiteListSettingStatus.VIP.equals(globalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                            if (!isAdded()) {
                                return;
                            }
                            AlertDialog.Builder mBuilderConfirmation = new AlertDialog.Builder(context);
                            mBuilderConfirmation.setTitle(getResources().getText(R.string.vip_mode_is_on_title));
                            mBuilderConfirmation.setCancelable(false);
                            mBuilderConfirmation.setMessage(getResources().getText(R.string.to_preserve_vip_mode_operation_not_permitted));
                            mBuilderConfirmation.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                dialog.dismiss();
                            });
                            AlertDialog alertDialog = mBuilderConfirmation.create();
                            alertDialog.show();
                        } else {
                            discardUserBlockingPreferences(context);
                            queue(BLOCK_ALL_INTERNET_ON_COMMAND);
                        }
                        mLoadingDots.stopAnimation();
                        mLoadingDots.setVisibility(View.GONE);
                    } catch (SQLException exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                // Like the ON variant, but it also empties the per-package rule files and the
                // APP_BLOCK_INTERNET keys. That step schedules its own list reload about 1.5 s
                // later, and then the plain OFF command is queued.
                case BLOCK_ALL_INTERNET_OFF_COMMAND_WITH_DISCARD_PREFERENCES: {
                    try {
                        DataSaverDatabaseHelper mDataSaverDatabaseHelper;
                        mDataSaverDatabaseHelper = DataSaverDatabaseHelper.getHelper(context);
                        Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = mDataSaverDatabaseHelper.getUserGlobalDataSaverSettingsEntityDao();
                        UserGlobalDataSaverSettingsEntity globalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
                        if (UserGlobalWhiteListSettingStatus.VIP.equals(globalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                            if (!isAdded()) {
                                return;
                            }
                            AlertDialog.Builder mBuilderConfirmation = new AlertDialog.Builder(context);
                            mBuilderConfirmation.setTitle(getResources().getText(R.string.vip_mode_is_on_title));
                            mBuilderConfirmation.setCancelable(false);
                            mBuilderConfirmation.setMessage(getResources().getText(R.string.to_preserve_vip_mode_operation_not_permitted));
                            mBuilderConfirmation.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                dialog.dismiss();
                            });
                            AlertDialog alertDialog = mBuilderConfirmation.create();
                            alertDialog.show();
                        } else {
                            discardUserBlockingPreferences(context);
                            removeBlockInternetOnAppsWithOverride(context);
                            queue(BLOCK_ALL_INTERNET_OFF_COMMAND);
                        }
                        mLoadingDots.stopAnimation();
                        mLoadingDots.setVisibility(View.GONE);
                    } catch (SQLException exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                // Turns block-all off according to the global mode. MAX mode with its conditions
                // active is refused; MAX without them is moved to ESSENTIAL, and the list reloads.
                // VIP mode is refused. OFF and ESSENTIAL each choose their own firewall command
                // and record LastBlockInternetState.OFF.
                case BLOCK_ALL_INTERNET_OFF_COMMAND: {
                    try {
                        boolean isMaxConditionsToPreserveActivated = RMHelper.isMaxConditionsEnabled(context, sharedPreferences);
                        DataSaverDatabaseHelper mDataSaverDatabaseHelper;
                        mDataSaverDatabaseHelper = DataSaverDatabaseHelper.getHelper(context);
                        Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = mDataSaverDatabaseHelper.getUserGlobalDataSaverSettingsEntityDao();
                        UserGlobalDataSaverSettingsEntity globalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
                        Intent mFirewallWorkerIntent = new Intent(context, FirewallJobIntentService.class);
                        if (UserGlobalWhiteListSettingStatus.MAX.equals(globalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                            if (isMaxConditionsToPreserveActivated) {
                                if (!isAdded()) {
                                    return;
                                }
                                AlertDialog.Builder mBuilderConfirmation = new AlertDialog.Builder(context);
                                mBuilderConfirmation.setTitle(getResources().getText(R.string.max_mode_is_on_title));
                                mBuilderConfirmation.setCancelable(false);
                                mBuilderConfirmation.setMessage(getResources().getText(R.string.to_preserve_max_mode_operation_not_permitted));
                                mBuilderConfirmation.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    dialog.dismiss();
                                });
                                AlertDialog alertDialog = mBuilderConfirmation.create();
                                alertDialog.show();
                            } else {
                                // The mode change is saved before the command is enqueued, so the
                                // firewall worker runs with the row already set to ESSENTIAL.
                                globalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.ESSENTIAL);
                                userGlobalDataSaverSettingsEntityDao.update(globalDataSaverSettingsEntity);
                                mFirewallWorkerIntent.putExtra("command", FirewallWorkerCommand.performDisableBlockAllInternetInEssentialMode.toString());
                                publishChangesToBlockInternet(context);
                            }
                        } else if (UserGlobalWhiteListSettingStatus.VIP.equals(globalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                            if (!isAdded()) {
                                return;
                            }
                            AlertDialog.Builder mBuilderConfirmation = new AlertDialog.Builder(context);
                            mBuilderConfirmation.setTitle(getResources().getText(R.string.vip_mode_is_on_title));
                            mBuilderConfirmation.setCancelable(false);
                            mBuilderConfirmation.setMessage(getResources().getText(R.string.to_preserve_vip_mode_operation_not_permitted));
                            mBuilderConfirmation.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                dialog.dismiss();
                            });
                            AlertDialog alertDialog = mBuilderConfirmation.create();
                            alertDialog.show();
                        } else {
                            // Example: the mode is OFF, so performDisableBlockAllInternetInOffMode
                            // is enqueued and the previous block-all state is recorded as OFF.
                            // Other modes add no command.
                            switch (globalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus()) {
                                case OFF: {
                                    mFirewallWorkerIntent.putExtra("command", FirewallWorkerCommand.performDisableBlockAllInternetInOffMode.toString());
                                    sharedPreferences.edit().putString("previousBlockAllOnInOffOrEssential", LastBlockInternetState.OFF.toString()).apply();
                                    break;
                                }
                                case ESSENTIAL: {
                                    mFirewallWorkerIntent.putExtra("command", FirewallWorkerCommand.performDisableBlockAllInternetInEssentialMode.toString());
                                    sharedPreferences.edit().putString("previousBlockAllOnInOffOrEssential", LastBlockInternetState.OFF.toString()).apply();
                                    break;
                                }
                            }
                        }
                        // The worker is enqueued only when a branch set a command; refusal dialogs
                        // and unlisted modes leave the intent empty.
                        if (mFirewallWorkerIntent.hasExtra("command")) {
                            FirewallJobIntentService.enqueueWork(context, mFirewallWorkerIntent);
                        }
                        mLoadingDots.stopAnimation();
                        mLoadingDots.setVisibility(View.GONE);
                    } catch (SQLException exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                // Only VIP mode stops this. Any other mode enqueues the enable command and records
                // LastBlockInternetState.ON, even while MAX mode is active.
                case BLOCK_ALL_INTERNET_ON_COMMAND: {
                    try {
                        DataSaverDatabaseHelper mDataSaverDatabaseHelper;
                        mDataSaverDatabaseHelper = DataSaverDatabaseHelper.getHelper(context);
                        Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = mDataSaverDatabaseHelper.getUserGlobalDataSaverSettingsEntityDao();
                        UserGlobalDataSaverSettingsEntity globalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
                        if (UserGlobalWhiteListSettingStatus.VIP.equals(globalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                            if (!isAdded()) {
                                return;
                            }
                            AlertDialog.Builder mBuilderConfirmation = new AlertDialog.Builder(context);
                            mBuilderConfirmation.setTitle(getResources().getText(R.string.vip_mode_is_on_title));
                            mBuilderConfirmation.setCancelable(false);
                            mBuilderConfirmation.setMessage(getResources().getText(R.string.to_preserve_vip_mode_operation_not_permitted));
                            mBuilderConfirmation.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                dialog.dismiss();
                            });
                            AlertDialog alertDialog = mBuilderConfirmation.create();
                            alertDialog.show();
                        } else {
                            Intent mBlockInternetWorkerIntent = new Intent(context, FirewallJobIntentService.class);
                            mBlockInternetWorkerIntent.putExtra("command", FirewallWorkerCommand.enableBlockAllInternetAndTryYieldingMax.toString());
                            FirewallJobIntentService.enqueueWork(context, mBlockInternetWorkerIntent);
                            sharedPreferences.edit().putString("previousBlockAllOnInOffOrEssential", LastBlockInternetState.ON.toString()).apply();
                        }
                        mLoadingDots.stopAnimation();
                        mLoadingDots.setVisibility(View.GONE);
                    } catch (SQLException exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                // Enqueues the firewall command and leaves the dots running. They are hidden by a
                // later GetApplicationsList.onPostExecute.
                case BLACK_LIST_ALL_APPS_COMMAND: {
                    Intent mBlackListWorkerIntent = new Intent(context, FirewallJobIntentService.class);
                    mBlackListWorkerIntent.putExtra("command", FirewallWorkerCommand.blackListAllAppsShownOnDataTab.toString());
                    FirewallJobIntentService.enqueueWork(context, mBlackListWorkerIntent);
                    mLoadingDots.setVisibility(View.VISIBLE);
                    mLoadingDots.startAnimation();
                    break;
                }
                // Asks the worker to reset the all-apps whitelist to app defaults; the dots keep
                // running in the same way.
                case RESET_WHITE_LIST_RULES_COMMAND: {
                    Intent mResetWhiteListWorkerIntent = new Intent(context, FirewallJobIntentService.class);
                    mResetWhiteListWorkerIntent.putExtra("command", FirewallWorkerCommand.resetGlobalWhiteListToAppDefaults.toString());
                    FirewallJobIntentService.enqueueWork(context, mResetWhiteListWorkerIntent);
                    mLoadingDots.setVisibility(View.VISIBLE);
                    mLoadingDots.startAnimation();
                    break;
                }
                // Asks the worker to whitelist every app shown on the tab; the dots keep running
                // in the same way.
                case WHITE_LIST_ALL_APPS_COMMAND: {
                    Intent mWhiteListWorkerIntent = new Intent(context, FirewallJobIntentService.class);
                    mWhiteListWorkerIntent.putExtra("command", FirewallWorkerCommand.whiteListAllAppsShownOnDataTab.toString());
                    FirewallJobIntentService.enqueueWork(context, mWhiteListWorkerIntent);
                    mLoadingDots.setVisibility(View.VISIBLE);
                    mLoadingDots.startAnimation();
                    break;
                }
            }
        }

        /**
         * Appends an empty message with the given code to the main looper's queue. A call made
         * inside handleMessage therefore runs only after the current message returns.
         */
        public void queue(int what) {
            sendEmptyMessage(what);
        }
    }
}
