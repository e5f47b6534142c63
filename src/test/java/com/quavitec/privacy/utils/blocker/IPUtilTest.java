/*
 * Checks IPUtil's IPv4 arithmetic: splitting an inclusive range into the fewest CIDR blocks,
 * stepping one address up or down with wrap-around, finding a block's first and last address, and
 * sorting blocks. text() prints each block as address/prefix, joined by spaces, so a whole result
 * can be compared as one string.
 */
package com.quavitec.privacy.utils.blocker;

import org.junit.Test;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class IPUtilTest {

    private static String text(List<IPUtil.CIDR> cidrs) {
        List<String> out = new ArrayList<>();
        for (IPUtil.CIDR c : cidrs)
            out.add(c.address.getHostAddress() + "/" + c.prefix);
        return String.join(" ", out);
    }

    @Test
    public void rangesAreCoveredByTheFewestBlocks() throws Exception {
        assertEquals("192.0.2.0/24", text(IPUtil.toCIDR("192.0.2.0", "192.0.2.255")));
        // Trace: .1 is odd, so it can only be a /32; .2–.3 and .4–.5 are aligned pairs (/31);
        // .6–.7 would run past the end .6, so .6 stands alone as a /32.
        assertEquals("192.0.2.1/32 192.0.2.2/31 192.0.2.4/31 192.0.2.6/32", text(IPUtil.toCIDR("192.0.2.1", "192.0.2.6")));
        assertEquals("0.0.0.0/0", text(IPUtil.toCIDR("0.0.0.0", "255.255.255.255")));
        // A start after the end gives an empty list, not an error.
        assertEquals("", text(IPUtil.toCIDR("192.0.2.9", "192.0.2.1")));

        assertEquals("255.255.255.255", IPUtil.minus1(InetAddress.getByName("0.0.0.0")).getHostAddress());
        assertEquals("192.0.3.0", IPUtil.plus1(InetAddress.getByName("192.0.2.255")).getHostAddress());

        IPUtil.CIDR net = new IPUtil.CIDR("192.168.42.77", 23);
        assertEquals("192.168.42.0", net.getStart().getHostAddress());
        assertEquals("192.168.43.255", net.getEnd().getHostAddress());

        List<IPUtil.CIDR> list = new ArrayList<>(Arrays.asList(new IPUtil.CIDR("224.0.0.0", 3),
                new IPUtil.CIDR("10.0.0.0", 8), new IPUtil.CIDR("127.0.0.0", 8)));
        // The sorted order here follows the start addresses: 10 < 127 < 224.
        Collections.sort(list);
        assertEquals("10.0.0.0/8 127.0.0.0/8 224.0.0.0/3", text(list));
    }
}
