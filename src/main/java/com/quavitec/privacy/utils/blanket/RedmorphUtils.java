/*
 * Stateless static helpers. App labels and the disabled state are looked up in PackageManager,
 * with "(System)" or false for unknown packages. Keyboard hiding is forwarded to SentinelUtils.
 * Host names are reduced to one distinctive label. The native engine library is loaded with
 * failures logged instead of thrown.
 */
package com.quavitec.privacy.utils.blanket;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * App-name, keyboard, domain and native-library helpers of the privacy screens and services.
 */
public class RedmorphUtils {
    private static final String TAG = "RedmorphUtils";

    /**
     * Name of the packet engine's JNI library (libredmorph.so).
     */
    private static final String NATIVE_LIBRARY_NAME = "redmorph";

    /**
     * Shown for a package that does not resolve to an installed app.
     */
    private static final String SYSTEM_APP_NAME = "(System)";

    /**
     * Second-level labels under which country-code domains are registered, e.g. "co" in "co.uk".
     */
    private static final List<String> GENERIC_SECOND_LEVEL_LABELS = Arrays.asList("co", "com", "net", "org", "gov", "edu", "ac");

    private RedmorphUtils() {
    }

    /**
     * The label of the installed package, or "(System)" when the package is empty or not an
     * installed app. Never null.
     */
    public static String getAppName(String packageName, Context context) {
        // Without a context there is no PackageManager to ask, so the fallback label is returned
        // at once.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return SYSTEM_APP_NAME;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flags 0: basic ApplicationInfo is enough for the label; NameNotFoundException covers
            // packages that are not installed.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            CharSequence label = packageManager.getApplicationLabel(applicationInfo);
            // Falls back to the package name if the label is null, keeping the result non-null.
            return label == null ? packageName : label.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return SYSTEM_APP_NAME;
        }
    }

    /**
     * Hides the soft keyboard of the activity's focused view; does nothing for a null activity.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            SentinelUtils.hideKeyboard(activity);
        }
    }

    /**
     * True when the package is installed but disabled; false for enabled or unknown packages.
     */
    public static boolean isDisabledApplication(String packageName, Context context) {
        // Null or empty input counts as not disabled, the same as an unknown package.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // enabled is false for a package that has been disabled, which makes this method
            // return true.
            return !context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The distinctive label of a host name, which the firewall matches against package names:
     * "api.vendorname.com" gives "vendorname", "www.vendorname.co.uk" gives "vendorname". A
     * numeric address (IPv4 or IPv6) or a single-label name is returned unchanged, null as "".
     */
    public static String getDomain(String address) {
        if (address == null) {
            return "";
        }
        // Trims and drops one trailing root dot, so "example.com." splits like "example.com".
        String host = address.trim();
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        // Any colon means an IPv6 literal or host:port text; it is returned whole and never split
        // on dots.
        if (host.indexOf(':') >= 0) {
            return host;
        }
        String[] labels = host.split("\\.");
        int count = labels.length;
        if (count < 2 || labels[count - 1].matches("\\d+")) {
            return host;
        }
        // Country-code suffixes with a generic second level ("co.uk", "com.au") take one more label.
        if (count >= 3 && labels[count - 1].length() == 2 && GENERIC_SECOND_LEVEL_LABELS.contains(labels[count - 2].toLowerCase(Locale.ROOT))) {
            return labels[count - 3];
        }
        // Every other name takes the label left of the top-level one; "shop.vendorname.de" also
        // lands here and gives "vendorname".
        return labels[count - 2];
    }

    /**
     * Loads the packet engine's native library. Without it the app still starts; only the native
     * packet processing is then unavailable, which is logged.
     */
    public static void loadRedMorphNativeLibraries() {
        try {
            // Must run before any native method of the engine is called; otherwise that call
            // throws UnsatisfiedLinkError.
            System.loadLibrary(NATIVE_LIBRARY_NAME);
        } catch (UnsatisfiedLinkError | SecurityException e) {
            // Both error types are caught, so a load failure never reaches the caller.
            Log.e(TAG, "Native library " + NATIVE_LIBRARY_NAME + " could not be loaded", e);
        }
    }
}
