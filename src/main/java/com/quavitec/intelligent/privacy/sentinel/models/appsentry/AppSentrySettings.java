/*
 * Gson-serializable app sentry settings: a suspected-app update timestamp, a process-kill timeout
 * and the detection engine for system alert windows, defaulting to 0, 45 seconds and
 * SYSTEM_ALERT_WINDOW.
 */
package com.quavitec.intelligent.privacy.sentinel.models.appsentry;

import com.google.gson.annotations.Expose;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppSentryDetectionEngines;

public class AppSentrySettings {
  public static final String SENTINEL_SETTINGS = "settings";
  @Expose
  public long suspectedAppUpdateTimestamp = 0;

  @Expose
  public int killProcessesTimeoutSeconds = 45;

  @Expose
  public AppSentryDetectionEngines systemAlertWindowEngine =
      AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW;

  public int getKillProcessesTimeoutSeconds() {
    return killProcessesTimeoutSeconds;
  }

  public long getSuspectedAppUpdateTimestamp() {
    return suspectedAppUpdateTimestamp;
  }

  public AppSentryDetectionEngines getSystemAlertWindowEngine() {
    return systemAlertWindowEngine;
  }

  public void setKillProcessesTimeoutSeconds(int killProcessesTimeoutSeconds) {
    this.killProcessesTimeoutSeconds = killProcessesTimeoutSeconds;
  }

  public void setSuspectedAppUpdateTimestamp(long suspectedAppUpdateTimestamp) {
    this.suspectedAppUpdateTimestamp = suspectedAppUpdateTimestamp;
  }

  public void setSystemAlertWindowEngine(AppSentryDetectionEngines systemAlertWindowEngine) {
    this.systemAlertWindowEngine = systemAlertWindowEngine;
  }

  /**
   * The four isDetect methods return a constant true and are not backed by fields. They are
   * therefore not serialized and cannot be switched off through these settings.
   */
  public boolean isDetectOnTypeWindowContentChanged() {
    return true;
  }

  public boolean isDetectOnTypeWindowStateChanged() {
    return true;
  }

  public boolean isDetectOnTypeWindowsChanged() {
    return true;
  }

  public boolean isDetectOnWindowTypeAllMask() {
    return true;
  }
}
