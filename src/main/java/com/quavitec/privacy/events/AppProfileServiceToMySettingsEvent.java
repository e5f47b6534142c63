/*
 * Immutable event carrying one message string, set once in the constructor.
 */
package com.quavitec.privacy.events;

public class AppProfileServiceToMySettingsEvent {
    public final String message;

    public AppProfileServiceToMySettingsEvent(String message) {
        this.message = message;
    }
}
