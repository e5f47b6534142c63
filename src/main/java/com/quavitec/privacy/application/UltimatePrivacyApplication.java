/*
 * Sets up the app process on start: crash reporting, a static handle to this instance, the native
 * libraries and, on Android O and later, three silent notification channels. It also lazily builds
 * the tracker library: a downloaded file in the app's files directory is tried first, then the
 * bundled raw resource. Both paths turn the JSON through RMHelper before Gson maps it to a
 * TrackerLibrary. setTrackerLibrary accepts a replacement only when the caller string matches the
 * remote definition service's simple class name.
 */
package com.quavitec.privacy.application;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.JSONResourceReader;
import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.services.RemoteTrackerDefinitionService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UltimatePrivacyApplication extends Application {

    /**
     * Assigned in onCreate, so it is null until the Application has been created.
     */
    public static UltimatePrivacyApplication sInstance;
    public TrackerLibrary mTrackerLibrary;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        sInstance = this;
        // Ensure that redmorph native libraries are available
        RedmorphUtils.loadRedMorphNativeLibraries();

        // Notification channels exist only from API 26, so older devices skip this step entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // If the system service lookup returns null, no channels are created and the method
        // returns quietly.
        if (notificationManager != null) {

            // The ids "foreground", "notify" and "access" must match the channel ids used when
            // notifications are posted, or those notifications are dropped on Android O and later.
            NotificationChannel notificationChannel = new
                    NotificationChannel("foreground",
                    getString(R.string.channel_foreground),
                    NotificationManager.IMPORTANCE_MIN);
            // A null sound URI makes the channel silent even though the default audio attributes
            // are supplied.
            notificationChannel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationChannel notificationChannel2 = new
                    NotificationChannel("notify",
                    getString(R.string.channel_notify),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel2.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel2);

            NotificationChannel notificationChannel3 = new
                    NotificationChannel("access",
                    getString(R.string.channel_access),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel3.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel3);
        }
    }

    public static UltimatePrivacyApplication getInstance() {
        return sInstance;
    }

    public TrackerLibrary getTrackerLibrary() {
        // The library is built only on the first call and then cached, so later calls return the
        // same object until setTrackerLibrary replaces it.
        if(mTrackerLibrary == null) {
            File remoteFile = new File(getApplicationContext().getFilesDir(), "tracker_list.json");
            Gson gson = new GsonBuilder().create();
            String json = null;
            // The downloaded list takes priority over the bundled one whenever the file exists.
            if(remoteFile.exists()) {
                JSONResourceReader trackerLibsReader = new JSONResourceReader(remoteFile);
                json = trackerLibsReader.getJson();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    json = RMHelper.convertTrackerLibJsonToString(jsonObject);
                    mTrackerLibrary = gson.fromJson(json, TrackerLibrary.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // This fallback runs when the file is absent, fails to parse, or Gson yields null.
            if(mTrackerLibrary == null) {
                JSONResourceReader trackerLibsReader = new JSONResourceReader(getResources(),
                        R.raw.tracker_list);
                json = trackerLibsReader.getJson();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    json = RMHelper.convertTrackerLibJsonToString(jsonObject);
                    mTrackerLibrary = gson.fromJson(json, TrackerLibrary.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Can still return null if the bundled resource also fails to parse.
        return mTrackerLibrary;
    }

    public void setTrackerLibrary(String caller, TrackerLibrary trackerLibrary) {
        // The caller name is compared case-insensitively. Any other string throws
        // IllegalStateException and leaves the cached library unchanged.
        if(StringUtils.equalsIgnoreCase(caller, RemoteTrackerDefinitionService.class.getSimpleName())){
            this.mTrackerLibrary = trackerLibrary;
        } else {
            throw new IllegalStateException("Invalid caller");
        }
    }
}
