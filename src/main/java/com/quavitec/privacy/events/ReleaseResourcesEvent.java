/*
 * Immutable one-string EventBus payload; subscribers read the message text to decide whether to
 * act.
 */
package com.quavitec.privacy.events;

/**
 * EventBus message that asks the service and the home screen to release UI resources, posted as
 * "gotohometabtoreleaseuires" when the system trims memory.
 */
public class ReleaseResourcesEvent {
    public final String message;

    public ReleaseResourcesEvent(String message) {
        this.message = message;
    }
}
