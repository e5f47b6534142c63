/*
 * Opens the on-device SQLite database that holds checklist items and the checklist data version,
 * through OrmLite. getHelper hands out one shared helper, and each DAO is fetched lazily and
 * cached in a field. When the database is first created, onCreate builds both tables, reads a JSON
 * raw resource and parses it with Gson. It then stores the data's version as a single row and
 * inserts the items, choosing between SDK-specific variants of one item by the running Android
 * release.
 */
package com.quavitec.privacy.helpers.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.JSONResourceReader;
import com.quavitec.privacy.R;
import com.quavitec.privacy.models.checklist.ChecklistItem;
import com.quavitec.privacy.models.checklist.ChecklistVersion;
import com.quavitec.privacy.models.containers.ChecklistItems;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * OrmLite Database Helper class for Checklist Database related data
 */
public class ChecklistDatabaseHelper extends OrmLiteSqliteOpenHelper {
    public static final String databaseName = "Checklist";
    public static final int databaseVersion = 1;
    /**
     * Shared helper returned by getHelper; it is created on first request and never reset in this
     * class.
     */
    public static ChecklistDatabaseHelper instance;
    public final String TAG = ChecklistDatabaseHelper.class.getSimpleName();
    public Dao<ChecklistItem, Integer> checklistItemDao;
    public Dao<ChecklistVersion, Integer> checklistVersionDao;
    /**
     * Holds the constructor's context so onCreate can read the raw JSON resource; onCreate runs
     * later, when the database is first opened, not during construction.
     */
    public AtomicReference<Context> context = new AtomicReference<>();

    /**
     * Instantiates a new Checklist item database helper.
     *
     * @param context the context
     */
    public ChecklistDatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
        this.context.set(context);
    }

    /**
     * Gets a singleton class object
     *
     * @param context the context
     * @return the helper
     */
    public static synchronized ChecklistDatabaseHelper getHelper(Context context) {
        // Only the first caller's context reaches the constructor; later calls return the same
        // helper and ignore their argument. Synchronized so two threads cannot both build one.
        if (instance == null)
            instance = new ChecklistDatabaseHelper(context);

        return instance;
    }

    @Override
    public void close() {
        super.close();
        // Drops the cached item DAO so the next getChecklistItemDao call asks OrmLite for a DAO
        // again.
        checklistItemDao = null;
    }

    /**
     * Gets checklist item dao.
     *
     * @return the checklist item dao
     * @throws SQLException the sql exception
     */
    public Dao<ChecklistItem, Integer> getChecklistItemDao() throws SQLException {
        // getDao is called only on first use; the result is reused until close clears the field.
        if (checklistItemDao == null) {
            checklistItemDao = getDao(ChecklistItem.class);
        }
        return checklistItemDao;
    }

    /**
     * Gets checklist version dao.
     *
     * @return the checklist version dao
     * @throws SQLException the sql exception
     */
    public Dao<ChecklistVersion, Integer> getChecklistVersionDao() throws SQLException {
        if (checklistVersionDao == null) {
            checklistVersionDao = getDao(ChecklistVersion.class);
        }
        return checklistVersionDao;
    }


    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, ChecklistItem.class);
            TableUtils.createTable(connectionSource, ChecklistVersion.class);

            // Both tables are created above, so these DAOs can insert into them.
            Dao<ChecklistItem, Integer> checkistItemDao = getChecklistItemDao();
            Dao<ChecklistVersion, Integer> versionDao = getChecklistVersionDao();

            String checklistJson = new JSONResourceReader(context.get().getResources(), R.raw.checklist_items).getJson();
            ChecklistItems items = new Gson().fromJson(checklistJson, ChecklistItems.class);

            //Updating Version
            ChecklistVersion version = new ChecklistVersion();
            version.setVersion(items.getVersion());
            versionDao.create(version);


            for (ChecklistItem item : items.getChecklistItems()) {
                // Only the item titled "Enable Data Saver" is filtered. The P variant is stored on
                // P and later, and the N variant only from N up to but not including P, so at most
                // one is inserted. For example, on API 26 the N variant is stored and the P one
                // skipped. A variant with any other minimum SDK is dropped, and every other title
                // is inserted unchanged.
                if ("Enable Data Saver".equals(item.getTitle())) {
                    if (item.getMinSdkVersion() == Build.VERSION_CODES.P) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            checkistItemDao.create(item);
                        }
                    } else if (item.getMinSdkVersion() == Build.VERSION_CODES.N) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            checkistItemDao.create(item);
                        }
                    }
                } else {
                    checkistItemDao.create(item);
                }
            }

        } catch (SQLException e) {
            // Any failure ends onCreate early and is only printed, so the remaining rows are not
            // inserted and no exception reaches the caller.
            e.printStackTrace();
        }
    }

    /**
     * Schema version is 1, so no migration is performed.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
