/*
 * Six fixed VIP app slots, each starting with a placeholder package name and a display label such
 * as "App 1"; the getters expose those values and the constant's name.
 */
package com.quavitec.privacy.enums.vip;

public enum VipAppSlot {

    $_vip_App1_$("none.selected1", "App 1"),
    $_vip_App2_$("none.selected2", "App 2"),
    $_vip_App3_$("none.selected3", "App 3"),
    $_vip_App4_$("none.selected4", "App 4"),
    $_vip_App5_$("none.selected5", "App 5"),
    $_vip_App6_$("none.selected6", "App 6");

    /**
     * Public and non-final: each constant is one shared instance, so an assignment here changes
     * the value every user of that constant sees.
     */
    public String packageName;
    public String appLabel;

    VipAppSlot(String packageName, String appLabel) {
        this.packageName = packageName;
        this.appLabel = appLabel;
    }

    public static VipAppSlot findByLabel(String labelType) {
        try {
            return VipAppSlot.valueOf(labelType);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getAppLabel() {
        return appLabel;
    }

    /**
     * Returns the enum name, since toString is not overridden, e.g. "$_vip_App1_$" rather than
     * "App 1".
     */
    public String getAppName() {
        return toString();
    }

    public String getPackageName() {
        return packageName;
    }

}
