/*
 * Immutable event whose only payload is a final message string.
 */
package com.quavitec.privacy.events;

public class AppProfileServiceToUIControllersEvent {
    public final String message;

    public AppProfileServiceToUIControllersEvent(String message) {
        this.message = message;
    }
}
