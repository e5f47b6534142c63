/*
 * Downloads a profile definition with a Volley GET from the URL in the "profileUrl" extra and
 * overwrites a fixed file in the app's files directory with the response text. It then hands off
 * applying the profile according to "profileApplyMode": "foreground" opens
 * ApplyProfileWithAnimationActivity and "background" enqueues AppProfileJobIntentService, both
 * with the resetAndApplyProfilePreserveUserChanges command. Any other mode, null included, saves
 * the file and stops there. onHandleIntent only queues the request, so the listeners run after it
 * has returned.
 */
package com.quavitec.privacy.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.privacy.activities.ApplyProfileWithAnimationActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class RemoteProfileDefinitionService extends IntentService {
    public static final String TAG = "RemoteProfile.Service";

    public RemoteProfileDefinitionService() {
        super("RemoteProfileDefinitionService");
    }

    public RemoteProfileDefinitionService(String name) {
        super(name);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        String profileUrl = intent.getStringExtra("profileUrl");
        final String mode = intent.getStringExtra("profileApplyMode");
        final Context context = getApplicationContext();
        StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, profileUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    String receivedMessage = "ProfileService -> Received file ++++++++++++++++++++ " + response;
                    // The name is fixed, so each download replaces the previous definition.
                    File file = new File(context.getFilesDir(), "downloaded_profile_definition.json");
                    // Opening a FileWriter without append and closing it truncates an existing
                    // file, and a missing one is created. The FileOutputStream below also
                    // truncates on open, so only this response remains either way.
                    if (file.exists()) {
                        FileWriter fileWriter = new FileWriter(file, false);
                        fileWriter.close();
                    } else {
                        file.createNewFile();
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    OutputStreamWriter outputWriter = new OutputStreamWriter(fileOutputStream);
                    // The text is encoded with the platform default charset, which is UTF-8 on
                    // Android.
                    outputWriter.write(response);
                    outputWriter.close();
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    String fileMessage = "ProfileService -> File name " + file.getAbsolutePath() + " file exists " + file.exists();
                    if(TextUtils.equals(mode, "foreground")) {
                        Intent autoProfileApplyIntent = new Intent(context, ApplyProfileWithAnimationActivity.class);
                        // NEW_TASK is needed because the activity is started from a service
                        // context rather than from an activity.
                        autoProfileApplyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Only the command travels as the enum's toString text under "command";
                        // the file path is not passed on.
                        autoProfileApplyIntent.putExtra("command", AppProfileWorkerCommand.resetAndApplyProfilePreserveUserChanges.toString());
                        startActivity(autoProfileApplyIntent);
                    } else if(TextUtils.equals(mode, "background")) {
                        Intent applyAppProfileJobIntent = new Intent(context, AppProfileJobIntentService.class);
                        applyAppProfileJobIntent.putExtra("command", AppProfileWorkerCommand.resetAndApplyProfilePreserveUserChanges.toString());
                        AppProfileJobIntentService.enqueueWork(context, applyAppProfileJobIntent);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Timeouts, lost connections, auth, server and network errors end after the stack
                // trace; only a ParseError or another VolleyError subtype passes this test.
                if(!(error instanceof TimeoutError) && !(error instanceof NoConnectionError)
                        && !(error instanceof AuthFailureError) && !(error instanceof ServerError)
                        && !(error instanceof NetworkError)) {
                    boolean isParseError = error instanceof ParseError;
                }
            }
        });
        // A new request queue is created for each intent, and the request runs asynchronously on
        // it.
        BackgroundHelper.newRequestQueue(context).add(request);
    }
}
