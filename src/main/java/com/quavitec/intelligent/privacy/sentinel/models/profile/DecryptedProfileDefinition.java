/*
 * Holds a profile version string and the list of per-app profile definitions it carries;
 * setApplications keeps the caller's list reference as is, so edits to that list remain visible
 * here.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

import java.util.List;

public class DecryptedProfileDefinition {
    public String profileVersion;
    public List<IndividualAppProfileDefinition> applications;

    public List<IndividualAppProfileDefinition> getApplications() {
        return applications;
    }

    public String getProfileVersion() {
        return profileVersion;
    }

    public void setApplications(List<IndividualAppProfileDefinition> applications) {
        this.applications = applications;
    }

    public void setProfileVersion(String profileVersion) {
        this.profileVersion = profileVersion;
    }
}
