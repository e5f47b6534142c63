/*
 * Runs as a WorkManager worker that applies the user's background-sync preferences to the
 * device-wide master sync switch. The "commandKey" input selects the action, and only the one
 * known command is handled. It then picks the Wi-Fi or the mobile preference from the current
 * network state. An unknown or missing command returns failure.
 */
package com.quavitec.privacy.services;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quavitec.privacy.enums.workers.FirewallBackgroundSync;
import com.quavitec.privacy.utils.blocker.Util;

public class FirewallPeriodicWorker extends Worker {

    public FirewallPeriodicWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String cmd = getInputData().getString("commandKey");
        FirewallBackgroundSync command = FirewallBackgroundSync.findByLabel(cmd);
        Context context = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(command == null)
            return Result.failure();
        switch (command) {
            case performSystemBackgroundSyncAsPerUserPreferences:
                // When the preferences are unset, sync defaults to allowed on Wi-Fi and blocked on
                // mobile.
                boolean backgroundSyncWifiPreference= preferences.getBoolean("ALLOW_BACKGROUND_SYNC_IN_WIFI", true);
                boolean backgroundSyncMobilePreference= preferences.getBoolean("ALLOW_BACKGROUND_SYNC_IN_MOBILE", false);
                boolean isMeteredNetwork = Util.isMeteredNetwork(context);
                // Wi-Fi is checked first, so a metered Wi-Fi link uses the Wi-Fi preference. When
                // the device is on neither Wi-Fi nor a metered network, the master switch is left
                // unchanged.
                if (Util.isWifiActive(context)) {
                    ContentResolver.setMasterSyncAutomatically(backgroundSyncWifiPreference);
                } else if (isMeteredNetwork) {
                    ContentResolver.setMasterSyncAutomatically(backgroundSyncMobilePreference);
                }
                boolean isMasterSyncAutomatically = ContentResolver.getMasterSyncAutomatically();
                String result = "background sync task ran : " + (isMasterSyncAutomatically ? "sync on" : "sync off");
                // Success is returned whatever state the switch ends in.
                return Result.success();
        }
        // Any other command is not handled by this worker
        return Result.failure();
    }
}
