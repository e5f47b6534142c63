/*
 * Data holder that Gson fills from the tracker definition JSON. RemoteTrackerDefinitionService
 * builds one from a download, hands it to the application and posts it with its message set. It
 * holds two kinds of blocking list for each protection level: exact host names and host fragments.
 * It also holds display categories. Every list defaults to an empty array, so a partial JSON still
 * yields an object that can be iterated.
 */
package com.quavitec.privacy.models.containers;

/**
 * The tracker definition list, bound by Gson from the JSON that
 * RMHelper.convertTrackerLibJsonToString produces (bundled res/raw/tracker_list.json or the
 * downloaded files/tracker_list.json). It is also posted on the EventBus once a download has
 * been stored, with message "RemoteTrackerDownloadIsSuccessful".
 * <p>
 * Gson uses the no-arg constructor, so keys missing from the JSON keep the empty defaults below;
 * callers iterate the lists without null checks.
 */
public class TrackerLibrary {

    /**
     * Event tag; null when loaded from a file, set by RemoteTrackerDefinitionService before posting.
     */
    public String message;

    /**
     * Definition meta data; callers read subscription.rmSettingVersion without a null check.
     */
    public Subscription subscription = new Subscription();

    /**
     * ADVANCED protection: exact host names (BlockerService merges malwarePhishingLinks into this).
     */
    public String[] analyticsLinks = new String[0];

    /**
     * ADVANCED protection: exact host names of malware and phishing sites.
     */
    public String[] malwarePhishingLinks = new String[0];

    /**
     * STANDARD protection: exact host names.
     */
    public String[] lowProtection = new String[0];

    /**
     * ADVANCED protection: host fragments, matched with host.contains(entry).
     */
    public String[] custAnalytics = new String[0];

    /**
     * STANDARD protection: host fragments, matched with host.contains(entry).
     */
    public String[] custBasicAnalytics = new String[0];

    /**
     * Display categories; a host belongs to a category when it contains one of its domains.
     */
    public DomainCategory[] category = new DomainCategory[0];

    /**
     * Gson calls this before assigning fields, so the initialisers above run first and only keys
     * present in the JSON overwrite them.
     */
    public TrackerLibrary() {
    }

    /**
     * Version block of the definition file.
     */
    public static class Subscription {
        /**
         * Tracker definition version, e.g. "2.0.4"; sent to the activation portal and stored as the
         * "TrackerDefinitionVersion" preference after a download.
         */
        public String rmSettingVersion;

        /**
         * rmSettingVersion stays null when the JSON block has no version key.
         */
        public Subscription() {
        }
    }
}
