/*
 * Two commands, turnOnFirewall and turnOffFirewall, each recoverable from its exact name through
 * findByLabel, which returns null for unknown names.
 */
package com.quavitec.privacy.enums.workers;

public enum HomeWorkerCommand {

  turnOnFirewall,
  turnOffFirewall,
  ;

  private HomeWorkerCommand() {}

  public static HomeWorkerCommand findByLabel(String labelType) {
    try {
      return HomeWorkerCommand.valueOf(labelType);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }


}
