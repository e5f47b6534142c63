/*
 * Opens the AppSentry SQLite database through OrmLite and shares one helper instance across the
 * app. DAOs for the overlay control, suspicious app and UI loop event tables are created lazily
 * and cached in fields. close clears that cache so the next getter fetches fresh DAOs. On first
 * creation, onCreate builds all three tables and then queues a bootstrap job on a worker, using
 * the Context kept from construction.
 */
package com.quavitec.intelligent.privacy.sentinel.helpers.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.SentinelWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.SuspiciousApp;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

public class AppSentryDatabaseHelper extends OrmLiteSqliteOpenHelper {

    public final String TAG = AppSentryDatabaseHelper.class.getSimpleName();
    public static final String DATABASE_NAME = "AppSentry";
    public static final int DATABASE_VERSION = 2;
    /**
     * Holds the constructor's Context because onCreate receives none and still has to pass one to
     * the worker job.
     */
    public AtomicReference<Context> contextReference = new AtomicReference<>();
    public Dao<OverlayControlCenter, Integer> overlayControlCenterDao;
    public Dao<SuspiciousApp, Integer> suspiciousAppDao;
    public Dao<OffenderUILoopEvents, Integer> offenderUILoopEventsDao;
    public static AppSentryDatabaseHelper instance = null;

    public AppSentryDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        contextReference.set(context);
    }

    /**
     * Synchronized so concurrent first calls build only one helper; the Context from the first
     * call is kept, and later contexts are ignored.
     */
    public static synchronized AppSentryDatabaseHelper getHelper(Context context) {
        if (instance == null) {
            instance = new AppSentryDatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void close() {
        // The cached DAOs are nulled after the parent closes, so each getter calls getDao again
        // the next time it is used.
        super.close();
        overlayControlCenterDao = null;
        suspiciousAppDao = null;
        offenderUILoopEventsDao = null;
    }

    public Dao<OffenderUILoopEvents, Integer> getOffenderUILoopEventsDao() throws SQLException {
        if (offenderUILoopEventsDao == null) {
            offenderUILoopEventsDao = getDao(OffenderUILoopEvents.class);
        }
        return offenderUILoopEventsDao;
    }

    public Dao<OverlayControlCenter, Integer> getOverlayControlCenterDao() throws SQLException {
        if (overlayControlCenterDao == null) {
            overlayControlCenterDao = getDao(OverlayControlCenter.class);
        }
        return overlayControlCenterDao;
    }

    public Dao<SuspiciousApp, Integer> getSuspiciousAppDao() throws SQLException {
        if (suspiciousAppDao == null) {
            suspiciousAppDao = getDao(SuspiciousApp.class);
        }
        return suspiciousAppDao;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, OverlayControlCenter.class);
            TableUtils.createTable(connectionSource, SuspiciousApp.class);
            TableUtils.createTable(connectionSource, OffenderUILoopEvents.class);
            // The bootstrap job is queued only after all three tables exist. A SQLException is
            // rethrown unchecked, so table creation failure aborts database creation and no job is
            // queued.
            SentinelHelper.runJobOnWorker(SentinelWorkerCommand.bootStrapSuspiciousApps, contextReference.get());
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int i, int i1) {
    }
}
