/*
 * Immutable one-string EventBus payload. Receivers match on the exact message text, so senders
 * must spell it the same.
 */
package com.quavitec.privacy.events;

/**
 * EventBus message from a fragment to its activity or sibling fragments, e.g.
 * "updateDialogActivity", "rulesUpdatedForManageSecurityTab" or "gotohometabtoreleaseuires".
 */
public class FragmentToActivityEvent {
    public final String message;

    public FragmentToActivityEvent(String message) {
        this.message = message;
    }
}
