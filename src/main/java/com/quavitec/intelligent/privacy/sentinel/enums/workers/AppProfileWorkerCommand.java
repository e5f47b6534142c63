/*
 * Names the commands an app-profile worker can be told to run, and turns a label string back into
 * one of them.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.workers;

public enum AppProfileWorkerCommand {
    initializeAppProfileDatabase,
    resetAndApplyProfilePreserveUserChanges,
    applyProfile,
    resetAndReApplyProfileClearSettings,
    reApplyProfileWithOverride,
    reApplyProfileWithNoOverride,
    reApplyProfileRulesForSystemApps,
    reApplyProfileRulesForBlockInternetByApp,
    applyAppProfileForNewlyInstalledPackage,
    reApplyDataSaverRulesWithOverride,
    checkForNewProfileFromMySettings,
    checkForNewProfileAtHouseHolding,
    trustThisApp,
    resetAndApplyProfileDiscardUserChanges;

    /**
     * Get the command for a label, or null if no command has that name
     */
    public static AppProfileWorkerCommand findByLabel(String label) {
        try {
            // The label must equal a constant's name exactly, case included: "applyProfile"
            // matches, "ApplyProfile" gives null.
            return AppProfileWorkerCommand.valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
