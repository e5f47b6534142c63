/*
 * Holds ON, OFF or CUSTOM, and findByLabel maps an exact, case-sensitive name back to its
 * constant, returning null for unknown names.
 */
package com.quavitec.privacy.enums.datasaver;

public enum LastBlockInternetState {
    ON,
    OFF,
    CUSTOM
    ;

    private LastBlockInternetState() {}

    public static LastBlockInternetState findByLabel(String labelType) {
        try {return LastBlockInternetState.valueOf(labelType);} catch (IllegalArgumentException e) {return null;}
    }

}
