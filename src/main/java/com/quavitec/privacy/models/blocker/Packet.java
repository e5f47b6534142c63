/*
 * Mutable record that carries a packet from the native tunnel through the blocking decision into
 * the database helpers. One object holds both the raw packet fields and the decision data added
 * later, so the native-written fields and the service-written fields share one lifetime. toString
 * gives a compact line for inspection.
 */
package com.quavitec.privacy.models.blocker;

/**
 * One IP packet or connection attempt reported by the native tunnel. The fields from time to
 * allowed are written by the native packet engine by name and type, so their names and types
 * must not change. The remaining fields are filled in by BlockerService while it decides on the
 * packet and are stored by DatabaseHelper.insertLog and DatabaseHelper.updateAccess.
 */
public class Packet {

    public long time;
    public int version;
    public int protocol;
    public String flags;
    public String saddr;
    public int sport;
    public String daddr;
    public int dport;
    public String data;
    public int uid;
    public boolean allowed;

    // Resolved host name of daddr, or null when no DNS answer is known
    public String dname;
    public String packageName;
    // The app's internet access is blocked as a whole (APP_BLOCK_INTERNET_<uid>)
    public boolean appBlocked;
    // 1 when the host would be blocked by advanced protection while the app runs without protection
    public int isBlockable;
    // 0 none, 8 advanced tracker hit, 10 standard tracker hit, 12 user rule, -1 user rule without flag
    public int protectionFlagValue;
    /**
     * Three separate counters; nothing in this class links them to allowed or appBlocked.
     */
    public int countOfAllowedInWhiteList;
    public int countOfAllowedInForeground;
    public int countOfBlockedInBackground;

    /**
     * Every field starts at its Java default (null, 0 or false) until the native side or the
     * service writes it.
     */
    public Packet() {
    }

    @Override
    public String toString() {
        return "uid=" + uid + " v" + version + " p" + protocol + " " + saddr + "/" + sport
                + " > " + daddr + "/" + dport + (dname == null ? "" : " (" + dname + ")")
                + " " + (flags == null ? "" : flags) + " allowed=" + allowed;
    }
}
