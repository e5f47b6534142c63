/*
 * Pairs a domain URL with whether access to it was blocked; two requests are equal when both
 * fields match, and a null URL matches only another null URL.
 */
package com.quavitec.intelligent.privacy.sentinel.models.containers;

public class AccessRequest {

    public String domainUrl;
    public boolean blocked;

    public AccessRequest(String domainUrl, boolean blocked) {
        this.domainUrl = domainUrl;
        this.blocked = blocked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AccessRequest))
            return false;

        AccessRequest that = (AccessRequest) o;

        if (blocked != that.blocked)
            return false;
        return domainUrl != null ? domainUrl.equals(that.domainUrl) : that.domainUrl == null;

    }

    @Override
    public int hashCode() {
        int result = domainUrl != null ? domainUrl.hashCode() : 0;
        // The URL hash is multiplied by 31 before the flag adds 1 or 0; with a null URL and
        // blocked true, the hash is 0 * 31 + 1 = 1.
        result = 31 * result + (blocked ? 1 : 0);
        return result;
    }
}
