/*
 * Runs one background WorkManager job chosen by the "commandKey" input string; each command either
 * talks to the activation portal over Retrofit or hands off to RMHelper. The two attribute
 * commands and the profile check each build a Retrofit client on the same base URL. Each enqueues
 * one traffic-controller request carrying the device identifier, a fixed app version, the current
 * tracker-definition version and the device time zone. The response then drives SharedPreferences
 * and the tracker or profile download services, and for freemium or expired-trial devices a
 * rollback to standard protection. doWork returns as soon as the work is started, so its result
 * does not reflect the network outcome.
 */
package com.quavitec.privacy.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileVersionMeta;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.receivers.RMHouseHoldingReceiver;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.Utils;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@SuppressWarnings("all")
public class FirewallWorker extends Worker {

    public static String TAG = FirewallWorker.class.getName();

    public FirewallWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);

    }

    /**
     * The job fails only when findByLabel gives null. Every recognised command reports success
     * once its work is started, even if the enqueued request later fails.
     */
    @NonNull
    @Override
    public Result doWork() {

        String commandKey = getInputData().getString("commandKey");
        FirewallWorkerCommand command = FirewallWorkerCommand.findByLabel(commandKey);
        Context mContext = getApplicationContext();
        if (command != null) {
            switch (command) {
                case getLatestAttributesFromBackend:
                    getLatestAttributesFromBackend(mContext);
                    break;
                case triggerAutomaticUpdates:
                    triggerAutomaticUpdates(mContext);
                    break;
                case checkForNewProfile:
                    // The profile check runs only for subscribed devices; an unsubscribed device
                    // still gets success without any request being made.
                    boolean isSubscribed = Utils.isDeviceSubscribed(mContext);
                    if (isSubscribed) {
                        scheduleProfileDefinitionUpdate(mContext);
                    }
                    break;
                case updatePayloadInfoToDatabase:
                    RMHelper.updatePayloadInfoToDatabase(mContext);
                    break;
            }
        } else {
            return Result.failure();
        }
        return Result.success();
    }


    /**
     * Starts RemoteTrackerDefinitionService with the portal's tracker URL when the local
     * tracker_list.json is missing or the stored TrackerDefinitionVersion is lower than the
     * portal's tracker version. If no version was ever saved, "2.0.4" is used. For example, stored
     * "2.0.4" against portal "2.1.0" starts the download, while equal versions with the file
     * present do nothing.
     */
    private void automaticTrackerDefinitionUpdate(TrafficControllerAttributes trafficControllerAttributes, Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        File file = new File(getApplicationContext().getFilesDir(), "tracker_list.json");
        String currentTrackerVersionNumber = prefs.getString("TrackerDefinitionVersion", "2.0.4");

        // Versions are compared part by part numerically, so "2.0.10" sorts above "2.0.9"; a
        // missing local tracker_list.json always triggers a download regardless of version.
        if (!file.exists() || (currentTrackerVersionNumber != null && StringUtils.compareVersions(currentTrackerVersionNumber, trafficControllerAttributes.getTrackerVersion()) < 0)) {
            Intent intent = new Intent(mContext, RemoteTrackerDefinitionService.class);
            intent.putExtra("trackerUrl", trafficControllerAttributes.getTrackerUrl());
            mContext.startService(intent);
        }


    }

    /**
     * Starts the download of a new profile definition and applies it in the background.
     */
    private void downloadAndApplyNewProfileDefinition(Context mContext, TrafficControllerAttributes trafficControllerAttributes) {

        // Only startService is called here, so any download and apply work happens in
        // RemoteProfileDefinitionService after this method returns; "background" is passed as the
        // profileApplyMode extra.
        Intent intent = new Intent(mContext, RemoteProfileDefinitionService.class);
        intent.putExtra("profileUrl", trafficControllerAttributes.getTrackerUrl());
        intent.putExtra("profileApplyMode", "background");
        mContext.startService(intent);

    }

    /**
     * Requests the current traffic-controller attributes. For a non-null body it stores them via
     * RMHelper and asks listening fragments to check for trial expiry. It then applies the
     * freemium or expired-trial rollback, records auto-renewal for one activation source, and
     * refreshes tracker definitions if remote tracker updates are enabled.
     */
    private void getLatestAttributesFromBackend(Context mContext) {

        UltimatePrivacyApplication mPrivacyAddOnsApplication = UltimatePrivacyApplication.getInstance();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        TrackerLibrary trackerLibrary = mPrivacyAddOnsApplication.getTrackerLibrary();


        final String trackerVersion;

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl("https://accounts.portal.example/prod_api/")
                .addConverterFactory(GsonConverterFactory.create());


        ActivationPortalInterface activationPortalInterface = builder.build().create(ActivationPortalInterface.class);

        String timeZone = TimeZone.getDefault().getID();

        // The version reported to the portal comes from the loaded tracker library when the
        // application has one, otherwise from the stored TrackerDefinitionVersion with "2.0.4" as
        // the default.
        if (trackerLibrary == null) {
            trackerVersion = prefs.getString("TrackerDefinitionVersion", "2.0.4");

        } else {
            trackerVersion = trackerLibrary.subscription.rmSettingVersion;

        }

        // The first argument selects which attribute set the portal returns;
        // scheduleProfileDefinitionUpdate sends a different type string with the same remaining
        // arguments.
        Call<TrafficControllerAttributes> getResponse = activationPortalInterface.getTrafficControllerAttributeForType("com.quavitec.privacy.redmorph.gcf", RMHelper.getUniqueIdentifier(mContext), "7.0.2", trackerVersion, timeZone);

        // Retrofit runs the call asynchronously and on Android delivers these callbacks on the
        // main thread, which is what lets onResponse show a Toast; doWork has already returned by
        // the time they run.
        getResponse.enqueue(new Callback<TrafficControllerAttributes>() {
            @Override
            public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                // A network failure is only logged; nothing is retried and all preferences stay as
                // they were.
                t.printStackTrace();
            }

            @Override
            public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {
                TrafficControllerAttributes body = response.body();

                // Retrofit leaves body() null for non-2xx responses as well as empty ones, so in
                // either case the user sees an error Toast and no state changes.
                if (body == null) {
                    Toast.makeText(mContext, "ErrCode 1000000555: Failed to retrieve tracker update parameters from server. Please contact Acme Support.", Toast.LENGTH_LONG).show();
                    return;
                }

                // Activation parameters are stored and the checkTrialExpiredShowPopUp event is
                // posted for every non-null body, before the rollback below is decided.
                RMHelper.setDeviceActivationParameters(mContext, body, prefs);
                EventBus.getDefault().post(new ServiceToFragmentEvent("checkTrialExpiredShowPopUp"));

                // Trial over or freemium device: fall back to standard protection
                DevicePhase devicePhase = body.getDevicePhase();
                // The trial counts as expired when the status's string form equals EXPIRED
                // ignoring case; either this or a FREEMIUM phase alone is enough to trigger the
                // rollback.
                if ((devicePhase != null && devicePhase.equals(DevicePhase.FREEMIUM))
                        || (body.getTrialStatus() != null && TrialStatus.EXPIRED.toString().equalsIgnoreCase(body.getTrialStatus().toString()))) {
                    // Each preference is written with its own apply call. Together they disable
                    // custom URLs, mark the trial expired with the portal's last status time,
                    // clear global and per-app internet blocking, and force STANDARD protection.
                    prefs.edit().putBoolean("removeCustomURL", true).apply();
                    prefs.edit().remove("isTrialPeriodActivated").apply();
                    prefs.edit().putBoolean("isTrialPeriodExpired", true).apply();
                    prefs.edit().putLong("trialPeriodExpiredDate", body.getStatusLastUpdated()).apply();
                    turnOffGlobalBlockInternet(mContext, prefs);
                    prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                    prefs.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();
                    if (prefs.contains("CUSTOM_URL_AVAILABLE")) {
                        prefs.edit().remove("CUSTOM_URL_AVAILABLE").apply();
                    }
                    prefs.edit().remove("clearCacheIsCompleted").apply();
                    prefs.edit().putBoolean("clearCacheIsCompleted", true).apply();
                    // The database switch to standard protection and the clearing of access
                    // records run on a low-priority thread, so they may still be running when
                    // BlockerService is reloaded just after.
                    new Thread(() -> {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        DatabaseHelper.getInstance(mContext).setStandardProtectionGlobal(true);
                        DatabaseHelper.getInstance(mContext).clearAccess(true);
                    }).start();
                    BlockerService.reload("clear cache", mContext, RMHouseHoldingReceiver.class.getSimpleName() + " 1264");
                    // The sentinel service is force-stopped and sentinelEnabled is stored as
                    // false, so that feature stays off for the rolled-back device.
                    SentinelService.forceStopSentinelService(mContext, "RMHouseHoldingReceiver");
                    prefs.edit().putBoolean("sentinelEnabled", false).apply();
                }

                // Auto-renewal is stored only for the PLAYSTORE_INDIA activation source, under the
                // key "AtuoRenewal" as spelled here; other sources leave any stored value
                // untouched.
                if (body.getActivationSource() != null && "PLAYSTORE_INDIA".equalsIgnoreCase(body.getActivationSource().toString())) {
                    prefs.edit().putBoolean("AtuoRenewal", body.isAutoRenewalEnabled()).apply();
                }

                // Tracker definitions are refreshed from this response only when
                // RemoteTrackerUpdatePreference is true; when the preference was never set it
                // counts as false.
                if (prefs.getBoolean("RemoteTrackerUpdatePreference", false)) {
                    automaticTrackerDefinitionUpdate(body, mContext);
                }
            }

        });
    }

    /**
     * Sends the same request as getLatestAttributesFromBackend, with the same version fallback. It
     * only refreshes tracker definitions and stores activation parameters, with no trial handling,
     * Toast or event.
     */
    private void triggerAutomaticUpdates(Context mContext) {

        UltimatePrivacyApplication mPrivacyAddOnsApplication = UltimatePrivacyApplication.getInstance();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        TrackerLibrary trackerLibrary = mPrivacyAddOnsApplication.getTrackerLibrary();


        final String trackerVersion;

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl("https://accounts.portal.example/prod_api/")
                .addConverterFactory(GsonConverterFactory.create());


        ActivationPortalInterface activationPortalInterface = builder.build().create(ActivationPortalInterface.class);

        if (trackerLibrary == null) {
            trackerVersion = prefs.getString("TrackerDefinitionVersion", "2.0.4");

        } else {
            trackerVersion = trackerLibrary.subscription.rmSettingVersion;

        }


        String timeZone = TimeZone.getDefault().getID();
        Call<TrafficControllerAttributes> getResponse = activationPortalInterface.getTrafficControllerAttributeForType("com.quavitec.privacy.redmorph.gcf", RMHelper.getUniqueIdentifier(mContext), "7.0.2", trackerVersion, timeZone);

        getResponse.enqueue(new Callback<TrafficControllerAttributes>() {
            @Override
            public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                // A failure is only logged; no preferences or services are touched.
                t.printStackTrace();
            }

            @Override
            public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {
                TrafficControllerAttributes body = response.body();

                // A response is used only when it has a body with a non-null APK version code. The
                // tracker check runs before the activation parameters are stored, and unlike
                // getLatestAttributesFromBackend it does not depend on
                // RemoteTrackerUpdatePreference.
                if (!(body == null || body.getApkVersionCode() == null)) {
                    automaticTrackerDefinitionUpdate(body, mContext);

                    RMHelper.setDeviceActivationParameters(mContext, body, prefs);
                }
            }

        });
    }

    /**
     * Fetches the device identifier in an AsyncTask, then asks the portal for the
     * profile-definition attributes. It starts a background profile download when the portal's
     * version is higher than the locally stored profile version.
     */
    private void scheduleProfileDefinitionUpdate(Context mContext) {
        AsyncTask<Void, Void, String> getUserIDTask = new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            public void onPostExecute(String deviceUserID) {
                // A null or empty identifier ends the check without sending any request.
                if (TextUtils.isEmpty(deviceUserID)) {
                    return;
                }
                UltimatePrivacyApplication mPrivacyAddOnsApplication = UltimatePrivacyApplication.getInstance();
                Retrofit.Builder builder = new Retrofit.Builder()
                        .baseUrl("https://accounts.portal.example/prod_api/")
                        .addConverterFactory(GsonConverterFactory.create());

                ActivationPortalInterface activationPortalInterface = builder.build().create(ActivationPortalInterface.class);

                TrackerLibrary trackerLibrary = mPrivacyAddOnsApplication.getTrackerLibrary();
                // Same version fallback as the other requests: tracker library first, otherwise
                // the stored TrackerDefinitionVersion or "2.0.4".
                String trackerVersion = trackerLibrary == null
                        ? PreferenceManager.getDefaultSharedPreferences(mContext).getString("TrackerDefinitionVersion", "2.0.4")
                        : trackerLibrary.subscription.rmSettingVersion;

                String timeZone = TimeZone.getDefault().getID();

                Call<TrafficControllerAttributes> getResponse = activationPortalInterface.getTrafficControllerAttributeForType("com.quavitec.intelligent.privacy.data.saver.profile.definition",
                        deviceUserID, "7.0.2", trackerVersion, timeZone);
                getResponse.enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                        t.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {
                        try {
                            TrafficControllerAttributes trafficControllerAttributes = response.body();
                            if (trafficControllerAttributes == null) {
                                Toast.makeText(mContext, "ErrCode 1000000556: Failed to retrieve tracker update parameters from server. Please contact Acme Support.", Toast.LENGTH_LONG).show();

                                return;
                            }
                            // Case for profile definition upgrades
                            String trackerVersionFromPortal = trafficControllerAttributes.getTrackerVersion();
                            // The local version is the profile version of the first row of the
                            // app-profile version meta table; a SQLException from that query is
                            // caught below and only logged, so no download starts.
                            String localTrackerVersion = ((AppProfileVersionMeta) AppProfileDatabaseHelper.getHelper(mContext).getAppProfileVersionMetaDao().queryBuilder().queryForFirst()).getProfileVersion();
                            // Version parts are compared numerically, so multi-digit parts
                            // order correctly.
                            if (StringUtils.compareVersions(localTrackerVersion, trackerVersionFromPortal) < 0) {
                                downloadAndApplyNewProfileDefinition(mContext, trafficControllerAttributes);
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }

                });
            }
        };

        // The request is only built once the identifier task finishes, so nothing is sent if the
        // task never completes.
        getUserIDTask.execute();
    }

    /**
     * Clears GLOBAL_BLOCK_INTERNET at once, then on a separate thread removes every
     * default-preference key containing APP_BLOCK_INTERNET_ and empties four named preference
     * files. The caller does not wait for the thread and carries on while keys are still being
     * removed.
     */
    private void turnOffGlobalBlockInternet(Context mContext, SharedPreferences prefs) {
        prefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();
        Thread backgroundThread = new Thread(() -> {

            Map<String, ?> allEntries = prefs.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                if (entry.getKey().contains("APP_BLOCK_INTERNET_")) {
                    prefs.edit().remove(entry.getKey()).apply();
                }
            }
            // Mode 0 is Context.MODE_PRIVATE; the wifi, other, screen_wifi and screen_other files
            // are emptied key by key, each removal applied separately.
            SharedPreferences prefs2 = mContext.getSharedPreferences("wifi", 0);
            Map<String, ?> allEntries2 = prefs2.getAll();
            for (Map.Entry<String, ?> entry : allEntries2.entrySet()) {
                prefs2.edit().remove(entry.getKey()).apply();
            }
            SharedPreferences prefs3 = mContext.getSharedPreferences("other", 0);
            Map<String, ?> allEntries3 = prefs3.getAll();
            for (Map.Entry<String, ?> entry : allEntries3.entrySet()) {
                prefs3.edit().remove(entry.getKey()).apply();
            }
            SharedPreferences prefs4 = mContext.getSharedPreferences("screen_wifi", 0);
            Map<String, ?> allEntries4 = prefs4.getAll();
            for (Map.Entry<String, ?> entry : allEntries4.entrySet()) {
                prefs4.edit().remove(entry.getKey()).apply();
            }

            SharedPreferences prefs5 = mContext.getSharedPreferences("screen_other", 0);
            Map<String, ?> allEntries5 = prefs5.getAll();
            for (Map.Entry<String, ?> entry : allEntries5.entrySet()) {
                prefs5.edit().remove(entry.getKey()).apply();
            }
        });

        backgroundThread.start();

    }

}
