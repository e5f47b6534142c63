/*
 * Reads the install "referrer" extra and, when it has a "uid=" token, stores the text after that
 * token as "UniqueReferralID" in the default shared preferences.
 */
package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

public class InstallReferralReceiver extends BroadcastReceiver {
    public static final String TAG = "Install.Referrer";
    @Override
    public void onReceive(Context context, Intent intent) {
        String debugData = "Install Referral  " + intent;
        String uniqueIDToken = "uid=";

        // A null intent or missing extras ends handling without writing anything.
        if(intent != null) {
            Bundle extras = intent.getExtras();
                if (extras != null) {
                    String referrer = extras.getString("referrer");
                    String referralDebugData = "String referrer is " + referrer;

                    /**
                     * The unique referral id is everything after the uid= token.
                     */
                    if (!TextUtils.isEmpty(referrer)) {
                        if (referrer.contains(uniqueIDToken)) {
                            // Keeps everything after the first "uid=", including any later
                            // parameters: "src=a&uid=abc&x=1" yields "abc&x=1", and "uid=" alone
                            // yields an empty id that is still stored.
                            String uniqueId = referrer.substring(referrer.indexOf(uniqueIDToken) + uniqueIDToken.length());
                            String idData = "Parsed Unique Id is : " + uniqueId;
                            PreferenceManager.getDefaultSharedPreferences(context)
                                    .edit()
                                    .putString("UniqueReferralID", uniqueId)
                                    .apply();

                        }
                    }
                }
        }
    }
}
