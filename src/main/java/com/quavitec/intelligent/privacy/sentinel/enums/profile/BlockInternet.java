/*
 * Three-state internet blocking flag; unknown names look up to null.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum BlockInternet {
    YES, NO, NA;

    public static BlockInternet findByLabel(String label) {
        try {
            // A null label throws, as only IllegalArgumentException is caught.
            return BlockInternet.valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
