/*
 * Holds the verdict for one packet; the empty constructor gives a pass verdict with no redirect,
 * and the two-argument constructor gives a redirect target.
 */
package com.quavitec.privacy.models.blocker;

/**
 * Verdict handed back to the native tunnel for a packet. A null verdict drops the packet, an
 * instance lets it pass, and an instance with raddr set redirects it to raddr/rport. The native
 * side reads raddr and rport by name.
 */
public class Allowed {

    public String raddr;
    public int rport;

    /**
     * A null raddr with rport 0 is the "no redirect" state that the class comment describes.
     */
    public Allowed() {
        this.raddr = null;
        this.rport = 0;
    }

    public Allowed(String raddr, int rport) {
        this.raddr = raddr;
        this.rport = rport;
    }
}
