/*
 * Per-app rule kind: mark as whitelist, mark as blacklist, or fall back to app defaults.
 */
package com.quavitec.privacy.enums.datasaver;

public enum WhiteListRuleType
{
    markAsWhitelist,


    markAsBlacklist,

    appDefaults
    ;

    private WhiteListRuleType() {}

    /**
     * Names are the camelCase constants, so "appDefaults" matches and "APPDEFAULTS" yields null.
     */
    public static WhiteListRuleType findByLabel(String labelType) {
        try {return WhiteListRuleType.valueOf(labelType);} catch (IllegalArgumentException e) {return null;}
    }

}
