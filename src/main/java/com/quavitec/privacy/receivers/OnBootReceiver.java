/*
 * Restores background work after a reboot. On the boot action it first starts
 * RMHouseHoldingService if the newest access-complete record is from an earlier day, then restarts
 * BlockerService if the blocker flag is set, and finally starts or force-stops SentinelService
 * according to its own flag. All three steps read persisted state only, so they depend on the
 * flags and records written while the app was running.
 */
package com.quavitec.privacy.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.RMHouseHoldingService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class OnBootReceiver extends BroadcastReceiver {

    public static final String TAG = OnBootReceiver.class.getSimpleName();

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SharedPreferences defaultSharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);

            // Ignores a null intent and every action other than boot completed.
            if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                //To check if the last house holding ran for previous day
                Cursor cursor = null;
                try {
                    DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
                    cursor = databaseHelper.getAccessCompleteRecords();
                    // Uses the last row of the cursor as the most recent record; an empty result
                    // skips the housekeeping step.
                    if (cursor != null && cursor.moveToLast()) {
                        //last Saved date
                        DateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        // Both times are formatted as yyyyMMdd and parsed to int, which gives
                        // year*10000+month*100+day, so numeric order equals calendar-day order,
                        // even across a month or year boundary.
                        long timeStamp = cursor.getLong(cursor.getColumnIndex("time"));
                        String stampStr = sdf.format(new Date(timeStamp));
                        int displayDateTimeStamp = Integer.valueOf(stampStr);
                        @SuppressLint("DefaultLocale") Calendar calendar = Calendar.getInstance();
                        long currentTime = calendar.getTimeInMillis();
                        stampStr = sdf.format(new Date(currentTime));
                        int currentDateTimeStamp = Integer.valueOf(stampStr);
                        // True only when the last record is from an earlier day than today, so a
                        // record from today starts nothing.
                        if (displayDateTimeStamp < currentDateTimeStamp) {
                            Intent serviceIntent = new Intent(context, RMHouseHoldingService.class);
                            serviceIntent.putExtra("fromOnBootReceiver", true);
                            // Passes the time of that last record so the service knows which day
                            // to summarize.
                            serviceIntent.putExtra("summaryForDate", cursor.getLong(cursor.getColumnIndex("time")));
                            String callee = "StartForeGround Caller: " + OnBootReceiver.class.getSimpleName() +
                                    " 62 Callee: " + RMHouseHoldingService.class.getSimpleName();
                            ContextCompat.startForegroundService(context, serviceIntent);

                        }
                    }
                } finally {
                    // Closed in finally so the cursor is released even when reading or starting
                    // the service throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Depends on the blocker flag written by the enable and lean-mode receivers.
                if (defaultSharedPreferences.getBoolean("blockerEnabled", false)) {
                    String callee = OnBootReceiver.class.getSimpleName() +
                            " 76";
                    BlockerService.start("UI", context, callee);
                }

                // Either branch leaves Sentinel in the state the stored flag asks for.
                if (defaultSharedPreferences.getBoolean("sentinelEnabled", false)) {
                    SentinelService.initSentinelService(context);
                } else {
                    String callingFrom = "OnBootReceiver 87";
                    SentinelService.forceStopSentinelService(context, callingFrom);
                }
            }
        } catch (Throwable throwable) {
        }
    }
}
