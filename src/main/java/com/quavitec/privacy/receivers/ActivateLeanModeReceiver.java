/*
 * Handles the lean-mode broadcast: it removes the prompt notification and, when the blocker is on,
 * turns the blocker flag off and remembers the current protection level.
 */
package com.quavitec.privacy.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class ActivateLeanModeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //Hide the notifications
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by a fixed id, so this works only if the prompt was posted under the same id.
        manager.cancel(67952);
        SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        // Read before any edit so that the value saved below is the level in force now, falling
        // back to "STANDARD" when none is stored.
        final String currentLevel = defaultSharedPreferences.getString("PROTECTION_LEVEL", "STANDARD");
        boolean blockerEnabled = defaultSharedPreferences.getBoolean("blockerEnabled", false);

        // When the blocker is already off nothing is written, so an earlier saved level stays as
        // it is.
        if (blockerEnabled) {
            //Switch off Firewall
            defaultSharedPreferences.edit().putBoolean("blockerEnabled", false).apply();
            //Store the Current Protection Level for later usage
            defaultSharedPreferences.edit().putString("PROTECTION_LEVEL_BEFORE_LM", currentLevel).apply();
        }
    }
}
