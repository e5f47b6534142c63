/*
 * Commands for the firewall worker, one constant per operation, covering backend attribute sync,
 * mode transitions, block-all and system-app handling, whitelist changes, and VIP preparation,
 * apply, reapply and stop.
 */
package com.quavitec.privacy.enums.workers;

public enum FirewallWorkerCommand {
  getLatestAttributesFromBackend,
  triggerAutomaticUpdates,
  turnOffMainControls,
  turnOffFirewall,
  turnOffSentinel,
  performDisableBlockAllInternetInEssentialMode,
  performDisableBlockAllInternetInOffMode,
  homeTabTransitionToOffMode,

  homeTabTransitionToEssentialMode,
  homeTabTransitionToMaxMode,
  enableBlockAllInternetAndTryYieldingMax,
  markAllSystemAppsAsNonSystemAndTryYieldingMax,
  unMarkAllSystemAppsAsNonSystem,
  whiteListAllAppsShownOnDataTab,
  blackListAllAppsShownOnDataTab,
  resetGlobalWhiteListToAppDefaults,
  undoMaxPreConditions,
  prepareVip,
  applyVipMode,
  reApplyVipRules,
  stopVipMode,
  checkForNewProfile,
  updatePayloadInfoToDatabase,
  ;

  private FirewallWorkerCommand() {
  }

  /**
   * Converts a command name back to its constant; the match is exact and case-sensitive, so
   * "prepareVip" works and "PrepareVip" returns null, while a null name throws from valueOf.
   */
  public static FirewallWorkerCommand findByLabel(String labelType) {
    try {
      return FirewallWorkerCommand.valueOf(labelType);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }


}
