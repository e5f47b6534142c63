/*
 * Groups a device's identifying details (model, uuid, OS version) with the list of
 * InstalledPackage records found on that device.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

import java.util.List;

public class InstalledPackagesOnTheDevice {
    public String deviceModel;
    public String uuid;
    public String osVersion;
    /**
     * The setter stores the caller's list reference and the getter returns that same reference, so
     * changes through either are shared. It is null until set.
     */
    public List<InstalledPackage> installedPackages;

    public String getDeviceModel() {
        return deviceModel;
    }

    public List<InstalledPackage> getInstalledPackages() {
        return installedPackages;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getUuid() {
        return uuid;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setInstalledPackages(List<InstalledPackage> installedPackages) {
        this.installedPackages = installedPackages;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
