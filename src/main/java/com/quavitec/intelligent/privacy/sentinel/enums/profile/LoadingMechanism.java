package com.quavitec.intelligent.privacy.sentinel.enums.profile;

import android.text.TextUtils;

/**
 * Represents the mechanism an app was loaded into the device such as MARKET or
 * SIDELOAD.
 *
 *
 */
public enum LoadingMechanism {

    /**
     * The mechanism strings equal the constant names, so findByLoadingMechanism and valueOf accept
     * the same input, but only valueOf throws on a miss.
     */
    SIDELOADED("SIDELOADED"),
    MARKET_INSTALLED("MARKET_INSTALLED");

    /**
     * Public and non-final, so reassigning it changes what the lookup matches for every caller.
     */
    public String mechanism;

    /**
     * Finds the loading mechanism from the list based on the name provided.
     *
     * @param name The name used to identify the loading mechanism from names
     * list.
     * @return The loading mechanism object.
     */
    public static LoadingMechanism findByLoadingMechanism(String name) {
        //an empty name matches no mechanism
        if(TextUtils.isEmpty(name)) {
            return null;
        }
        LoadingMechanism[] values = LoadingMechanism.values();
        for (LoadingMechanism mechanism : values) {
            // Exact, case-sensitive comparison; a null or empty name never gets here because of
            // the check above.
            if(mechanism.getMechanism().equals(name)) {
                return mechanism;
            }
        }
        return null;
    }

    /**
     * Calls the findByLoadingMechanism(String name).
     *
     * @param name The name used to identify the loading mechanism from the
     * names list.
     * @return The loading mechanism object.
     * See {@link #findByLoadingMechanism(String)}.
     */
    public static LoadingMechanism get(String name) {
        return findByLoadingMechanism(name);
    }
    
    LoadingMechanism(String mechanism) {
        this.mechanism = mechanism;
    }

    public String getMechanism() {
        return mechanism;
    }
}
