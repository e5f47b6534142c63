/*
 * Four levels, OFF, ESSENTIAL, VIP and MAX, declared in that order, so ordinal() runs from 0 to 3.
 */
package com.quavitec.privacy.enums.datasaver;

public enum UserGlobalWhiteListSettingStatus {
    OFF,
    ESSENTIAL,
    VIP,
    MAX
;

private UserGlobalWhiteListSettingStatus() {}

/**
 * Matching is exact: "VIP" gives VIP and "Vip" gives null, while a null label throws
 * NullPointerException from valueOf.
 */
public static UserGlobalWhiteListSettingStatus findByLabel(String labelType) {
        try {return UserGlobalWhiteListSettingStatus.valueOf(labelType);} catch (IllegalArgumentException e) {return null;}
    }

}
