/*
 * Row holder whose public fields can be written either directly or through the setters. It has no
 * getters, so readers use the fields. Every field stays 0 or null until it is set.
 */
package com.quavitec.privacy.models.containers;

/**
 * One row of the geolocation list: a domain an app contacted, its resolved address, and whether
 * the connection was blocked (blockFlag 1) or allowed (allowed 1).
 */
public class GeoLocationListData {

    public String packageName;
    public String domain;
    public String ipAddress;
    /**
     * Kept separate from allowed, and nothing here makes the two agree.
     */
    public int blockFlag;
    public int allowed;
    public int uid;
    public long time;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setBlockFlag(int blockFlag) {
        this.blockFlag = blockFlag;
    }

    public void setAllowed(int allowed) {
        this.allowed = allowed;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
