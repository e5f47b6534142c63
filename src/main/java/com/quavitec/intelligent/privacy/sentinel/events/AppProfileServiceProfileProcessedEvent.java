/*
 * Carries a message key and a message value as two final strings fixed at construction, for
 * posting as an event.
 */
package com.quavitec.intelligent.privacy.sentinel.events;

public class AppProfileServiceProfileProcessedEvent {
    public final String messageKey;
    public final String messageValue;

    public AppProfileServiceProfileProcessedEvent(String messageKey, String messageValue) {
        this.messageKey = messageKey;
        this.messageValue = messageValue;
    }
}
