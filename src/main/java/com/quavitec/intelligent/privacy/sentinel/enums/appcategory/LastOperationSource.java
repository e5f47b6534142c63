package com.quavitec.intelligent.privacy.sentinel.enums.appcategory;

/**
 * Enum LastOperationSource to define the source of the last operation on an app
 */
public enum LastOperationSource {
      RunAppProfile,
      MonitorApp,
      UnMonitorApp,
      MarkAll,
      UnMarkAll,
      MarkAllMax,
      UnMarkAllMax,
      WhitelistApp;

      /**
       * Returns null for an unknown name. A null name makes valueOf throw NullPointerException,
       * which is not caught here.
       */
      public static LastOperationSource findByLabel(String source) {
            try {
                  return LastOperationSource.valueOf(source);
            } catch (IllegalArgumentException e) {
            }
            return null;
      }
}
