/*
 * Local or remote image source; unknown names look up to null.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum ProfileImageSourceType {
    Local, Remote;

    public static ProfileImageSourceType findByLabel(String label) {
        try {
            // Case matters: "local" returns null.
            return ProfileImageSourceType.valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
