/*
 * Thin facade that forwards both theme calls to the App Sentry PreferenceUtils, addressed by its
 * fully qualified name because both classes share the simple name PreferenceUtils. No state is
 * held here.
 */
package com.quavitec.privacy.utils.blanket;

import android.content.Context;

import com.quavitec.intelligent.privacy.sentinel.enums.firewall.AppThemes;

/**
 * Theme preference of the privacy screens. The stored "GLOBAL_APP_THEME" and the WARM/COOL styles
 * are the same as those of the App Sentry screens, so this delegates to their PreferenceUtils.
 */
public class PreferenceUtils {

    /**
     * Private constructor: the class has only static methods.
     */
    private PreferenceUtils() {
    }

    /**
     * Sets Theme.Design.RM.WARM or Theme.Design.RM.COOL on the context from the stored theme; call it
     * before super.onCreate so inflated views pick the style up.
     */
    public static AppThemes applyAppTheme(Context context) {
        // Returns the theme the delegate applied, so callers can branch on it.
        return com.quavitec.intelligent.privacy.sentinel.utils.appsentry.PreferenceUtils.applyAppTheme(context);
    }

    /**
     * The stored theme, Warm when none is stored.
     */
    public static AppThemes getCurrentThemePreference(Context context) {
        return com.quavitec.intelligent.privacy.sentinel.utils.appsentry.PreferenceUtils.getCurrentThemePreference(context);
    }
}
