/*
 * Mutable event naming a VIP frame and whether to load items; it is built empty, then filled
 * through setters.
 */
package com.quavitec.privacy.events;

import com.quavitec.privacy.enums.vip.VipFrame;

public class VipNavigationEvent {

    /**
     * Both fields start unset: vipFrame is null and loadItems is false until the setters run.
     */
    public VipFrame vipFrame;
    public boolean loadItems;

    public VipFrame getVipFrame() {
        return vipFrame;
    }

    public boolean isLoadItems() {
        return loadItems;
    }

    public void setLoadItems(boolean loadItems) {
        this.loadItems = loadItems;
    }

    public void setVipFrame(VipFrame vipFrame) {
        this.vipFrame = vipFrame;
    }
}
