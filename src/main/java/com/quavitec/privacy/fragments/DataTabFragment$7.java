/*
 * Holds three tables that map an enum constant's ordinal to a small case number, one each for
 * UserGlobalWhiteListSettingStatus, BackgroundDataAllow and WhiteListRuleType. Each array has one
 * slot per constant of its enum and is filled once, when the class initializes. The listed
 * constants get 1, 2 or 3 in the order shown, and any other constant keeps 0.
 */
package com.quavitec.privacy.fragments;

import com.quavitec.intelligent.privacy.sentinel.enums.profile.BackgroundDataAllow;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.datasaver.WhiteListRuleType;

public class DataTabFragment$7 {
    /**
     * Allocated in its declaration, which runs before the static block that fills it. The other
     * two arrays are allocated inside that block before they are written.
     */
    public static final int[] $SwitchMap$com$ultimate$privacy$enums$datasaver$UserGlobalWhiteListSettingStatus = new int[UserGlobalWhiteListSettingStatus.values().length];
    public static final int[] $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$profile$BackgroundDataAllow;
    public static final int[] $SwitchMap$com$ultimate$privacy$enums$datasaver$WhiteListRuleType;

    static {
        // Each assignment has its own try, so a constant missing from the enum at run time raises
        // NoSuchFieldError only for that slot. That slot stays 0 and the rest of the table is
        // still filled.
        try {
            $SwitchMap$com$ultimate$privacy$enums$datasaver$UserGlobalWhiteListSettingStatus[UserGlobalWhiteListSettingStatus.ESSENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ultimate$privacy$enums$datasaver$UserGlobalWhiteListSettingStatus[UserGlobalWhiteListSettingStatus.OFF.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$profile$BackgroundDataAllow = new int[BackgroundDataAllow.values().length];
        try {
            $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$profile$BackgroundDataAllow[BackgroundDataAllow.NA.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$profile$BackgroundDataAllow[BackgroundDataAllow.YES.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$profile$BackgroundDataAllow[BackgroundDataAllow.NO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$ultimate$privacy$enums$datasaver$WhiteListRuleType = new int[WhiteListRuleType.values().length];
        try {
            $SwitchMap$com$ultimate$privacy$enums$datasaver$WhiteListRuleType[WhiteListRuleType.markAsWhitelist.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ultimate$privacy$enums$datasaver$WhiteListRuleType[WhiteListRuleType.markAsBlacklist.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ultimate$privacy$enums$datasaver$WhiteListRuleType[WhiteListRuleType.appDefaults.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
