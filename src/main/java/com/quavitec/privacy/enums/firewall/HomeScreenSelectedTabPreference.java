/*
 * Names the home screen tab to select, with one constant per tab, stored and restored by name.
 */
package com.quavitec.privacy.enums.firewall;

public enum HomeScreenSelectedTabPreference {
    Home,
    Data,
    Security,
    LiveView;

    private HomeScreenSelectedTabPreference() {
    }

    /**
     * Returns null instead of throwing when the stored name matches no tab, leaving the caller to
     * choose a default tab.
     */
    public static HomeScreenSelectedTabPreference findByLabel(String labelType) {
        try {
            return HomeScreenSelectedTabPreference.valueOf(labelType);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
