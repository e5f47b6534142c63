/*
 * Three-state monitor setting; unknown names look up to null.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum MonitorSystemApp {
    YES, NO, NA;

    public static MonitorSystemApp findByLabel(String label) {
        try {
            // NA is a real constant, not null.
            return MonitorSystemApp.valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
