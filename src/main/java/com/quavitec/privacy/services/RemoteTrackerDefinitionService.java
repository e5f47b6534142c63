/*
 * Turns a URL passed in an intent into an installed tracker definition. onHandleIntent only checks
 * the URL and queues a Volley GET, then returns. Later the response callback
 * storeTrackerDefinition runs its steps in a fixed order: parse, write the file, replace the
 * application's library, record the version and time, then post the event. Each step runs only if
 * the one before it succeeded. The file is written after a successful parse, and the preferences
 * are written before the event.
 */
package com.quavitec.privacy.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a tracker definition from the "trackerUrl" extra, stores it as files/tracker_list.json
 * (which then takes precedence over the bundled res/raw copy), hands the parsed library to the
 * application, records its version and the update time, and posts it on the EventBus with message
 * "RemoteTrackerDownloadIsSuccessful". A download that fails or does not parse changes nothing.
 */
public class RemoteTrackerDefinitionService extends IntentService {
    public static final String TAG = "RemoteTracker.Service";

    /**
     * The file is opened without append, so each successful download replaces it whole.
     */
    public static final String TRACKER_FILE_NAME = "tracker_list.json";

    /**
     * Initial socket timeout of 60 s, handed to Volley's DefaultRetryPolicy below together with
     * one retry.
     */
    private static final int DOWNLOAD_TIMEOUT_MS = 60000;

    /**
     * No-arg constructor the system uses to create the service; the name labels the IntentService
     * worker thread.
     */
    public RemoteTrackerDefinitionService() {
        super("RemoteTrackerDefinitionService");
    }

    public RemoteTrackerDefinitionService(String name) {
        super(name);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // A null intent carries no URL, so nothing is downloaded.
        if (intent == null) {
            return;
        }
        String trackerUrl = intent.getStringExtra("trackerUrl");
        // A missing or empty URL returns before any request is queued, so nothing is stored or
        // posted.
        if (TextUtils.isEmpty(trackerUrl)) {
            return;
        }
        // The application context is captured for the callback, which runs after this handler, and
        // possibly this service, has finished.
        final Context context = getApplicationContext();
        // As in RemoteProfileDefinitionService, the request runs asynchronously and the result is
        // handled on delivery, after this handler has returned.
        StringRequest request = new StringRequest(Request.Method.GET, trackerUrl,
                response -> storeTrackerDefinition(context, response),
                error -> error.printStackTrace());
        // One retry after the first attempt, starting at DOWNLOAD_TIMEOUT_MS with a backoff
        // multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(DOWNLOAD_TIMEOUT_MS, 1, 1f));
        // A new request queue is created for each intent; Volley delivers the response and error
        // callbacks on the main thread.
        Volley.newRequestQueue(context).add(request);
    }

    /**
     * Parses the downloaded definition first, so a broken download never replaces a working file,
     * then stores and publishes it.
     */
    private static void storeTrackerDefinition(Context context, String response) {
        // An empty body is treated like a failed download: the stored file, library and
        // preferences stay as they were.
        if (TextUtils.isEmpty(response)) {
            return;
        }
        TrackerLibrary trackerLibrary;
        try {
            // The text is converted by RMHelper into the shape Gson maps onto TrackerLibrary.
            // Malformed text throws JSONException here, before anything is written.
            String json = RMHelper.convertTrackerLibJsonToString(new JSONObject(response));
            Gson gson = new GsonBuilder().create();
            trackerLibrary = gson.fromJson(json, TrackerLibrary.class);
        } catch (JSONException | JsonParseException e) {
            e.printStackTrace();
            return;
        }
        // Guards against Gson returning null instead of an object.
        if (trackerLibrary == null) {
            return;
        }

        File file = new File(context.getFilesDir(), TRACKER_FILE_NAME);
        // The raw response is written, not the converted string, in UTF-8. Try-with-resources
        // closes the writer even when write fails.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8)) {
            writer.write(response);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write stops before the application, preferences or event are touched, so
            // none of them reports an update.
            return;
        }

        // The in-memory library is swapped only after the file is on disk; the simple class name
        // is passed as the caller tag.
        UltimatePrivacyApplication application = UltimatePrivacyApplication.getInstance();
        if (application != null) {
            application.setTrackerLibrary(RemoteTrackerDefinitionService.class.getSimpleName(), trackerLibrary);
        }

        // Stored before the event is posted: the settings screen reads both in its handler.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Formatted in the device's default locale and time zone.
        String lastUpdateDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
        prefs.edit()
                .putString("TrackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion)
                .putString("RemoteTrackerLastUpdateDate", lastUpdateDate)
                .apply();

        // Set on the parsed object itself, last, so subscribers can tell a finished download apart
        // from a library loaded from a file, whose message is null.
        trackerLibrary.message = "RemoteTrackerDownloadIsSuccessful";
        // Posted on the default EventBus; the event object is the library handed to the
        // application above.
        EventBus.getDefault().post(trackerLibrary);
    }
}
