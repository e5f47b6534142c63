/*
 * Event pairing a numeric slot id with its VipAppSlot constant, both assigned in the constructor
 * and readable as public fields.
 */
package com.quavitec.privacy.events;

import com.quavitec.privacy.enums.vip.VipAppSlot;

public class VipParentFragmentToVipChildFragmentEvent {

    public int appSlotId;
    public VipAppSlot appSlot;

    public VipParentFragmentToVipChildFragmentEvent(int appSlotId, VipAppSlot appSlot) {
        this.appSlotId=appSlotId;
        this.appSlot=appSlot;
    }

    /**
     * Prints both fields, with the slot shown by its enum name, e.g. appSlot=$_vip_App2_$.
     */
    @Override
    public String toString() {
        return "VipParentFragmentToVipAccessActivityEvent{" +
                "appSlotId=" + appSlotId +
                ", appSlot=" + appSlot +
                '}';
    }
}
