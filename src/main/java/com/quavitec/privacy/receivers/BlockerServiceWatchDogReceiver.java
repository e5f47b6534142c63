/*
 * Watchdog for the blocker: on its check broadcast it starts BlockerService again if the blocker
 * flag is set but no VPN is running.
 */
package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blocker.Util;

/**
 * Restarts the blocker service when it is enabled but the VPN is not running.
 */
public class BlockerServiceWatchDogReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The action is compared without regard to case, and every other action is ignored.
        if ("BLOCKER_SERVICE_CHECK_BROADCAST".equalsIgnoreCase(intent.getAction())) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("blockerEnabled", false)) {
                // Starts the service only when the VPN is down, so repeated checks while it is
                // running do nothing.
                if (!Util.isVpnRunning(context)) {
                    BlockerService.start("watchdog started service", context, BlockerServiceWatchDogReceiver.class.getSimpleName()
                            + " 28");
                }
            }
        }
    }
}
