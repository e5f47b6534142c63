/*
 * Describes an app by package name, last-used time and a system flag, with identity defined by
 * package name alone.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

public class GreenLightApp {

    public String packageName;
    public Long lastTimeUsed;
    public boolean system;

    /**
     * Takes a primitive long, so a freshly built object always has a non-null lastTimeUsed; only
     * setLastTimeUsed can later store null.
     */
    public GreenLightApp(String packageName, long lastTimeUsed, boolean system) {
        this.packageName = packageName;
        this.lastTimeUsed = lastTimeUsed;
        this.system = system;
    }

    /**
     * Ignores lastTimeUsed and system, so two entries for the same package with different times
     * are equal and a HashSet keeps only the first one added.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof GreenLightApp))
            return false;
        GreenLightApp that = (GreenLightApp) o;
        return this.getPackageName().equals(that.getPackageName());

    }

    public Long getLastTimeUsed() {
        return lastTimeUsed;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public int hashCode() {
        return this.getPackageName().hashCode();
    }

    public boolean isSystem() {
        return system;
    }

    public void setLastTimeUsed(Long lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }
}
