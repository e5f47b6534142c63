/*
 * Four rule-application outcomes; lookup returns null for unknown names.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum ProfileRuleAppliedUnder {
    UnProcessed, Package_Has_No_Profile, Package_Only_Matched, Package_And_Version_Name_Matched;

    public static ProfileRuleAppliedUnder findByLabel(String label) {
        try {
            // Names include underscores, e.g. "Package_Only_Matched", and must match exactly.
            return ProfileRuleAppliedUnder.valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
