package com.quavitec.privacy.helpers.resource;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.enums.datasaver.WhiteListRuleType;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;
import com.quavitec.privacy.services.AppProfileJobIntentService;

import java.sql.SQLException;
import java.util.List;

/**
 * Helper class for batch processing of White list apps and vice versa
 */
public class WhiteListHelper {


    /**
     * Apply white list rules by type to all apps shown in data tab.
     *
     * @param context       the context
     * @param whiteListType the white list type
     */
    public static void applyWhiteListRulesByTypeToAllAppsShownInDataTab(Context context, WhiteListRuleType whiteListType) {
        try {
            // Only apps that already have a stored preference row are changed; apps listed by Rule
            // with no row are skipped rather than given a new one.
            List<Rule> rules = Rule.getRules(false, context, false);

            Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserDataSaverPreferencesEntityDao();

            for (Rule rule : rules) {
                PackageInfo pInfo = rule.info;
                // The app's own package is never changed by bulk marking; the reset below also
                // keeps its row.
                if (context.getPackageName().equals(pInfo.packageName)) continue; // we do not consider ourselves

                // Looks up by the packageName column; if more than one row shares a package name,
                // only the first one is updated.
                UserDataSaverPreferencesEntity dataSaverBlackListEntity = userDataSaverPreferencesEntityDao.queryBuilder().where().eq("packageName", pInfo.packageName).queryForFirst();

                if (dataSaverBlackListEntity != null) {
                    // Any rule type other than these two leaves the row as it was.
                    switch (whiteListType) {
                        case markAsWhitelist:
                            updateWhiteListUserPreferenceByUser(userDataSaverPreferencesEntityDao, dataSaverBlackListEntity);
                            break;
                        case markAsBlacklist:
                            updateBlackListUserPreferenceByUser(userDataSaverPreferencesEntityDao, dataSaverBlackListEntity);
                            break;
                    }
                }
            }
            // The Rule cache is cleared after the loop, so the next getRules call reads the new
            // statuses. An exception skips this step.
            Rule.clearCache(context);
        } catch (SQLException throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Create white list user preference.
     *
     * @param userDataSaverPreferencesEntityDao the user data saver preferences entity dao
     * @param packageName                       the package name
     */
    public static void createWhiteListUserPreference(Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao, String packageName) {
        try {
            UserDataSaverPreferencesEntity userDataSaverPreferencesEntity = new UserDataSaverPreferencesEntity();
            userDataSaverPreferencesEntity.setPackageName(packageName);
            userDataSaverPreferencesEntity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.WHITELISTED_BY_APP);
            // Uses plain create, so calling it twice for the same package adds a second row unless
            // the table forbids it.
            userDataSaverPreferencesEntityDao.create(userDataSaverPreferencesEntity);
        } catch (SQLException throwable) {
            throwable.printStackTrace();
        }

    }

    /**
     * Reset global white list rules to app defaults.
     *
     * @param context the context
     */
    public static void resetGlobalWhiteListRulesToAppDefaults(Context context) {
        try {
            Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserDataSaverPreferencesEntityDao();
            DeleteBuilder<UserDataSaverPreferencesEntity, Integer> deleteBuilder = userDataSaverPreferencesEntityDao.deleteBuilder();
            // Deletes every user rule except the one for this app, including the rows seeded as
            // WHITELISTED_BY_APP; they are not written back here.
            deleteBuilder.where().ne("packageName", context.getPackageName());
            deleteBuilder.delete();

            Intent i = new Intent(context, AppProfileJobIntentService.class);
            // The background service is then asked to apply the rules again with override, so the
            // change reaches enforcement and not just the table.
            i.putExtra("command", AppProfileWorkerCommand.reApplyDataSaverRulesWithOverride.toString());
            AppProfileJobIntentService.enqueueWork(context, i);
        } catch (SQLException throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * Update black list user preference by user.
     *
     * @param userDataSaverPreferencesEntityDao the user data saver preferences entity dao
     * @param dataSaverBlackListEntity          the data saver black list entity
     */
    public static void updateBlackListUserPreferenceByUser(Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao, UserDataSaverPreferencesEntity dataSaverBlackListEntity) {
        try {
            // Sets the status on the object passed in before saving, so the caller's copy matches
            // the stored row even when the update fails.
            dataSaverBlackListEntity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.BLACKLISTED_BY_USER);
            userDataSaverPreferencesEntityDao.update(dataSaverBlackListEntity);
        } catch (SQLException throwable) {
            throwable.printStackTrace();
        }

    }


    /**
     * Update white list user preference by user.
     *
     * @param userDataSaverPreferencesEntityDao the user data saver preferences entity dao
     * @param dataSaverBlackListEntity          the data saver black list entity
     */
    public static void updateWhiteListUserPreferenceByUser(Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao, UserDataSaverPreferencesEntity dataSaverBlackListEntity) {
        try {
            dataSaverBlackListEntity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.WHITELISTED_BY_USER);
            userDataSaverPreferencesEntityDao.update(dataSaverBlackListEntity);
        } catch (SQLException throwable) {
            throwable.printStackTrace();
        }

    }


}
