/*
 * A two-state ON/OFF flag; findByLabel turns an exact name such as "ON" back into its constant and
 * gives null for any other non-null name, e.g. "on".
 */
package com.quavitec.privacy.enums.datasaver;

public enum LastMarkAllSystemAppsState {
    ON,
    OFF
    ;

    private LastMarkAllSystemAppsState() {}

    public static LastMarkAllSystemAppsState findByLabel(String labelType) {
        try {return LastMarkAllSystemAppsState.valueOf(labelType);} catch (IllegalArgumentException e) {return null;}
    }

}
