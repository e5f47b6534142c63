/*
 * Holds a version string and the list of per-domain resolution definitions under it; the setter
 * stores the given list reference, so later changes to that list show through the getter.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

import java.util.List;

public class DecryptedDnsDefinition {
    public String version;
    public List<IndividualDnsResolutionDefinition> resolvedDomains;

    public List<IndividualDnsResolutionDefinition> getResolvedDomains() {
        return resolvedDomains;
    }

    public String getVersion() {
        return version;
    }

    public void setResolvedDomains(List<IndividualDnsResolutionDefinition> resolvedDomains) {
        this.resolvedDomains = resolvedDomains;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
