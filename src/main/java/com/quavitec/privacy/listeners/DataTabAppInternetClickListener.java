/*
 * Callback a Data tab row uses to report which of its four icons was tapped, passing the Rule that
 * row shows.
 */
package com.quavitec.privacy.listeners;

import com.quavitec.privacy.helpers.blocker.Rule;

/**
 * Clicks on the internet, Wi-Fi, mobile-data and whitelist icons of a Data tab row.
 */
public interface DataTabAppInternetClickListener {

    void onAppInternetImageClicked(Rule rule);

    void onAppInternetWiFiImageClicked(Rule rule);

    void onAppInternetMobileImageClicked(Rule rule);

    void onAppWhiteListImageClicked(Rule rule);
}
