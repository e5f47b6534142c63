/*
 * Reads the theme choice from default shared preferences and applies the matching style to a
 * context. As with any Context.setTheme call, applyAppTheme has to run before the context inflates
 * its views for the style to show.
 */
package com.quavitec.intelligent.privacy.sentinel.utils.appsentry;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.AppThemes;

public class PreferenceUtils {
    public PreferenceUtils() {
    }

    public static AppThemes applyAppTheme(Context context) {
        AppThemes currentTheme = PreferenceUtils.getCurrentThemePreference(context);
        // A theme value other than Cool or Warm leaves the context's theme unchanged, but it is
        // still returned to the caller.
        switch(currentTheme) {
            case Cool: {
                context.setTheme(R.style.Theme_Design_RM_COOL);
                break;
            }
            case Warm: {
                context.setTheme(R.style.Theme_Design_RM_WARM);
                break;
            }
        }

        return currentTheme;
    }

    public static AppThemes getCurrentThemePreference(Context context) {
        // Stored under the same key as SentinelConstants.GLOBAL_APP_THEME. A missing preference
        // falls back to Warm's string form.
        return AppThemes.findByLabel(PreferenceManager.getDefaultSharedPreferences(context).getString("GLOBAL_APP_THEME", AppThemes.Warm.toString()));
    }
}
