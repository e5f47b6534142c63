/*
 * Three result values, two permission-tagged and SAFE; constants only, without lookup.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum SentinelOutcome {
    DOT_WITH_GET_TASKS, DOT_WITH_PACKAGE_USAGE_STATS, SAFE
}
