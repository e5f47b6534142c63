/*
 * Splash entry screen that picks the next screen and starts some background work. onCreate applies
 * the theme and shows the splash screen with loading dots. It resends device registration when an
 * earlier attempt left "updateFailed" set along with a saved subscription JSON, and it writes
 * preference defaults once. After 2.5 s it sends first launches to onboarding and all others to
 * the home screen. Onboarding needs a network connection; without one, an error dialog offers a
 * retry. onStart opens the app-profile database, starts or removes the sentinel service according
 * to "sentinelEnabled", and queues a new-version check. Registration gets the device identifier
 * off the main thread, then POSTs JSON through Volley and, on success, clears the retry keys and
 * stores subscription data.
 */
package com.quavitec.privacy.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eyalbira.loadingdots.LoadingDots;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.ActivationSource;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.ChecklistWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.services.ChecklistJobIntentService;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Hidden only when a registration response reports SUCCESS; nothing else in this class hides
     * it.
     */
    public LoadingDots mLoadingDots;
    /**
     * Set to true in onResume and to false in onPause.
     */
    public boolean isActivityAlive = false;


    private void disableToolbarElevation() {
        // getActionBar returns the framework action bar (android.app.ActionBar), which is null
        // when the theme provides none; the check covers that case.
        ActionBar actionBar = getActionBar();
        if(actionBar!=null) {
            actionBar.setElevation(0);
        }
    }

    private void enableTrackerBlockerPreferences() {
        // With readAgain set to false, the defaults from the preferences XML are applied only if
        // PreferenceManager has not applied them before, and keys that already have values are
        // left alone.
        PreferenceManager.setDefaultValues(MainActivity.this, R.xml.preferences, false);
    }

    /**
     * Shows an error dialog whose button retries opening the on boarding screens.
     *
     * @param context     Context
     * @param error       String
     * @param errorDetail String
     */
    private void showErrorDialog(final Context context, String error, String errorDetail) {
        // A dialog shown on a finishing activity can fail for lack of a valid window, so nothing
        // is shown.
        if (isFinishing()) {
            return;
        }
        final AlertDialog alertDialog = new MaterialAlertDialogBuilder(MainActivity.this)
                .setView(R.layout.dialog_onboarding_completed).create();
        alertDialog.setCancelable(true);
        // The dialog is shown before the lookups because AlertDialog inflates its setView layout
        // only when it is created; findViewById would return null before that.
        alertDialog.show();
        TextView errorTitleText = alertDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView errorDescriptionText = alertDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button tryAgainButton = alertDialog.findViewById(R.id.button_proceed);
        ImageView errorImage = alertDialog.findViewById(R.id.image_onBoardingDone);
        Typeface rubikMedium = ResourcesCompat.getFont(context, R.font.rubik_medium);
        Typeface rubikLight= ResourcesCompat.getFont(context, R.font.rubik_light);
        errorTitleText.setTypeface(rubikMedium);
        errorDescriptionText.setTypeface(rubikLight);
        tryAgainButton.setTypeface(rubikMedium);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_info_24px,null);
        // SRC_IN paints the icon in the warm red while keeping its alpha shape.
        drawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color
                .color_redmorph_red_primary_warm,null), PorterDuff.Mode.SRC_IN));
        errorImage.setImageDrawable(drawable);
        errorTitleText.setText(error);
        errorDescriptionText.setText(errorDetail);
        tryAgainButton.setText(getResources().getString(R.string.try_again));
        // The retry runs showOnBoardingScreens again, which checks connectivity again and can
        // bring this dialog back.
        tryAgainButton.setOnClickListener(view -> {
            alertDialog.cancel();
            showOnBoardingScreens(context);
        });
        alertDialog.show();

    }

    private void showHomeScreen() {
        Intent i = new Intent(MainActivity.this, HomeScreenActivity.class);
        startActivity(i);
        // Finishing the splash screen after starting the home screen takes it off the back stack;
        // the transition override follows the start and finish calls.
        finish();
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);

    }
    /**
     * This method allows user to show the on boarding screens.
     *
     * @param context Context
     */
    private void showOnBoardingScreens(final Context context) {
        // Onboarding continues only when RMHelper reports a connection; otherwise the error dialog
        // is shown with the no-internet title and text.
        if (RMHelper.isInternetConnected(context)) {


            Intent i = new Intent(getApplicationContext(), TestimonialsActivity.class);

            startActivity(i);

            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);

            finish();
        } else {
            showErrorDialog(MainActivity.this, getString(R.string.no_internet_title), getString(R
                    .string.no_internet_desc));
        }

    }
    /**
     * Two-stage registration: doInBackground fetches the unique identifier away from the main
     * thread, and onPostExecute, back on the main thread, builds the request and queues it.
     */
    private void updateDeviceDetailsToServer(final Context context, final String subscriptionDetailsJSON) {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            public void onPostExecute(final String uniqueIdentifier) {
                // Registers the device with the server; the loading dots are hidden on success.
                if(!TextUtils.isEmpty(uniqueIdentifier)) {
                    UltimatePrivacyApplication ultimatePrivacyApplication = UltimatePrivacyApplication.getInstance();
                    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                    TrackerLibrary trackerLibrary = ultimatePrivacyApplication.getTrackerLibrary();
                    // The date is sent as a two-digit day, two-digit month and four-digit year,
                    // formatted with the device's default locale.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "dd/MM/yyyy", Locale.getDefault());
                    Date date = new Date();
                    String today = dateFormat.format(date);
                    RequestQueue queue = BackgroundHelper.newRequestQueue(context);
                    String URL = "https://accounts.vendor.example/prod_api/activateFreemiumDevice/activate";
                    final Map<String, String> params = new HashMap<>();
                    // The Play Store endpoint and activation code are used only when the stored
                    // "ValidatedSource" (default "") counts as a Play Store source and a non-empty
                    // subscription JSON was passed. Otherwise the base endpoint is used with an
                    // empty code.
                    if(ActivationSource.isPlayStore(sharedPreferences
                            .getString("ValidatedSource", "")) && !TextUtils.isEmpty(subscriptionDetailsJSON)) {
                        URL = "https://accounts.vendor.example/prod_api/activateFreemiumDevice/activate/playstore";
                        params.put("activationCode", "GPSB");
                    }else{
                        params.put("activationCode", "");
                    }
                    params.put("today", today.trim());
                    params.put("deviceDetails", RMHelper.getDeviceDetails());
                    params.put("serialNumber", uniqueIdentifier);
                    params.put("purchasePayload", subscriptionDetailsJSON);
                    // The tracker definition version is read from the subscription settings of the
                    // tracker library held by the application instance.
                    params.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);
                    params.put("appVersionName", "7.0.2");
                    params.put("forPackageName", "com.quavitec.privacy.vendor.gcf");
                    JsonObjectRequest ambJsonObjectRequest = new JsonObjectRequest(Request.Method
                            .POST, URL,
                            new JSONObject(params), response -> {
                        String msg = TAG + " -> ValidateDevice -> response is " + " " + response;
                        if (response != null) {
                            try {
                                // JSONObject.get throws JSONException instead of returning null
                                // when "meta" is missing, so a response without it ends up in the
                                // catch below.
                                if (response.get("meta")!=null) {
                                    JSONObject meta = (JSONObject) response.get("meta");

                                    // Only a "result" of SUCCESS, in any letter case, changes
                                    // anything. Any other value leaves "updateFailed" and
                                    // "subscriptionJSON" in place, so onCreate tries again on the
                                    // next launch.
                                    if ("SUCCESS".equalsIgnoreCase(meta.get("result").toString())) {
                                        sharedPreferences.edit().remove("updateFailed").apply();
                                        sharedPreferences.edit().remove("subscriptionJSON").apply();
                                        // The end date is stored only when the key is present and
                                        // not zero, so a zero value from the server keeps the
                                        // previously stored date.
                                        if(meta.has("psSubscriptionEndDate") && meta.getLong("psSubscriptionEndDate")!=0) {
                                            sharedPreferences.edit().putLong("SubscriptionEndDate", meta.getLong("psSubscriptionEndDate")).apply();
                                        }
                                        if(meta.has("psAutoRenewal") && !TextUtils.isEmpty(meta.get("psAutoRenewal").toString())) {
                                            // Stored under the exact key "AtuoRenewal", which
                                            // readers must use as spelled; an empty string value
                                            // skips the write.
                                            sharedPreferences.edit().putBoolean("AtuoRenewal", meta.getBoolean("psAutoRenewal")).apply();
                                        }
                                        mLoadingDots.setVisibility(View.GONE);
                                    }
                                }
                            } catch (JSONException err) {
                                err.getLocalizedMessage();
                                err.printStackTrace();
                            }

                        }
                    }, error -> {
                    }) {
                        @Override
                        public String getBodyContentType() {
                            return "application/json";
                        }

                    };
                    queue.add(ambJsonObjectRequest);
                }
            }
        }.execute();
    }

    public void goToNextScreen(final Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final Context appContext = getApplicationContext();
        Handler handler = new Handler();
        // The 2500 ms delay keeps the splash screen visible. A missing "FIRST_LAUNCH" key counts
        // as true, so a fresh install goes to onboarding; this class never writes that key.
        handler.postDelayed(() -> {
            boolean firstRun = sharedPreferences.getBoolean("FIRST_LAUNCH", true);
            if(firstRun) {
                showOnBoardingScreens(appContext);
            }else{
                showHomeScreen();
            }

        },2500);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // StrictMode is configured here before the theme and the superclass setup, so it covers
        // the rest of onCreate.
        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            LinearLayout splashScreenLayout = findViewById(R.id.splashScreenLayout);
            // Resources.getColor with a Theme argument is an API 23 method, even though the guard
            // here checks for Lollipop.
            splashScreenLayout.setBackgroundColor(getResources().getColor(R.color.color_redmorph_cyan_primary_cool, this.getTheme()));
        }
        mLoadingDots = (LoadingDots) findViewById(R.id.loadingDots);
        disableToolbarElevation();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A resend happens only when both the "updateFailed" flag and a saved "subscriptionJSON"
        // exist.
        if(sharedPreferences.getBoolean("updateFailed", false)) {
            final String subscriptionJSON = sharedPreferences.getString("subscriptionJSON", null);
            if(subscriptionJSON != null) {
                String completeMessage = " Subscription details json " + subscriptionJSON;
                // Both handlers are bound to the main looper, and the nested posts delay the
                // network call to a later pass of the main loop, after onCreate has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        final Handler uiHandler = new Handler();
                        uiHandler.post(() -> updateDeviceDetailsToServer(getApplicationContext(), subscriptionJSON));
                    }
                });
            }

        }
        // The key defaults to true, so the first run applies the defaults and then stores false,
        // and later launches skip this step.
        if (sharedPreferences.getBoolean("initializedDefaultPreferencesForOneTime", true)) {
            enableTrackerBlockerPreferences();
            sharedPreferences.edit().putBoolean("initializedDefaultPreferencesForOneTime", false).apply();
        }
        goToNextScreen(getApplicationContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityAlive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isActivityAlive = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Handler handler = new Handler();
        handler.post(() -> {
            try {
                // Posted so it runs after onStart returns. Querying every row makes the helper
                // open the database, which creates it on a first install. The row count is not
                // used for any decision.
                int size = AppProfileDatabaseHelper.getHelper(getApplicationContext()).getAppProfileVersionMetaDao().queryForAll().size();
                String completeMessage = "Calling onCreate in AppProfileDatabaseHelper for first time install to trigger getReadableDatabase method. size = "+ size;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
        // Runs on every onStart: the sentinel service is started when "sentinelEnabled" is true
        // (default false) and otherwise removed from the foreground.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sentinelEnabled", false)) {
            //Start or stop sentinel service
            SentinelService.initSentinelService(getApplicationContext());
        }else{
            SentinelService.removeForeground(getApplicationContext(),"MainActivity 114");
        }
        //Ask the checklist service to check for a new version
        final Intent intent = new Intent(this, ChecklistJobIntentService.class);
        intent.putExtra("command", ChecklistWorkerCommand.checkNewVersion.toString());
        // The command name is passed as a string extra, and a version check is queued on every
        // onStart.
        ChecklistJobIntentService.enqueueWork(this, intent);

    }
}
