/*
 * Shadows VpnService.Builder so that its string overloads, its package check and establish work on
 * the JVM. Each string overload hands off to the real builder's InetAddress overload.
 */
package com.quavitec.privacy;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The host's part of VpnService.Builder in tests, registered for every test in
 * robolectric.properties: Android's builder parses address strings with a libcore-only method the
 * JVM lacks, the package check goes to the system's package manager, and establishing the tunnel is the system's job. Here the string forms parse with the
 * JVM, and establish, once the user has approved the VPN
 * (ShadowVpnService.setPrepareResult(null)), hands out a file descriptor standing for the tunnel.
 */
@Implements(VpnService.Builder.class)
public class TestVpnHost {

    /**
     * The real builder this shadow is attached to. Calls on it run the unshadowed InetAddress
     * overloads, which keep the builder's state.
     */
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    /** The system checks the package with its package manager; here the app's one answers. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        // getApplicationInfo throws NameNotFoundException for a package the test's package manager
        // does not know, and that failure is the check.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // prepare returns null once the VPN has been approved and a consent intent otherwise, so
        // establish throws until the test sets that result.
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            throw new SecurityException("the user has not approved this VPN");
        }
        // An empty temp file gives a real descriptor that can be read and written, and the file is
        // removed when the JVM exits.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
