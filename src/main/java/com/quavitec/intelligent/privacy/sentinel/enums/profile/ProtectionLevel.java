/*
 * Four protection levels including NA; unknown names look up to null.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum ProtectionLevel {
    HIGH, LOW, NONE, NA;

    public static ProtectionLevel findByLabel(String label) {
        try {
            // NONE and NA differ; neither is null.
            return ProtectionLevel.valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
