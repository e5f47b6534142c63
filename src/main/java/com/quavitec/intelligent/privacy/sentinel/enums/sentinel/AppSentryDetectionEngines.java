package com.quavitec.intelligent.privacy.sentinel.enums.sentinel;

import android.text.TextUtils;

import com.quavitec.intelligent.privacy.sentinel.engines.DrawOnTopOverlayDetectionEngine;

import java.util.Arrays;
import java.util.List;

public enum AppSentryDetectionEngines {

    /**
     * Lookups match the human-readable label, not the constant name, so
     * findByLabel("SYSTEM_ALERT_WINDOW") returns null.
     */
    SYSTEM_ALERT_WINDOW("Draw over other apps", DrawOnTopOverlayDetectionEngine.class),
    /**
     * clazz here is String.class, not a detection engine class, so callers of getDetectionClass
     * cannot assume it is one.
     */
    MARKED_MALICIOUS("Offender was found in malicious list", String.class);

    public String label;
    /**
     * Public and non-final, like label, so either can be reassigned at runtime.
     */
    public Class<?> clazz;

    AppSentryDetectionEngines(String label, Class<?> clazz) {
        this.label = label;
        this.clazz = clazz;
    }

    public static AppSentryDetectionEngines findByLabel(String name) {
        //an empty name matches no engine
        if(TextUtils.isEmpty(name)) {
            return null;
        }
        AppSentryDetectionEngines[] values = AppSentryDetectionEngines.values();
        for (AppSentryDetectionEngines engine : values) {
            // Exact label match; the first engine in declaration order wins if two labels are
            // equal.
            if(engine.getLabel().equals(name)) {
                return engine;
            }
        }
        return null;
    }

    /**
     * Calls the findByLabel(String name).
     *
     * @param name The label used to identify the detection engine from the
     *             list.
     * @return The detection engine object.
     * See {@link #findByLabel(String)}.
     */
    public static AppSentryDetectionEngines get(String name) {
        return findByLabel(name);
    }

    /**
     * List of all engines.
     * @return Engines list.
     */

    public static List<AppSentryDetectionEngines> getAllEngines() {
        // Arrays.asList gives a fixed-size list: set works, add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(AppSentryDetectionEngines.values());
    }

    public Class<?> getDetectionClass() {
        return clazz;
    }

    public String getLabel(){
        return label;
    }
}
