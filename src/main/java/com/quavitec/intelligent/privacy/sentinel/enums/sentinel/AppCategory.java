/*
 * App category, including Not_Installed; lookup returns null for unknown names.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.sentinel;

public enum AppCategory {
    System, Non_System, Not_Installed;

    public static AppCategory findByLabel(String label) {
        try {
            // Case matters: "system" gives null.
            return AppCategory.valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
