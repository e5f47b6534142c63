package com.quavitec.intelligent.privacy.sentinel.events;

/**
 * EventBus message from an activity to its page fragments. position carries a tab index where the
 * message needs one ("ShoFragmentWithPosition"); other messages pass 0.
 */
public class ActivityToFragmentEvent {
    public final String message;
    public final int position;

    public ActivityToFragmentEvent(String message, int position) {
        this.message = message;
        this.position = position;
    }
}
