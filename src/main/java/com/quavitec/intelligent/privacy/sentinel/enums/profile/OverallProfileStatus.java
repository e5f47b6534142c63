/*
 * Profile status values; lookup returns null on unknown names.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum OverallProfileStatus {
    New, InEffect, Decommissioned;

    public static OverallProfileStatus findByLabel(String label) {
        try {
            // Names are mixed case, so "INEFFECT" gives null.
            return OverallProfileStatus.valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
