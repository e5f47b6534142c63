/*
 * A single worker command; unknown names look up to null.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.sentinel;

public enum SentinelWorkerCommand {
    bootStrapSuspiciousApps;

    public static SentinelWorkerCommand findByLabel(String label) {
        try {
            // Lower camel case: "bootStrapSuspiciousApps" matches, "BootStrapSuspiciousApps" gives
            // null.
            return SentinelWorkerCommand.valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
