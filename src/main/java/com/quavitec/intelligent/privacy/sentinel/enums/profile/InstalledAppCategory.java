/*
 * Marks an installed app as system or non-system; constants only, no lookup.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum InstalledAppCategory {
    SYSTEM, NON_SYSTEM
}
