/*
 * Bean with private fields reached through getter and setter pairs. Every field is 0 or null until
 * its setter runs, so an unset allowed reads as blocked.
 */
package com.quavitec.privacy.models.containers;

/**
 * One row of the live view list: the destination an app contacted, when, and whether it was
 * allowed (1) or blocked (0).
 */
public class LiveViewModel {

    private int allowed;
    private String daddr;
    private long time;
    /**
     * Only the numeric uid identifies the app in this model.
     */
    private int uid;

    public int getAllowed() {
        return allowed;
    }

    public void setAllowed(int allowed) {
        this.allowed = allowed;
    }

    public String getDaddr() {
        return daddr;
    }

    public void setDaddr(String daddr) {
        this.daddr = daddr;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
