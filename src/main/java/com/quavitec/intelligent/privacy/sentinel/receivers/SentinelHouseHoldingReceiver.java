/*
 * Broadcast receiver that, on the house-holding action, deletes stored OffenderUILoopEvents rows
 * through the app's ORMLite database helper.
 */
package com.quavitec.intelligent.privacy.sentinel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;

import java.sql.SQLException;

public class SentinelHouseHoldingReceiver extends BroadcastReceiver {
    public static String TAG = SentinelHouseHoldingReceiver.class.getName();

    private void clearSentinelLiveView(Context context) {
        try {
            DeleteBuilder deleteBuilder = AppSentryDatabaseHelper.getHelper(context).getOffenderUILoopEventsDao().deleteBuilder();
            // Matches every row whose id is greater than 0, and rows with id 0 or below are kept.
            deleteBuilder.where().gt("id", 0);
            String message = "Deleted " + deleteBuilder.delete() + " entries from OffenderUILoopEvents";
        } catch (SQLException e) {
            // The failure is only printed, so onReceive returns normally and the rows stay in
            // place.
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equalsIgnoreCase on the constant avoids a null dereference: an intent without an
        // action simply does not match.
        if ("com.quavitec.privacy.HOUSE_HOLDING".equalsIgnoreCase(intent.getAction())) {
            clearSentinelLiveView(context);
        }
    }
}
