/*
 * Stateless helpers the firewall queries about the current connection: link state, Wi-Fi,
 * metering, VPN, roaming, mobile generation, SSID and DNS servers. Others cover the device (screen
 * state, pixel conversion) and installed packages (system flag, presence, labels per uid). Each
 * method fetches its system service from the context at call time. A missing service or unknown
 * package gives false, null or an empty result instead of an exception. isNumericAddress only
 * checks text and never resolves a name.
 */
package com.quavitec.privacy.utils.blocker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Network, device and package helpers of the firewall.
 */
public class Util {

    private static final Pattern IPV4_LITERAL =
            Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    /**
     * Only a first filter on characters; text that passes it is still judged by the parse in
     * isNumericAddress.
     */
    private static final Pattern IPV6_CHARACTERS = Pattern.compile("^[0-9a-fA-F:.]+$");

    // Countries of the EU/EEA roam-like-at-home area, as ISO 3166 codes
    private static final Set<String> EU_COUNTRIES = new HashSet<>(Arrays.asList(
            "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it",
            "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se",
            "is", "li", "no"));

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        // With no active network this is null and the result is false.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null && ni.isConnected());
    }

    /**
     * True when any network with the VPN transport is up.
     */
    public static boolean isVpnRunning(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        // Every network is checked, not only the default one, so any VPN that is up counts.
        Network[] networks = cm.getAllNetworks();
        if (networks == null)
            return false;
        for (Network network : networks) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            // Networks whose capabilities cannot be read are skipped.
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                return true;
        }
        return false;
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    public static boolean isWifiActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // The type check is on the active network only, so Wi-Fi that is connected but not the
        // default network gives false.
        return (ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * True when the active network is metered (as judged by the system).
     */
    public static boolean isMeteredNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Decided by the system for the default network, so a Wi-Fi network marked as metered also
        // gives true.
        return (cm != null && cm.isActiveNetworkMetered());
    }

    /**
     * True when the screen is on.
     */
    public static boolean isInteractive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive is true while the device is awake for the user, which normally means the
        // screen is on.
        return (pm != null && pm.isInteractive());
    }

    /**
     * The DNS servers of the active network as address text, possibly empty but never null.
     */
    public static List<String> getDefaultDNS(Context context) {
        List<String> listDns = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return listDns;
        Network network = null;
        // getActiveNetwork exists from API 23 (M); on older versions network stays null and the
        // list is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            network = cm.getActiveNetwork();
        if (network == null)
            return listDns;
        LinkProperties lp = cm.getLinkProperties(network);
        if (lp == null)
            return listDns;
        List<InetAddress> servers = lp.getDnsServers();
        if (servers != null)
            for (InetAddress dns : servers) {
                String address = dns.getHostAddress();
                // Duplicates are dropped while server order is kept; two copies of one server give
                // one entry.
                if (address != null && !listDns.contains(address))
                    listDns.add(address);
            }
        return listDns;
    }

    /**
     * True when ip is an IPv4 or IPv6 address literal. Host names are never resolved.
     */
    public static boolean isNumericAddress(String ip) {
        if (ip == null)
            return false;
        String address = ip.trim();
        // Whitespace-only text is trimmed to empty and rejected.
        if (address.isEmpty())
            return false;
        if (IPV4_LITERAL.matcher(address).matches())
            return true;
        // An IPv6 literal holds at least two colons and only hex digits, colons and, for an
        // embedded IPv4 part, dots. A scope suffix ("%wlan0") is not part of the address.
        int scope = address.indexOf('%');
        // scope > 0 means a leading '%' is not treated as a scope; "fe80::1%wlan0" is reduced to
        // "fe80::1".
        if (scope > 0)
            address = address.substring(0, scope);
        // Brackets as written in URLs, as in "[::1]", are removed.
        if (address.startsWith("[") && address.endsWith("]"))
            address = address.substring(1, address.length() - 1);
        // Requiring two colons rejects host:port text such as "example.com:80".
        if (address.indexOf(':') < 0 || address.indexOf(':') == address.lastIndexOf(':'))
            return false;
        if (!IPV6_CHARACTERS.matcher(address).matches())
            return false;
        try {
            // Text containing a colon is parsed as an IPv6 literal; no name lookup takes place
            InetAddress.getByName(address);
            return true;
        } catch (Throwable ex) {
            // Any failure of the parse counts as not numeric.
            return false;
        }
    }

    /**
     * "2G", "3G" or "4G" for an active mobile network, null otherwise.
     */
    public static String getNetworkGeneration(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return null;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || ni.getType() != ConnectivityManager.TYPE_MOBILE)
            return null;
        // The subtype is the radio technology of the mobile network; unlisted types, including 5G
        // NR and unknown, give null.
        switch (ni.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";

            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";

            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";

            default:
                return null;
        }
    }

    /**
     * The SSID of the connected Wi-Fi network as the system reports it (usually quoted), or null.
     */
    public static String getWifiSSID(Context context) {
        // The application context is used for the Wi-Fi service, so the manager is not tied to an
        // activity.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null)
            return null;
        WifiInfo info = wm.getConnectionInfo();
        // Without location access the system may report "<unknown ssid>" instead of the network
        // name.
        return (info == null ? null : info.getSSID());
    }

    /**
     * True when the mobile network is roaming.
     */
    public static boolean isRoaming(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Roaming as reported by the telephony service for the registered network; no service
        // gives false.
        return (tm != null && tm.isNetworkRoaming());
    }

    /**
     * True when the current mobile network is in the EU/EEA roaming area.
     */
    public static boolean isEU(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return false;
        String network = tm.getNetworkCountryIso();
        // Codes are lower-cased before the lookup; an empty code, as when no network is
        // registered, matches nothing.
        return (network != null && EU_COUNTRIES.contains(network.toLowerCase()));
    }

    /**
     * True when the current mobile network is in the country of the SIM (national roaming).
     */
    public static boolean isNational(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return false;
        String sim = tm.getSimCountryIso();
        String network = tm.getNetworkCountryIso();
        // An empty SIM code gives false, and an empty network code cannot equal a non-empty SIM
        // code.
        return (!TextUtils.isEmpty(sim) && sim.equalsIgnoreCase(network));
    }

    /**
     * True for a preinstalled system app, updated or not. Unknown packages (or any text that is
     * not a package name) give false.
     */
    public static boolean isSystem(String packageName, Context context) {
        if (packageName == null)
            return false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // FLAG_UPDATED_SYSTEM_APP covers preinstalled apps replaced by an update, which no
            // longer count as plain system installs.
            return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * True when packageName is installed.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        if (packageName == null)
            return false;
        try {
            // getPackageInfo throws NameNotFoundException for a missing package; that exception is
            // the only signal used.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * The labels of the packages running under uid. When no package has the uid, the system
     * name of the uid (or the uid itself) is returned, so the list is never empty.
     */
    public static List<String> getApplicationNames(int uid, Context context) {
        List<String> listResult = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        // Several packages can share one uid and each contributes a label; getPackagesForUid
        // returns null for a uid with no packages.
        String[] pkgs = pm.getPackagesForUid(uid);
        if (pkgs != null)
            for (String pkg : pkgs)
                try {
                    ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                    CharSequence label = pm.getApplicationLabel(info);
                    listResult.add(label == null ? pkg : label.toString());
                } catch (PackageManager.NameNotFoundException ignored) {
                    // A package listed for the uid that cannot be resolved is shown by its package
                    // name.
                    listResult.add(pkg);
                }
        if (listResult.isEmpty()) {
            // The fallback is the system's name for the uid, or else the uid in decimal.
            String name = pm.getNameForUid(uid);
            listResult.add(name == null ? Integer.toString(uid) : name);
        }
        return listResult;
    }

    /**
     * dips converted to pixels for the display of context.
     */
    public static int dips2pixels(int dips, Context context) {
        // applyDimension multiplies by the display density and the result is rounded, so 10 dips
        // at density 2.75 give 27.5, which rounds to 28 pixels.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
                context.getResources().getDisplayMetrics()));
    }
}
