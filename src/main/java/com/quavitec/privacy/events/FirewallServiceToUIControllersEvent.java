/*
 * Immutable event carrying a single final message string to its receivers.
 */
package com.quavitec.privacy.events;

public class FirewallServiceToUIControllersEvent {
    public final String message;

    public FirewallServiceToUIControllersEvent(String message) {
        this.message = message;
    }
}
