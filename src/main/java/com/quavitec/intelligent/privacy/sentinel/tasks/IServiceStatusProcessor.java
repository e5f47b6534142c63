/*
 * Callback that receives the three settings checks from the status task.
 */
package com.quavitec.intelligent.privacy.sentinel.tasks;

public interface IServiceStatusProcessor {
    void processResult(boolean accessibilityEnabled, boolean canDrawOverlays, boolean usageStatsEnabled);
}
