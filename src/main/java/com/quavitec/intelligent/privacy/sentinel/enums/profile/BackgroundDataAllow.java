/*
 * Three-state flag; unknown names look up to null.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum BackgroundDataAllow {
    YES, NO, NA;

    public static BackgroundDataAllow findByLabel(String label) {
        // Match is case-sensitive: "yes" gives null.
        try {
            return BackgroundDataAllow.valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
