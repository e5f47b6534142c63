/*
 * Holds one app's profile settings as public fields with plain getters and setters: internet
 * blocking, background data, protection level, system-app monitoring and blacklist. Identity is
 * the package name plus version name only, so equals and hashCode ignore every setting. Two
 * definitions for the same package and version but with different settings are therefore equal,
 * and they collapse into one entry when used in a HashSet or as HashMap keys.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

import com.quavitec.intelligent.privacy.sentinel.enums.profile.BackgroundDataAllow;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.BlockInternet;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.MonitorSystemApp;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProtectionLevel;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.SentinelBlacklist;

import java.util.Objects;

public class IndividualAppProfileDefinition {
    /**
     * Together with versionName, this is the only field that takes part in equality and hashing.
     */
    public String packageName;
    public String versionName;
    public BlockInternet blockInternet;
    public BackgroundDataAllow backgroundDataAllow;
    public ProtectionLevel protectionLevel;
    public MonitorSystemApp monitorSystemApp;
    public SentinelBlacklist sentinelBlacklist;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test also returns false for null and accepts subclasses.
        if (!(o instanceof IndividualAppProfileDefinition)) return false;
        IndividualAppProfileDefinition that = (IndividualAppProfileDefinition) o;
        // packageName must be set on this object before comparing, because it is dereferenced
        // directly. The other object's packageName may be null, which gives false. versionName may
        // be null on either side, since Objects.equals treats two nulls as equal.
        return getPackageName().equals(that.getPackageName()) && Objects.equals(getVersionName(), that.getVersionName());
    }

    public BackgroundDataAllow getBackgroundDataAllow() {
        return backgroundDataAllow;
    }

    public BlockInternet getBlockInternet() {
        return blockInternet;
    }

    public MonitorSystemApp getMonitorSystemApp() {
        return monitorSystemApp;
    }

    public String getPackageName() {
        return packageName;
    }

    public ProtectionLevel getProtectionLevel() {
        return protectionLevel;
    }

    public SentinelBlacklist getSentinelBlacklist() {
        return sentinelBlacklist;
    }

    public String getVersionName() {
        return versionName;
    }

    @Override
    public int hashCode() {
        // This hashes the same two fields equals compares, so equal objects get equal hash codes.
        // Objects.hash accepts null packageName without throwing.
        return Objects.hash(getPackageName(), getVersionName());
    }

    public void setBackgroundDataAllow(BackgroundDataAllow backgroundDataAllow) {
        this.backgroundDataAllow = backgroundDataAllow;
    }

    public void setBlockInternet(BlockInternet blockInternet) {
        this.blockInternet = blockInternet;
    }

    public void setMonitorSystemApp(MonitorSystemApp monitorSystemApp) {
        this.monitorSystemApp = monitorSystemApp;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setProtectionLevel(ProtectionLevel protectionLevel) {
        this.protectionLevel = protectionLevel;
    }

    public void setSentinelBlacklist(SentinelBlacklist sentinelBlacklist) {
        this.sentinelBlacklist = sentinelBlacklist;
    }

    public void setVersionName(String versionName) {
        if (Objects.equals("com.easybrain.sudoku.android", versionName)){
        }
        this.versionName = versionName;
    }
}
