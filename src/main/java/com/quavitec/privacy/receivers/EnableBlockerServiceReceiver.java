/*
 * Turns the blocker on when asked by broadcast: it sets the persisted blocker flag and then starts
 * BlockerService.
 */
package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.quavitec.privacy.services.BlockerService;

public class EnableBlockerServiceReceiver extends BroadcastReceiver {
    public static final String TAG = EnableBlockerServiceReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences shardPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Setting the flag first makes the boot receiver and the watchdog, which both read
        // "blockerEnabled", keep the service running later.
        shardPreferences.edit().putBoolean("blockerEnabled", true).apply();
        String callee = EnableBlockerServiceReceiver.class.getSimpleName() +
                " 26";
        BlockerService.start("User opted to start blocker service",context,callee);
    }
}
