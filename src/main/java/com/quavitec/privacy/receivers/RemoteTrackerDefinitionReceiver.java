/*
 * Turns the tracker-download broadcast into a call that starts RemoteTrackerDefinitionService and
 * passes on the tracker URL.
 */
package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quavitec.privacy.services.RemoteTrackerDefinitionService;

public class RemoteTrackerDefinitionReceiver extends BroadcastReceiver {
    public static final String TAG = "RemoteTracker.Receiver";

    public static final String ACTION = "com.quavitec.privacy.DOWNLOAD_TRACKER_DEFINITION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION.equals(intent.getAction())) {
            Intent i = new Intent(context, RemoteTrackerDefinitionService.class);
            // The data is a fixed string, so every request carries the same Uri no matter which
            // URL is passed.
            i.setData(Uri.parse("DownloadRemoteTrackerDefinition"));
            // Passes on whatever the sender supplied, so it is null when the extra is absent.
            i.putExtra("trackerUrl",
                    intent.getStringExtra("trackerUrl"));

            context.startService(i);
        }
    }
}
