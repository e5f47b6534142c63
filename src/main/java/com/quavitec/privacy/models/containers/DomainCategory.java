/*
 * Gson target for one category. categoryDomainList stays null when the JSON omits it.
 */
package com.quavitec.privacy.models.containers;

/**
 * A tracker category of the tracker library, with the domains that belong to it. Bound by Gson,
 * so the field names are those of the JSON.
 */
public class DomainCategory {

    public String categoryName;
    public String[] categoryDomainList;
}
