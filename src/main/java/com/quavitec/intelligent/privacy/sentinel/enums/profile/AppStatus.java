package com.quavitec.intelligent.privacy.sentinel.enums.profile;

import android.text.TextUtils;

/**
 * Represents the status of the app - disabled or enabled.
 *
 *
 */
public enum AppStatus {

    /**
     * Lookups match the status string, not the constant name, so get("SIDELOADED") returns ENABLED
     * and get("ENABLED") returns null.
     */
    ENABLED("SIDELOADED"),
    DISABLED("MARKET_INSTALLED");

    /**
     * Public and non-final, so any caller can reassign it and change what findByStatus matches.
     */
    public String status;

    /**
     * Finds the status from the list based on the status name provided.
     *
     * @param name The name used to identify the status from names list.
     * @return The status object.
     */
    public static AppStatus findByStatus(String name) {
        //an empty name matches no status
        if(TextUtils.isEmpty(name)) {
            return null;
        }
        AppStatus[] values = AppStatus.values();
        for (AppStatus mechanism : values) {
            // Exact, case-sensitive match; the first constant whose status equals the name wins.
            if(mechanism.getStatus().equals(name)) {
                return mechanism;
            }
        }
        return null;
    }

    /**
     * Calls the findByStatus(String name).
     *
     * @param name The name used to identify the status from the
     * names list.
     * @return The status object.
     * See {@link #findByStatus(String)}.
     */
    public static AppStatus get(String name) {
        return findByStatus(name);
    }

    AppStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
