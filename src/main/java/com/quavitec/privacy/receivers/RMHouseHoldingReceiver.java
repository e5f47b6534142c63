/*
 * Runs daily housekeeping on its broadcast and defers the backend attribute fetch until the device
 * is online.
 */
package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.services.RMHouseHoldingService;
import com.quavitec.privacy.utils.blocker.Util;

/*
This Receiver Starts the House Holding Service on the
house holding broadcast
 */
public class RMHouseHoldingReceiver extends BroadcastReceiver {

    public static String TAG = RMHouseHoldingReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null context or any other action does nothing; the action check ignores case.
        if (context != null && "com.quavitec.privacy.HOUSE_HOLDING".equalsIgnoreCase(action)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The presence of this key, not its value, marks a fetch that an earlier offline run
            // could not do; this run only does that fetch and removes the key, and the service is
            // not started.
            if(preferences.contains("UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE")){
                RMHelper.runJobOnWorker(FirewallWorkerCommand.getLatestAttributesFromBackend,context);
                preferences.edit().remove("UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE").apply();
            }else {
                Intent serviceIntent = new Intent(context, RMHouseHoldingService.class);
                String callee = "StartForeGround Caller: " + RMHouseHoldingReceiver.class.getSimpleName() +
                        " 58 Callee: " + RMHouseHoldingService.class.getSimpleName();

                // Started as a foreground service, so the service must go to the foreground soon
                // after it starts.
                ContextCompat.startForegroundService(context, serviceIntent);
                // When offline, only the marker is set, so the next broadcast does the fetch
                // instead of the usual run.
                if(!Util.isConnected(context)){
                    preferences.edit()
                            .putBoolean("UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE", true)
                            .apply();
                }else {
                    // The Handler is bound to the looper of the calling thread, which for a
                    // manifest receiver is the main thread, so the job runs after onReceive
                    // returns.
                    Handler handler = new Handler();
                    handler.post(()->{
                        RMHelper.runJobOnWorker(FirewallWorkerCommand.updatePayloadInfoToDatabase,context);
                    });

                    //1.2 sec Delayed Handler to fetch the latest attributes from the backend
                    Handler midWayHanlder = new Handler();
                    // The 1200 ms delay puts the attribute fetch after the payload update posted
                    // just above.
                    midWayHanlder.postDelayed(()->{
                        RMHelper.runJobOnWorker(FirewallWorkerCommand.getLatestAttributesFromBackend,context);
                    },1200);
                }
            }
        }
    }
}
