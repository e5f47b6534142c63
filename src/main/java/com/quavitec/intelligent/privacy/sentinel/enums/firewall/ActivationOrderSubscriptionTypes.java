/*
 * Lists the subscription plans, each with a type string used for lookup and a display title.
 * findBySubscriptionType scans the constants in declaration order and returns the first whose type
 * equals the given string, or null.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.firewall;

public enum ActivationOrderSubscriptionTypes
{
    MONTHLY("Monthly", "Monthly Subscription"),
    YEARLY("Yearly", "Yearly Subscription"),
    DEVICE_LIFETIME("Device lifetime", "Device lifetime");

    public String subscriptionType;
    public String subscriptionTitle;

    private ActivationOrderSubscriptionTypes(String type, String title)
    {
        this.subscriptionType = type;
        this.subscriptionTitle = title;
    }

    /**
     * Get ActivationOrderSubscriptionTypes by its subscription type string
     *
     * @param aType
     *         subscription type
     *
     * @return ActivationOrderSubscriptionTypes or null
     */
    public static ActivationOrderSubscriptionTypes findBySubscriptionType(String aType)
    {
        // Matching is exact and case-sensitive: Yearly gives YEARLY, yearly gives null, and a null
        // argument also gives null because equals(null) is false.
        for (ActivationOrderSubscriptionTypes sources : ActivationOrderSubscriptionTypes.values())
        {
            if (sources.getSubscriptionType()
                    .equals(aType))
            {
                return sources;
            }
        }
        return null;
    }

    public String getSubscriptionTitle()
    {
        return subscriptionTitle;
    }

    public String getSubscriptionType()
    {
        return subscriptionType;
    }

}
