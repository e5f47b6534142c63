/*
 * Handles a tap on the notification button by removing notification 100 and asking BlockerService
 * to reload.
 */
package com.quavitec.privacy.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavitec.privacy.services.BlockerService;

public class NotificationButtonClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The lookup may return null, so the cancel is skipped then, but the reload below always
        // runs.
        if (notificationManager != null) {
            notificationManager.cancel(100);
        }

        final String reason = "Restarting service from NotificationService";
        String callee = NotificationButtonClickReceiver.class.getSimpleName() +
                " 17";
        BlockerService.reload(reason, context, callee);
    }
}
