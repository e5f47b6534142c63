/*
 * Public-field holder for one graph bar.
 */
package com.quavitec.privacy.models.containers;

/**
 * One bar of the dashboard graphs: trackers and attacks of an app (top 5 apps) or of a day of
 * the month (last 7 days).
 */
public class ProtectionSummaryModel {

    public int appUID;
    public String packageName;
    public String applicationName;
    public int totalTrackersCount;
    public int totalAttacksCount;
    // Day of the month
    public int date;

    /**
     * Adds both counts, so 12 trackers and 3 attacks give 15. The int addition is not checked for
     * overflow.
     */
    public int getTotalCount() {
        return totalTrackersCount + totalAttacksCount;
    }
}
