/*
 * Runs an onboarding screen that works out, from saved preferences, the billing service and an
 * activation backend, which screen the user sees next. With a referral id in the launch intent it
 * starts device validation at once, or shows a dialog chosen from the stored validated source.
 * Without one, after two seconds goToNextScreen either jumps straight to the VPN permission screen
 * from saved trial flags, or binds billing, whose purchase data feeds validateDevice while fresh
 * attributes are fetched in parallel. validateDevice routes the server's meta result to
 * deviceValidated, a dialog, or callOnFailureResult, which may in turn start a trial request.
 * State is shared through default SharedPreferences keys and the autoRenewing and running fields,
 * and the success and error dialogs lead back into deviceValidated and goToNextScreen.
 */
package com.quavitec.privacy.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eyalbira.loadingdots.LoadingDots;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.billing.IAB;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blocker.Util;
import com.quavitec.privacy.validators.TextValidator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SecureAndProtectOnBoardingActivity extends AppCompatActivity {
    public static final String TAG = SecureAndProtectOnBoardingActivity.class.getSimpleName();
    /**
     * The submit button is enabled only while the code field holds 9 to 15 characters, as the
     * validator set up in onCreate decides.
     */
    public Button mActivationCodeButton;
    /**
     * Filled only from the launch intent's uniqueReferrerID extra; validateDevice treats it being
     * empty as meaning no referral is in play.
     */
    public String uniqueReferrerID;
    public TextView text_validatingRedeemCodeText;
    /**
     * True from onCreate until onDestroy; the Volley error listener checks it so a late network
     * failure shows no dialog on a destroyed screen.
     */
    public boolean running = false;
    public LoadingDots mLoadingDots;
    /**
     * Set by the billing callback from the first active purchase before validateDevice is posted,
     * so it is current when the request body is built; while true the stored referral id is left
     * out of that body.
     */
    public boolean autoRenewing = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure_protect);
        running = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        TextView text_secureYourDeviceTitle = findViewById(R.id.text_rmTitle);
        TextView text_purchaseActivationDesc = findViewById(R.id.text_rmDesc);
        text_validatingRedeemCodeText = findViewById(R.id.text_validatingRedeemCodeText);
        EditText edit_activationCode = findViewById(R.id.edit_activationCode);
        mActivationCodeButton = findViewById(R.id.button_submitActivation);
        TextView text_activationCode = findViewById(R.id.text_activationCode);
        mLoadingDots = findViewById(R.id.loadingDots);

        edit_activationCode
                .addTextChangedListener(new TextValidator(edit_activationCode) {

                    @Override
                    public void validate(TextView textView, String text) {
                        // Inclusive range: 8 characters disables the button, 9 and 15 enable it,
                        // 16 disables it again; an empty or null text also disables it.
                        if (TextUtils.isEmpty(text) || text.length() < 9 ||
                                text.length() > 15) {
                            mActivationCodeButton.setAlpha(0.5f);
                            mActivationCodeButton.setEnabled(false);
                        } else {
                            mActivationCodeButton.setAlpha(1.0f);
                            mActivationCodeButton.setEnabled(true);
                        }
                    }
                });
        // Starts disabled because the validator only runs on text changes, and the field begins
        // empty.
        mActivationCodeButton.setEnabled(false);
        mActivationCodeButton.setAlpha(0.5f);
        Typeface typeFace_Rubik_Regular = ResourcesCompat.getFont(this, R.font.rubik_regular);
        Typeface typeFace_Rubik_Medium = ResourcesCompat.getFont(this, R.font.rubik_medium);
        text_secureYourDeviceTitle.setTypeface(typeFace_Rubik_Medium);
        text_purchaseActivationDesc.setTypeface(typeFace_Rubik_Regular);
        text_activationCode.setTypeface(typeFace_Rubik_Regular);
        mActivationCodeButton.setTypeface(typeFace_Rubik_Regular);
        edit_activationCode.setTypeface(typeFace_Rubik_Regular);
        text_validatingRedeemCodeText.setTypeface(typeFace_Rubik_Regular);
        TextView text_enablePermissionText = findViewById(R.id.text_enablePermissionText);
        Button button_requestPermission = findViewById(R.id.button_retryNow);
        button_requestPermission.setTypeface(typeFace_Rubik_Medium);
        text_enablePermissionText.setTypeface(typeFace_Rubik_Medium);
        // The loading dots stay visible until a validation response or error hides them; paths
        // that return early or only show a dialog leave them showing.
        mLoadingDots.setVisibility(View.VISIBLE);
        Intent extras = getIntent();
        // The referral id is saved to preferences as well as the field, so validateDevice still
        // sends it later, and deviceValidated is what removes it.
        if (extras != null && extras.getExtras() != null && extras.getExtras().containsKey("uniqueReferrerID")) {
            uniqueReferrerID = extras.getExtras().getString("uniqueReferrerID");
            prefs.edit().putString("UniqueReferralID", uniqueReferrerID).apply();
            text_validatingRedeemCodeText.setVisibility(View.VISIBLE);
            // With the matching store source, a stored AtuoRenewal of true shows the code-not-used
            // dialog instead of validating; the key spelling must match the one deviceValidated
            // writes.
            if ("PLAYSTORE_INDIA".equalsIgnoreCase(prefs.getString("ValidatedSource", ""))) {
                if (prefs.getBoolean("AtuoRenewal", false)) {
                    showActivationSuccessDialog(this, getString(R.string.referral_code_not_used), getString(R.string.referral_error_code_not_used), getString(R.string.referrall_gotit_button), null);
                } else {
                    // The half-second delay lets the screen finish laying out before validation,
                    // which may show dialogs, begins.
                    new Handler().postDelayed(() -> validateDevice(this, null), 500);
                }
            }else if ("SPECIALS".equalsIgnoreCase(prefs.getString("ValidatedSource", ""))) {
                // A SPECIALS source shows the already-has-lifetime dialog with no network call;
                // its button then calls deviceValidated with a null result.
                showActivationSuccessDialog(this, getString(R.string.referral_code_not_used), getString(R.string.referral_error_already_has_lifetime), getString(R.string.proceed_btn), null);
            }
            else {
                new Handler().postDelayed(() -> validateDevice(this, null), 500);
            }
        } else {
            // No referral: the normal path waits two seconds, then decides on the next screen from
            // saved flags and the network.
            new Handler().postDelayed(() -> goToNextScreen(SecureAndProtectOnBoardingActivity.this), 2000);
        }
    }

    /**
     * Uses Util.isConnected, while goToNextScreen uses RMHelper.isInternetConnected for the same
     * check; when offline the error dialog's try-again restarts from goToNextScreen, not from
     * here.
     */
    private void initiateTrialPeriod(Context mContext) {
        String errorTitle, errorDesc;
        if (Util.isConnected(mContext)) {
            new Handler().post(() -> initiateTrialPeriodAPI(mContext));
        } else {
            errorTitle = getString(R.string.no_internet_title);
            errorDesc = getString(R.string.no_internet_desc);
            showErrorDialog(mContext, errorTitle, errorDesc, null, null);
        }
    }

    /**
     * The device identifier is read on a background thread by AsyncTask, and onPostExecute then
     * runs on the main thread, where dialogs and Retrofit's enqueue can be used.
     */
    private void initiateTrialPeriodAPI(Context mContext) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // With no identifier the request cannot be made, so a non-cancelable dialog is
                // shown whose only button closes the screen.
                if (TextUtils.isEmpty(s)) {
                    // Showing a dialog on a finishing activity would fail, so the check comes
                    // first.
                    if (SecureAndProtectOnBoardingActivity.this.isFinishing()) return;
                    final AlertDialog.Builder builder = new AlertDialog.Builder(SecureAndProtectOnBoardingActivity.this);
                    builder.setTitle(SecureAndProtectOnBoardingActivity.this.getString(R.string.error_title_for_unknown_serial));
                    builder.setMessage(SecureAndProtectOnBoardingActivity.this.getString(R.string.error_desc_for_unknown_serial));
                    // add a button
                    builder.setPositiveButton("OKAY", (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    });

                    // create and show the alert dialog
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    positiveButton.setTextColor(mContext.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                    return;
                }
                TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                String deviceSerialNumber = s;
                String versionName = "7.0.2";
                // This request sends a fixed time zone id, while validateDevice and
                // getLatestAttributesFromBackend send the device default.
                String deviceTimeZone = "Asia/Kolkata";
                String packagename = "com.quavitec.privacy.redmorph.gcf";

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://accounts.vendor.example/prod_api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                ActivationPortalInterface activationPortalInterface = retrofit.create(ActivationPortalInterface.class);

                // Sends the package name, identifier, version name, the tracker library's
                // rmSettingVersion and the time zone; the tracker library and its subscription
                // must already be loaded or this line throws.
                Call<TrafficControllerAttributes> call = activationPortalInterface.getTrafficControllerAttributeForType(packagename, deviceSerialNumber, versionName, trackerLibrary.subscription.rmSettingVersion, deviceTimeZone);

                call.enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {
                        // Retrofit gives a null body for a response it treats as unsuccessful as
                        // well as for an empty one, and both cases end in the same toast.
                        TrafficControllerAttributes attributeAPIResponse = response.body();
                        if (attributeAPIResponse != null) {
                            RMHelper.setDeviceActivationParameters(SecureAndProtectOnBoardingActivity.this, attributeAPIResponse, prefs);
                        } else {
                            CharSequence errorMessage = "ErrCode 1000000550: Failed to retrieve tracker update parameters from server. Please contact Acmeshield.";
                            Toast toast = Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
            }
        }.execute();
    }

    /**
     * Entry point for both the delayed start and every try-again; offline it shows the no-internet
     * dialog, whose button calls this method again.
     */
    private void goToNextScreen(Context mContext) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String errorTitle, errorDesc;
        boolean isNetConnected = RMHelper.isInternetConnected(mContext);

        if (isNetConnected) {
            // A missing FIRST_LAUNCH counts as false here, while callOnFailureResult and
            // deviceValidated default it to true; only the presence of the trial keys is tested,
            // not their values.
            if ((prefs.getBoolean("FIRST_LAUNCH", false)) && prefs.contains("isTrialPeriodActivated")) {
                Intent intent = new Intent(mContext, RequestVpnPermissionOnBoardingActivity.class);
                // Clearing the task makes the permission screen the new root, so back does not
                // return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if ((prefs.getBoolean("FIRST_LAUNCH", false)) && (prefs.contains("isTrialPeriodExpired") || prefs.contains("Device_is_not_valid"))) {
                Intent intent = new Intent(mContext, RequestVpnPermissionOnBoardingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                // Any other case, including a fresh install with no flags, needs the billing and
                // server check.
                checkSubscriptionAndValidate(mContext);
            }
        } else {
            errorTitle = getString(R.string.no_internet_title);
            errorDesc = getString(R.string.no_internet_desc);
            showErrorDialog(this, errorTitle, errorDesc, null, null);
        }
    }

    /**
     * The billing callback and the attribute fetch run independently:
     * getLatestAttributesFromBackend starts right after bind, without waiting for the purchase
     * data.
     */
    private void checkSubscriptionAndValidate(Context mContext) {
        IAB googleInappBilling4 = new IAB(iab -> {
            try {
                String isSubPurc = "Subscription isPurchased -> " + iab.isPurchased("com.in.ultimate.security.subscription");
                String isSubAvail = "Subscription isAvailable -> " + iab.isAvailable("com.in.ultimate.security.subscription");
                String subscriptionDetails = "Subscription Details  -> " + iab.getActiveSubscriptionDetails();
                // Only the first active purchase is used, both for the auto-renew flag here and as
                // the purchasePayload in validateDevice.
                ArrayList jsonData = iab.getActiveSubscriptionDetails();
                if (jsonData != null && jsonData.size() > 0) {
                    try {
                        final JSONObject json = new JSONObject(jsonData.get(0).toString());
                        // A missing psAutoRenewal key leaves autoRenewing false; malformed JSON is
                        // logged and leaves the field at its earlier value.
                        autoRenewing = json.has("psAutoRenewal") && json.getBoolean("psAutoRenewal");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Handler handler = new Handler();
                // Posting to a new Handler runs validation on the thread that created it, after
                // this callback returns.
                handler.post(() -> validateDevice(mContext, jsonData));
            } catch (IllegalArgumentException | JSONException | RemoteException e) {
                Handler handler = new Handler();
                // On a billing error validation still goes ahead, with an empty list, so the
                // request carries no purchasePayload.
                handler.post(() -> validateDevice(mContext, new ArrayList<>()));
            }
        }, this);
        googleInappBilling4.bind();
        getLatestAttributesFromBackend(mContext);
    }

    /**
     * Posts the device and purchase details to the activation endpoint and routes on the meta
     * result. A null or empty jsonData is allowed and simply drops purchasePayload from the body.
     */
    private void validateDevice(Context mContext, ArrayList jsonData) {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            public void onPostExecute(String s) {
                super.onPostExecute(s);
                // An empty identifier returns silently, so the validating text and loading dots
                // stay on screen.
                if (TextUtils.isEmpty(s)) {
                    return;
                }
                TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                String deviceSerialNumber = s;
                // The empty test never passes after the return above; in practice only the literal
                // "unknown", in any case, reaches this dialog.
                if (TextUtils.isEmpty(deviceSerialNumber) || StringUtils.equalsIgnoreCase(deviceSerialNumber, "unknown")) {
                    if (SecureAndProtectOnBoardingActivity.this.isFinishing()) return;
                    final AlertDialog.Builder builder = new AlertDialog.Builder(SecureAndProtectOnBoardingActivity.this);
                    builder.setTitle(SecureAndProtectOnBoardingActivity.this.getString(R.string.error_title_for_unknown_serial));
                    builder.setMessage(SecureAndProtectOnBoardingActivity.this.getString(R.string.error_desc_for_unknown_serial));
                    // add a button
                    builder.setPositiveButton("OKAY", (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    });

                    // create and show the alert dialog
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    positiveButton.setTextColor(mContext.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                    return;
                }
                String versionName = "7.0.2";
                // Day-first form in the default locale; for example 5 March of a year becomes
                // 05/03 followed by the four-digit year.
                String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
                String deviceTimeZone = TimeZone.getDefault().getID();
                String packagename = "com.quavitec.privacy.redmorph.gcf";

                RequestQueue sRequestQueue = BackgroundHelper.newRequestQueue(mContext);
                Map<String, Object> params = new HashMap<>();
                // The activation code is always sent empty from this screen.
                params.put("activationCode", "");
                // Example: with a saved referral id and autoRenewing false the id is sent; with
                // autoRenewing true it is left out even though it stays in preferences.
                if (prefs.contains("UniqueReferralID") && !autoRenewing) {
                    params.put("uniqueReferralId", prefs.getString("UniqueReferralID", ""));
                }
                if (jsonData != null && jsonData.size() > 0) {
                    params.put("purchasePayload", jsonData.get(0).toString());
                }
                params.put("today", today.trim());
                params.put("deviceDetails", RMHelper.getDeviceDetails());
                params.put("serialNumber", deviceSerialNumber);
                params.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);
                params.put("appVersionName", versionName);
                params.put("forPackageName", packagename);
                params.put("timeZoneId", deviceTimeZone);
                JsonObjectRequest jsObjRequest = new JsonObjectRequest
                        (Request.Method.POST, "https://accounts.vendor.example/prod_api/activateFreemiumDevice/activate", new JSONObject(params), response -> {
                            try {
                                // org.json's get throws JSONException for a missing key rather
                                // than returning null, so a response without meta lands in the
                                // catch with the loading indicators still showing.
                                if (response != null && response.get("meta") != null) {
                                    text_validatingRedeemCodeText.setVisibility(View.GONE);
                                    mLoadingDots.setVisibility(View.GONE);
                                    JSONObject jsonObject = (JSONObject) response.get("meta");
                                    String result = jsonObject.get("result").toString();
                                    String failedReason = "";
                                    if (jsonObject.has("failed-reason")) {
                                        failedReason = jsonObject.get("failed-reason").toString();
                                    }
                                    if (result.equalsIgnoreCase("SUCCESS")) {
                                        // A SUCCESS with no referral anywhere goes straight on;
                                        // with a referral the lifetime check runs first, then the
                                        // already-used check, then the subscription dialogs.
                                        if (!prefs.contains("UniqueReferralID") && TextUtils.isEmpty(uniqueReferrerID)) {
                                            deviceValidated(mContext, jsonObject);
                                        } else if (jsonObject.has("deviceHasLifetimeSubs") && jsonObject.getBoolean("deviceHasLifetimeSubs")) {
                                            String title = getString(R.string.referral_code_not_used);
                                            String desc = getString(R.string.referral_error_already_has_lifetime);
                                            String buttonName = getString(R.string.proceed_btn);
                                            showActivationSuccessDialog(SecureAndProtectOnBoardingActivity.this, title, desc, buttonName, jsonObject);
                                        } else if (jsonObject.has("referralIDAlreadyUsed") && jsonObject.getBoolean("referralIDAlreadyUsed")) {
                                            deviceValidated(mContext, jsonObject);
                                        } else {
                                            showActivationDialogForSubscriptions(jsonObject);
                                        }
                                    } else if (result.equalsIgnoreCase("FAILED")) {
                                        // Only this exact failed-reason text, ignoring case, marks
                                        // the trial expired and skips callOnFailureResult; other
                                        // reasons take the trial-status path.
                                        if (!TextUtils.isEmpty(failedReason) && "Invalid status:EXPIRED".equalsIgnoreCase(failedReason)) {
                                            prefs.edit().putBoolean("isTrialPeriodExpired", true).apply();
                                            // Both the boolean flag and trialStatus are written,
                                            // so goToNextScreen's key test and
                                            // callOnFailureResult's status test agree on later
                                            // runs.
                                            prefs.edit().putString("trialStatus", TrialStatus.EXPIRED.toString()).apply();
                                            Intent intent = new Intent(SecureAndProtectOnBoardingActivity.this, RequestVpnPermissionOnBoardingActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            finish();
                                        } else {
                                            callOnFailureResult(mContext, jsonObject);
                                        }
                                    } else {
                                        callOnFailureResult(mContext, jsonObject);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }, error -> {
                            if (!SecureAndProtectOnBoardingActivity.this.isFinishing() && SecureAndProtectOnBoardingActivity.this.running) {
                                text_validatingRedeemCodeText.setVisibility(View.GONE);
                                mLoadingDots.setVisibility(View.GONE);
                                String errorMessage = null;
                                String errorCode = null;
                                // The server may put errorMessage and errorCode in response
                                // headers; they are only passed on for a ServerError.
                                if (error.networkResponse != null && error.networkResponse.headers != null) {
                                    Map<String, String> headerMap = error.networkResponse.headers;
                                    errorMessage = headerMap.get("errorMessage");
                                    errorCode = headerMap.get("errorCode");
                                }
                                String errorTitle, errorDesc;
                                if (error instanceof TimeoutError) {
                                    errorTitle = getString(R.string.error_title_timeout);
                                    errorDesc = getString(R.string.error_desc_timeout);
                                    showErrorDialog(SecureAndProtectOnBoardingActivity.this, errorTitle, errorDesc, null, null);
                                } else if (error instanceof NoConnectionError) {
                                    errorTitle = getString(R.string.error_title_no_connection);
                                    errorDesc = getString(R.string.error_desc_no_connection);
                                    showErrorDialog(SecureAndProtectOnBoardingActivity.this, errorTitle, errorDesc, null, null);
                                } else if (error instanceof AuthFailureError) {
                                    errorTitle = getString(R.string.error_title_auth_error);
                                    errorDesc = getString(R.string.error_desc_auth_error);
                                    showErrorDialog(SecureAndProtectOnBoardingActivity.this, errorTitle, errorDesc, null, null);
                                } else if (error instanceof ServerError) {
                                    errorTitle = getString(R.string.error_title_server_error);
                                    errorDesc = getString(R.string.error_desc_server_error);
                                    showErrorDialog(SecureAndProtectOnBoardingActivity.this, errorTitle, errorDesc, errorMessage, errorCode);
                                } else if (error instanceof NetworkError) {
                                    errorTitle = getString(R.string.error_title_network_error);
                                    errorDesc = getString(R.string.error_desc_network_error);
                                    showErrorDialog(SecureAndProtectOnBoardingActivity.this, errorTitle, errorDesc, null, null);
                                } else if (error instanceof ParseError) {
                                    // parse errors show no dialog
                                }
                            }
                        }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };
                // 60-second initial timeout and at most two retries; Volley adds the timeout times
                // the multiplier on each retry, so with 1.0 the attempts wait 60, 120 and 240
                // seconds.
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 2, 1.0f));
                sRequestQueue.add(jsObjRequest);
            }
        }.execute();
    }

    /**
     * Handles a non-success result. On a first launch it stores the trial numbers the server sent
     * and branches on the stored trialStatus; otherwise it opens the home screen. A JSONException
     * from a badly typed field goes to the caller's catch.
     */
    private void callOnFailureResult(Context mContext, JSONObject jsonObject) throws JSONException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // FIRST_LAUNCH defaults to true here, so a device that has never stored it is treated as a
        // first launch.
        if (prefs.getBoolean("FIRST_LAUNCH", true)) {
            if (jsonObject.has("totalTrialDays")) {
                prefs.edit().putLong("trialDays", jsonObject.getLong("totalTrialDays")).apply();
            }
            if (jsonObject.has("trialDaysUsed")) {
                prefs.edit().putLong("trialDaysUsed", jsonObject.getLong("trialDaysUsed")).apply();
            }
            if (jsonObject.has("statusLastUpdated")) {
                // The value is parsed through its string form, so a number or numeric string both
                // work; a non-numeric value throws NumberFormatException, which nothing here
                // catches.
                prefs.edit().putLong("trialPeriodExpiredDate", Long.valueOf(jsonObject.get("statusLastUpdated").toString())).apply();
            }
            // Reads trialStatus as already saved; this method never writes it, so the branch
            // depends on earlier runs or other code.
            if (TrialStatus.EXPIRED.toString().equalsIgnoreCase(prefs.getString("trialStatus", ""))) {
                prefs.edit().putBoolean("isTrialPeriodExpired", true).apply();
                Intent intent = new Intent(this, RequestVpnPermissionOnBoardingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if (TrialStatus.AVAILABLE.toString().equalsIgnoreCase(prefs.getString("trialStatus", ""))) {
                prefs.edit().putBoolean("isTrialPeriodActivated", true).apply();
                Intent intent = new Intent(this, RequestVpnPermissionOnBoardingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                // Neither EXPIRED nor AVAILABLE, for example no saved status, asks the server to
                // start a trial.
                initiateTrialPeriod(this);
            }
        } else {
            startActivity(new Intent(this, HomeScreenActivity.class));
            finish();
        }
    }

    /**
     * Order decides the message: a SPECIALS source wins over auto-renewal, which wins over the
     * plain success text. has is checked before get, so get does not throw here in practice; the
     * catch only satisfies the checked exception.
     */
    private void showActivationDialogForSubscriptions(JSONObject jsonObject) {
        try {
            if (jsonObject.has("source") && "SPECIALS".equalsIgnoreCase(jsonObject.get("source").toString())) {
                showActivationSuccessDialog(this, getString(R.string.referral_code_not_used), getString(R.string.referral_error_already_has_lifetime), getString(R.string.proceed_btn), jsonObject);
            } else if (autoRenewing) {
                showActivationSuccessDialog(this, getString(R.string.referral_code_not_used), getString(R.string.referral_error_subscription), getString(R.string.proceed_btn), jsonObject);
            } else {
                showActivationSuccessDialog(this, getString(R.string.referral_success_title), getString(R.string.referral_success_desc_new_install), getString(R.string.proceed_btn), jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog can be cancelled, and cancelling it navigates nowhere; only its button moves on,
     * by passing result, which may be null, to deviceValidated.
     */
    private void showActivationSuccessDialog(Context mContext, String title, String desc, String btnName, JSONObject result) {
        if (SecureAndProtectOnBoardingActivity.this.isFinishing()) return;
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        AlertDialog alertDialog = builder.setView(R.layout.dialog_onboarding_completed).create();
        alertDialog.setCancelable(true);
        alertDialog.show();
        TextView onBoardingCompletePageTitle = alertDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView onBoardingCompletePageDesc = alertDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button goToHomeScreenButton = alertDialog.findViewById(R.id.button_proceed);
        Typeface typeFace_Rubik_Medium = ResourcesCompat.getFont(mContext, R.font.rubik_medium);
        Typeface typeFace_Rubik_Light = ResourcesCompat.getFont(mContext, R.font.rubik_light);
        onBoardingCompletePageTitle.setTypeface(typeFace_Rubik_Medium);
        onBoardingCompletePageDesc.setTypeface(typeFace_Rubik_Light);
        goToHomeScreenButton.setTypeface(typeFace_Rubik_Medium);
        goToHomeScreenButton.setText(btnName);
        onBoardingCompletePageTitle.setText(title);
        onBoardingCompletePageDesc.setText(desc);
        goToHomeScreenButton.setOnClickListener(v -> deviceValidated(mContext, result));
    }

    /**
     * Reuses the onboarding-complete layout and swaps its image for an info icon tinted with the
     * warm red color.
     */
    final void showErrorDialog(Context mContext, String title, String desc, String errorMessage, String errorCode) {
        if (SecureAndProtectOnBoardingActivity.this.isFinishing()) return;
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        AlertDialog alertDialog = builder.setView(R.layout.dialog_onboarding_completed).create();
        alertDialog.setCancelable(true);
        alertDialog.show();
        TextView onBoardingCompletePageTitle = alertDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView onBoardingCompletePageDesc = alertDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button tryAgainButton = alertDialog.findViewById(R.id.button_proceed);
        ImageView onBoardingDoneImage = alertDialog.findViewById(R.id.image_onBoardingDone);
        Typeface typeFace_Rubik_Medium = ResourcesCompat.getFont(mContext, R.font.rubik_medium);
        Typeface typeFace_Rubik_Light = ResourcesCompat.getFont(mContext, R.font.rubik_light);
        onBoardingCompletePageTitle.setTypeface(typeFace_Rubik_Medium);
        onBoardingCompletePageDesc.setTypeface(typeFace_Rubik_Light);
        tryAgainButton.setTypeface(typeFace_Rubik_Medium);
        Drawable drawable = getResources().getDrawable(
                R.drawable.ic_info_24px, null);
        drawable.setColorFilter(new PorterDuffColorFilter(
                mContext.getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN));
        onBoardingDoneImage.setImageDrawable(drawable);
        onBoardingCompletePageTitle.setText(title);
        // The code is appended only when both header values are non-empty, and the message itself
        // is never shown; for example a desc of "Server error." with code 42 becomes "Server
        // error. ErrorCode = 42".
        if (!TextUtils.isEmpty(errorMessage) && !TextUtils.isEmpty(errorCode)) {
            desc = desc + " ErrorCode = " + errorCode;
        }
        onBoardingCompletePageDesc.setText(desc);
        tryAgainButton.setText(getResources().getString(R.string.try_again));
        // Try-again always restarts at goToNextScreen, whatever step failed, so the flag checks
        // and billing run again.
        tryAgainButton.setOnClickListener(v -> {
            alertDialog.cancel();
            new Handler().post(() -> goToNextScreen(mContext));
        });
    }

    /**
     * Finishes onboarding from a server result. It stores subscription fields, then picks the
     * trial-ended, permission or home screen, using FIRST_LAUNCH, default true, to choose between
     * the last two.
     */
    private void deviceValidated(Context mContext, JSONObject jsonObject) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        try {
            // The referral id is removed before parsing, so it stays removed even if a later field
            // throws and no screen is opened.
            prefs.edit().remove("UniqueReferralID").apply();
            if (jsonObject != null) {
                // A zero end date is not stored, leaving any earlier value in place.
                if (jsonObject.has("psSubscriptionEndDate") && jsonObject.getLong("psSubscriptionEndDate") != 0) {
                    prefs.edit().putLong("SubscriptionEndDate", jsonObject.getLong("psSubscriptionEndDate")).apply();
                }
                if (jsonObject.has("psAutoRenewal") && !TextUtils.isEmpty(jsonObject.get("psAutoRenewal").toString())) {
                    // psAutoRenewal must be a boolean or a boolean string; anything else makes
                    // getBoolean throw, and the catch below leaves the user on this screen.
                    prefs.edit().putBoolean("AtuoRenewal", jsonObject.getBoolean("psAutoRenewal")).apply();
                }
                // With no saved end date, 0 is passed to the expiry check. Only this paid source
                // being expired leads to the trial-ended screen, with an extra flag set.
                if (jsonObject.has("source") && "PLAYSTORE_INDIA_PAID".equalsIgnoreCase(jsonObject.getString("source")) && RMHelper.isSubscriptionExpired(prefs.contains("SubscriptionEndDate") ? prefs.getLong("SubscriptionEndDate", 0) : 0)) {
                    Intent intent = new Intent(this, TrialEndedActivity.class);
                    intent.putExtra("GoToActivationSuccess", true);
                    startActivity(intent);
                    finish();
                } else if (jsonObject.has("source") && "RAZORPAY".equalsIgnoreCase(jsonObject.getString("source"))) {
                    // This source clears the trial flags so goToNextScreen will not treat the
                    // device as a trial device again; trialStatus and trialDays stay.
                    removeTrialPeriodConstants(mContext);
                    if (prefs.getBoolean("FIRST_LAUNCH", true)) {
                        // Unlike goToNextScreen, these intents do not clear the task.
                        startActivity(new Intent(this, RequestVpnPermissionOnBoardingActivity.class));
                        finish();
                    } else {
                        startActivity(new Intent(this, HomeScreenActivity.class));
                        finish();
                    }
                } else {
                    if (prefs.getBoolean("FIRST_LAUNCH", true)) {
                        startActivity(new Intent(this, RequestVpnPermissionOnBoardingActivity.class));
                        finish();
                    } else {
                        startActivity(new Intent(this, HomeScreenActivity.class));
                        finish();
                    }
                }
            } else {
                if (prefs.getBoolean("FIRST_LAUNCH", true)) {
                    startActivity(new Intent(this, RequestVpnPermissionOnBoardingActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(this, HomeScreenActivity.class));
                    finish();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes exactly the four keys goToNextScreen tests, so the next launch goes through the
     * billing and server check again.
     */
    private void removeTrialPeriodConstants(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.edit().remove("isTrialPeriodActivated").apply();
        prefs.edit().remove("isTrialPeriodExpired").apply();
        prefs.edit().remove("trialPeriodExpiredDate").apply();
        prefs.edit().remove("Device_is_not_valid").apply();
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy so any Volley error delivered afterwards skips its
        // dialog.
        running = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Same attribute request as initiateTrialPeriodAPI but with the device time zone; an empty
     * identifier returns with nothing shown, and success only updates stored parameters through
     * RMHelper, with no navigation.
     */
    private void getLatestAttributesFromBackend(Context mContext) {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            public void onPostExecute(String s) {
                super.onPostExecute(s);
                if (TextUtils.isEmpty(s)) {
                    return;
                }
                TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                String deviceSerialNumber = s;
                String versionName = "7.0.2";
                String deviceTimeZone = TimeZone.getDefault().getID();
                String packagename = "com.quavitec.privacy.redmorph.gcf";

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://accounts.vendor.example/prod_api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                ActivationPortalInterface activationPortalInterface = retrofit.create(ActivationPortalInterface.class);

                Call<TrafficControllerAttributes> call = activationPortalInterface.getTrafficControllerAttributeForType(packagename, deviceSerialNumber, versionName, trackerLibrary.subscription.rmSettingVersion, deviceTimeZone);

                call.enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {
                        TrafficControllerAttributes attributeAPIResponse = response.body();
                        // A null body shows a long toast and stops before the parameters are
                        // written.
                        if (attributeAPIResponse == null) {
                            CharSequence errorMessage = "ErrCode 1000000550: Failed to retrieve tracker update parameters from server. Please contact Acmeshield.";
                            Toast toast = Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }
                        RMHelper.setDeviceActivationParameters(SecureAndProtectOnBoardingActivity.this, attributeAPIResponse, prefs);
                    }

                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

            }
        }.execute();


    }



}
