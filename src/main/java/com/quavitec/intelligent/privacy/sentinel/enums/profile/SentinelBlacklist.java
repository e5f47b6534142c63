/*
 * List verdicts for an app, NA through MALICIOUS; unknown names look up to null.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum SentinelBlacklist {
    NA, ALLOW, BLOCK, QUARANTINE, MALICIOUS;

    public static SentinelBlacklist findByLabel(String label) {
        try {
            // Case-sensitive exact match.
            return SentinelBlacklist.valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
