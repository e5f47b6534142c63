/*
 * Describes one installed app as a mutable record: identifiers, installer, category, loading
 * mechanism, status, version data, manifest permissions, split names, outcome and internet access.
 * Every field is public and also has a getter and setter that neither check nor convert values, so
 * callers may use either route interchangeably. No equals or hashCode is defined, so instances
 * compare by reference, and two objects for the same package are distinct.
 * InstalledPackagesOnTheDevice carries a list of these records for a single device.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

import com.quavitec.intelligent.privacy.sentinel.enums.profile.AppStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.InstalledAppCategory;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.InternetAccess;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.LoadingMechanism;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.SentinelOutcome;

public class InstalledPackage {
    /**
     * Kept separately from packageName, and nothing in this class ties the two together or checks
     * that either is present.
     */
    public String uuid;
    public String applicationName;
    /**
     * Enum-typed fields such as this one stay null until their setter is called or the field is
     * assigned.
     */
    public InstalledAppCategory appCategory;
    public String installerPackageName;
    public String installerAppName;
    public LoadingMechanism loadingMechanism;
    public AppStatus status;
    /**
     * This int defaults to 0 when never set, which cannot be told apart from a real revision code
     * of 0.
     */
    public int baseRevisionCode;
    public String packageName;
    public String versionName;
    /**
     * Like baseRevisionCode, this defaults to 0 when unset, unlike versionName, which stays null.
     */
    public int versionCode;
    /**
     * Split names are stored as one string rather than a list. Whoever fills the field decides how
     * multiple names are joined, and this class never parses it.
     */
    public String splitNames;
    /**
     * The permissions are likewise held as a single string, with no parsing or validation here.
     */
    public String manifestPermissions;
    public SentinelOutcome sentinelOutcome;
    public InternetAccess internetAccess;

    public InstalledAppCategory getAppCategory() {
        return appCategory;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public int getBaseRevisionCode() {
        return baseRevisionCode;
    }

    public String getInstallerAppName() {
        return installerAppName;
    }

    public String getInstallerPackageName() {
        return installerPackageName;
    }

    public InternetAccess getInternetAccess() {
        return internetAccess;
    }

    public LoadingMechanism getLoadingMechanism() {
        return loadingMechanism;
    }

    public String getManifestPermissions() {
        return manifestPermissions;
    }

    public String getPackageName() {
        return packageName;
    }

    public SentinelOutcome getSentinelOutcome() {
        return sentinelOutcome;
    }

    public String getSplitNames() {
        return splitNames;
    }

    public AppStatus getStatus() {
        return status;
    }

    public String getUuid() {
        return uuid;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setAppCategory(InstalledAppCategory appCategory) {
        this.appCategory = appCategory;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setBaseRevisionCode(int baseRevisionCode) {
        this.baseRevisionCode = baseRevisionCode;
    }

    public void setInstallerAppName(String installerAppName) {
        this.installerAppName = installerAppName;
    }

    public void setInstallerPackageName(String installerPackageName) {
        this.installerPackageName = installerPackageName;
    }

    public void setInternetAccess(InternetAccess internetAccess) {
        this.internetAccess = internetAccess;
    }

    public void setLoadingMechanism(LoadingMechanism loadingMechanism) {
        this.loadingMechanism = loadingMechanism;
    }

    public void setManifestPermissions(String manifestPermissions) {
        this.manifestPermissions = manifestPermissions;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSentinelOutcome(SentinelOutcome sentinelOutcome) {
        this.sentinelOutcome = sentinelOutcome;
    }

    public void setSplitNames(String splitNames) {
        this.splitNames = splitNames;
    }

    public void setStatus(AppStatus status) {
        this.status = status;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
