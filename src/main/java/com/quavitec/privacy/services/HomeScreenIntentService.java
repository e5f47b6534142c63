/*
 * Handles one command per intent: it reads the "command" string extra, resolves it with
 * HomeWorkerCommand.findByLabel, and switches the protection level kept under "PROTECTION_LEVEL"
 * in default shared preferences. turnOnFirewall restores the level saved under
 * "LAST_GLOBAL_PROTECTION_LEVEL", while turnOffFirewall stops BlockerService, clears a
 * notification and stores "NO". A null intent, a missing extra or an unknown label returns with
 * nothing changed.
 */
package com.quavitec.privacy.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.quavitec.privacy.enums.workers.HomeWorkerCommand;
import com.quavitec.privacy.helpers.database.DatabaseHelper;

public class HomeScreenIntentService extends IntentService {
    public static final String TAG = "Home." + "Worker";

    /**
     * The platform creates the service through this public no-argument constructor; the string
     * only names the IntentService worker thread.
     */
    public HomeScreenIntentService() {
        super("HomeWorker");
    }

    public HomeScreenIntentService(String name) {
        super(name);
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        String commandStr = intent.getStringExtra("command");
        if (commandStr == null) return;
        HomeWorkerCommand command = HomeWorkerCommand.findByLabel(commandStr);
        if (command == null) return;
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        switch (command) {
            case turnOnFirewall: {
                DatabaseHelper db = DatabaseHelper.getInstance(context);
                db.setStandardProtectionGlobal(false);
                // An unset key reads as "STANDARD", so the fallback below can only fire after "NO"
                // was stored explicitly, for example by turnOffFirewall.
                String savedProtectionLevel = sharedPreferences.getString("PROTECTION_LEVEL", "STANDARD");
                String lastProtectionLevel = sharedPreferences.getString("LAST_GLOBAL_PROTECTION_LEVEL", "");
                // Only when nothing was saved and the current level is "NO" does this fall back to
                // "STANDARD"; otherwise a saved level is written back as is, and the current level
                // is kept when none was saved.
                if (TextUtils.isEmpty(lastProtectionLevel) && TextUtils.equals(savedProtectionLevel, "NO")) {
                    // no earlier level to restore, fall back to standard protection
                    sharedPreferences.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                } else if (!TextUtils.isEmpty(lastProtectionLevel)) {
                    sharedPreferences.edit().putString("PROTECTION_LEVEL", lastProtectionLevel).apply();
                }
                break;
            }
            case turnOffFirewall:
                BlockerService.stop("switch off", context, BlockerService.class.getSimpleName() + " 1126");
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 1100 is the daily stats notification that
                // RMHouseHoldingService.callStatsNotification posts, so switching off also removes
                // it.
                notificationManager.cancel(1100);
                DatabaseHelper.getInstance(context).setNoProtectionGlobal(false);
                // Storing "NO" is what lets a later turnOnFirewall take its fallback branch when
                // no last global level was saved.
                sharedPreferences.edit().putString("PROTECTION_LEVEL", "NO").apply();
                break;
        }
    }
}
