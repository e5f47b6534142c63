/*
 * Immutable one-string EventBus payload that receivers match on exact message text.
 */
package com.quavitec.privacy.events;

/**
 * EventBus message from a service or worker to the UI, e.g. "checkTrialExpiredShowPopUp",
 * "rebootrequiredforvpn" or "SUCCESS".
 */
public class ServiceToFragmentEvent {
    public final String message;

    public ServiceToFragmentEvent(String message) {
        this.message = message;
    }
}
