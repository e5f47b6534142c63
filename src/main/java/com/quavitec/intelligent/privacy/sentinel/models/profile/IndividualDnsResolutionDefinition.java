/*
 * Plain holder for one DNS resolution entry. Its three strings are exposed both as public fields
 * and through getters and setters, with no validation, so any of them may be null.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

public class IndividualDnsResolutionDefinition {
    public String aname;
    public String qname;
    public String resource;

    public String getAname() {
        return aname;
    }

    public String getQname() {
        return qname;
    }

    public String getResource() {
        return resource;
    }

    public void setAname(String aname) {
        this.aname = aname;
    }

    public void setQname(String qname) {
        this.qname = qname;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
