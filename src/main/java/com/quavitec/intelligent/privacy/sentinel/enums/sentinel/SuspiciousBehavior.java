package com.quavitec.intelligent.privacy.sentinel.enums.sentinel;

import android.text.TextUtils;

public enum SuspiciousBehavior {
    /**
     * Lookups match the full sentence label, so a one-word change in the text stops stored values
     * from matching.
     */
    DRAW_OVER_OTHER_APPS_WITH_GET_TASKS("Draw over other apps and determine foreground app using GET_TASKS"),
    DRAW_OVER_OTHER_APPS_WITH_USAGE_STATS("Draw over other apps and determine foreground app using PACKAGE_USAGE_STATS"),
    DRAW_OVER_OTHER_APPS_ONLY("Only draw over other apps no determine foreground app"),
    FOUND_IN_MALICIOUS_LIST("It is found as part of malicious list");

    public String label;
    private SuspiciousBehavior(String label) {
        this.label = label;
    }

    public static SuspiciousBehavior findByLabel(String code) {
        //an empty label matches no behavior
        if(TextUtils.isEmpty(code)) {
            return null;
        }
        SuspiciousBehavior[] behaviors = SuspiciousBehavior.values();
        for (SuspiciousBehavior behavior : behaviors) {
            // Exact, case-sensitive label match; a null or empty code returns before this loop.
            if(behavior.getLabel().equals(code)) {
                return behavior;
            }
        }
        return null;
    }

    /**
     * Calls the findByLabel(String name).
     *
     * @param name The name used to identify the SuspiciousBehavior from the
     *             names list.
     * @return The SuspiciousBehavior object.
     * See {@link #findByLabel(String)}.
     */
    public static SuspiciousBehavior get(String name) {
        return findByLabel(name);
    }
    public String getLabel() {
        return label;
    }
}
