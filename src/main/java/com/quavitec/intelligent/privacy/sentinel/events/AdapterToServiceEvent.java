package com.quavitec.intelligent.privacy.sentinel.events;

/**
 * EventBus message to the App Sentry service and its screens. data carries the message argument,
 * e.g. the package to spare for "csStopPrecludingOffenderProcesses"; other messages pass "".
 */
public class AdapterToServiceEvent {
    public final String message;
    public final String data;

    public AdapterToServiceEvent(String message, String data) {
        this.message = message;
        this.data = data;
    }
}
