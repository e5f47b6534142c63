/*
 * Subscription phase of the device, each with a short display key and a longer description; there
 * is no lookup by key.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.sentinel;

public enum DevicePhase {
    PREMIUM("Premium Active", "Currently the device is in premium plan"),
    FREEMIUM("Free Forever!", "Currently the device is in freemium plan that is free forever!"),
    CANCELED("Subscription Canceled", "Subscription is cancelled. User continues to use until the last day of subscription"),
    TRIAL("Premium Trial", "Currently the device is in trial plan");

    /**
     * Key is display text such as "Premium Active", not the constant name.
     */
    public String key;
    public String description;
    private DevicePhase(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public String getKey() {
        return key;
    }
    public String getDescription() {
        return description;
    }
}
