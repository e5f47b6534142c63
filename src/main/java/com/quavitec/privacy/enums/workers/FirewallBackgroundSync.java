/*
 * A single-constant command tag; findByLabel returns it only for its exact name and returns null
 * for any other non-null string.
 */
package com.quavitec.privacy.enums.workers;

public enum FirewallBackgroundSync {
    performSystemBackgroundSyncAsPerUserPreferences;

private FirewallBackgroundSync() {}

public static FirewallBackgroundSync findByLabel(String labelType) {
        try {return FirewallBackgroundSync.valueOf(labelType);} catch (IllegalArgumentException e) {return null;}
        }
}
