/*
 * Three VIP frame states, PARENT, CHILD and RELOAD_CHILD, with findByLabel mapping an exact name
 * back to one of them or to null.
 */
package com.quavitec.privacy.enums.vip;

public enum VipFrame {
    PARENT,
    CHILD,
    RELOAD_CHILD
    ;

    private VipFrame() {}

    public static VipFrame findByLabel(String labelType) {
        try {return VipFrame.valueOf(labelType);} catch (IllegalArgumentException e) {return null;}
    }
}
