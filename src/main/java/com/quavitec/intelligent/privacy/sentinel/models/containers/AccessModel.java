/*
 * Holds one app's name with its list of access requests and two tallies; equals and hashCode use
 * all four fields, and the list is compared element by element through List.equals.
 */
package com.quavitec.intelligent.privacy.sentinel.models.containers;

import java.util.List;

public class AccessModel {

    public String appName;
    public List<AccessRequest> accessRequests;
    /**
     * Both tallies start at 0 because the constructor sets only the name and the list; changing
     * them later changes hashCode, so set them before the object is used as a set element or map
     * key.
     */
    public int blocked;
    public int allowed;

    public AccessModel(String appName, List<AccessRequest> accessRequests) {
        this.appName = appName;
        this.accessRequests = accessRequests;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AccessModel))
            return false;

        AccessModel that = (AccessModel) o;

        if (blocked != that.blocked)
            return false;
        if (allowed != that.allowed)
            return false;
        if (appName != null ? !appName.equals(that.appName) : that.appName != null)
            return false;
        return accessRequests != null ? accessRequests.equals(that.accessRequests) : that.accessRequests == null;

    }

    @Override
    public int hashCode() {
        int result = appName != null ? appName.hashCode() : 0;
        result = 31 * result + (accessRequests != null ? accessRequests.hashCode() : 0);
        result = 31 * result + blocked;
        result = 31 * result + allowed;
        return result;
    }
}
