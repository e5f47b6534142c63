package com.quavitec.privacy.utils.blocker;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * IPv4 address range helpers used to build the VPN routes: an address range is split into the
 * smallest list of CIDR blocks that covers it exactly.
 */
public class IPUtil {

    /**
     * The CIDR blocks covering the range start..end, both given as dotted IPv4 text.
     */
    public static List<CIDR> toCIDR(String start, String end) throws UnknownHostException {
        // For a literal, getByName only parses it. A host name would be resolved, and an IPv6
        // result makes inet2long throw IllegalArgumentException.
        return toCIDR(InetAddress.getByName(start), InetAddress.getByName(end));
    }

    /**
     * The smallest list of CIDR blocks covering start..end (both included), in ascending order.
     * The list is empty when start lies above end.
     */
    public static List<CIDR> toCIDR(InetAddress start, InetAddress end) throws UnknownHostException {
        List<CIDR> listResult = new ArrayList<>();

        long from = inet2long(start);
        long to = inet2long(end);
        while (from <= to) {
            // The largest block that starts at from is limited by the alignment of from ...
            int hostBits = (from == 0) ? 32 : Math.min(32, Long.numberOfTrailingZeros(from));
            // ... and by the number of addresses left up to end
            long remaining = to - from + 1;
            // Trace for 10.0.0.1..10.0.0.6: .1 is odd, giving /32. .2 has one trailing zero and 5
            // addresses remain, giving /31. .4 allows 2 bits but only 3 remain, so it shrinks to
            // /31. .6 has 1 remaining, giving /32.
            while (hostBits > 0 && (1L << hostBits) > remaining)
                hostBits--;

            listResult.add(new CIDR(long2inet(from), 32 - hostBits));
            from += 1L << hostBits;
        }

        return listResult;
    }

    /**
     * The address just below addr (0.0.0.0 wraps to 255.255.255.255).
     */
    public static InetAddress minus1(InetAddress addr) {
        // Masking keeps the result in 0..0xFFFFFFFF: 0 - 1 = -1, which masks to 0xFFFFFFFF.
        return long2inet((inet2long(addr) - 1) & 0xFFFFFFFFL);
    }

    /**
     * The address just above addr (255.255.255.255 wraps to 0.0.0.0).
     */
    public static InetAddress plus1(InetAddress addr) {
        return long2inet((inet2long(addr) + 1) & 0xFFFFFFFFL);
    }

    private static long prefix2mask(int bits) {
        // Prefix 24 gives 0xFFFFFF00. Prefix 0 shifts 32 places on a long and masks to 0. Prefix
        // 32 gives 0xFFFFFFFF.
        return (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
    }

    private static long inet2long(InetAddress addr) {
        long result = 0;
        // A null address yields 0, the same as 0.0.0.0.
        if (addr != null) {
            byte[] bytes = addr.getAddress();
            // getAddress returns 16 bytes for IPv6, which is refused here rather than read partly.
            if (bytes.length != 4)
                throw new IllegalArgumentException("Not an IPv4 address: " + addr);
            for (byte b : bytes)
                result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    private static InetAddress long2inet(long addr) {
        byte[] bytes = new byte[4];
        for (int i = 3; i >= 0; i--) {
            bytes[i] = (byte) (addr & 0xFF);
            addr >>>= 8;
        }
        try {
            return Inet4Address.getByAddress(bytes);
        } catch (UnknownHostException ignore) {
            // getByAddress only fails for an illegal length, and the length is always 4
            return null;
        }
    }

    /**
     * An IPv4 network given as address and prefix length. Ordered by address.
     */
    public static class CIDR implements Comparable<CIDR> {
        public InetAddress address;
        public int prefix;

        public CIDR(InetAddress address, int prefix) {
            this.address = address;
            this.prefix = prefix;
        }

        /**
         * ip must be an IPv4 literal; an unparsable value leaves address null.
         */
        public CIDR(String ip, int prefix) {
            try {
                this.address = InetAddress.getByName(ip);
            } catch (UnknownHostException ex) {
                this.address = null;
            }
            this.prefix = prefix;
        }

        /**
         * The first address of the network (the address with the host bits cleared).
         */
        public InetAddress getStart() {
            return long2inet(inet2long(this.address) & prefix2mask(this.prefix));
        }

        /**
         * The last address of the network (the address with the host bits set).
         */
        public InetAddress getEnd() {
            return long2inet((inet2long(this.address) & prefix2mask(this.prefix)) + (1L << (32 - this.prefix)) - 1);
        }

        @Override
        public String toString() {
            return address.getHostAddress() + "/" + prefix + "=" + getStart().getHostAddress() + "..." + getEnd().getHostAddress();
        }

        @Override
        public int compareTo(CIDR other) {
            return Long.compare(inet2long(this.address), inet2long(other.address));
        }
    }
}
