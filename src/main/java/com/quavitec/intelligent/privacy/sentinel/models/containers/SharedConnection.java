/*
 * Records a domain, the set of node strings that share a connection to it, and a blocked flag;
 * equals and hashCode cover all three fields, and a null field equals only another null.
 */
package com.quavitec.intelligent.privacy.sentinel.models.containers;

import java.util.Set;

public class SharedConnection {

    public Set<String> nodes;
    public String domain;
    public boolean blocked;


    public SharedConnection(Set<String> nodes, String domain, boolean blocked) {
        this.nodes = nodes;
        this.domain = domain;
        this.blocked = blocked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SharedConnection))
            return false;

        SharedConnection that = (SharedConnection) o;

        if (blocked != that.blocked)
            return false;
        // Set.equals ignores order, so two node sets holding the same strings in different
        // insertion orders compare equal, and Set.hashCode sums element hashes to agree with that.
        if (nodes != null ? !nodes.equals(that.nodes) : that.nodes != null)
            return false;
        return domain != null ? domain.equals(that.domain) : that.domain == null;

    }

    @Override
    public int hashCode() {
        int result = nodes != null ? nodes.hashCode() : 0;
        result = 31 * result + (domain != null ? domain.hashCode() : 0);
        result = 31 * result + (blocked ? 1 : 0);
        return result;
    }
}
