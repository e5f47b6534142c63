/*
 * String keys and an endpoint address shared within the activities package. The private
 * constructor keeps the class a holder of static values only.
 */
package com.quavitec.privacy.activities;

/**
 * Keys and addresses that PrivacyProtectedActivity names without a qualifying import.
 */
final class Constants {
    /** Order-management endpoint of the activation portal that receives a bonus-days purchase. */
    static final String OMS_URL = "https://accounts.examplecorp.example/prod_api/oms/updateOrder";
    /** Default-preferences key of the first installation time (epoch milliseconds). */
    static final String PREFS_KEY_APPLICATION_INSTALLATION_DATE = "applicationInstallationDate";

    private Constants() {
    }
}
