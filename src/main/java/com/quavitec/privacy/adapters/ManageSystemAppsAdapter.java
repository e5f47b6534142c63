/*
 * Lists apps as Rule rows with a checkbox that is checked when the app is not classed as a system
 * app, so the user can reclassify it. A toggle is refused with a dialog when the rule is in VIP
 * mode, or when the global data-saver whitelist setting is MAX and its conditions are enabled.
 * Otherwise saveAppCategoryChange records the new class in "user_system" preferences and the
 * app-category table. updateRule then persists the rule's network settings, copies them to related
 * packages recursively and reloads BlockerService once. Unsubscribed devices get the checkbox
 * reset and the trial-ended screen instead.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.enums.appcategory.LastOperationSource;
import com.quavitec.intelligent.privacy.sentinel.enums.appcategory.PreserveIndicator;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appcategory.AppByOsCategory;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.listeners.SystemAppsClickListener;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ManageSystemAppsAdapter extends RecyclerView.Adapter<ManageSystemAppsAdapter.MyViewHolder> {

    /**
     * The displayed rules. updateRule gets this list as its root list and copies it before
     * removing entries, so these rows are not shrunk by a toggle.
     */
    public List<Rule> systemAppsList;
    public SystemAppsClickListener systemAppsClickListener;
    public Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public final CheckBox mSystemAppCheckBox;
        public final TextView mAppNameView;
        public final ImageView mApplicationIcon;

        public MyViewHolder(View view) {
            super(view);
            mAppNameView = view.findViewById(R.id.text_SystemAppName);
            mApplicationIcon = view.findViewById(R.id.image_appIcon);
            mSystemAppCheckBox = view.findViewById(R.id.checkBox_systemApp);
        }
    }

    public ManageSystemAppsAdapter(Context mContext, List<Rule> systemAppsList,
                                   SystemAppsClickListener systemAppsClickListener) {
        this.mContext = mContext;
        this.systemAppsList = systemAppsList;
        this.systemAppsClickListener = systemAppsClickListener;
    }

    /**
     * state true means the user marked the app as non-system. The preference keyed by package name
     * is written first. Then the first category row for the package is updated, if one exists;
     * with no row, only the preference changes. A SQLException is logged, and the preference write
     * stays in place.
     */
    private void saveAppCategoryChange(Rule rule, boolean state) {

        SharedPreferences prefs_system;
        prefs_system = mContext.getSharedPreferences("user_system", Context.MODE_PRIVATE);
        prefs_system.edit().putBoolean(rule.info.packageName, state).apply();
        //Save to RedMorph Category Table
        try {
            Dao<AppByOsCategory, Integer> appByOsUserCategoryDao = AppProfileDatabaseHelper.getHelper(mContext)
                    .getAppByOsUserCategoryDao();

            AppByOsCategory appByOsUserCategory = appByOsUserCategoryDao.queryBuilder().where().eq("package_name", rule.info.packageName).queryForFirst();
            if (appByOsUserCategory != null) {
                appByOsUserCategory.setAppliedCategory(state ? AppCategory.Non_System : AppCategory.System);
                appByOsUserCategory.setLastModifier(ProfileUser.User);
                appByOsUserCategory.setUpdatedDate(Calendar.getInstance().getTime());
                appByOsUserCategory.setUpdatedBy(ProfileUser.User);
                // PERMANENT, together with User as modifier and updater, records that the category
                // came from a user action in the monitor screen.
                appByOsUserCategory.setPreserveIndicator(PreserveIndicator.PERMANENT);
                appByOsUserCategory.setLastOperationSource(LastOperationSource.MonitorApp);

                appByOsUserCategoryDao.update(appByOsUserCategory);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recursive: root is true only for the user-initiated call, and nested calls handle related
     * packages against a shared working list.
     */
    private void updateRule(final Rule rule, boolean root, List<Rule> listRule) {
        SharedPreferences prefs_wifi = mContext.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        SharedPreferences prefs_other = mContext.getSharedPreferences("other", Context.MODE_PRIVATE);
        SharedPreferences prefs_apply = mContext.getSharedPreferences("apply", Context.MODE_PRIVATE);
        SharedPreferences prefs_screen_wifi = mContext.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        SharedPreferences prefs_screen_other = mContext.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        SharedPreferences prefs_roaming = mContext.getSharedPreferences("roaming", Context.MODE_PRIVATE);
        SharedPreferences prefs_notify = mContext.getSharedPreferences("notify", Context.MODE_PRIVATE);

        // Only deviations from defaults are stored. A value equal to its default removes the key
        // so the default applies again. For example, wifi_default false with wifi_blocked true
        // stores package→true in "wifi".
        if (rule.wifi_blocked == rule.wifi_default) prefs_wifi.edit().remove(rule.info.packageName).apply();
        else prefs_wifi.edit().putBoolean(rule.info.packageName, rule.wifi_blocked).apply();

        if (rule.other_blocked == rule.other_default) prefs_other.edit().remove(rule.info.packageName).apply();
        else prefs_other.edit().putBoolean(rule.info.packageName, rule.other_blocked).apply();

        // apply and notify have no default field here: true removes the key and only false is
        // stored.
        if (rule.apply) prefs_apply.edit().remove(rule.info.packageName).apply();
        else prefs_apply.edit().putBoolean(rule.info.packageName, rule.apply).apply();

        if (rule.screen_wifi == rule.screen_wifi_default) prefs_screen_wifi.edit().remove(rule.info.packageName).apply();
        else prefs_screen_wifi.edit().putBoolean(rule.info.packageName, rule.screen_wifi).apply();

        if (rule.screen_other == rule.screen_other_default) prefs_screen_other.edit().remove(rule.info.packageName).apply();
        else prefs_screen_other.edit().putBoolean(rule.info.packageName, rule.screen_other).apply();

        if (rule.roaming == rule.roaming_default) prefs_roaming.edit().remove(rule.info.packageName).apply();
        else prefs_roaming.edit().putBoolean(rule.info.packageName, rule.roaming).apply();

        if (rule.notify) prefs_notify.edit().remove(rule.info.packageName).apply();
        else prefs_notify.edit().putBoolean(rule.info.packageName, rule.notify).apply();

        // Runs after every preference write for this rule, so it sees the saved state.
        rule.updateChanged(mContext);

        // Each rule whose package name appears in rule.related gets this rule's seven settings
        // copied and is queued for its own persist pass.
        List<Rule> children = new ArrayList<>();
        for (String pkg : rule.related)
            for (Rule child : listRule)
                if (child.info.packageName.equals(pkg)) {
                    child.wifi_blocked = rule.wifi_blocked;
                    child.other_blocked = rule.other_blocked;
                    child.apply = rule.apply;
                    child.screen_wifi = rule.screen_wifi;
                    child.screen_other = rule.screen_other;
                    child.roaming = rule.roaming;
                    child.notify = rule.notify;
                    children.add(child);
                }

        // The root call copies the list so that removals never touch the adapter's list; nested
        // calls share and shrink that copy.
        if (root)
            listRule = new ArrayList<>(listRule);
        // Removing this rule and its children before recursing stops cycles. If A lists B as
        // related and B lists A, then by the time B is processed A is no longer in the list, so it
        // is not matched again.
        listRule.remove(rule);
        for (Rule child : children)
            listRule.remove(child);

        for (Rule child : children)
            updateRule(child, false, listRule);

        // Only the root call redraws, cancels the notification whose id is the app's UID and
        // reloads the blocker, so each runs once per user toggle.
        if (root) {
            notifyDataSetChanged();
            NotificationManagerCompat.from(mContext).cancel(rule.info.applicationInfo.uid);
            BlockerService.reload("rule changed", mContext, ManageSystemAppsAdapter.class.getSimpleName () + " 196");
        }
    }


    @Override
    public int getItemCount() {
        return systemAppsList.size();
    }

    public void updateCursor(List<Rule> systemAppsList) {
        this.systemAppsList = systemAppsList;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Rule rule = systemAppsList.get(position);

        //Add custom font
        Typeface robotoRegular = ResourcesCompat.getFont(mContext, R.font.rubik_regular);
        holder.mAppNameView.setTypeface(robotoRegular);

        holder.mAppNameView.setText(rule.name);

        // A missing applicationInfo or an icon id of 0 skips the package manager, and the helper
        // gets a null drawable.
        if (rule.info.applicationInfo != null && rule.info.applicationInfo.icon != 0) {
            try {
                Drawable icon = mContext.getPackageManager().getApplicationIcon(rule.info.packageName);
                SentinelHelper.setImageDrawable(mContext, icon, holder.mApplicationIcon);
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
        } else {
            Drawable icon = null;
            SentinelHelper.setImageDrawable(mContext, icon, holder.mApplicationIcon);
        }

        // The old listener is cleared before setChecked. Without this, binding a recycled holder
        // would fire the previous row's listener and reclassify the wrong app.
        holder.mSystemAppCheckBox.setOnCheckedChangeListener(null);
        // Checked means not system, the inverse of rule.system.
        holder.mSystemAppCheckBox.setChecked(!rule.system);
        holder.mSystemAppCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (Utils.isDeviceSubscribed(mContext)) {

                boolean isMaxModeEnabled = false;

                try {
                    UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = DataSaverDatabaseHelper.getHelper(mContext)
                            .getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();

                    // MAX whitelist mode only blocks the toggle when RMHelper also reports its
                    // conditions as enabled.
                    if (UserGlobalWhiteListSettingStatus.MAX.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus()))
                        isMaxModeEnabled = true;
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                boolean isConditionEnabled = RMHelper.isMaxConditionsEnabled(mContext, prefs);

                // VIP mode is checked first. Both refusal dialogs cannot be cancelled, the rule is
                // left unchanged, and the list is refreshed only when OK is pressed.
                if (rule.vipModeEnabled) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                    alertDialogBuilder.setTitle(mContext.getResources().getText(R.string.vip_mode_is_on_title));
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setMessage(mContext.getResources().getText(R.string.to_preserve_vip_mode_operation_not_permitted));
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        systemAppsClickListener.refreshSystemApps(mContext);
                        dialog.dismiss();
                    });
                    AlertDialog dialog = alertDialogBuilder.create();
                    dialog.show();
                } else if (isMaxModeEnabled && isConditionEnabled) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                    alertDialogBuilder.setTitle(mContext.getResources().getText(R.string.max_mode_is_on_title));
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setMessage(mContext.getResources().getText(R.string.to_preserve_max_mode_operation_not_permitted));
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        systemAppsClickListener.refreshSystemApps(mContext);
                        dialog.dismiss();
                    });
                    AlertDialog dialog = alertDialogBuilder.create();
                    dialog.show();
                } else {
                    // The rule's class is updated before persisting, and userModified marks it as
                    // set by the user.
                    rule.system = !isChecked;
                    rule.userModified = true;
                    // Update package in user_system preferences and AppsCategory table
                    saveAppCategoryChange(rule, isChecked);

                    //update
                    updateRule(rule, true, systemAppsList);
                    systemAppsClickListener.refreshSystemApps(mContext);
                }

            } else {
                // Puts the box back to the stored class, because the change is not applied for
                // unsubscribed devices.
                holder.mSystemAppCheckBox.setChecked(!rule.system);
                Intent intent = new Intent(mContext, TrialEndedActivity.class);
                intent.putExtra("isTrialPeriodEnded", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                systemAppsClickListener.refreshSystemApps(mContext);
            }

        });

        //Show package details on tap
        holder.mAppNameView.setOnClickListener(v -> {
            // Tapping the name or the icon shows the package name, version and current
            // system/userModified flags in a long toast.
            String message = "Package: " + rule.info.packageName + " Version is " + rule.info.versionName + "\n" +
                    " system=" + rule.system + " userModified=" + rule.userModified;
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        });

        //Show package details on tap
        holder.mApplicationIcon.setOnClickListener(view -> {
            String message = "Package: " + rule.info.packageName + " Version is " + rule.info.versionName + "\n" +
                    " system=" + rule.system + " userModified=" + rule.userModified;
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        });
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent with attach false, so the parent's layout params apply while
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_system_apps_custom_row, parent, false);
        return new MyViewHolder(view);
    }
}
