/*
 * System or user profile owner with null-on-miss lookup.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum ProfileUser {
    /**
     * Here System names this constant, hiding java.lang.System.
     */
    System, User;

    public static ProfileUser findByLabel(String label) {
        try {
            return ProfileUser.valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
