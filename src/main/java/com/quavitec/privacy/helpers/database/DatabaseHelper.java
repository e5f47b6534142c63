/*
 * Stores what the firewall sees in SQLite and reads it back for the screens. The packet path
 * writes through insertLog, updateAccess and insertDns. Housekeeping copies, summarizes and clears
 * the access table once a day, the protection-level methods rewrite protection_flag and block on
 * rows that already exist, and the UI queries read grouped views of the same rows. All callers
 * reach the database through getInstance, so they share one SQLiteOpenHelper and its connection.
 * Every method that changes access rows calls notifyAccessChanged after its write.
 * access_previous_day exists only after replicateAccessForPDSummary has run, so every reader of it
 * checks for the table first.
 */
package com.quavitec.privacy.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.quavitec.privacy.models.blocker.Packet;
import com.quavitec.privacy.models.blocker.ResourceRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SQLite store of the firewall: what every app contacted (access, plus the copy of the previous
 * day), the DNS answers seen by the tunnel (dns), the optional packet log (log), the daily
 * tracker/attack history (access_history) and the port forwards (forward).
 * <p>
 * An access row is one destination of one app: uid, IP version, protocol, destination host and
 * port. protection_flag tells why the host was blocked: 8 by advanced protection, 10 by standard
 * protection, 12 by a rule the user set for this host. block is 1 when the host is blocked and
 * NULL when it is allowed: the user's choice on a rule row, else the verdict on the last packet.
 * Rows with protection_flag 12 are the user's URL rules and survive the daily clear.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Log tag; only notifyAccessChanged uses it.
     */
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * File name and schema version handed to SQLiteOpenHelper. Raising DB_VERSION makes existing
     * installs run onUpgrade, which drops every table.
     */
    public static final String DB_NAME = "Firewall";
    public static final int DB_VERSION = 1;

    /**
     * Table names are constants so they can be joined into SQL text; callers may choose only
     * between the two access tables, through accessTable.
     */
    public static final String TABLE_ACCESS = "access";
    public static final String TABLE_ACCESS_PREVIOUS_DAY = "access_previous_day";
    public static final String TABLE_ACCESS_HISTORY = "access_history";
    public static final String TABLE_DNS = "dns";
    public static final String TABLE_LOG = "log";
    public static final String TABLE_FORWARD = "forward";

    // protection_flag values
    public static final int FLAG_ADVANCED = 8;
    /**
     * These numbers are what protection_flag holds on disk and what the SQL compares against, so
     * rows already written keep the old value if one of them changes.
     */
    public static final int FLAG_STANDARD = 10;
    public static final int FLAG_CUSTOM = 12;

    // Columns shared by access and access_previous_day, in table order after ID
    private static final String ACCESS_COLUMNS = "uid, version, protocol, daddr, dport, time, allowed, block, pkgname, country,"
            + " block_flag, block_count, protection_flag, is_blockable, connections,"
            + " allowed_in_whitelist_count, allowed_in_foreground_count, blocked_in_background_count";

    /**
     * Created lazily under getInstance's lock and kept for the life of the process.
     */
    private static DatabaseHelper instance = null;

    /**
     * Notified after the access table has changed.
     */
    public interface AccessChangedListener {
        /**
         * Called synchronously on the thread that made the change, after its transaction has
         * ended; it carries no detail of what changed.
         */
        void onChanged();
    }

    /**
     * CopyOnWriteArrayList lets notifyAccessChanged iterate a snapshot while listeners are added
     * or removed from other threads or from inside onChanged, without a
     * ConcurrentModificationException.
     */
    private final List<AccessChangedListener> accessChangedListeners = new CopyOnWriteArrayList<>();

    /**
     * Private so instances come only from getInstance.
     */
    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * synchronized so two threads calling first at the same time cannot build two helpers. Only
     * the application context is kept, so the singleton does not hold on to the Activity or
     * Service context passed in.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new DatabaseHelper(context.getApplicationContext());
        return instance;
    }

    /**
     * Runs once, when the database file is first created. access_previous_day is not made here; it
     * first appears when replicateAccessForPDSummary runs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createAccessTable(db, TABLE_ACCESS);

        // One row per summarized day, written by insertAccessTableHistory and read by date range
        // in getCompleteAccessTableHistory.
        db.execSQL("CREATE TABLE " + TABLE_ACCESS_HISTORY + " ("
                + " ID INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", trackers_count INTEGER NOT NULL DEFAULT 0"
                + ", attacks_count INTEGER NOT NULL DEFAULT 0"
                + ", summary_for_date INTEGER NOT NULL"
                + ");");
        db.execSQL("CREATE INDEX idx_access_history_date ON " + TABLE_ACCESS_HISTORY + "(summary_for_date)");

        // ttl and uid may be NULL. The unique index below on question, answer and resource is what
        // lets insertDns keep one row per answer and refresh it.
        db.execSQL("CREATE TABLE " + TABLE_DNS + " ("
                + " ID INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", time INTEGER NOT NULL"
                + ", qname TEXT NOT NULL"
                + ", aname TEXT NOT NULL"
                + ", resource TEXT NOT NULL"
                + ", ttl INTEGER NULL"
                + ", uid INTEGER NULL"
                + ");");
        db.execSQL("CREATE UNIQUE INDEX idx_dns ON " + TABLE_DNS + "(qname, aname, resource)");
        // Serves getQName, which looks rows up by resource.
        db.execSQL("CREATE INDEX idx_dns_resource ON " + TABLE_DNS + "(resource)");

        // Every column but time may be NULL, so a packet with partial details can still be logged.
        db.execSQL("CREATE TABLE " + TABLE_LOG + " ("
                + " ID INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", time INTEGER NOT NULL"
                + ", version INTEGER NULL"
                + ", protocol INTEGER NULL"
                + ", flags TEXT NULL"
                + ", saddr TEXT NULL"
                + ", sport INTEGER NULL"
                + ", daddr TEXT NULL"
                + ", dport INTEGER NULL"
                + ", dname TEXT NULL"
                + ", uid INTEGER NULL"
                + ", data TEXT NULL"
                + ", allowed INTEGER NULL"
                + ", connection INTEGER NULL"
                + ", interactive INTEGER NULL"
                + ");");
        // Serves cleanupLog's delete by age.
        db.execSQL("CREATE INDEX idx_log_time ON " + TABLE_LOG + "(time)");

        // idx_forward allows one forward per protocol and port; a second insert with the same pair
        // fails.
        db.execSQL("CREATE TABLE " + TABLE_FORWARD + " ("
                + " ID INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", protocol INTEGER NOT NULL"
                + ", dport INTEGER NOT NULL"
                + ", raddr TEXT NOT NULL"
                + ", rport INTEGER NOT NULL"
                + ", ruid INTEGER NOT NULL"
                + ");");
        db.execSQL("CREATE UNIQUE INDEX idx_forward ON " + TABLE_FORWARD + "(protocol, dport)");
    }

    /**
     * Drops all six tables, including access_previous_day, which onCreate does not make, then
     * rebuilds the schema, so every stored row is lost. The previous-day table returns only with
     * the next replicateAccessForPDSummary.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far; an unknown older file is rebuilt.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCESS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCESS_PREVIOUS_DAY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCESS_HISTORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DNS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FORWARD);
        onCreate(db);
    }

    /**
     * Builds the access schema for either table, so access and access_previous_day always have the
     * same columns. ACCESS_COLUMNS must name these same columns after ID for the copy in
     * replicateAccessForPDSummary to line up.
     */
    private static void createAccessTable(SQLiteDatabase db, String table) {
        db.execSQL("CREATE TABLE " + table + " ("
                + " ID INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", uid INTEGER NOT NULL"
                + ", version INTEGER NOT NULL"
                + ", protocol INTEGER NOT NULL"
                + ", daddr TEXT NOT NULL"
                + ", dport INTEGER NOT NULL"
                + ", time INTEGER NOT NULL"
                + ", allowed INTEGER NULL"
                + ", block INTEGER NULL"
                + ", pkgname TEXT NULL"
                + ", country TEXT NULL"
                + ", block_flag INTEGER NOT NULL DEFAULT 0"
                + ", block_count INTEGER NOT NULL DEFAULT 0"
                + ", protection_flag INTEGER NOT NULL DEFAULT 0"
                + ", is_blockable INTEGER NOT NULL DEFAULT 0"
                + ", connections INTEGER NOT NULL DEFAULT 0"
                + ", allowed_in_whitelist_count INTEGER NOT NULL DEFAULT 0"
                + ", allowed_in_foreground_count INTEGER NOT NULL DEFAULT 0"
                + ", blocked_in_background_count INTEGER NOT NULL DEFAULT 0"
                + ");");
        // Index names are global in a SQLite database, so they carry the table name. The unique
        // key (uid, version, protocol, daddr, dport) is the row identity that updateAccess updates
        // by; inserting the same key again fails instead of adding a duplicate.
        db.execSQL("CREATE UNIQUE INDEX idx_" + table + " ON " + table + "(uid, version, protocol, daddr, dport)");
        // These indexes serve the lookups by host, the orderings by time and the per-package
        // filters of the readers.
        db.execSQL("CREATE INDEX idx_" + table + "_daddr ON " + table + "(daddr)");
        db.execSQL("CREATE INDEX idx_" + table + "_time ON " + table + "(time)");
        db.execSQL("CREATE INDEX idx_" + table + "_pkgname ON " + table + "(pkgname)");
    }

    /**
     * Only the two access tables may be named by callers; anything else is refused so no caller
     * text ends up in SQL.
     */
    private static String accessTable(String table) {
        // Compares against the constants, so null or any other name falls through to the
        // exception.
        if (TABLE_ACCESS.equals(table) || TABLE_ACCESS_PREVIOUS_DAY.equals(table))
            return table;
        throw new IllegalArgumentException("Unknown access table: " + table);
    }

    /**
     * Reads sqlite_master, SQLite's catalog of schema objects. It guards every use of
     * access_previous_day, because SQL on a table that does not exist fails with an
     * SQLiteException.
     */
    private boolean tableExists(SQLiteDatabase db, String table) {
        return DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table}) > 0;
    }

    /**
     * A cursor with the given column names and no rows, so callers read an empty result the same
     * way as a real query's.
     */
    private static Cursor emptyCursor(String... columns) {
        return new MatrixCursor(columns);
    }

    // region Listeners

    public void addAccessChangedListener(AccessChangedListener listener) {
        // Null is ignored, and so is a listener already in the list.
        if (listener != null && !accessChangedListeners.contains(listener))
            accessChangedListeners.add(listener);
    }

    public void removeAccessChangedListener(AccessChangedListener listener) {
        // Removing a listener that is not registered changes nothing.
        accessChangedListeners.remove(listener);
    }

    private void notifyAccessChanged() {
        // Listeners run one after another on the caller's thread, over a snapshot of the list
        // taken when the loop starts.
        for (AccessChangedListener listener : accessChangedListeners)
            try {
                listener.onChanged();
            } catch (Throwable ex) {
                // A Throwable from one listener is logged and swallowed, so the remaining
                // listeners still run and the database method that triggered the notice returns
                // normally.
                Log.e(TAG, "Access listener failed: " + ex);
            }
    }

    // endregion

    // region Blocker path

    /**
     * Appends a packet to the packet log.
     *
     * @param connection 0 not connected, 1 unmetered, 2 metered
     */
    public void insertLog(Packet packet, String dname, int connection, boolean interactive) {
        // Written without a transaction and without notifying listeners; the booleans are stored
        // as 1 and 0, and the row gets the next autoincrement ID.
        ContentValues cv = new ContentValues();
        cv.put("time", packet.time);
        cv.put("version", packet.version);
        cv.put("protocol", packet.protocol);
        cv.put("flags", packet.flags);
        cv.put("saddr", packet.saddr);
        cv.put("sport", packet.sport);
        cv.put("daddr", packet.daddr);
        cv.put("dport", packet.dport);
        cv.put("dname", dname);
        cv.put("uid", packet.uid);
        cv.put("data", packet.data);
        cv.put("allowed", packet.allowed ? 1 : 0);
        cv.put("connection", connection);
        cv.put("interactive", interactive ? 1 : 0);
        getWritableDatabase().insert(TABLE_LOG, null, cv);
    }

    /**
     * Records an access attempt of packet.uid to dname (the host name, or the address when no
     * name is known): the row for uid/version/protocol/host/port is created or updated with the
     * time, verdict (block 1 when refused, NULL when allowed), package and counters. A user rule
     * (protection_flag 12) on the row is never replaced by a tracker flag or the packet's verdict.
     *
     * @return true when a new row was created
     */
    public boolean updateAccess(Packet packet, String dname, String packageName) {
        // The host name is preferred over the address, so daddr may hold a name. Only when both
        // are null is nothing recorded: no listener runs and false is returned.
        String daddr = (dname == null ? packet.daddr : dname);
        if (daddr == null)
            return false;
        // blocked is 1 for a refused packet and 0 for an allowed one; it feeds block_flag,
        // block_count and block below.
        int blocked = packet.allowed ? 0 : 1;
        boolean inserted = false;

        SQLiteDatabase db = getWritableDatabase();
        // The update and the possible insert share one transaction, so they commit together or not
        // at all.
        db.beginTransaction();
        try {
            List<Object> args = new ArrayList<>();
            // The statement is built with positional placeholders, and args collects their values
            // in the same order. A clause added without its value in the same place shifts every
            // later binding.
            StringBuilder sql = new StringBuilder("UPDATE " + TABLE_ACCESS + " SET time = ?, allowed = ?, block_flag = ?");
            args.add(packet.time);
            args.add(packet.allowed ? 1 : 0);
            args.add(blocked);
            // A null packageName leaves the stored pkgname as it is.
            if (packageName != null) {
                sql.append(", pkgname = ?");
                args.add(packageName);
            }
            // With no flag on the packet, protection_flag is left as stored. Otherwise a user rule
            // (12) stays and any other value is overwritten: a row flagged 10 that gets a packet
            // flagged 8 becomes 8.
            if (packet.protectionFlagValue > 0) {
                sql.append(", protection_flag = CASE WHEN protection_flag = ? THEN protection_flag ELSE ? END");
                args.add(FLAG_CUSTOM);
                args.add(packet.protectionFlagValue);
            }
            // NULLIF turns blocked 0 into NULL and keeps 1, which matches the block convention; on
            // a user-rule row, block keeps the user's choice. SQLite evaluates every SET
            // expression against the row as it was before the update, so this CASE sees the old
            // protection_flag.
            sql.append(", block = CASE WHEN protection_flag = ? THEN block ELSE NULLIF(?, 0) END");
            args.add(FLAG_CUSTOM);
            args.add(blocked);
            // Counters accumulate: a refused packet adds 1 to block_count, and every packet adds 1
            // to connections.
            sql.append(", block_count = block_count + ?");
            args.add(blocked);
            // is_blockable is replaced by the packet's value, not accumulated.
            sql.append(", is_blockable = ?");
            args.add(packet.isBlockable);
            sql.append(", connections = connections + 1");
            // The packet's three counts are added as given, so a packet can add 0 to any of them.
            sql.append(", allowed_in_whitelist_count = allowed_in_whitelist_count + ?");
            args.add(packet.countOfAllowedInWhiteList);
            sql.append(", allowed_in_foreground_count = allowed_in_foreground_count + ?");
            args.add(packet.countOfAllowedInForeground);
            sql.append(", blocked_in_background_count = blocked_in_background_count + ?");
            args.add(packet.countOfBlockedInBackground);
            // The WHERE names the whole unique key of idx_access, so at most one row changes.
            sql.append(" WHERE uid = ? AND version = ? AND protocol = ? AND daddr = ? AND dport = ?");
            args.add(packet.uid);
            args.add(packet.version);
            args.add(packet.protocol);
            args.add(daddr);
            args.add(packet.dport);

            int rows;
            // A compiled statement is used instead of update() because the SET clause needs
            // expressions on the old column values, which ContentValues cannot express.
            SQLiteStatement statement = db.compileStatement(sql.toString());
            try {
                for (int i = 0; i < args.size(); i++) {
                    Object arg = args.get(i);
                    // Long and Integer values are bound as SQLite integers; any other value is
                    // bound as its toString text.
                    if (arg instanceof Long)
                        statement.bindLong(i + 1, (Long) arg);
                    else if (arg instanceof Integer)
                        statement.bindLong(i + 1, (Integer) arg);
                    else
                        statement.bindString(i + 1, arg.toString());
                }
                // executeUpdateDelete returns the number of changed rows: 0 when this key has no
                // row yet.
                rows = statement.executeUpdateDelete();
            } finally {
                // Closed in finally, so the compiled statement is released even when binding or
                // execution throws.
                statement.close();
            }

            // First access for this key: the row starts from the packet's values. An allowed first
            // packet gives block_flag 0, block_count 0, block NULL and connections 1; a refused
            // one gives 1, 1, 1 and 1.
            if (rows == 0) {
                ContentValues cv = new ContentValues();
                cv.put("uid", packet.uid);
                cv.put("version", packet.version);
                cv.put("protocol", packet.protocol);
                cv.put("daddr", daddr);
                cv.put("dport", packet.dport);
                cv.put("time", packet.time);
                cv.put("allowed", packet.allowed ? 1 : 0);
                cv.put("pkgname", packageName);
                // For an allowed packet, block is left out of the values and stays NULL.
                if (!packet.allowed)
                    cv.put("block", 1);
                cv.put("block_flag", blocked);
                cv.put("block_count", blocked);
                // Only a positive packet flag is stored; zero or negative becomes 0, meaning no
                // flag.
                cv.put("protection_flag", packet.protectionFlagValue > 0 ? packet.protectionFlagValue : 0);
                cv.put("is_blockable", packet.isBlockable);
                cv.put("connections", 1);
                cv.put("allowed_in_whitelist_count", packet.countOfAllowedInWhiteList);
                cv.put("allowed_in_foreground_count", packet.countOfAllowedInForeground);
                cv.put("blocked_in_background_count", packet.countOfBlockedInBackground);
                // insert returns -1 when the row is refused, and inserted is then false.
                inserted = db.insert(TABLE_ACCESS, null, cv) >= 0;
            }
            // Marked successful only when both steps have finished; an exception skips this line,
            // and endTransaction then rolls back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Listeners run after the commit for every recorded access, including when an existing row
        // was only updated.
        notifyAccessChanged();
        return inserted;
    }

    /**
     * Stores a DNS answer; a known question/answer/resource triple only gets its time, TTL and
     * uid refreshed.
     *
     * @return true when a new row was created
     */
    public boolean insertDns(ResourceRecord rr) {
        // All three key columns are NOT NULL in the schema, so a record missing any of them is
        // skipped and false is returned.
        if (rr.QName == null || rr.AName == null || rr.Resource == null)
            return false;
        boolean inserted = false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The same values first serve as the refresh of an existing answer; if there is none,
            // they are extended with the key and inserted.
            ContentValues cv = new ContentValues();
            cv.put("time", rr.Time);
            cv.put("ttl", rr.TTL);
            cv.put("uid", rr.uid);
            // The WHERE names idx_dns's unique key, so at most one row is refreshed.
            int rows = db.update(TABLE_DNS, cv, "qname = ? AND aname = ? AND resource = ?",
                    new String[]{rr.QName, rr.AName, rr.Resource});
            if (rows == 0) {
                cv.put("qname", rr.QName);
                cv.put("aname", rr.AName);
                cv.put("resource", rr.Resource);
                inserted = db.insert(TABLE_DNS, null, cv) >= 0;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return inserted;
    }

    /**
     * The host name most recently resolved to ip, or null.
     */
    public String getQName(String ip) {
        // Returns null straight away, because a null selection argument cannot be bound.
        if (ip == null)
            return null;
        // When several names resolved to the same address, the most recent answer wins.
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT qname FROM " + TABLE_DNS + " WHERE resource = ? ORDER BY time DESC LIMIT 1",
                new String[]{ip});
        try {
            // Closed in finally, so the cursor is released on every path.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The access rows for host dname together with the addresses it resolved to. Columns uid,
     * version, protocol, daddr, resource, dport, block.
     */
    public Cursor getAccessDns(String dname) {
        // The empty cursor has the same columns as the query, so callers need no null check.
        if (dname == null)
            return emptyCursor("uid", "version", "protocol", "daddr", "resource", "dport", "block");
        // LEFT JOIN keeps access rows whose host has no DNS answer, with resource NULL. A host
        // with three answers gives three rows per access row, and DISTINCT removes only exact
        // repeats.
        return getReadableDatabase().rawQuery(
                "SELECT DISTINCT a.uid, a.version, a.protocol, a.daddr, d.resource, a.dport, a.block"
                        + " FROM " + TABLE_ACCESS + " a"
                        + " LEFT JOIN " + TABLE_DNS + " d ON d.qname = a.daddr"
                        + " WHERE a.daddr = ?"
                        + " ORDER BY a.daddr",
                new String[]{dname});
    }

    /**
     * The port forwards. Columns protocol, dport, raddr, rport, ruid.
     */
    public Cursor getForwarding() {
        // The caller owns the returned cursor and must close it; the same holds for every Cursor
        // this class returns.
        return getReadableDatabase().rawQuery(
                "SELECT protocol, dport, raddr, rport, ruid FROM " + TABLE_FORWARD + " ORDER BY dport", null);
    }

    /**
     * True when an access row of uid for host carries the given protection_flag, i.e. the host
     * was blocked for this app before for that reason. uid identifies the app; packageName is
     * informational, as packages sharing a uid share their rules.
     */
    public boolean isRecordPresentForUidAndFlagValue(int uid, String packageName, String host, int flag) {
        if (host == null)
            return false;
        // packageName is not part of the query. A row of the host counts whatever its version,
        // protocol or port; uid 10123 with flag 10 is true if any of that app's rows for the host
        // has protection_flag 10.
        return DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM " + TABLE_ACCESS + " WHERE uid = ? AND daddr = ? AND protection_flag = ?",
                new String[]{Integer.toString(uid), host, Integer.toString(flag)}) > 0;
    }

    /**
     * The access rows of uid for host that carry protection_flag flag, newest first. Columns
     * protection_flag and block.
     */
    public Cursor getRecordsForUidUrlAndFlagValue(int uid, String packageName, String host, int flag) {
        if (host == null)
            return emptyCursor("protection_flag", "block");
        // Newest first, so the first row is the latest matching access.
        return getReadableDatabase().rawQuery(
                "SELECT protection_flag, block FROM " + TABLE_ACCESS
                        + " WHERE uid = ? AND daddr = ? AND protection_flag = ? ORDER BY time DESC",
                new String[]{Integer.toString(uid), host, Integer.toString(flag)});
    }

    /**
     * Drops the access rows of a removed package.
     */
    public void removeUninstalledAppData(String packageName) {
        if (packageName == null)
            return;
        SQLiteDatabase db = getWritableDatabase();
        // Matches by pkgname, so rows that never got a package name are kept.
        db.delete(TABLE_ACCESS, "pkgname = ?", new String[]{packageName});
        // The previous-day table exists only after the first summary, and a delete on a missing
        // table would fail.
        if (tableExists(db, TABLE_ACCESS_PREVIOUS_DAY))
            db.delete(TABLE_ACCESS_PREVIOUS_DAY, "pkgname = ?", new String[]{packageName});
        notifyAccessChanged();
    }

    // endregion

    // region Housekeeping

    public void cleanupLog(long olderThan) {
        // The cutoff is bound as text but compared as a number, because the INTEGER affinity of
        // the time column converts it.
        getWritableDatabase().delete(TABLE_LOG, "time < ?", new String[]{Long.toString(olderThan)});
    }

    public void cleanupDns(long olderThan) {
        // Answers older than the cutoff are removed, so getQName and getAccessDns no longer see
        // them.
        getWritableDatabase().delete(TABLE_DNS, "time < ?", new String[]{Long.toString(olderThan)});
    }

    /**
     * Empties the access table. Unless clearCustomToo is set, the user's URL rules
     * (protection_flag 12) stay, with their counters reset for the new day.
     */
    public void clearAccess(boolean clearCustomToo) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Both branches run in one transaction, so no reader sees the rules without their
            // counters reset.
            if (clearCustomToo)
                db.delete(TABLE_ACCESS, null, null);
            else {
                // Keeps only the user's rules, so every row left has protection_flag 12.
                db.delete(TABLE_ACCESS, "protection_flag <> ?", new String[]{Integer.toString(FLAG_CUSTOM)});
                // Only the counters are zeroed; each rule keeps its time, allowed, block,
                // block_flag and pkgname, and so its verdict, into the new day.
                ContentValues cv = new ContentValues();
                cv.put("block_count", 0);
                cv.put("connections", 0);
                cv.put("is_blockable", 0);
                cv.put("allowed_in_whitelist_count", 0);
                cv.put("allowed_in_foreground_count", 0);
                cv.put("blocked_in_background_count", 0);
                // No WHERE is needed, because after the delete only rule rows remain.
                db.update(TABLE_ACCESS, cv, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyAccessChanged();
    }

    /**
     * Replaces access_previous_day with a copy of today's access table.
     */
    public void replicateAccessForPDSummary() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The drop, the create and the copy share the transaction, so readers see either the
            // old previous-day table or the whole new one.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCESS_PREVIOUS_DAY);
            createAccessTable(db, TABLE_ACCESS_PREVIOUS_DAY);
            // The column list leaves out ID, so copied rows get fresh IDs. No listener is
            // notified, because the access table itself does not change.
            db.execSQL("INSERT INTO " + TABLE_ACCESS_PREVIOUS_DAY + " (" + ACCESS_COLUMNS + ")"
                    + " SELECT " + ACCESS_COLUMNS + " FROM " + TABLE_ACCESS);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * True once a previous day summary has been made.
     */
    public boolean isPreviousDayTableExists() {
        // Only the table's existence is checked, so an empty copy still counts.
        return tableExists(getReadableDatabase(), TABLE_ACCESS_PREVIOUS_DAY);
    }

    /**
     * Today's counters: "trackers" is the number of distinct hosts that were blocked, "attacks"
     * the number of blocked attempts.
     */
    public Map<String, Integer> getDashboardCounter() {
        Map<String, Integer> map = new HashMap<>();
        // The CASE gives NULL for rows with no blocked attempts, and COUNT skips NULL, so each
        // blocked host counts once across all apps. IFNULL turns the NULL that SUM gives on an
        // empty table into 0. Rows (a, 3), (a, 1) and (b, 0) give trackers 1 and attacks 4.
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(DISTINCT CASE WHEN block_count > 0 THEN daddr END), IFNULL(SUM(block_count), 0)"
                        + " FROM " + TABLE_ACCESS, null);
        try {
            // An aggregate without GROUP BY always returns one row; the else branch still puts
            // both keys in the map.
            if (cursor.moveToFirst()) {
                map.put("trackers", cursor.getInt(0));
                map.put("attacks", cursor.getInt(1));
            } else {
                map.put("trackers", 0);
                map.put("attacks", 0);
            }
        } finally {
            cursor.close();
        }
        return map;
    }

    /**
     * The five apps with the most blocked attempts today. Columns uid, pkgname,
     * Total_Block_Count, Total_Trackers_Count.
     */
    public Cursor getTop5AppsForDashboard() {
        // Groups by uid, so apps sharing a uid are counted together and pkgname comes from one of
        // the group's rows. HAVING drops apps with no blocked attempts, and ties on block count
        // are broken by the number of distinct blocked hosts.
        return getReadableDatabase().rawQuery(
                "SELECT uid, pkgname, SUM(block_count) AS Total_Block_Count,"
                        + " COUNT(DISTINCT CASE WHEN block_count > 0 THEN daddr END) AS Total_Trackers_Count"
                        + " FROM " + TABLE_ACCESS
                        + " WHERE pkgname IS NOT NULL"
                        + " GROUP BY uid"
                        + " HAVING SUM(block_count) > 0"
                        + " ORDER BY Total_Block_Count DESC, Total_Trackers_Count DESC"
                        + " LIMIT 5", null);
    }

    /**
     * Adds one day to the history: the trackers and attacks counted for summaryForDate (epoch
     * ms of that day). Written at housekeeping, before the access table is cleared.
     */
    public void insertAccessTableHistory(int trackersCount, int attacksCount, long summaryForDate) {
        // Inserted without a transaction, and not notified, since the listeners watch only the
        // access table.
        ContentValues cv = new ContentValues();
        cv.put("trackers_count", trackersCount);
        cv.put("attacks_count", attacksCount);
        cv.put("summary_for_date", summaryForDate);
        getWritableDatabase().insert(TABLE_ACCESS_HISTORY, null, cv);
    }

    /**
     * The history of the six days before today, oldest first. Columns trackers_count,
     * attacks_count, summary_for_date.
     */
    public Cursor getCompleteAccessTableHistory() {
        // The cutoff is local midnight six days back. A call at any hour of day D gives 00:00 of
        // day D-6, so summaries from that midnight on are returned, today's included.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Calendar.add carries the subtraction across month and year ends, so day 2 minus 6 days
        // lands in the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, -6);
        return getReadableDatabase().rawQuery(
                "SELECT trackers_count, attacks_count, summary_for_date FROM " + TABLE_ACCESS_HISTORY
                        + " WHERE summary_for_date >= ? ORDER BY summary_for_date ASC",
                new String[]{Long.toString(calendar.getTimeInMillis())});
    }

    /**
     * All access rows, oldest first.
     */
    public Cursor getAccessCompleteRecords() {
        // SELECT * returns every column, ID included, in createAccessTable's order, so callers
        // should look columns up by name.
        return getReadableDatabase().rawQuery(
                "SELECT * FROM " + TABLE_ACCESS + " ORDER BY time ASC", null);
    }

    // endregion

    // region Protection levels

    /**
     * The app runs without protection: hosts blocked for it by standard or advanced protection
     * are shown as allowed and their flags dropped.
     */
    public void setNoProtection(int uid) {
        // Only flags 8 and 10 are cleared. 12 is not in the list, so the user's URL rules survive
        // every protection change.
        unflag(Integer.valueOf(uid), FLAG_ADVANCED, FLAG_STANDARD);
    }

    /**
     * The app runs with standard protection: hosts blocked only by advanced protection are shown
     * as allowed and their flags dropped.
     */
    public void setStandardProtection(int uid) {
        // Rows flagged 10 keep their block, so standard verdicts stay in force.
        unflag(Integer.valueOf(uid), FLAG_ADVANCED);
    }

    /**
     * The app runs with advanced protection, which includes standard protection. With
     * keepStandardVerdicts, hosts blocked by standard protection stay blocked as advanced hits.
     */
    public void setAdvancedProtection(int uid, boolean keepStandardVerdicts) {
        // With keepStandardVerdicts false, the method changes nothing and notifies no one.
        if (keepStandardVerdicts)
            reflag(Integer.valueOf(uid), FLAG_STANDARD, FLAG_ADVANCED);
    }

    /**
     * setNoProtection for every app; with resetCustom the user's URL rules are dropped too.
     */
    public void setNoProtectionGlobal(boolean resetCustom) {
        // A null uid applies the change to every app. unflag and resetCustom each notify, so
        // listeners may run twice.
        unflag(null, FLAG_ADVANCED, FLAG_STANDARD);
        if (resetCustom)
            resetCustom(null, null);
    }

    /**
     * setStandardProtection for every app; with resetCustom the user's URL rules are dropped too.
     */
    public void setStandardProtectionGlobal(boolean resetCustom) {
        // The same as the per-app form; with resetCustom, resetCustom's separate notification
        // follows unflag's.
        unflag(null, FLAG_ADVANCED);
        if (resetCustom)
            resetCustom(null, null);
    }

    /**
     * setAdvancedProtection for every app; with resetCustom the user's URL rules are dropped too.
     */
    public void setAdvancedProtectionGlobal(boolean keepStandardVerdicts, boolean resetCustom) {
        // Either step can run alone: with both flags false, nothing changes.
        if (keepStandardVerdicts)
            reflag(null, FLAG_STANDARD, FLAG_ADVANCED);
        if (resetCustom)
            resetCustom(null, null);
    }

    /**
     * Drops the user's URL rules of uid.
     */
    public void resetCustomChangeIfPresent(int uid) {
        // Removes every rule of the app, whatever the host.
        resetCustom(Integer.valueOf(uid), null);
    }

    /**
     * Drops the user's URL rule of uid for daddr.
     */
    public void resetCustomUrlChangeIfPresent(int uid, String daddr) {
        // A null host would widen the reset to all of the app's rules, so it is ignored instead.
        if (daddr != null)
            resetCustom(Integer.valueOf(uid), daddr);
    }

    /**
     * The number of access rows of uid that hold a user URL rule.
     */
    public long getAccessCustomRecordsForUID(String uid) {
        // uid is bound as text and compared through the column's INTEGER affinity, so "10123"
        // matches 10123.
        if (uid == null)
            return 0;
        return DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM " + TABLE_ACCESS + " WHERE uid = ? AND protection_flag = ?",
                new String[]{uid, Integer.toString(FLAG_CUSTOM)});
    }

    /**
     * The user's URL rules, one per app and host, newest first. With allTimes false only rules
     * last used between from and to (epoch ms) are returned. Columns uid, pkgname, daddr,
     * allowed, time.
     */
    public Cursor getAccessCustomRecordsByDescTime(boolean allTimes, long from, long to) {
        // The flag is always the first argument; from and to follow only when a time window is
        // used.
        List<String> args = new ArrayList<>();
        args.add(Integer.toString(FLAG_CUSTOM));
        String where = "protection_flag = ?";
        // Both time bounds are inclusive.
        if (!allTimes) {
            where += " AND time >= ? AND time <= ?";
            args.add(Long.toString(from));
            args.add(Long.toString(to));
        }
        // MAX(time) is the only min/max aggregate, so SQLite takes pkgname and allowed from the
        // row that holds the latest time, giving each rule its newest verdict. ORDER BY time uses
        // that alias.
        return getReadableDatabase().rawQuery(
                "SELECT uid, pkgname, daddr, allowed, MAX(time) AS time FROM " + TABLE_ACCESS
                        + " WHERE " + where
                        + " GROUP BY uid, daddr"
                        + " ORDER BY time DESC",
                args.toArray(new String[0]));
    }

    /**
     * The user's decision for host daddr of app uid: allowed 1 allows it, 0 blocks it. Stored as a
     * URL rule (protection_flag 12) on all access rows of the app for that host.
     */
    public void updateAccessReq(String uid, String daddr, int allowed) {
        if (uid == null || daddr == null)
            return;
        ContentValues cv = new ContentValues();
        // Any value other than 1 counts as a block: allowed 1 gives block NULL and block_flag 0,
        // while allowed 0 or 2 gives block 1 and block_flag 1.
        cv.put("allowed", allowed == 1 ? 1 : 0);
        cv.put("block_flag", allowed == 1 ? 0 : 1);
        cv.put("protection_flag", FLAG_CUSTOM);
        if (allowed == 1)
            cv.putNull("block");
        else
            cv.put("block", 1);
        // Updates existing rows only, so no rule is stored when the app has no access row for the
        // host. All versions, protocols and ports of the host share the rule.
        getWritableDatabase().update(TABLE_ACCESS, cv, "uid = ? AND daddr = ?", new String[]{uid, daddr});
        notifyAccessChanged();
    }

    /**
     * Rows of uid (all apps when null) whose protection_flag is one of flags lose the flag and
     * are shown as allowed.
     */
    private void unflag(Integer uid, int... flags) {
        // One placeholder is built per flag: flags 8 and 10 give protection_flag IN (?, ?) with
        // args "8" and "10". The uid condition is appended last, so its argument comes after the
        // flags.
        StringBuilder where = new StringBuilder("protection_flag IN (");
        List<String> args = new ArrayList<>();
        for (int i = 0; i < flags.length; i++) {
            where.append(i == 0 ? "?" : ", ?");
            args.add(Integer.toString(flags[i]));
        }
        where.append(")");
        if (uid != null) {
            where.append(" AND uid = ?");
            args.add(uid.toString());
        }
        // Matching rows lose their flag and become allowed; time and counters stay as they were.
        ContentValues cv = new ContentValues();
        cv.put("protection_flag", 0);
        cv.put("allowed", 1);
        cv.put("block_flag", 0);
        cv.putNull("block");
        getWritableDatabase().update(TABLE_ACCESS, cv, where.toString(), args.toArray(new String[0]));
        notifyAccessChanged();
    }

    /**
     * Rows of uid (all apps when null) flagged with from get the flag to instead.
     */
    private void reflag(Integer uid, int from, int to) {
        // Only protection_flag changes; block and the counters stay, so a host blocked by standard
        // protection stays blocked, now marked 8.
        String where = "protection_flag = ?";
        List<String> args = new ArrayList<>();
        args.add(Integer.toString(from));
        if (uid != null) {
            where += " AND uid = ?";
            args.add(uid.toString());
        }
        ContentValues cv = new ContentValues();
        cv.put("protection_flag", to);
        getWritableDatabase().update(TABLE_ACCESS, cv, where, args.toArray(new String[0]));
        notifyAccessChanged();
    }

    /**
     * Drops the URL rules of uid (all apps when null), for host daddr only when given.
     */
    private void resetCustom(Integer uid, String daddr) {
        // The arguments are appended in the same order as their conditions: flag, then uid, then
        // host.
        String where = "protection_flag = ?";
        List<String> args = new ArrayList<>();
        args.add(Integer.toString(FLAG_CUSTOM));
        if (uid != null) {
            where += " AND uid = ?";
            args.add(uid.toString());
        }
        if (daddr != null) {
            where += " AND daddr = ?";
            args.add(daddr);
        }
        // Rules go back to flag 0 with block NULL, allowed until the next packet's verdict is
        // written by updateAccess. allowed and block_flag keep the user's last values.
        ContentValues cv = new ContentValues();
        cv.put("protection_flag", 0);
        cv.putNull("block");
        getWritableDatabase().update(TABLE_ACCESS, cv, where, args.toArray(new String[0]));
        notifyAccessChanged();
    }

    // endregion

    // region UI queries

    private static final String CONNECTION_COLUMNS =
            "uid, daddr, MAX(time) AS time, allowed, SUM(block_count) AS block_count, SUM(connections) AS connections";

    /**
     * Today's connections, one row per host (the latest verdict, summed counters), newest
     * first. Columns uid, daddr, time, allowed, block_count, connections.
     */
    public Cursor getAccessCompleteRecordsWithReceivedCount() {
        // Groups by host only, so the apps reaching a host are merged: counters are summed over
        // all of them, and uid and allowed come from the row with the latest time. Rows (app A,
        // 09:00, allowed 1, block_count 0) and (app B, 10:00, allowed 0, block_count 2) give one
        // row with B's uid, allowed 0 and block_count 2.
        return getReadableDatabase().rawQuery(
                "SELECT " + CONNECTION_COLUMNS + " FROM " + TABLE_ACCESS
                        + " GROUP BY daddr ORDER BY time DESC", null);
    }

    /**
     * The previous day's connections, one row per host, newest first; same columns as
     * getAccessCompleteRecordsWithReceivedCount. Empty before the first summary.
     */
    public Cursor getAccessPDCompleteRecords() {
        SQLiteDatabase db = getReadableDatabase();
        // Before the first summary this returns an empty cursor with the same columns, not an
        // error.
        if (!tableExists(db, TABLE_ACCESS_PREVIOUS_DAY))
            return emptyCursor("uid", "daddr", "time", "allowed", "block_count", "connections");
        return db.rawQuery(
                "SELECT " + CONNECTION_COLUMNS + " FROM " + TABLE_ACCESS_PREVIOUS_DAY
                        + " GROUP BY daddr ORDER BY time DESC", null);
    }

    /**
     * Today's connections of one app, one row per host, newest first; same columns as
     * getAccessCompleteRecordsWithReceivedCount.
     */
    public Cursor getAccessRecordsForUID(int uid) {
        // The same grouping restricted to one uid, so each host appears once for the app.
        return getReadableDatabase().rawQuery(
                "SELECT " + CONNECTION_COLUMNS + " FROM " + TABLE_ACCESS
                        + " WHERE uid = ? GROUP BY daddr ORDER BY time DESC",
                new String[]{Integer.toString(uid)});
    }

    /**
     * All access rows, newest first. Columns uid, daddr, time, allowed (and the others).
     */
    public Cursor getAccessByDescTime() {
        // Unlike getAccessCompleteRecords, this returns these six columns only, and newest first.
        return getReadableDatabase().rawQuery(
                "SELECT uid, daddr, time, allowed, pkgname, block_count FROM " + TABLE_ACCESS
                        + " ORDER BY time DESC", null);
    }

    /**
     * The latest limit accesses of all apps, grouped by package. Columns pkgname, daddr, block
     * (1 when the last attempt was blocked), time.
     */
    public Cursor getAccessOrderedRecords(int limit) {
        // The argument list starts empty; orderedRecords appends the limit as the last argument.
        return orderedRecords("pkgname IS NOT NULL", new ArrayList<String>(), limit);
    }

    /**
     * As getAccessOrderedRecords, for the five apps with the most blocked attempts (then the most
     * connections).
     */
    public Cursor getAccessOrderedRecordsForTop5Apps(int limit) {
        // The subquery ranks packages by summed blocked attempts, then by connections. The limit
        // still applies to the rows of all five together.
        return orderedRecords("pkgname IN (SELECT pkgname FROM " + TABLE_ACCESS
                + " WHERE pkgname IS NOT NULL GROUP BY pkgname"
                + " ORDER BY SUM(block_count) DESC, SUM(connections) DESC LIMIT 5)", new ArrayList<String>(), limit);
    }

    /**
     * As getAccessOrderedRecords, for the five apps seen most recently.
     */
    public Cursor getAccessOrderedRecordsForRecent5Apps(int limit) {
        // Packages are ranked by their latest access time.
        return orderedRecords("pkgname IN (SELECT pkgname FROM " + TABLE_ACCESS
                + " WHERE pkgname IS NOT NULL GROUP BY pkgname"
                + " ORDER BY MAX(time) DESC LIMIT 5)", new ArrayList<String>(), limit);
    }

    /**
     * As getAccessOrderedRecords, for one package.
     */
    public Cursor getAccessOrderedRecordsForPackage(int limit, String packageName) {
        List<String> args = new ArrayList<>();
        // A null package is bound as an empty string, because a null selection argument cannot be
        // bound.
        args.add(packageName == null ? "" : packageName);
        return orderedRecords("pkgname = ?", args, limit);
    }

    /**
     * As getAccessOrderedRecords, for the accesses of the last minutes minutes (-1: no bound).
     */
    public Cursor getAccessOrderedRecordsForTimeInterval(int limit, int minutes) {
        List<String> args = new ArrayList<>();
        if (minutes < 0)
            return orderedRecords("pkgname IS NOT NULL", args, limit);
        // 60000L makes the product a long, so large minute counts cannot overflow int: 15 minutes
        // gives a cutoff 900000 ms before now.
        args.add(Long.toString(System.currentTimeMillis() - minutes * 60000L));
        return orderedRecords("pkgname IS NOT NULL AND time >= ?", args, limit);
    }

    private Cursor orderedRecords(String where, List<String> args, int limit) {
        // The caller's list is copied, so appending the limit does not change it. The limit goes
        // last because its placeholder is the last one in the SQL.
        List<String> all = new ArrayList<>(args);
        all.add(Integer.toString(limit));
        // The inner query takes the latest limit rows across all packages; the outer one regroups
        // them by package, newest first within each. block is block_flag renamed. The limit
        // arrives as text and is cast to an integer, and SQLite treats a negative LIMIT as no
        // limit.
        return getReadableDatabase().rawQuery(
                "SELECT pkgname, daddr, block, time FROM ("
                        + " SELECT pkgname, daddr, block_flag AS block, time FROM " + TABLE_ACCESS
                        + " WHERE " + where
                        + " ORDER BY time DESC LIMIT CAST(? AS INTEGER))"
                        + " ORDER BY pkgname, time DESC",
                all.toArray(new String[0]));
    }

    /**
     * The packages that appear in table ("access" or "access_previous_day"). Column pkgname.
     */
    public Cursor getApplicationListFromAccessRecords(String table) {
        // Any name other than the two access tables throws IllegalArgumentException before a query
        // runs.
        String name = accessTable(table);
        SQLiteDatabase db = getReadableDatabase();
        // Before the first summary, the previous-day table is absent and an empty cursor is
        // returned.
        if (!tableExists(db, name))
            return emptyCursor("pkgname");
        return db.rawQuery("SELECT DISTINCT pkgname FROM " + name
                + " WHERE pkgname IS NOT NULL ORDER BY pkgname", null);
    }

    /**
     * Hosts in table whose country is not known yet; with all false only those with the given
     * block_flag.
     */
    public Set<String> getAccessByBlockFlagAndEmptyCountry(String table, boolean all, int blockFlag) {
        Set<String> hosts = new HashSet<>();
        String name = accessTable(table);
        SQLiteDatabase db = getReadableDatabase();
        // A missing table gives an empty set, not an error.
        if (!tableExists(db, name))
            return hosts;
        // Both NULL and empty text count as an unknown country.
        String where = "(country IS NULL OR country = '')";
        List<String> args = new ArrayList<>();
        if (!all) {
            where += " AND block_flag = ?";
            args.add(Integer.toString(blockFlag));
        }
        Cursor cursor = db.rawQuery("SELECT DISTINCT daddr FROM " + name + " WHERE " + where,
                args.toArray(new String[0]));
        try {
            // The set also drops repeated hosts.
            while (cursor.moveToNext())
                if (!cursor.isNull(0))
                    hosts.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        return hosts;
    }

    /**
     * Stores the country of host daddr in table.
     */
    public void updateDomainCountryInAccess(String table, String daddr, String country) {
        String name = accessTable(table);
        SQLiteDatabase db = getWritableDatabase();
        // A null host or a missing table is ignored without error. The update reaches every app's
        // rows for that host.
        if (daddr == null || !tableExists(db, name))
            return;
        ContentValues cv = new ContentValues();
        cv.put("country", country);
        // No listener is notified for country updates.
        db.update(name, cv, "daddr = ?", new String[]{daddr});
    }

    /**
     * The address host qname most recently resolved to, or null.
     */
    public String getIPAddressFromQName(String qname) {
        // Returns null straight away, because a null selection argument cannot be bound.
        if (qname == null)
            return null;
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT resource FROM " + TABLE_DNS + " WHERE qname = ? ORDER BY time DESC LIMIT 1",
                new String[]{qname});
        try {
            // The resource of the newest answer for the name, whatever its aname, or null when the
            // name has no answer.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Appends values to args in placeholder order and returns the matching WHERE, so the two must
     * be used together. The row and count queries share it and so filter alike.
     */
    private String geoWhere(String pkgName, boolean all, int blockFlag, List<String> args) {
        String where = "country IS NOT NULL AND country <> ''";
        // A null or empty pkgName adds no package condition, so every package is included.
        if (pkgName != null && pkgName.length() > 0) {
            where += " AND pkgname = ?";
            args.add(pkgName);
        }
        if (!all) {
            where += " AND block_flag = ?";
            args.add(Integer.toString(blockFlag));
        }
        return where;
    }

    /**
     * The rows of table with a known country, of one package (all when pkgName is empty) and,
     * with all false, of the given block_flag; newest first. Columns country, block_flag,
     * pkgname, daddr, allowed, time, uid. Null before the first previous day summary.
     */
    public Cursor getAccessGeoByBlockFlag(String table, String pkgName, boolean all, int blockFlag) {
        String name = accessTable(table);
        SQLiteDatabase db = getReadableDatabase();
        // Returns null, not an empty cursor, when the table is missing, so callers must check for
        // null.
        if (!tableExists(db, name))
            return null;
        List<String> args = new ArrayList<>();
        String where = geoWhere(pkgName, all, blockFlag, args);
        return db.rawQuery("SELECT country, block_flag, pkgname, daddr, allowed, time, uid FROM " + name
                + " WHERE " + where + " ORDER BY time DESC", args.toArray(new String[0]));
    }

    /**
     * The number of rows getAccessGeoByBlockFlag returns for the same arguments.
     */
    public int getAccessGeoByBlockFlagCount(String table, String pkgName, boolean all, int blockFlag) {
        String name = accessTable(table);
        SQLiteDatabase db = getReadableDatabase();
        if (!tableExists(db, name))
            return 0;
        List<String> args = new ArrayList<>();
        String where = geoWhere(pkgName, all, blockFlag, args);
        // Uses the same WHERE as getAccessGeoByBlockFlag and gives 0 when the table is missing;
        // the long count is cast to int.
        return (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + name + " WHERE " + where,
                args.toArray(new String[0]));
    }

    /**
     * The apps seen on the network today, most recently active first. Columns packageName and
     * createdDate (epoch ms of the last access).
     */
    public Cursor getGreenLightApp() {
        // One row per package. createdDate is the alias of MAX(time), and ORDER BY sorts by that
        // latest access.
        return getReadableDatabase().rawQuery(
                "SELECT pkgname AS packageName, MAX(time) AS createdDate FROM " + TABLE_ACCESS
                        + " WHERE pkgname IS NOT NULL GROUP BY pkgname ORDER BY createdDate DESC", null);
    }

    // endregion
}
