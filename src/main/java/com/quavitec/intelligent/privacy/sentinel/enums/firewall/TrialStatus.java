/*
 * Lists the trial and purchase states, each carrying a fixed human-readable description returned
 * by getDescription.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.firewall;

public enum TrialStatus
{
    AVAILABLE("Trial is available"), EXPIRED("Trial has ended"),
    RAZORPAY("Purchased by Razor Pay"), PURCHASED("Purchased"),
    SPECIAL_CODE("Special code");

    public String description;

    private TrialStatus(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }
}
