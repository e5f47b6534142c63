/*
 * Manages the on-device SQLite database for data-saver settings through OrmLite: per-package
 * internet rules, one global whitelist setting, fixed VIP app slots and a single max-turned-off
 * flag. getHelper hands out one shared instance, and each DAO is fetched lazily, cached in a field
 * and cleared by close. onCreate builds all four tables and seeds their default rows. onUpgrade
 * brings older databases up to schema version 3 by re-seeding the core app whitelist and adding
 * the max-turned-off table and its row. Database failures are printed and not rethrown.
 */
package com.quavitec.privacy.helpers.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quavitec.privacy.constants.FirewallConstants;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.vip.VipAppSlot;
import com.quavitec.privacy.enums.vip.VipSlotStatus;
import com.quavitec.privacy.models.datasaver.MaxTurnedOffEntity;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.models.datasaver.VipSelectedAppEntity;

import java.sql.SQLException;

/**
 * OrmLite Database Helper class for DataSaver Database related data
 */
public class DataSaverDatabaseHelper extends OrmLiteSqliteOpenHelper {
    public static final String databaseName = "DataSaver";
    public final String TAG = DataSaverDatabaseHelper.class.getSimpleName();
    public Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesDao;
    public Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalWhiteListSettingsDao;
    public Dao<VipSelectedAppEntity, Integer> vipSelectedAppEntityDao;
    public Dao<MaxTurnedOffEntity, Integer> maxTurnedOffEntityDao;

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for existing databases, while fresh
     * installs run only onCreate. A new table or default row therefore has to be handled in both.
     */
    public static final int databaseVersion = 3;
    public static DataSaverDatabaseHelper instance;

    public DataSaverDatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    /**
     * Gets a singleton class object
     *
     * @param context the context
     * @return the helper
     */
    public static synchronized DataSaverDatabaseHelper getHelper(Context context) {
        // Only the first context reaches the constructor; later calls reuse the same helper and
        // ignore their argument.
        if (instance == null)
            instance = new DataSaverDatabaseHelper(context);

        return instance;
    }

    @Override
    public void close() {
        // Clears every cached DAO after the connection closes, so each getter fetches a fresh one
        // on next use.
        super.close();
        userDataSaverPreferencesDao = null;
        userGlobalWhiteListSettingsDao = null;
        vipSelectedAppEntityDao = null;
        maxTurnedOffEntityDao = null;
    }

    public Dao<MaxTurnedOffEntity, Integer> getMaxTurnedOffEntityDao() throws SQLException {
        if (maxTurnedOffEntityDao == null) {
            maxTurnedOffEntityDao = getDao(MaxTurnedOffEntity.class);
        }
        return maxTurnedOffEntityDao;
    }

    /**
     * Gets user data saver preferences dao.
     *
     * @return the user data saver preferences dao
     * @throws SQLException the sql exception
     */
    public Dao<UserDataSaverPreferencesEntity, Integer> getUserDataSaverPreferencesEntityDao() throws SQLException {
        if (userDataSaverPreferencesDao == null) {
            userDataSaverPreferencesDao = getDao(UserDataSaverPreferencesEntity.class);
        }
        return userDataSaverPreferencesDao;
    }


    /**
     * Gets user global whitelist settings entity dao.
     *
     * @return the user global whitelist settings entity dao
     * @throws SQLException the sql exception
     */
    public Dao<UserGlobalDataSaverSettingsEntity, Integer> getUserGlobalDataSaverSettingsEntityDao() throws SQLException {
        if (userGlobalWhiteListSettingsDao == null) {
            userGlobalWhiteListSettingsDao = getDao(UserGlobalDataSaverSettingsEntity.class);
        }
        return userGlobalWhiteListSettingsDao;
    }


    /**
     * Gets vip selected app entity dao.
     *
     * @return the vip selected app entity dao
     * @throws SQLException the sql exception
     */
    public Dao<VipSelectedAppEntity, Integer> getVipSelectedAppEntityDao() throws SQLException {
        if (vipSelectedAppEntityDao == null) {
            vipSelectedAppEntityDao = getDao(VipSelectedAppEntity.class);
        }
        return vipSelectedAppEntityDao;
    }


    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, UserDataSaverPreferencesEntity.class);
            TableUtils.createTable(connectionSource, UserGlobalDataSaverSettingsEntity.class);
            TableUtils.createTable(connectionSource, VipSelectedAppEntity.class);
            TableUtils.createTable(connectionSource, MaxTurnedOffEntity.class);

            // Exactly one global settings row is seeded, starting at ESSENTIAL.
            UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntityDao = new UserGlobalDataSaverSettingsEntity();
            userGlobalDataSaverSettingsEntityDao.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.ESSENTIAL);
            getUserGlobalDataSaverSettingsEntityDao().create(userGlobalDataSaverSettingsEntityDao);

            // One empty VIP slot per VipAppSlot, numbered from 1
            Dao<VipSelectedAppEntity, Integer> vipSelectedAppEntityDao = getVipSelectedAppEntityDao();

            int vipSlotId = 0;
            for (VipAppSlot vipAppSlot : VipAppSlot.values()) {
                VipSelectedAppEntity vipSelectedApp = new VipSelectedAppEntity();
                // Pre-increment yields ids in enum declaration order; with three slots, for
                // example, the ids are 1, 2 and 3.
                vipSelectedApp.setVipSlotId(++vipSlotId);
                vipSelectedApp.setPackageName(vipAppSlot.getPackageName());
                vipSelectedApp.setAppName(vipAppSlot.toString());
                // Every seeded slot gets icon id -1 and status Not_Filled, while package and
                // display name come from the enum constant.
                vipSelectedApp.setIconId(-1);
                vipSelectedApp.setVipSlotStatus(VipSlotStatus.Not_Filled);
                vipSelectedAppEntityDao.create(vipSelectedApp);
            }

            // This helper catches its own SQLException, so a whitelist failure does not stop the
            // flag row below from being created.
            applyDefaultWhiteListForCoreSystemApps();

            Dao<MaxTurnedOffEntity, Integer> maxTurnedOffEntityDao = getMaxTurnedOffEntityDao();
            MaxTurnedOffEntity e = new MaxTurnedOffEntity();
            // The flag row always uses id 1, which lets onUpgrade detect an existing row.
            e.setId(1);
            e.setMaxTurnedOff(false);
            maxTurnedOffEntityDao.create(e);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Steps are keyed on newVersion, not oldVersion, so an upgrade to 3 from either 1 or 2
        // runs both blocks. For example, going from 2 to 3 repeats the whitelist seeding as well
        // as adding the flag table.
        if (newVersion > 1) {
            applyDefaultWhiteListForCoreSystemApps();
        }
        if (newVersion > 2) {
            try {
                // The IfNotExists forms make this step repeatable. The table is created only if
                // absent, and createIfNotExists skips the row when one with id 1 already exists.
                TableUtils.createTableIfNotExists(connectionSource, MaxTurnedOffEntity.class);
                Dao<MaxTurnedOffEntity, Integer> maxTurnedOffEntityDao = getMaxTurnedOffEntityDao();
                MaxTurnedOffEntity e = new MaxTurnedOffEntity();
                e.setId(1);
                e.setMaxTurnedOff(false);
                maxTurnedOffEntityDao.createIfNotExists(e);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Seeds every package in the always-allowed list as WHITELISTED_BY_APP. It is called from both
     * onCreate and onUpgrade, so it uses createIfNotExists rather than create. OrmLite's
     * createIfNotExists looks up the entity id, not the package name.
     */
    private void applyDefaultWhiteListForCoreSystemApps() {
        try {
            String[] userData = FirewallConstants.PACKAGES_ALLOWED_TO_ACCESS_INTERNET_ALL_TIMES;
            Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesDao = getUserDataSaverPreferencesEntityDao();
            for (String packageName : userData) {
                UserDataSaverPreferencesEntity userDataSaverPreferences = new UserDataSaverPreferencesEntity();
                userDataSaverPreferences.setPackageName(packageName);
                userDataSaverPreferences.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.WHITELISTED_BY_APP);
                userDataSaverPreferencesDao.createIfNotExists(userDataSaverPreferences);
            }
        } catch (SQLException e) {
            // A failure stops the loop partway; packages already inserted stay in the table.
            e.printStackTrace();
        }

    }
}
