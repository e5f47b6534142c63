package com.quavitec.intelligent.privacy.sentinel.helpers.database;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.models.appcategory.AppByOsCategory;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileApplyResults;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileVersionMeta;
import com.quavitec.intelligent.privacy.sentinel.services.AppProfileInitializeDbJobIntentService;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * OrmLite helper for the app profile database: the profile rules, the single version row, the
 * single apply-results row and the per-app OS category table. Creating the database queues the
 * one-time seeding from the bundled profile definition.
 */
public class AppProfileDatabaseHelper extends OrmLiteSqliteOpenHelper {

    public final String TAG = AppProfileDatabaseHelper.class.getSimpleName();
    public static final String DATABASE_NAME = "AppProfile";
    public static final int DATABASE_VERSION = 1;
    /**
     * Single shared helper handed out by getHelper; the Context of the first caller is kept.
     */
    public static AppProfileDatabaseHelper instance = null;
    /**
     * Kept so onCreate can queue the seeding job when the database is first built.
     */
    public AtomicReference<Context> contextReference = new AtomicReference<>();
    public Dao<AppProfileRule, Integer> appProfileRuleDao;
    public Dao<AppProfileVersionMeta, Integer> appProfileVersionMetaDao;
    public Dao<AppProfileApplyResults, Integer> appProfileApplyResultsDao;
    public Dao<AppByOsCategory, Integer> appByOsUserCategoryDao;

    public AppProfileDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        contextReference.set(context);
    }

    public static synchronized AppProfileDatabaseHelper getHelper(Context context) {
        if (instance == null) {
            instance = new AppProfileDatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void close() {
        super.close();
        appProfileRuleDao = null;
        appProfileVersionMetaDao = null;
        appProfileApplyResultsDao = null;
        appByOsUserCategoryDao = null;
    }

    public Dao<AppProfileRule, Integer> getAppProfileRuleDao() throws SQLException {
        if (appProfileRuleDao == null) {
            appProfileRuleDao = getDao(AppProfileRule.class);
        }
        return appProfileRuleDao;
    }

    public Dao<AppProfileVersionMeta, Integer> getAppProfileVersionMetaDao() throws SQLException {
        if (appProfileVersionMetaDao == null) {
            appProfileVersionMetaDao = getDao(AppProfileVersionMeta.class);
        }
        return appProfileVersionMetaDao;
    }

    public Dao<AppProfileApplyResults, Integer> getAppProfileApplyResultsDao() throws SQLException {
        if (appProfileApplyResultsDao == null) {
            appProfileApplyResultsDao = getDao(AppProfileApplyResults.class);
        }
        return appProfileApplyResultsDao;
    }

    /**
     * DAO of the per-app OS / user category table (entity AppByOsCategory).
     */
    public Dao<AppByOsCategory, Integer> getAppByOsUserCategoryDao() throws SQLException {
        if (appByOsUserCategoryDao == null) {
            appByOsUserCategoryDao = getDao(AppByOsCategory.class);
        }
        return appByOsUserCategoryDao;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, AppProfileRule.class);
            TableUtils.createTable(connectionSource, AppProfileVersionMeta.class);
            TableUtils.createTable(connectionSource, AppProfileApplyResults.class);
            TableUtils.createTable(connectionSource, AppByOsCategory.class);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // The tables are seeded from the bundled profile definition by a separate job, which runs
        // once this open (and its transaction) has finished.
        Context context = contextReference.get();
        if (context != null) {
            Intent intent = new Intent(context, AppProfileInitializeDbJobIntentService.class);
            intent.putExtra("command", AppProfileWorkerCommand.initializeAppProfileDatabase.toString());
            AppProfileInitializeDbJobIntentService.enqueueWork(context, intent);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
