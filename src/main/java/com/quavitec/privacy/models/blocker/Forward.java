/*
 * Plain record of one port-forward entry whose public fields are set directly, with toString
 * giving a one-line text form.
 */
package com.quavitec.privacy.models.blocker;

/**
 * Port-forward entry read from the forward table: traffic of the given protocol to dport is
 * sent to raddr/rport, except for traffic of ruid itself.
 */
public class Forward {

    public int protocol;
    public int dport;
    public String raddr;
    public int rport;
    public int ruid;

    @Override
    public String toString() {
        return "protocol=" + protocol + " port " + dport + " to " + raddr + "/" + rport + " uid " + ruid;
    }
}
