/*
 * Plain carrier for one DNS answer, tagged with the uid that asked, with a one-line toString.
 */
package com.quavitec.privacy.models.blocker;

/**
 * DNS answer reported by the native tunnel through BlockerService.dnsResolved. The native side
 * writes the fields by name, so the names (including their capitalisation) must not change.
 */
public class ResourceRecord {

    public long Time;
    public String QName;
    public String AName;
    public String Resource;
    public int TTL;
    public int uid;

    /**
     * Fields keep Java defaults until the native side writes them. String concatenation prints any
     * unset name as "null".
     */
    public ResourceRecord() {
    }

    @Override
    public String toString() {
        return "Q " + QName + " A " + AName + " R " + Resource + " TTL " + TTL + " uid " + uid;
    }
}
