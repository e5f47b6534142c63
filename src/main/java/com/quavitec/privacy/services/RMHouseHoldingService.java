/*
 * Runs a housekeeping pass as a foreground service on each start. It posts a daily-stats
 * notification when the dashboard counter shows blocked attacks, builds the privacy dashboard
 * summary, prunes the log, DNS and access data, and removes two preference flags. It also queues
 * worker jobs, starts the package scan once per preference store, and schedules its own next run.
 * The service ends itself through EventBus: it posts a "HouseHoldingNotification" event that its
 * own subscriber receives, and that subscriber stops the service. summaryForDate and
 * fromOnBootReceiver come from the start intent and are passed on through clearAccessAndDnsTables.
 */
package com.quavitec.privacy.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.enums.workers.FirewallBackgroundSync;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.receivers.NotificationCancelReceiver;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RMHouseHoldingService extends Service {
    public static final String TAG = "RMHouseHoldingService";
    /**
     * Id of the foreground notification. It differs from 1100, the stats notification id, so
     * removing the foreground notification in onDestroy leaves the stats notification in place.
     */
    public static final int HOUSE_HOLDING_SERVICE = 123987;
    /**
     * Epoch milliseconds taken from the "summaryForDate" extra. It defaults to the current time
     * when the extras lack that key, and to 0 when the intent carries no extras at all.
     */
    public long summaryForDate;
    /**
     * Set from the start intent on every start and passed to the access-history update together
     * with summaryForDate.
     */
    public boolean fromOnBootReceiver = false;

    /**
     * Tapping opens HomeScreenActivity. With request code 0 and FLAG_UPDATE_CURRENT, a rebuild
     * updates the existing PendingIntent instead of creating another.
     */
    private  Notification getHouseHoldingNotification() {
        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(this, HomeScreenActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.color.color_redmorph_white_warm, typedValue, true);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "notify")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.householding_service_notification))
                .setContentIntent(pendingIntent)
                .setColor(typedValue.data)
                .setOngoing(false)
                .setAutoCancel(true);

        if(Build.VERSION.SDK_INT >= 24) {
            notificationBuilder.setSmallIcon(R.mipmap.rm_logo_flat);
            notificationBuilder.setLargeIcon((BitmapFactory.decodeResource(getResources(), R.mipmap.rm_logo_flat)));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.redmorph_logo);
            notificationBuilder.setLargeIcon((BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo)));
        }
        return notificationBuilder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground is called again in onStartCommand; because the id is the same, the
        // repeat updates the one notification rather than adding a second.
        startForeground(HOUSE_HOLDING_SERVICE, getHouseHoldingNotification());
    }

    @Override
    public void onDestroy() {
        // The isRegistered check lets the service be destroyed even if no start ever registered
        // it.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(HOUSE_HOLDING_SERVICE, getHouseHoldingNotification());
        // Registering before the post at the end of this method is what lets this instance receive
        // its own stop event. The check avoids the error EventBus raises when the same subscriber
        // registers twice across restarts.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // read launch options from the intent
        Bundle extras = intent.getExtras();
        if(extras != null) {
            fromOnBootReceiver = extras.getBoolean("fromOnBootReceiver", false);
            // If the extras exist but lack "summaryForDate", the default is the current time in
            // milliseconds at this call.
            summaryForDate = extras.getLong("summaryForDate", Calendar.getInstance().getTimeInMillis());
        } else {
            fromOnBootReceiver = false;
            // Unlike the branch above, a start with no extras passes 0 on to the access-history
            // update.
            summaryForDate = 0L;
        }
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        //stats notification section
        callStatsNotification();
        //set PrivacyDashboard summary
        DatabaseHelper.getInstance(context).replicateAccessForPDSummary();
        //clear logs and access table
        clearAccessAndDnsTables(context);
        //change preferences to keep them running
        sharedPreferences.edit().remove("DISABLE_TRACKER_DEFINITION").apply();
        sharedPreferences.edit().remove("DISABLE_APP_UPDATE").apply();
        //trigger background jobs
        RMHelper.runJobOnWorker(FirewallWorkerCommand.triggerAutomaticUpdates, context);
        //perform this app scanning job once only
        if(!sharedPreferences.getBoolean("appScanningCompleted", false)) {
            Intent scanPackages = new Intent(getApplicationContext(), PackageScannerService.class);
            startService(scanPackages);
            sharedPreferences.edit().putBoolean("appScanningCompleted", true).apply();
        }
        RMHelper.runJobOnWorker(FirewallWorkerCommand.checkForNewProfile, context);
        RMHelper.runOneTimeBackgroundSyncJobOnWorker(FirewallBackgroundSync.performSystemBackgroundSyncAsPerUserPreferences, context);
        //householding service should have the capability to schedule next run
        RMHelper.scheduleHouseHoldingService(context);
        // Posted on the default bus, so any other AdapterToServiceEvent subscriber sees it as
        // well; here it triggers onMessageEvent, which stops this service once the jobs above have
        // been queued.
        EventBus.getDefault().post(new AdapterToServiceEvent("HouseHoldingNotification", ""));
        // If the process is killed, the system does not recreate the service; the next pass comes
        // from the run scheduled just above.
        return Service.START_NOT_STICKY;
    }

    /**
     * Posts notification 1100 only when the dashboard counter has an "attacks" entry above 0; a
     * missing key, a null value or zero posts nothing. "View" opens HomeScreenActivity with the
     * action "goToYesterdaySummary", and "Dismiss" broadcasts to NotificationCancelReceiver with
     * the id in its extras.
     */
    private void callStatsNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, HomeScreenActivity.class);
        intent.setAction("goToYesterdaySummary");
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.color.color_redmorph_white_warm, typedValue, true);

        Intent intent2 = new Intent(this, NotificationCancelReceiver.class);
        intent2.putExtra("notificationId", 1100);
        // FLAG_CANCEL_CURRENT drops any matching earlier broadcast PendingIntent, so the new one
        // carries the current extras.
        PendingIntent pendingCancelIntent = PendingIntent.getBroadcast(this, 0, intent2, PendingIntent.FLAG_CANCEL_CURRENT);

        RMHelper.fetchStats(new HashMap<>(), getApplicationContext());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, Integer> map = DatabaseHelper.getInstance(getApplicationContext()).getDashboardCounter();
        StringBuilder stringBuilder = new StringBuilder();
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        if (map.containsKey("attacks")){
            Integer attackCount = map.get("attacks");
            if(attackCount == null) attackCount = 0;
            if(attackCount > 0) {
                // With 12 attacks, the expanded text reads "Hurray! 12 tracker attacks were
                // blocked yesterday", followed by the tip when the level is not "ADVANCED". The
                // collapsed text below says "attempts" instead.
                stringBuilder.append("Hurray! " + attackCount + " tracker attacks were blocked yesterday"
                        +"\n");
                bigTextStyle.setBigContentTitle(getString(R.string.daily_stats_notification_title));
                // An unset level reads as "" and so also gets the tip.
                if (!("ADVANCED".equals(sharedPreferences.getString("PROTECTION_LEVEL", "")))) {
                    stringBuilder.append("\nTip: Increase protection level to save more data, battery life and block trackers and malware");
                }
                bigTextStyle.bigText(stringBuilder);
                String notificationText = "Hurray! " + attackCount + " tracker attempts were blocked yesterday";

                // Creating a channel whose id already exists does not add a second channel, so
                // repeating this on every run only reapplies its settings.
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationChannel channel = new NotificationChannel("DefaultID", "RMHouseHolding",
                            NotificationManager.IMPORTANCE_HIGH);
                    mNotificationManager.createNotificationChannel(channel);
                }
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext(), "notify")
                                .setContentTitle(getString(R.string.daily_stats_notification_title))
                                .setContentText(notificationText)
                                .setContentIntent(activity)
                                .setStyle(bigTextStyle)
                                .setColor(typedValue.data)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .addAction(R.drawable.ic_launch_white_24dp, "View", activity)
                                .addAction(R.drawable.ic_close_black, "Dismiss", pendingCancelIntent)
                                .setAutoCancel(true)
                                .setOngoing(false);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    mBuilder.setSmallIcon(R.mipmap.rm_logo_flat);
                    mBuilder.setLargeIcon((BitmapFactory.decodeResource(getResources(), R.mipmap.rm_logo_flat)));
                } else {
                    mBuilder.setSmallIcon(R.drawable.redmorph_logo);
                    mBuilder.setLargeIcon((BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo)));
                }
                if (Build.VERSION.SDK_INT >= 26) {
                    // Replaces the "notify" channel given to the builder, so on API 26 and later
                    // the notification goes to the channel created above.
                    mBuilder.setChannelId("DefaultID");
                }
                mNotificationManager.notify(1100, mBuilder.build());
            }
        }
    }

    private void clearAccessAndDnsTables(Context context) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        boolean log = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("log", false);
        if (log) {
            // Cutoff is now minus 259,200,000 ms (3 × 24 × 3600 × 1000). Log rows are pruned only
            // while the "log" preference is on.
            db.cleanupLog(new Date().getTime() - 3* 24 * 3600 * 1000L); //keep for three days
        }
        // DNS rows are pruned on every run, whatever the log setting, with a two-day cutoff of
        // 172,800,000 ms.
        db.cleanupDns(new Date().getTime() - 2* 24 * 3600 * 1000L);
        // Receives the launch values read in onStartCommand, so summaryForDate arrives as 0 when
        // the start intent had no extras. It runs before clearAccess on the next line.
        RMHelper.InitiateUpdateAccessTableHistoryRecords(context, fromOnBootReceiver, summaryForDate);
        db.clearAccess(false);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding returns null, so clients cannot bind to it.
        return null;
    }

    /**
     * Any AdapterToServiceEvent with another message is ignored. Because the post comes from
     * onStartCommand on the main thread, BACKGROUND mode hands delivery to EventBus's background
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(AdapterToServiceEvent event) {
        if("HouseHoldingNotification".equals(event.message)) {
            stopForeground(true);
            stopSelf();
        }
    }
}
