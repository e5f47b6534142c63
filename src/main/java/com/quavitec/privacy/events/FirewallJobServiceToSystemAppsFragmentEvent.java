/*
 * Immutable event holding one message string, fixed when the event is built.
 */
package com.quavitec.privacy.events;

public class FirewallJobServiceToSystemAppsFragmentEvent {
    public final String message;

    public FirewallJobServiceToSystemAppsFragmentEvent(String message) {
        this.message = message;
    }
}
