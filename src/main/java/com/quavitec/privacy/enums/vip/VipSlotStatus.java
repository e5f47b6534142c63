/*
 * Whether a VIP slot is Filled or Not_Filled; findByLabel needs the exact name with its
 * underscore, so "Not Filled" gives null.
 */
package com.quavitec.privacy.enums.vip;

public enum VipSlotStatus {

    Filled,
    Not_Filled;

    private VipSlotStatus() {}

    public static VipSlotStatus findByLabel(String labelType) {
        try {return VipSlotStatus.valueOf(labelType);} catch (IllegalArgumentException e) {return null;}
    }

}
