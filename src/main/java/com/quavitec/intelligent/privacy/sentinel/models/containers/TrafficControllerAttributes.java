/*
 * Carries a flat set of device, app-version, subscription, trial and tracker attributes as public
 * fields, each also reachable through a matching getter and setter. Every method only reads or
 * writes its own field, so the class enforces no rules between fields, and callers decide which
 * values belong together. The get, set and is names follow JavaBean conventions, so bean-based
 * mappers see the same property names as the fields.
 */
package com.quavitec.intelligent.privacy.sentinel.models.containers;

import com.quavitec.intelligent.privacy.sentinel.enums.firewall.ActivationOrderSubscriptionTypes;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.ActivationSource;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;

public class TrafficControllerAttributes {
    public String apkUrl;
    public String apkVersionCode;
    public String apkVersionName;
    public TrialStatus trialStatus;
    public ActivationSource activationSource;
    public ActivationOrderSubscriptionTypes subscriptionType;
    /**
     * A primitive boolean, so it reads false until set and cannot record an unknown value, unlike
     * the wrapper-typed fields.
     */
    public boolean autoRenewalEnabled;
    /**
     * Long rather than long, so it may be null; assigning it to a long or doing arithmetic with it
     * unboxes it and throws NullPointerException when null.
     */
    public Long subscriptionEndDate;
    public String minimumAppVersion;
    /**
     * Like totalTrialDays this is a Long; an expression such as totalTrialDays - trialDaysUsed
     * gives 11 for 14 and 3, but throws NullPointerException if either field was never set.
     */
    public Long trialDaysUsed;
    /**
     * Held as a String while subscriptionEndDate is a Long, so comparing the two needs a
     * conversion that this class does not provide.
     */
    public String trialEndDate;
    /**
     * Primitive, so false by default; isValidDevice returns that false for an object whose setter
     * was never called.
     */
    public boolean validDevice;
    public DevicePhase devicePhase;
    public String trackerVersion;
    public String actualTrackerVersion;
    public Long statusLastUpdated;
    public String trackerUrl;
    public Long totalTrialDays;

    public ActivationSource getActivationSource() {
        return activationSource;
    }

    public String getActualTrackerVersion() {
        return actualTrackerVersion;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getApkVersionCode() {
        return apkVersionCode;
    }

    public String getApkVersionName() {
        return apkVersionName;
    }

    public DevicePhase getDevicePhase() {
        return devicePhase;
    }

    public String getMinimumAppVersion() {
        return minimumAppVersion;
    }

    public Long getStatusLastUpdated() {
        return statusLastUpdated;
    }

    public Long getSubscriptionEndDate() {
        return subscriptionEndDate;
    }

    public ActivationOrderSubscriptionTypes getSubscriptionType() {
        return subscriptionType;
    }

    public Long getTotalTrialDays() {
        return totalTrialDays;
    }

    public String getTrackerUrl() {
        return trackerUrl;
    }

    public String getTrackerVersion() {
        return trackerVersion;
    }

    public Long getTrialDaysUsed() {
        return trialDaysUsed;
    }

    public String getTrialEndDate() {
        return trialEndDate;
    }

    public TrialStatus getTrialStatus() {
        return trialStatus;
    }

    /**
     * Boolean getters use the is prefix rather than get, which is what JavaBean introspection
     * expects for a primitive boolean property.
     */
    public boolean isAutoRenewalEnabled() {
        return autoRenewalEnabled;
    }

    public boolean isValidDevice() {
        return validDevice;
    }

    public void setActivationSource(ActivationSource activationSource) {
        this.activationSource = activationSource;
    }

    public void setActualTrackerVersion(String actualTrackerVersion) {
        this.actualTrackerVersion = actualTrackerVersion;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public void setApkVersionCode(String apkVersionCode) {
        this.apkVersionCode = apkVersionCode;
    }

    public void setApkVersionName(String apkVersionName) {
        this.apkVersionName = apkVersionName;
    }

    public void setAutoRenewalEnabled(boolean autoRenewalEnabled) {
        this.autoRenewalEnabled = autoRenewalEnabled;
    }

    public void setDevicePhase(DevicePhase devicePhase) {
        this.devicePhase = devicePhase;
    }

    public void setMinimumAppVersion(String minimumAppVersion) {
        this.minimumAppVersion = minimumAppVersion;
    }

    public void setStatusLastUpdated(Long statusLastUpdated) {
        this.statusLastUpdated = statusLastUpdated;
    }

    public void setSubscriptionEndDate(Long subscriptionEndDate) {
        this.subscriptionEndDate = subscriptionEndDate;
    }

    public void setSubscriptionType(ActivationOrderSubscriptionTypes subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public void setTotalTrialDays(Long totalTrialDays) {
        this.totalTrialDays = totalTrialDays;
    }

    public void setTrackerUrl(String trackerUrl) {
        this.trackerUrl = trackerUrl;
    }

    public void setTrackerVersion(String trackerVersion) {
        this.trackerVersion = trackerVersion;
    }

    public void setTrialDaysUsed(Long trialDaysUsed) {
        this.trialDaysUsed = trialDaysUsed;
    }

    public void setTrialEndDate(String trialEndDate) {
        this.trialEndDate = trialEndDate;
    }

    public void setTrialStatus(TrialStatus trialStatus) {
        this.trialStatus = trialStatus;
    }

    public void setValidDevice(boolean validDevice) {
        this.validDevice = validDevice;
    }
}
