/*
 * Persistent ORMLite row for the "vip_selected_apps" table that ties an app's package, display
 * name and icon to a VIP slot number together with that slot's status.
 */
package com.quavitec.privacy.models.datasaver;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.privacy.enums.vip.VipSlotStatus;

@DatabaseTable(tableName = "vip_selected_apps")
public class VipSelectedAppEntity {

    @DatabaseField(generatedId = true)
    public int id;
    /**
     * vipSlotId, packageName and appName together form the unique combination, so the same app may
     * sit in several slots, but one slot cannot hold the same package and name twice; iconId and
     * vipSlotStatus are not part of it.
     */
    @DatabaseField(uniqueCombo = true)
    public int vipSlotId;
    @DatabaseField(uniqueCombo = true)
    public String packageName;
    @DatabaseField
    public int iconId;
    @DatabaseField(uniqueCombo = true)
    public String appName;
    @DatabaseField
    public VipSlotStatus vipSlotStatus;

    public String getAppName() {
        return appName;
    }

    public int getIconId() {
        return iconId;
    }

    public int getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVipSlotId() {
        return vipSlotId;
    }

    public VipSlotStatus getVipSlotStatus() {
        return vipSlotStatus;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVipSlotId(int vipSlotId) {
        this.vipSlotId = vipSlotId;
    }

    public void setVipSlotStatus(VipSlotStatus vipSlotStatus) {
        this.vipSlotStatus = vipSlotStatus;
    }
}
