/*
 * Tests how DatabaseHelper records connection attempts in the access table and DNS answers in the
 * dns table. Each access assertion reads one row as block_flag, block_count, connections,
 * protection_flag and block, with block shown as -1 when NULL, so one string covers the whole
 * state. The first test follows a row through repeat hits, a user block, global protection being
 * turned off and both kinds of clear; the second covers DNS lookups both ways, expiry, and filling
 * in host countries.
 */
package com.quavitec.privacy.helpers.database;

import android.app.Application;
import android.database.Cursor;

import com.quavitec.privacy.models.blocker.Packet;
import com.quavitec.privacy.models.blocker.ResourceRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private Application app;
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(app);
    }

    /**
     * Every packet is IPv4 TCP to port 443 stamped now; only the uid, host, verdict and protection
     * flag vary.
     */
    private static Packet packet(int uid, String daddr, boolean allowed, int flag) {
        Packet p = new Packet();
        p.time = System.currentTimeMillis();
        p.version = 4;
        p.protocol = 6;
        p.daddr = daddr;
        p.dport = 443;
        p.uid = uid;
        p.allowed = allowed;
        p.protectionFlagValue = flag;
        return p;
    }

    private String row(String daddr) {
        Cursor c = db.getReadableDatabase().rawQuery("SELECT block_flag, block_count, connections, protection_flag,"
                + " IFNULL(block, -1) FROM access WHERE daddr = ?", new String[]{daddr});
        try {
            // Returns null when no row has the host, so deleted rows can be asserted.
            return c.moveToFirst() ? c.getInt(0) + "," + c.getInt(1) + "," + c.getInt(2) + "," + c.getInt(3) + "," + c.getInt(4) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void accessRowsCountAttemptsAndKeepUserRules() {
        assertTrue(db.updateAccess(packet(10001, "tracker.example", false, 10), null, "com.example.a"));
        // The first call inserts and returns true; the same host again updates that row and
        // returns false.
        assertFalse(db.updateAccess(packet(10001, "tracker.example", false, 10), null, "com.example.a"));
        db.updateAccess(packet(10001, "news.example", true, 0), null, "com.example.a");
        // Two blocked hits give block flag 1, two blocked attempts, two connections, flag 10 and
        // block 1; the allowed host has no block count and a NULL block.
        assertEquals("1,2,2,10,1", row("tracker.example"));
        assertEquals("0,0,1,0,-1", row("news.example"));
        // One blocked host hit twice counts as 1 tracker and 2 attacks.
        assertEquals(Integer.valueOf(1), db.getDashboardCounter().get("trackers"));
        assertEquals(Integer.valueOf(2), db.getDashboardCounter().get("attacks"));
        assertTrue(db.isRecordPresentForUidAndFlagValue(10001, "com.example.a", "tracker.example", 10));
        assertFalse(db.isRecordPresentForUidAndFlagValue(10002, "com.example.b", "tracker.example", 10));

        db.updateAccessReq("10001", "news.example", 0); // the user blocks the host
        // A user block given as 0 sets block and block flag to 1 and protection flag 12, while the
        // blocked-attempt count stays 0.
        assertEquals("1,0,1,12,1", row("news.example"));
        db.updateAccess(packet(10001, "news.example", false, 10), null, "com.example.a");
        assertEquals("a tracker hit does not replace the user's rule", 12, Integer.parseInt(row("news.example").split(",")[3]));

        db.setNoProtectionGlobal(false);
        // Turning protection off keeps the tracker row's counts but clears its flags, and leaves
        // the user-blocked row at 12.
        assertEquals("protection off shows tracker hits as allowed", "0,2,2,0,-1", row("tracker.example"));
        assertEquals(12, Integer.parseInt(row("news.example").split(",")[3]));
        db.clearAccess(false);
        assertNull(row("tracker.example"));
        // The non-full clear deletes tracker rows but keeps user rules, resetting their connection
        // count to 0; clearAccess(true) then removes those too.
        assertEquals("user rules survive the daily clear", "1,0,0,12,1", row("news.example"));
        db.clearAccess(true);
        assertNull(row("news.example"));
    }

    @Test
    public void dnsAnswersResolveBothWaysAndCountriesFillIn() {
        ResourceRecord old = new ResourceRecord();
        old.Time = 1000;
        old.QName = old.AName = "old.example";
        old.Resource = "192.0.2.1";
        ResourceRecord recent = new ResourceRecord();
        recent.Time = 2000;
        recent.QName = recent.AName = "new.example";
        recent.Resource = "192.0.2.1";
        // Both names resolve to the same address, and inserting an answer already known refreshes
        // it and returns false.
        assertTrue(db.insertDns(old));
        assertTrue(db.insertDns(recent));
        assertFalse("a known answer is refreshed", db.insertDns(recent));
        // The reverse lookup gives the most recent name, stamped 2000 against 1000, and an unknown
        // address gives null.
        assertEquals("new.example", db.getQName("192.0.2.1"));
        assertEquals("192.0.2.1", db.getIPAddressFromQName("old.example"));
        assertNull(db.getQName("192.0.2.99"));
        // Answers stamped before 1500 are dropped, so old.example no longer resolves.
        db.cleanupDns(1500);
        assertNull(db.getIPAddressFromQName("old.example"));

        db.updateAccess(packet(10001, "blocked.example", false, 8), null, "com.example.a");
        db.updateAccess(packet(10001, "fine.example", true, 0), null, "com.example.a");
        // With false only the blocked host without a country is listed; once it has a country,
        // true lists the allowed host.
        assertEquals(Collections.singleton("blocked.example"), db.getAccessByBlockFlagAndEmptyCountry("access", false, 1));
        db.updateDomainCountryInAccess("access", "blocked.example", "France");
        assertEquals(Collections.singleton("fine.example"), db.getAccessByBlockFlagAndEmptyCountry("access", true, 1));
        assertEquals(1, db.getAccessGeoByBlockFlagCount("access", "com.example.a", false, 1));
        try {
            // A table name that is not one of the access tables is rejected with
            // IllegalArgumentException.
            db.getAccessByBlockFlagAndEmptyCountry("dns; DROP TABLE access", true, 1);
            fail("only the access tables may be named");
        } catch (IllegalArgumentException expected) {
        }
    }
}
