package com.quavitec.intelligent.privacy.sentinel.events;

/**
 * EventBus message from an adapter or service to the fragment or activity showing the list.
 * packageName is set for package-specific messages ("csAppUninstallEvent"); expandedGroup is the
 * list group to keep expanded and stays 0 with both constructors.
 */
public class AdapterToFragmentEvent {
    public final String message;
    public final String packageName;
    public final int expandedGroup;

    public AdapterToFragmentEvent(String message) {
        this(message, null);
    }

    public AdapterToFragmentEvent(String message, String packageName) {
        this.message = message;
        this.packageName = packageName;
        this.expandedGroup = 0;
    }
}
