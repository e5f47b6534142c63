/*
 * Carries a message string and the current foreground app's name, both final and set once in the
 * constructor.
 */
package com.quavitec.intelligent.privacy.sentinel.events;

public class ServiceToServiceEvent {
    public final String message;
    public final String currentForegroundApp;

    public ServiceToServiceEvent(String message, String currentForegroundApp) {
        this.message = message;
        this.currentForegroundApp = currentForegroundApp;
    }
}
