/*
 * Holds a single attribute version string with bean accessors.
 */
package com.quavitec.intelligent.privacy.sentinel.models.containers;

public class VersionInfo {
    public String attributeVersion;

    public String getAttributeVersion() {
        return attributeVersion;
    }

    public void setAttributeVersion(String attributeVersion) {
        this.attributeVersion = attributeVersion;
    }

    /**
     * Concatenates the field directly, so an unset value prints as
     * VersionInfo{attributeVersion=null}.
     */
    @Override
    public String toString() {
        return "VersionInfo{" + "attributeVersion=" + attributeVersion + '}';
    }
}
