/*
 * A two-value choice that callers use to pick a deferred or an immediate definition update.
 */
package com.quavitec.privacy.constants;

/**
 * When a tracker definition update is to run: at the next scheduled time or at once.
 */
public enum DefinitionUpdateCategories {
    SCHEDULE_FOR_LATER,
    RUN_IT_NOW
}
