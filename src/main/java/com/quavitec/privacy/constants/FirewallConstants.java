/*
 * Static arrays shared across the firewall: package name lists compared with installed packages,
 * store product ids and chart colours. The class cannot be instantiated and holds no state beyond
 * these values. Only the colour list depends on its order; the package and id lists are plain sets
 * of names to look up.
 */
package com.quavitec.privacy.constants;

/**
 * Fixed package lists, product ids and chart colours used by the firewall and its screens.
 */
public final class FirewallConstants {

    /**
     * Core packages whose traffic passes in every data-saver mode except MAX: this app (it must
     * reach its activation portal), Google Play services and framework (accounts, push), the Play
     * Store (billing, updates) and the download manager. They are also seeded as
     * WHITELISTED_BY_APP data-saver rules.
     */
    public static final String[] PACKAGES_ALLOWED_TO_ACCESS_INTERNET_ALL_TIMES = {
            "com.quavitec.privacy.redmorph.gcf",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.android.vending",
            "com.android.providers.downloads"
    };

    /**
     * Messaging and social apps offered in the "share via" menu, when installed.
     */
    public static final String[] PACKAGES_ALLOWED_TO_SHARE_YETI = {
            "com.whatsapp",
            "com.facebook.katana",
            "com.facebook.orca",
            "com.twitter.android",
            "com.google.android.gm",
            "org.telegram.messenger",
            "com.google.android.apps.messaging",
            "com.linkedin.android"
    };

    /**
     * Play Store subscription product ids, matched against the productId of the SKU details.
     */
    public static final String[] ANDROID_PS_SUBSCRIPTION_MONTHLY_IDS = {
            "com.quavitec.intelligent.privacy.firewall.subs.monthly.may19"
    };

    /**
     * Yearly counterpart of the monthly ids, matched the same way; each list holds a single id.
     */
    public static final String[] ANDROID_PS_SUBSCRIPTION_YEARLY_IDS = {
            "com.quavitec.intelligent.privacy.firewall.subs.yearly.may19"
    };

    /**
     * Slice colours of the geo-location pie chart (ARGB), used in turn.
     */
    public static final int[] GEO_LOCATION_GRAPH_COLORS = {
            0xFF1E88E5, 0xFFC62828, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA,
            0xFF00838F, 0xFFFDD835, 0xFF6D4C41, 0xFFD81B60, 0xFF757575
    };

    /**
     * Packages left out of the top-5 and last-7-days dashboards: this app's own traffic.
     */
    public static final String[] EXCLUDED_PACKAGES_HIDDEN_FROM_DASHBOARD = {
            "com.quavitec.privacy.redmorph.gcf"
    };

    /**
     * Private, so the class stays a holder of constants.
     */
    private FirewallConstants() {
    }
}
