/*
 * Rule status values, same names as OverallProfileStatus but a distinct type.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum ProfileRuleStatus {
    New, InEffect, Decommissioned;

    public static ProfileRuleStatus findByLabel(String label) {
        // Unknown names give null.
        try {
            return ProfileRuleStatus.valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
