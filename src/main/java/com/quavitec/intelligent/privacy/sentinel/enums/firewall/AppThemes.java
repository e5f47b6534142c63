/*
 * Two color themes looked up by exact constant name, with Cool returned for any unmatched non-null
 * label.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.firewall;

/**
 * Available app color themes
 */
public enum AppThemes
{

    Cool, Warm;

    public static AppThemes findByLabel(String theme)
    {
        try
        {
            return AppThemes.valueOf(theme);
        }
        catch (IllegalArgumentException ex)
        {
        }
        return Cool;
    }
}
