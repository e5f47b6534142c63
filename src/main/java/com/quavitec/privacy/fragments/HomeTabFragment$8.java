/*
 * Maps each AppThemes constant's ordinal to a case number, Warm to 1 and Cool to 2, and leaves any
 * other constant at 0. A constant missing at run time is skipped through the NoSuchFieldError
 * catch.
 */
package com.quavitec.privacy.fragments;

import com.quavitec.intelligent.privacy.sentinel.enums.firewall.AppThemes;

public class HomeTabFragment$8 {
    public static final int[] $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$firewall$AppThemes = new int[AppThemes.values().length];

    static {
        try {
            $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$firewall$AppThemes[AppThemes.Warm.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$firewall$AppThemes[AppThemes.Cool.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
