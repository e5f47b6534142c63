/*
 * Immutable two-string EventBus payload. Receivers dispatch on message and read hostName only for
 * the messages that use it.
 */
package com.quavitec.privacy.events;

/**
 * EventBus message from the UI to BlockerService. For "UPDATE_MAP_IP_FILTERS", hostName is the
 * destination address whose allow/block state the user changed.
 */
public class FragmentToServiceEvent {
    public final String message;
    public final String hostName;

    public FragmentToServiceEvent(String message, String hostName) {
        this.message = message;
        this.hostName = hostName;
    }
}
