package com.quavitec.intelligent.privacy.sentinel.enums.appcategory;

/**
 * Enum PreserveIndicator marking an entry as permanent or discardable
 */
public enum PreserveIndicator {
      PERMANENT,
      DISCARDABLE;

      /**
       * Returns null for an unknown name. A null name makes valueOf throw NullPointerException,
       * which is not caught here.
       */
      public static PreserveIndicator findByLabel(String source) {
            try {
                  return PreserveIndicator.valueOf(source);
            } catch (IllegalArgumentException e) {
            }
            return null;
      }
}
