/*
 * Runs the settings screen for a freemium device. It shows subscription status, plan, expiry and
 * trial days left, lets the user redeem an activation code, and updates tracker and profile
 * definitions by hand or on a weekly alarm. onCreate binds the views and calls loadUIComponents,
 * which asks the backend for device attributes, wires the switch and buttons, and reads Google
 * Play subscription data through IAB. Most results are written to SharedPreferences, and
 * onSharedPreferenceChanged turns later writes into view changes. MySettingsHandler runs queued UI
 * refreshes, and EventBus brings in download and profile-service messages, both active only
 * between onStart and onStop.
 */
package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eyalbira.loadingdots.LoadingDots;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.ActivationOrderSubscriptionTypes;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.ActivationSource;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileVersionMeta;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.billing.IAB;
import com.quavitec.privacy.constants.DefinitionUpdateCategories;
import com.quavitec.privacy.events.AppProfileServiceToMySettingsEvent;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.receivers.RemoteTrackerDefinitionReceiver;
import com.quavitec.privacy.services.AppProfileJobIntentService;
import com.quavitec.privacy.services.RemoteProfileDefinitionService;
import com.quavitec.privacy.services.RemoteTrackerDefinitionService;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blocker.Util;
import com.quavitec.privacy.validators.TextValidator;

import java.io.File;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements the preference listener so that changes to stored device state repaint the
 * subscription and trial views. Callbacks arrive only while the activity is registered, which
 * happens in onStart and ends in onStop.
 */
public class FreemiumMySettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = FreemiumMySettingsActivity.class.getName();
    /**
     * Message codes for MySettingsHandler. onStart queues the profile-metadata and trial codes,
     * and onDestroy removes all three if they are still pending.
     */
    public static final int UPDATE_PROFILE_METADATA_ON_SCREEN = 1609;
    public static final int CHECK_LATEST_PROFILE = 1608;
    public static final int UPDATE_TRIAL_PERIOD_UI = 2039;

    public TextView mProfileLastUpdatedDate;

    public TextView mTextDaysLeft;
    public TextView mTrialDaysLeftValue;
    public Button mBuyFullVersion;
    public TextView text_trial_version_expiry;
    public LinearLayout mTrialPeriodLayout;

    /**
     * Created on the main looper in onCreate. onStart and onDestroy dereference it without a null
     * check, so it must exist before either one runs.
     */
    public volatile MySettingsHandler mySettingsHandler;
    public TextView textExpiryDateValue;
    public TextView textExpiryLabel;
    public TextView textStatusLabel;
    public TextView textStatusValue;
    public TextView textPlanLabel;
    public TextView textPlanValue;
    public TextView textManageSubscriptions;

    public LoadingDots mActivationCodeLoadingDots;
    public TextView mErrorMessageView;
    public EditText mActivationCodeText;
    public CoordinatorLayout mCoordinatorLayout;

    /**
     * Shared, mutable calendar used only by fetchPayloadInfoAndUpdateServer. That method resets it
     * with setTimeInMillis before adding a month or a year, so repeated calls do not pile up the
     * additions.
     */
    public Calendar calendar = Calendar.getInstance();
    /**
     * Renewal and expiry dates are shown as day, abbreviated month and four-digit year in the
     * device's default locale.
     */
    public DateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy", Locale.getDefault());
    /**
     * Cached copies of SubscriptionType and ValidatedSource. Only onSharedPreferenceChanged fills
     * them, so they stay null until one of those keys changes or a branch there reads the value
     * back from preferences.
     */
    public String subscriptionType;
    public String validatedSource;

    public Button btnRedeemCode;
    public LinearLayout linearLayoutManageSubscriptions;
    public TextView textRenewLabel;
    public TextView textRenewDateValue;
    public Button btnSelectPlan;
    public Button btnManageSubscription;

    /**
     * Submits an activation code. The device identifier is read on a background thread, and the
     * Volley request is then built on the main thread. SUCCESS clears trial state and closes the
     * dialog. FAILED shows a message that depends on the number of invalid attempts. A Volley
     * error opens showErrorDialog, which offers a retry.
     */
    @SuppressLint("StaticFieldLeak")
    private void validateActivationCode(final Context mContext, final String activationCode, final AlertDialog mOnBoardingDialog) {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                final String deviceUniqueId = RMHelper.getUniqueIdentifier(mContext);
                return deviceUniqueId;
            }

            @Override
            public void onPostExecute(final String uniqueSerialNumber) {
                // An empty identifier ends the flow here with no message. The unknown-serial
                // dialog below is therefore reached only when the identifier is the literal value
                // unknown, in any letter case.
                if(TextUtils.isEmpty(uniqueSerialNumber)) return;
                TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                if (TextUtils.isEmpty(uniqueSerialNumber) || StringUtils.equalsIgnoreCase(uniqueSerialNumber, "unknown")) {
                    if(isFinishing()) return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(FreemiumMySettingsActivity.this);
                    builder.setTitle(getString(R.string.error_title_for_unknown_serial));
                    builder.setMessage(getString(R.string.error_desc_for_unknown_serial));
                    builder.setPositiveButton("OKAY", (dialogInterface, i) -> dialogInterface.dismiss());
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    // Resources.getColor(int, Theme) exists only from API 23, so older devices use
                    // the deprecated one-argument overload.
                    int api= Build.VERSION.SDK_INT;
                    if(api < 23) {
                        okButton.setTextColor(mContext.getResources().getColor(R.color.color_redmorph_red_primary_warm));
                    }
                    else{
                        okButton.setTextColor(mContext.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                    }
                } else {
                    // The date is sent as dd/MM/yyyy from the device clock, with the default time
                    // zone id sent alongside it so the server can interpret it.
                    SimpleDateFormat todaysFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    final String todaysDate = todaysFormat.format(new Date());
                    RequestQueue rQueue = BackgroundHelper.newRequestQueue(mContext);
                    Map<String, String> params = new HashMap<>();
                    params.put("activationCode", activationCode.trim());
                    params.put("today", todaysDate.trim());
                    params.put("deviceDetails", RMHelper.getDeviceDetails());
                    params.put("serialNumber", uniqueSerialNumber);
                    params.put("timeZoneId", TimeZone.getDefault().getID());
                    params.put("appVersionName", "7.0.2");
                    params.put("forPackageName", "com.quavitec.privacy.redmorph.gcf");
                    // trackerLibrary and its subscription must be non-null here, because the
                    // current setting version is reported with every activation request.
                    params.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);
                    JSONObject rParams = new JSONObject(params);
                    // Volley delivers both the response listener and the error listener on the
                    // main thread, so they can change views directly.
                    Request<JSONObject> request = new JsonObjectRequest(com.android.volley.Request.Method.POST, "https://accounts.acmesoft.example/prod_api/activateFreemiumDevice/activate", rParams, response -> {
                        try {
                            // Only a response that carries meta is handled. If meta or result is
                            // missing, JSONException is thrown, it is logged below, and the
                            // loading dots are left as they were.
                            if (response != null && response.get("meta") != null) {
                                mLoadingDots.setVisibility(View.GONE);
                                JSONObject meta = (JSONObject) response.get("meta");
                                String result = meta.get("result").toString();
                                // A result other than FAILED or SUCCESS changes nothing except
                                // hiding mLoadingDots.
                                if ("FAILED".equalsIgnoreCase(result)) {
                                    int invalidAttemptCount = 0;
                                    // INVALID_ATTEMPT_COUNT is optional. Without it the count
                                    // stays 0 and the generic error text is shown.
                                    if (meta.has("INVALID_ATTEMPT_COUNT")) {
                                        invalidAttemptCount = Integer.valueOf(meta.get("INVALID_ATTEMPT_COUNT").toString());
                                    }
                                    if (mActivationCodeLoadingDots != null) {
                                        mActivationCodeLoadingDots.setVisibility(View.GONE);
                                    }
                                    if (mErrorMessageView != null) {
                                        mErrorMessageView.setVisibility(View.VISIBLE);
                                        // With 10 or more attempts the blocked message is shown
                                        // with a mail link. With 8 or 9 the remaining tries are
                                        // shown, for example 10 - 8 = 2. With 7 or fewer the
                                        // generic text is shown.
                                        if (invalidAttemptCount >= 10) {
                                            final String deviceBlockedMsg = getString(R.string.activation_attempts_exceeded);
                                            SpannableString deviceBlockedSpannable = new SpannableString(deviceBlockedMsg);
                                            // The clickable and bold span runs from the first
                                            // occurrence of the support address to the end of the
                                            // message. The string resource must therefore contain
                                            // that address, and only text after it shares the
                                            // link.
                                            final int startIndexOfEmail = deviceBlockedMsg.indexOf("support@acmesoft.example");
                                            final int endIndexOfEmail = deviceBlockedMsg.length();
                                            deviceBlockedSpannable.setSpan(new ClickableSpan() {
                                                @Override
                                                public void onClick(@NonNull View view) {
                                                    RMHelper.sendSupportEmail(FreemiumMySettingsActivity.this, getString(R.string.mail_subject_text_device_blocked));
                                                }
                                            }, startIndexOfEmail, endIndexOfEmail, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                            deviceBlockedSpannable.setSpan(new StyleSpan(Typeface.BOLD), startIndexOfEmail, endIndexOfEmail, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                            mErrorMessageView.setText(deviceBlockedSpannable);
                                            // Without LinkMovementMethod the ClickableSpan would
                                            // look bold but would not react to taps.
                                            mErrorMessageView.setMovementMethod(LinkMovementMethod.getInstance());
                                        } else if (invalidAttemptCount > 7) {
                                            mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_less_attempts, 10 - invalidAttemptCount));
                                        } else {
                                            mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_desc));
                                        }
                                    }
                                } else if ("SUCCESS".equalsIgnoreCase(result)) {
                                    mLoadingDots.setVisibility(View.GONE);
                                    // Removing each trial key fires onSharedPreferenceChanged. The
                                    // isTrialPeriodActivated branch then finds no active or
                                    // expired trial and hides the trial panel.
                                    removeTrialPeriodState(prefs);
                                    Snackbar.make(mCoordinatorLayout, getResources().getString(R.string.activation_code_applied), Snackbar.LENGTH_SHORT).show();
                                    btnRedeemCode.setVisibility(View.GONE);
                                    // The dialog argument is null when this call came from the
                                    // retry button in showErrorDialog. In that case a success
                                    // leaves the activation dialog open.
                                    if (mOnBoardingDialog != null) {
                                        mOnBoardingDialog.dismiss();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, error -> {
                        // No error dialog is built once the activity is finishing, because showing
                        // one then would only leak a window.
                        if (isFinishing()) return;
                        String errorMessage = null;
                        String errorCode = null;
                        NetworkResponse networkResponse = error.networkResponse;
                        // The errorMessage and errorCode headers sent by the server are passed on
                        // only in the ServerError case below.
                        if (networkResponse != null && networkResponse.headers != null) {
                            Map<String, String> headers = networkResponse.headers;
                            errorMessage = headers.get("errorMessage");
                            errorCode = headers.get("errorCode");
                        }
                        // In Volley, NoConnectionError is a subclass of NetworkError, so it has to
                        // be tested before NetworkError. Other VolleyError types, such as a parse
                        // error, match no branch and show nothing.
                        if (error instanceof TimeoutError) {
                            showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.error_title_timeout), getString(R.string.error_desc_timeout), null, null);
                        } else if (error instanceof NoConnectionError) {
                            showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.error_title_no_connection), getString(R.string.error_desc_no_connection), null, null);
                        } else if (error instanceof AuthFailureError) {
                            showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.error_title_auth_error), getString(R.string.error_desc_auth_error), null, null);
                        } else if (error instanceof ServerError) {
                            showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.error_title_server_error), getString(R.string.error_desc_server_error), errorMessage, errorCode);
                        } else if (error instanceof NetworkError) {
                            showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.error_title_network_error), getString(R.string.error_desc_network_error), null, null);
                        }
                    }) {
                        @Override
                        public String getBodyContentType() {
                            return "application/json";
                        }
                    };
                    // Allows up to two retries after the first attempt, with a 60-second initial
                    // timeout. The error listener runs only after the last attempt fails.
                    request.setRetryPolicy(new DefaultRetryPolicy(60000, 2, 1f));
                    rQueue.add(request);
                }
            }
        }.execute();
    }

    /**
     * Shows an error inside the onboarding-completed layout, with a red-tinted info icon and a Try
     * again button. The button closes the dialog and resubmits whatever mActivationCodeText holds.
     * The method does nothing while finishing or before any activation dialog has bound
     * mActivationCodeText, because the retry needs that field.
     */
    private void showErrorDialog(final Context context, String title, String description, String errorMessage, String errorCode) {
        if(isFinishing() || mActivationCodeText == null) return;
        final AlertDialog onBoardingCompleteDialog = new MaterialAlertDialogBuilder(this).setView(R.layout.dialog_onboarding_completed).create();
        onBoardingCompleteDialog.setCancelable(true);
        onBoardingCompleteDialog.show();
        TextView onBoardingCompletePageTitle = onBoardingCompleteDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView onBoardingCompleteDesc = onBoardingCompleteDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button proceedToWorldOfFacts = onBoardingCompleteDialog.findViewById(R.id.button_proceed);
        ImageView onBoardingCompleteDoneImage = onBoardingCompleteDialog.findViewById(R.id.image_onBoardingDone);
        Typeface typeface = ResourcesCompat.getFont(context, R.font.rubik_medium);
        Typeface typeface1 = ResourcesCompat.getFont(context, R.font.rubik_light);
        onBoardingCompletePageTitle.setTypeface(typeface);
        onBoardingCompleteDesc.setTypeface(typeface1);
        proceedToWorldOfFacts.setTypeface(typeface);

        int api = Build.VERSION.SDK_INT;
        // Below API 21 the deprecated getDrawable and getColor overloads are used. SRC_IN tinting
        // colours only the icon's opaque pixels.
        if (api < 21) {
            Drawable exclaim = getResources().getDrawable(R.drawable.ic_info_24px);
            exclaim.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.color_redmorph_red_primary_warm), PorterDuff.Mode.SRC_IN));
            onBoardingCompleteDoneImage.setImageDrawable(exclaim);

        } else {
            Drawable exclaim = getResources().getDrawable(R.drawable.ic_info_24px, null);
            exclaim.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN));
            onBoardingCompleteDoneImage.setImageDrawable(exclaim);

        }
        onBoardingCompletePageTitle.setText(title);
        // The code is appended only when both the code and the message headers are non-empty, and
        // the message text itself is never shown. For example, description D with code C gives "D
        // ErrorCode = C".
        String desc = TextUtils.isEmpty(errorCode) || TextUtils.isEmpty(errorMessage) ? description : description + " ErrorCode = " + errorCode;
        onBoardingCompleteDesc.setText(desc);
        proceedToWorldOfFacts.setText(getResources().getString(R.string.try_again));
        proceedToWorldOfFacts.setOnClickListener(view -> {
            onBoardingCompleteDialog.dismiss();
            // Posting through a Handler runs the retry after the dismiss has been processed. A
            // null dialog means a later success cannot close the activation dialog from this path.
            new Handler().post(() -> validateActivationCode(context, mActivationCodeText.getText().toString(), null));
        });


    }

    /**
     * Opens the redeem dialog and points the activation-code fields at its views. Each opening
     * replaces the previous references, and validateActivationCode and showErrorDialog then use
     * the new ones.
     */
    private void showActivationCodeDialog() {
        if(isFinishing()) return;
        final AlertDialog mOnBoardingDialog = new MaterialAlertDialogBuilder(this)
                .setView(R.layout.dialog_activate_activation_code)
                .create();
        mOnBoardingDialog.setCancelable(true);
        mOnBoardingDialog.show();

        TextView text_enterActivationCodeText = mOnBoardingDialog.findViewById(R.id.text_enterActivationCodeText);
        mActivationCodeText = mOnBoardingDialog.findViewById(R.id.editText_activationCode);
        Button mProceedButton = mOnBoardingDialog.findViewById(R.id.button_proceed);
        mActivationCodeLoadingDots = mOnBoardingDialog.findViewById(R.id.loadingDots_activateCode);
        mErrorMessageView = mOnBoardingDialog.findViewById(R.id.textView_errorMsg);
        mErrorMessageView.setVisibility(View.GONE);

        Typeface typefaces = ResourcesCompat.getFont(FreemiumMySettingsActivity.this, R.font.rubik_medium);
        text_enterActivationCodeText.setTypeface(typefaces);
        mProceedButton.setTypeface(typefaces);
        // Proceed starts disabled and half transparent until the text validator accepts the input.
        mProceedButton.setAlpha(0.5f);
        mProceedButton.setEnabled(false);
        mActivationCodeText.addTextChangedListener(new TextValidator(mActivationCodeText) {
            @Override
            public void validate(TextView textView, String text) {
                // Typing anything hides an error shown by an earlier failed attempt.
                if (!TextUtils.isEmpty(text) && mErrorMessageView.getVisibility() == View.VISIBLE) {
                    mErrorMessageView.setVisibility(View.GONE);
                }
                // A code can be submitted only when its length is 9 to 15 characters inclusive.
                // For example, 8 characters keep the button disabled and 12 enable it.
                if (!TextUtils.isEmpty(text) && text.length() >= 9 && text.length() <= 15) {
                    mProceedButton.setAlpha(1.0f);
                    mProceedButton.setEnabled(true);
                } else {
                    mProceedButton.setAlpha(0.5f);
                    mProceedButton.setEnabled(false);
                }
            }
        });

        // Proceed disables itself to block double submits. It is enabled again only when the
        // validator runs after a later edit of the code.
        mProceedButton.setOnClickListener(view -> {
            mActivationCodeLoadingDots.setVisibility(View.VISIBLE);
            mProceedButton.setEnabled(false);
            mProceedButton.setAlpha(0.5f);
            mActivationCodeText.clearFocus();
            RedmorphUtils.hideKeyboard(FreemiumMySettingsActivity.this);
            // Without connectivity the request is skipped and the error dialog is shown instead,
            // and its Try again button repeats the check.
            if (RMHelper.isInternetConnected(FreemiumMySettingsActivity.this)) {
                new Handler().post(() -> validateActivationCode(FreemiumMySettingsActivity.this, mActivationCodeText.getText().toString(), mOnBoardingDialog));
            } else {
                showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.no_internet_title), getString(R.string.no_internet_desc), null, null);
            }
            // Whatever the connectivity, the page-level loading dots appear and a backend
            // attribute refresh starts half a second later. Only a response with a body hides the
            // dots again.
            mLoadingDots.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> {
                getLatestAttributesFromBackend(FreemiumMySettingsActivity.this);
            },500);


        });
    }

    /**
     * Back always opens HomeScreenActivity before the default behaviour finishes this screen. The
     * toolbar's up arrow also routes here.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, HomeScreenActivity.class));
        super.onBackPressed();
    }

    /**
     * Each key is removed with its own apply. The stored end state equals one batched edit, but
     * each removal reaches the preference listener as a separate callback.
     */
    private void removeTrialPeriodState(SharedPreferences prefs) {
        prefs.edit().remove("trialStatus").apply();
        prefs.edit().remove("trialDaysUsed").apply();
        prefs.edit().remove("trialEndDate").apply();
        prefs.edit().remove("isTrialPeriodActivated").apply();
        prefs.edit().remove("isTrialPeriodExpired").apply();
        prefs.edit().remove("trialDays").apply();
        prefs.edit().remove("trialPeriodExpiredDate").apply();
        prefs.edit().remove("Device_is_not_valid").apply();
    }

    public ImageView mRefreshTrackerDefinition;
    public TextView mTrackerDefinitionLastUpdatedDate;
    public SwitchCompat switchTrackerDefUpdate;
    public TextView mCurrentTrackerVersion;
    public ImageView mRefreshProfileDefinition;
    public TextView mCurrentProfileVersion;
    /**
     * Mirror of RemoteTrackerUpdatePreference. loadUIComponents reads it,
     * onSharedPreferenceChanged keeps it current, and initialiseSwitchControls uses it to set the
     * switch.
     */
    public boolean trackerDefAutoUpdate;

    /**
     * Sets up the subscription and definition-update sections, and dereferences views at once, so
     * it must run after onCreate binds them. trackerDefAutoUpdate is read before
     * initialiseSwitchControls uses it. The switch listener is attached only after the switch has
     * its initial state, so setting up the screen does not schedule or cancel alarms.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadUIComponents(final Context mContext) {
        getLatestAttributesFromBackend(mContext);
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        trackerDefAutoUpdate = sPrefs.getBoolean("RemoteTrackerUpdatePreference", false);
        initialiseSwitchControls(FreemiumMySettingsActivity.this);
        // The renew, expiry and redeem views start hidden. Later backend, IAB and preference
        // callbacks decide whether they reappear.
        textRenewLabel.setVisibility(View.GONE);
        textRenewDateValue.setVisibility(View.GONE);
        textExpiryLabel.setVisibility(View.GONE);
        textExpiryDateValue.setVisibility(View.GONE);
        btnRedeemCode.setVisibility(View.GONE);

        // Switching off cancels the weekly alarm. Switching on asks the backend first, and
        // periodicTrackerDefinitionUpdate sets the alarm only when a newer version exists.
        switchTrackerDefUpdate.setOnCheckedChangeListener((view, checked) -> {
            if (!checked) {
                cancelAlarm(mContext);
                sPrefs.edit().putBoolean("RemoteTrackerUpdatePreference", false).apply();
            } else {
                scheduleTrackerDefinitionUpdate(mContext, DefinitionUpdateCategories.SCHEDULE_FOR_LATER);
                sPrefs.edit().putBoolean("RemoteTrackerUpdatePreference", true).apply();
            }
            setDefaultColorsForSwitch();
            setLastUpdatedTime(sPrefs);
            getLatestAttributesFromBackend(mContext);
        });

        // Read the Play Store subscription only when no trial is running and no other activation source applies
        if ((sPrefs.contains("isTrialPeriodActivated") && sPrefs.getBoolean("isTrialPeriodActivated", true))
                || TrialStatus.EXPIRED.toString().equalsIgnoreCase(sPrefs.getString("trialStatus", ""))
                || "ACTIVATION_PORTAL".equalsIgnoreCase(sPrefs.getString("ValidatedSource", ""))
                || "SPECIALS".equalsIgnoreCase(sPrefs.getString("ValidatedSource", ""))
                || "PAYU_MONEY".equalsIgnoreCase(sPrefs.getString("ValidatedSource", ""))
                || "PAYU_MONEY".equalsIgnoreCase(sPrefs.getString("RAZORPAY", "")))
        {
            // do nothing
        }
        else {
            // Reached only when no trial is marked active, the trial status is not expired, and
            // ValidatedSource is none of the three listed sources. Because of the contains check,
            // the default of true never applies, so a missing isTrialPeriodActivated key counts as
            // no trial.
            fetchPayloadInfoAndUpdateServer();
        }

        // Fills the version and last-updated text before any refresh is possible, so the section
        // is not blank on first draw.
        setCurrentTrackerDetails(sPrefs);

        // Tracker definition update
        mRefreshTrackerDefinition.setOnClickListener(view -> {
            // When DISABLE_TRACKER_DEFINITION is set, no request is made: the button is greyed for
            // 20 seconds and a latest-version toast appears after half a second. Otherwise the
            // button stays disabled until a RUN_IT_NOW response branch or the download-success
            // event re-enables it.
            if (com.quavitec.privacy.utils.blocker.Util.isConnected(mContext)) {
                if (sPrefs.getBoolean("DISABLE_TRACKER_DEFINITION", false)) {
                    mRefreshTrackerDefinition.setClickable(false);
                    mRefreshTrackerDefinition.setAlpha(0.5f);
                    new Handler().postDelayed(() -> Toast.makeText(mContext, mContext.getString(R.string.using_latest_tracker_definition), Toast.LENGTH_LONG).show(), 500);
                    new Handler().postDelayed(() -> {
                        mRefreshTrackerDefinition.setClickable(true);
                        mRefreshTrackerDefinition.setAlpha(1.0f);
                    }, 20000);
                } else {
                    mRefreshTrackerDefinition.setClickable(false);
                    mRefreshTrackerDefinition.setAlpha(0.5f);
                    scheduleTrackerDefinitionUpdate(mContext, DefinitionUpdateCategories.RUN_IT_NOW);
                }

            } else {
                Snackbar.make(mCoordinatorLayout, mContext.getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG).show();
            }

        });

        mRefreshProfileDefinition.setOnClickListener(view -> {
            if (com.quavitec.privacy.utils.blocker.Util.isConnected(mContext)) {
                // The profile button is disabled for a fixed 32 seconds, whatever the request's
                // outcome.
                mRefreshProfileDefinition.setClickable(false);
                mRefreshProfileDefinition.setAlpha(0.5f);
                new Handler().postDelayed(() -> {
                    mRefreshProfileDefinition.setClickable(true);
                    mRefreshProfileDefinition.setAlpha(1.0f);
                }, 32000);
                scheduleProfileDefinitionUpdate(mContext);
            } else {
                Snackbar.make(mCoordinatorLayout, mContext.getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG).show();
            }

        });
        // Both values are read once here. The manage-subscription click uses these captured copies
        // and ignores later preference changes.
        String subscriptionTypes = sPrefs.getString("SubscriptionType", "");
        String validatedSource = sPrefs.getString("ValidatedSource", "");
        // The manage link is wired only for non-lifetime Play Store activations. MONTHLY and
        // YEARLY open the store's subscription page for their product, and any other type makes
        // the click do nothing.
        if (!ActivationOrderSubscriptionTypes.DEVICE_LIFETIME.getSubscriptionTitle().equals(subscriptionTypes) && ActivationSource.isPlayStore(validatedSource)) {
            btnManageSubscription.setOnClickListener(view -> {
                if (ActivationOrderSubscriptionTypes.MONTHLY.getSubscriptionTitle().equals(subscriptionTypes)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/account/subscriptions?sku=" + "com.quavitec.intelligent.privacy.firewall.subs.monthly.may19"
                                    + "&package=" + "com.quavitec.privacy.redmorph.gcf")));
                } else if (ActivationOrderSubscriptionTypes.YEARLY.getSubscriptionTitle().equals(subscriptionTypes)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/account/subscriptions?sku=" + "com.quavitec.intelligent.privacy.firewall.subs.yearly.may19"
                                    + "&package=" + "com.quavitec.privacy.redmorph.gcf")));
                }

            });
        }
        else{
            textManageSubscriptions.setVisibility(View.GONE);
            linearLayoutManageSubscriptions.setVisibility(View.GONE);
        }
        // Each tap opens a fresh redeem dialog, which rebinds the shared activation-code fields.
        btnRedeemCode.setOnClickListener(view -> showActivationCodeDialog());

        // Starts after the Play Store read above. Each method binds its own IAB connection, and
        // their callbacks may run in either order.
        fetchSubscriptionDetails(this);
    }

    /**
     * Scans active Play subscriptions. The first payload that has expiryTimeMillis and a
     * cancelReason from 0 to 3 decides the device state. A past expiry moves the device to the
     * FREEMIUM phase and clears its activation keys. Otherwise the CANCELED phase is recorded.
     * Payloads missing either field, or with another cancelReason, are skipped, and if none
     * qualifies nothing changes.
     */
    private void fetchSubscriptionDetails(Context context) {
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        new IAB(iab -> {
            try {
                ArrayList<String> subscriptionDetails = iab.getActiveSubscriptionDetails();
                if (subscriptionDetails != null && subscriptionDetails.size() > 0) {
                    int activeSubscriptionSize = subscriptionDetails.size();
                    for (int ix = 0; ix < activeSubscriptionSize; ix++) {
                        // Each entry is a JSON string. Malformed JSON leaves the loop through the
                        // catch below, so later entries are not examined.
                        JSONObject payload = new JSONObject(subscriptionDetails.get(ix));

                        if (payload.has("cancelReason") && payload.has("expiryTimeMillis")) {
                            int cr = payload.getInt("cancelReason");

                            if (cr >= 0 && cr <= 3) {
                                long expiryTimeInMillis = payload.getLong("expiryTimeMillis");
                                Date expiryDate = new Date(expiryTimeInMillis);
                                Date currentDate = new Date();
                                // The expiry is compared with the device clock. An expiry equal to
                                // the current millisecond is not before it, so it counts as not
                                // expired.
                                boolean isSubscriptionExpired = expiryDate.before(currentDate);

                                if (isSubscriptionExpired) {
                                    new Handler().post(() -> {
                                        RMHelper.updatePayloadInfoToDatabase(context);
                                    });

                                    // Removing and then putting devicePhase in separate applies
                                    // fires the preference listener twice. The first call sees an
                                    // empty value and hides the status row. The second sees
                                    // FREEMIUM, shows the row and brings back the plan and redeem
                                    // buttons.
                                    sPrefs.edit().remove("devicePhase").apply();
                                    sPrefs.edit().putString("devicePhase", DevicePhase.FREEMIUM.getKey()).apply();

                                    sPrefs.edit().remove("ValidatedSource").apply();
                                    sPrefs.edit().remove("SubscriptionType").apply();
                                    sPrefs.edit().remove("Device_is_not_valid").apply();
                                    // Device_is_not_valid ends up true here and false in the
                                    // branch below. The remove before each put leaves no lasting
                                    // trace.
                                    sPrefs.edit().putBoolean("Device_is_not_valid", true).apply();

                                    sPrefs.edit().remove("TextSubscriptionEndDate").apply();
                                    sPrefs.edit().remove("SubscriptionEndDate").apply();

                                    btnSelectPlan.setVisibility(View.VISIBLE);
                                    btnRedeemCode.setVisibility(View.VISIBLE);
                                    textPlanValue.setText(null);
                                }
                                // Exactly one of the two branches runs, because
                                // isSubscriptionExpired is fixed above.
                                if(!isSubscriptionExpired) {
                                    new Handler().post(() -> {
                                        RMHelper.updatePayloadInfoToDatabase(context);
                                    });
                                    sPrefs.edit().remove("devicePhase").apply();
                                    sPrefs.edit().putString("devicePhase", DevicePhase.CANCELED.getKey()).apply();
                                    sPrefs.edit().remove("Device_is_not_valid").apply();
                                    sPrefs.edit().putBoolean("Device_is_not_valid", false).apply();
                                    btnSelectPlan.setVisibility(View.GONE);
                                    btnRedeemCode.setVisibility(View.GONE);
                                }
                                // Only the first qualifying payload is applied; any later ones are
                                // ignored.
                                break;
                            }
                        }
                    }

                }
            } catch (IllegalArgumentException | JSONException | RemoteException e) {
                e.printStackTrace();
            }
        }, context).bind();
    }

    /**
     * Reads only the first active subscription and fills either the renew date or the expiry date.
     * The date is purchaseTime plus one month when the product id contains monthly, and plus one
     * year otherwise.
     */
    private void fetchPayloadInfoAndUpdateServer() {
        new IAB(iab -> {
            try {
                ArrayList<String> subscriptionDetails = iab.getActiveSubscriptionDetails();
                if (subscriptionDetails != null && subscriptionDetails.size() > 0) {
                    JSONObject payload = new JSONObject(subscriptionDetails.get(0));
                    // psAutoRenewal, purchaseTime and productId are all required. A missing one
                    // throws JSONException, and both dates stay blank.
                    String autoRenewSubscription = Boolean.toString(payload.getBoolean("psAutoRenewal"));
                    long milliSeconds = payload.getLong("purchaseTime");
                    String productId = payload.getString("productId");

                    // The shared calendar is reset first, so repeated calls do not pile up
                    // additions. A monthly purchase shows the date one calendar month after
                    // purchaseTime. Calendar clamps a day that the target month lacks to that
                    // month's last day.
                    calendar.setTimeInMillis(milliSeconds);
                    if (autoRenewSubscription.equalsIgnoreCase("true")) {

                        // Auto-renewing plans fill textRenewDateValue and hide redeem. The renew
                        // label and date keep the visibility that loadUIComponents gave them.
                        if (productId.contains("monthly")) {
                            textStatusValue.setVisibility(View.VISIBLE);
                            btnRedeemCode.setVisibility(View.GONE);
                            calendar.add(Calendar.MONTH, 1);
                            textRenewDateValue.setText(formatter.format(calendar.getTime()));
                        } else {
                            btnRedeemCode.setVisibility(View.GONE);
                            calendar.add(Calendar.YEAR, 1);
                            textRenewDateValue.setText(formatter.format(calendar.getTime()));
                        }
                    } else {
                        // Non-renewing plans show the expiry label and fill the date. The
                        // visibility of textExpiryDateValue is left to the backend and preference
                        // callbacks.
                        textExpiryLabel.setVisibility(View.VISIBLE);
                        if (productId.contains("monthly")) {
                            calendar.add(Calendar.MONTH, 1);
                            textExpiryDateValue.setText(formatter.format(calendar.getTime()));
                        } else {
                            calendar.add(Calendar.YEAR, 1);
                            textExpiryDateValue.setText(formatter.format(calendar.getTime()));
                        }

                    }
                }
            } catch (IllegalArgumentException | JSONException | RemoteException e) {
                e.printStackTrace();
            }
        }, FreemiumMySettingsActivity.this).bind();
    }

    /**
     * An empty stored version counts as missing. getString's default covers only an absent key, so
     * the explicit check is what makes a stored empty value also show 2.0.4.
     */
    private void setCurrentTrackerDetails(SharedPreferences sPrefs) {
        if (TextUtils.isEmpty(sPrefs.getString("TrackerDefinitionVersion", ""))) {
            mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, "2.0.4"));
        } else {
            mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, sPrefs.getString("TrackerDefinitionVersion", "2.0.4")));
        }
        setLastUpdatedTime(sPrefs);
    }

    /**
     * The thumb tint is fixed. The track tint follows the current checked state, so this must be
     * called again after every change of that state.
     */
    private void setDefaultColorsForSwitch() {
        switchTrackerDefUpdate.setThumbTintList(getResources().getColorStateList(R.color.thumbcolorsfor_my_settings,null));
        switchTrackerDefUpdate.setTrackTintList(switchTrackerDefUpdate.isChecked() ?
                getResources().getColorStateList(R.color.color_redmorph_red_primary_warm,null) :
                getResources().getColorStateList(R.color.live_view_text_warm_grey,null));
    }

    /**
     * When no update time has been stored, the previous text stays in place.
     */
    private void setLastUpdatedTime(SharedPreferences sPrefs) {
        String lastUpdateDate = sPrefs.getString("RemoteTrackerLastUpdateDate", "");
        if (!TextUtils.isEmpty(lastUpdateDate)) {
            mTrackerDefinitionLastUpdatedDate.setText(getString(R.string.last_updated_on, lastUpdateDate));
        }
    }

    /**
     * Sets the switch from trackerDefAutoUpdate. When auto-update is on but checkForAlarm finds no
     * alarm PendingIntent, it schedules one. Clearing the listener first keeps setChecked from
     * running the toggle handler, which would write the preference and schedule or cancel the
     * alarm again.
     */
    private void initialiseSwitchControls(Context context) {
        switchTrackerDefUpdate.setOnCheckedChangeListener(null);
        if (trackerDefAutoUpdate) {
            switchTrackerDefUpdate.setChecked(true);
            boolean isAlarmExists = checkForAlarm(context);
            if (!isAlarmExists) {
                scheduleTrackerDefinitionUpdate(context, DefinitionUpdateCategories.SCHEDULE_FOR_LATER);
            }
        } else {
            switchTrackerDefUpdate.setChecked(false);
        }
        setDefaultColorsForSwitch();
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null result means
     * a matching alarm intent exists. Matching uses the receiver, action and request code 67946
     * but ignores extras, so the trackerUrl extra added when scheduling makes no difference.
     */
    private boolean checkForAlarm(Context context) {
        Intent alarmIntent = new Intent(context, RemoteTrackerDefinitionReceiver.class);
        alarmIntent.setAction("com.quavitec.privacy.DOWNLOAD_TRACKER_DEFINITION");
        boolean alarmRunning = (PendingIntent.getBroadcast(context, 67946, alarmIntent, PendingIntent.FLAG_NO_CREATE) != null);
        return alarmRunning;
    }

    /**
     * Uses the same receiver, action and request code as checkForAlarm and
     * periodicTrackerDefinitionUpdate, so the cancel hits that alarm. FLAG_UPDATE_CURRENT creates
     * the PendingIntent if it is missing. It is then cancelled as well; if it stayed alive,
     * checkForAlarm would report an alarm that no longer fires.
     */
    private void cancelAlarm(Context context) {
        Intent alarmIntent = new Intent(context, RemoteTrackerDefinitionReceiver.class);
        alarmIntent.setAction("com.quavitec.privacy.DOWNLOAD_TRACKER_DEFINITION");
        PendingIntent pendingIntent;
        pendingIntent = PendingIntent.getBroadcast(context, 67946, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }
    }

    /**
     * Fetches traffic-controller attributes for the tracker package, then acts on the command.
     * SCHEDULE_FOR_LATER passes them to periodicTrackerDefinitionUpdate, and RUN_IT_NOW may
     * download at once. The identifier is read on a background thread. Retrofit runs its callbacks
     * on the Android main thread, which the view updates depend on. Both commands end by storing
     * the activation parameters and hiding the loading dots, except when the body is null.
     */
    @SuppressLint("StaticFieldLeak")
    private void scheduleTrackerDefinitionUpdate(Context mContext, DefinitionUpdateCategories command) {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            public void onPostExecute(String uniqueSerialNumber) {
                if(TextUtils.isEmpty(uniqueSerialNumber)) return;

                TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // A new Retrofit instance is built for each call. The base URL must end in a slash
                // for relative endpoint paths to resolve under it.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://accounts.acmesoft.example/prod_api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                final String deviceTimeZoneId = TimeZone.getDefault().getID();
                final String fgAppNo = "com.quavitec.privacy.redmorph.gcf";
                final String appVersion = "7.0.2";
                final String trackerDefinitionVersion = trackerLibrary.subscription.rmSettingVersion;
                ActivationPortalInterface iActivationPortal = retrofit.create(ActivationPortalInterface.class);
                Call<TrafficControllerAttributes> call = iActivationPortal.getTrafficControllerAttributeForType(fgAppNo, uniqueSerialNumber, appVersion, trackerDefinitionVersion, deviceTimeZoneId);
                call.enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {

                        TrafficControllerAttributes trafficControllerAttributes = response.body();
                        // A null body covers non-2xx responses and empty bodies. The toast is
                        // shown, and no version, alarm or activation parameter changes.
                        if (trafficControllerAttributes == null) {
                            Toast.makeText(mContext, "ErrCode 1000000554: Failed to retrieve tracker update parameters from server. Please contact Acmesoft.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        switch (command) {
                            case SCHEDULE_FOR_LATER:
                                periodicTrackerDefinitionUpdate(trafficControllerAttributes, mContext);
                                break;
                            case RUN_IT_NOW:
                                // The full definition is looked for as tracker_list.json in the
                                // app's private files directory. If it is absent, the download
                                // always runs.
                                File fullTrackerfile = new File(FreemiumMySettingsActivity.this.getApplicationContext().getFilesDir(), "tracker_list.json");
                                String currentTrackerVersion = prefs.getString("TrackerDefinitionVersion", "2.0.4");
                                boolean isFileExists = fullTrackerfile.exists();
                                // A download starts when the local tracker_list.json is absent, or
                                // when the stored version sorts below the server's actual tracker
                                // version. The version comparison follows the same rules as in the
                                // periodic update.
                                if (!isFileExists || (currentTrackerVersion != null && StringUtils.compareVersions(currentTrackerVersion, trafficControllerAttributes.getActualTrackerVersion()) < 0)) {
                                    // For example, a stored 2.0.9 against an actual 2.0.10
                                    // compares below zero, so the download service starts. The
                                    // refresh button stays disabled until the download-success
                                    // event.
                                    Toast.makeText(mContext, FreemiumMySettingsActivity.this.getResources().getString(R.string.updating_tracker_definition_text), Toast.LENGTH_LONG).show();
                                    runTrackerDefinitionUpdate(trafficControllerAttributes, mContext);
                                } else {
                                    // The file is present and the stored version is not older than
                                    // the actual one. If the stored string differs in any way from
                                    // getTrackerVersion, that version and the current time are
                                    // saved without a download; otherwise only the time is
                                    // refreshed. compareTo equal to 0 here is exact string
                                    // equality, not a version comparison.
                                    if (currentTrackerVersion != null && !(currentTrackerVersion.compareTo(trafficControllerAttributes.getTrackerVersion()) == 0)) {
                                        Toast.makeText(mContext, FreemiumMySettingsActivity.this.getResources().getString(R.string.updating_tracker_definition_text), Toast.LENGTH_SHORT).show();
                                        final String bundleTrackerVersion = trafficControllerAttributes.getTrackerVersion();
                                        prefs.edit().putString("TrackerDefinitionVersion", bundleTrackerVersion).apply();
                                        Calendar currentTime = Calendar.getInstance();
                                        // The local time is stored as yyyy-MM-dd HH:mm:ss, the
                                        // same text that setLastUpdatedTime and the
                                        // download-success event later show.
                                        SimpleDateFormat formattedUpdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        String lastUpdateDate = formattedUpdate.format(currentTime.getTime());
                                        prefs.edit().putString("RemoteTrackerLastUpdateDate", lastUpdateDate).apply();
                                        if (!TextUtils.isEmpty(lastUpdateDate)) {
                                            mTrackerDefinitionLastUpdatedDate.setText(getString(R.string.last_updated_on, lastUpdateDate));
                                        }
                                        mRefreshTrackerDefinition.setClickable(true);
                                        mRefreshTrackerDefinition.setAlpha(1.0f);
                                        mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, prefs.getString("TrackerDefinitionVersion", "2.0.4")));
                                    } else {
                                        Toast.makeText(FreemiumMySettingsActivity.this, mContext.getString(R.string.using_latest_tracker_definition), Toast.LENGTH_LONG).show();
                                        Calendar currentTime = Calendar.getInstance();
                                        SimpleDateFormat formattedUpdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        String lastUpdateDate = formattedUpdate.format(currentTime.getTime());
                                        prefs.edit().putString("RemoteTrackerLastUpdateDate", lastUpdateDate).apply();
                                        if (!TextUtils.isEmpty(lastUpdateDate)) {
                                            mTrackerDefinitionLastUpdatedDate.setText(getString(R.string.last_updated_on, lastUpdateDate));
                                        }
                                        mRefreshTrackerDefinition.setClickable(true);
                                        mRefreshTrackerDefinition.setAlpha(1.0f);
                                    }

                                }

                                break;
                            default:
                                break;


                        }

                        // Runs after both commands, so every response with a body refreshes the
                        // stored activation parameters.
                        RMHelper.setDeviceActivationParameters(FreemiumMySettingsActivity.this, trafficControllerAttributes, prefs);
                        mLoadingDots.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                        // A network failure is only logged, and no message reaches the user.
                        t.printStackTrace();
                    }
                });
            }
        }.execute();
    }

    /**
     * Starts the download service with the URL from the attributes. The fixed data Uri and the
     * trackerUrl extra are everything the service receives from here.
     */
    private void runTrackerDefinitionUpdate(TrafficControllerAttributes trafficControllerAttributes, Context mContext) {
        Intent remoteDownloadServiceIntent = new Intent(mContext, RemoteTrackerDefinitionService.class);
        remoteDownloadServiceIntent.setData(Uri.parse("DownloadRemoteTrackerDefinition"));
        remoteDownloadServiceIntent.putExtra("trackerUrl", trafficControllerAttributes.getTrackerUrl());
        mContext.startService(remoteDownloadServiceIntent);
    }
    /**
     * Decides whether the weekly alarm is needed. The empty doInBackground only defers the work to
     * onPostExecute on the main thread. If the stored version sorts below getTrackerVersion, a
     * repeating alarm is set. Otherwise the server version and the current time are saved, as when
     * the definition is already current.
     */
    @SuppressLint("StaticFieldLeak")
    private void periodicTrackerDefinitionUpdate(TrafficControllerAttributes trafficControllerAttributes, Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        new AsyncTask<Void, Void, Void>() {
            @Override
            public void onPostExecute(Void result) {
                String currentTrackerVersion = prefs.getString("TrackerDefinitionVersion", "2.0.4");
                // Versions are compared part by part, numerically, so "2.0.10" sorts after
                // "2.0.9".
                if (currentTrackerVersion != null && (StringUtils.compareVersions(currentTrackerVersion, trafficControllerAttributes.getTrackerVersion()) < 0)) {
                    Intent alarmIntent = new Intent(mContext, RemoteTrackerDefinitionReceiver.class);
                    alarmIntent.setAction("com.quavitec.privacy.DOWNLOAD_TRACKER_DEFINITION");
                    alarmIntent.putExtra("trackerUrl", trafficControllerAttributes.getTrackerUrl());

                    // FLAG_UPDATE_CURRENT keeps one alarm intent per receiver, action and request
                    // code, and replaces its trackerUrl extra with the newest URL.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 67946, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);

                    // ELAPSED_REALTIME counts from boot and does not wake the device. The first
                    // delivery is due at once, then about every TimeUnit.DAYS.toMillis(7) =
                    // 604800000 ms, and the system may shift inexact alarms.
                    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), TimeUnit.DAYS.toMillis(7L), pendingIntent);

                } else {
                    // For example, when stored and server are both 2.0.9, no alarm is set, the
                    // version is rewritten unchanged, and the last-updated time becomes now.
                    final String bundleTrackerVersion = trafficControllerAttributes.getTrackerVersion();

                    prefs.edit().putString("TrackerDefinitionVersion", bundleTrackerVersion).apply();
                    Calendar currentTime = Calendar.getInstance();
                    SimpleDateFormat formattedUpdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String lastUpdateDate = formattedUpdate.format(currentTime.getTime());
                    prefs.edit().putString("RemoteTrackerLastUpdateDate", lastUpdateDate).apply();
                    if (!TextUtils.isEmpty(lastUpdateDate)) {
                        mTrackerDefinitionLastUpdatedDate.setText(getString(R.string.last_updated_on, lastUpdateDate));
                    }
                    mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, prefs.getString("TrackerDefinitionVersion", "2.0.4")));


                }

            }

            @Override
            public Void doInBackground(Void... voids) {
                return null;
            }
        }.execute();
    }

    /**
     * Runs the same backend lookup as the tracker update, but for the profile-definition package.
     * The response's tracker version field is compared with the profile version in the first
     * AppProfileVersionMeta row.
     */
    @SuppressLint("StaticFieldLeak")
    private void scheduleProfileDefinitionUpdate(Context mContext) {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            public void onPostExecute(String uniqueSerialNumber) {
                if(TextUtils.isEmpty(uniqueSerialNumber)) return;

                TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://accounts.acmesoft.example/prod_api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                final String deviceTimeZoneId = TimeZone.getDefault().getID();
                final String fgAppNo = "com.quavitec.intelligent.privacy.data.saver.profile.definition";
                final String appVersion = "7.0.2";
                final String trackerDefinitionVersion = trackerLibrary.subscription.rmSettingVersion;
                ActivationPortalInterface iActivationPortal = retrofit.create(ActivationPortalInterface.class);
                Call<TrafficControllerAttributes> call = iActivationPortal.getTrafficControllerAttributeForType(fgAppNo, uniqueSerialNumber, appVersion, trackerDefinitionVersion, deviceTimeZoneId);
                call.enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {

                        try {

                            TrafficControllerAttributes trafficControllerAttributes = response.body();
                            if (trafficControllerAttributes == null) {
                                Toast.makeText(mContext, "ErrCode 1000000551: Failed to retrieve tracker update parameters from server. Please contact Acmesoft.", Toast.LENGTH_LONG).show();
                                return;
                            }

                            final String backendProfileVersion = trafficControllerAttributes.getTrackerVersion();
                            // Reads the single version row on the main thread. The row must exist,
                            // and a SQLException from the helper is logged with no message to the
                            // user.
                            final AppProfileVersionMeta appProfileVersionMeta = AppProfileDatabaseHelper.getHelper(mContext).getAppProfileVersionMetaDao().queryBuilder().queryForFirst();
                            final String oldProfileVersion = appProfileVersionMeta.getProfileVersion();
                            // Profile versions compare as tracker versions do. When
                            // the local version sorts above the server's, neither branch runs and
                            // no message is shown.
                            if (StringUtils.compareVersions(oldProfileVersion, backendProfileVersion) < 0) {
                                // For example, a local 1.2 against a server 1.3 starts the profile
                                // download in foreground apply mode.
                                Toast.makeText(mContext, mContext.getString(R.string.updating_profile_definition_text), Toast.LENGTH_LONG).show();
                                downloadAndApplyNewProfileDefinition(mContext, trafficControllerAttributes);
                            } else if (StringUtils.compareVersions(oldProfileVersion, backendProfileVersion) == 0) {
                                Toast.makeText(mContext, mContext.getString(R.string.using_latest_profile_definition), Toast.LENGTH_LONG).show();
                            }
                        } catch (SQLException sql) {
                            sql.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
        }.execute();
    }

    /**
     * Refreshes the plan and expiry views from the backend and stores the returned activation
     * parameters. It is called from loadUIComponents, from the switch handler and after a redeem
     * tap. Each call shows mLoadingDots, and only a response with a body hides them again.
     */
    @SuppressLint("StaticFieldLeak")
    private void getLatestAttributesFromBackend(final Context mContext) {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                final String deviceUniqueId = RMHelper.getUniqueIdentifier(mContext);
                return deviceUniqueId;
            }

            @Override
            public void onPostExecute(final String uniqueSerialNumber) {
                if (TextUtils.isEmpty(uniqueSerialNumber)) return;

                mLoadingDots.setVisibility(View.VISIBLE);
                UltimatePrivacyApplication outerClass = UltimatePrivacyApplication.getInstance();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                TrackerLibrary trackerLibrary = outerClass.getTrackerLibrary();
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://accounts.acmesoft.example/prod_api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                final String deviceTimeZoneId = TimeZone.getDefault().getID();
                final String fgAppNo = "com.quavitec.privacy.redmorph.gcf";
                final String appVersion = "7.0.2";
                final String trackerDefinitionVersion = trackerLibrary.subscription.rmSettingVersion;
                ActivationPortalInterface iActivationPortal = retrofit.create(ActivationPortalInterface.class);
                Call<TrafficControllerAttributes> call = iActivationPortal.getTrafficControllerAttributeForType(fgAppNo, uniqueSerialNumber, appVersion, trackerDefinitionVersion, deviceTimeZoneId);
                call.enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {

                        TrafficControllerAttributes trafficControllerAttributes = response.body();
                        if (trafficControllerAttributes == null) {
                            Toast.makeText(mContext, "ErrCode 1000000553: Failed to retrieve tracker update parameters from server. Please contact Acmesoft.", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // devicePhase is read from preferences after this call, so any phase that
                        // setDeviceActivationParameters stores is the one the checks below use.
                        RMHelper.setDeviceActivationParameters(FreemiumMySettingsActivity.this, trafficControllerAttributes, prefs);
                        ActivationOrderSubscriptionTypes subscriptionType = trafficControllerAttributes.getSubscriptionType();
                        trafficControllerAttributes.getDevicePhase();
                        // With no subscription type, the plan and expiry views are left untouched.
                        if (subscriptionType != null) {
                            final String currentSubscriptionType = subscriptionType.getSubscriptionTitle();
                            boolean isMonthlyOrYearly = !TextUtils.isEmpty(currentSubscriptionType) && (currentSubscriptionType.equalsIgnoreCase(ActivationOrderSubscriptionTypes.MONTHLY.getSubscriptionTitle())
                                    || currentSubscriptionType.equalsIgnoreCase(ActivationOrderSubscriptionTypes.YEARLY.getSubscriptionTitle()));
                            boolean isDeviceLiftetime = !TextUtils.isEmpty(currentSubscriptionType) && (currentSubscriptionType.equalsIgnoreCase(ActivationOrderSubscriptionTypes.DEVICE_LIFETIME.getSubscriptionTitle()));
                            String devicePhase = prefs.getString("devicePhase", "");
                            boolean isFreemiumPhase = DevicePhase.FREEMIUM.getKey().equals(devicePhase);
                            // FREEMIUM hides the plan value. Every other phase, including an empty
                            // one, shows the plan label and the subscription title.
                            if (isFreemiumPhase) {
                                textPlanValue.setVisibility(View.GONE);
                            } else {
                                textPlanLabel.setVisibility(View.VISIBLE);
                                textPlanValue.setVisibility(View.VISIBLE);
                                textPlanValue.setText(currentSubscriptionType);
                            }
                            // Expiry is shown only for monthly or yearly plans or in the TRIAL or
                            // PREMIUM phase, and never for a lifetime plan or in the FREEMIUM
                            // phase. For example, YEARLY in a non-freemium phase shows it, and
                            // DEVICE_LIFETIME in PREMIUM hides it.
                            if (isMonthlyOrYearly || DevicePhase.TRIAL.getKey().equals(devicePhase) || DevicePhase.PREMIUM.getKey().equals(devicePhase)) {
                                if (!isDeviceLiftetime && !isFreemiumPhase) {
                                    textExpiryLabel.setVisibility(View.VISIBLE);
                                    textExpiryDateValue.setVisibility(View.VISIBLE);
                                } else {
                                    textExpiryLabel.setVisibility(View.GONE);
                                    textExpiryDateValue.setVisibility(View.GONE);
                                }


                            } else {
                                textExpiryLabel.setVisibility(View.GONE);
                                textExpiryDateValue.setVisibility(View.GONE);
                            }

                        }
                        mLoadingDots.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                        t.printStackTrace();

                    }


                });
            }
        }.execute();
    }

    /**
     * Passes the download URL from the profile-package response to the profile service, with
     * foreground apply mode.
     */
    @SuppressLint("StaticFieldLeak")
    private void downloadAndApplyNewProfileDefinition(Context mContext, TrafficControllerAttributes trafficControllerAttributes) {
        Intent intent = new Intent(mContext, RemoteProfileDefinitionService.class);
        intent.putExtra("profileUrl", trafficControllerAttributes.getTrackerUrl());
        intent.putExtra("profileApplyMode", "foreground");
        startService(intent);
    }

    /**
     * Delivered in posting order on the main thread. A successful tracker download re-enables the
     * refresh button and shows the stored time and version. It also sets
     * DISABLE_TRACKER_DEFINITION, so the next tap shows the latest-version toast for 20 seconds
     * instead of sending a request. Every other message text is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(TrackerLibrary event) {
        if ("RemoteTrackerDownloadIsSuccessful".equals(event.message)) {
            if (mRefreshTrackerDefinition == null) {
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            mRefreshTrackerDefinition.setClickable(true);
            mRefreshTrackerDefinition.setAlpha(1.0f);
            String lastUpdateDate = prefs.getString("RemoteTrackerLastUpdateDate", "");
            if (!TextUtils.isEmpty(lastUpdateDate)) {
                mTrackerDefinitionLastUpdatedDate.setText(getString(R.string.last_updated_on, lastUpdateDate));
                // The disable flag is set only when a last-update timestamp exists.
                prefs.edit().putBoolean("DISABLE_TRACKER_DEFINITION", true).apply();
            }
            mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, prefs.getString("TrackerDefinitionVersion", "2.0.4")));
        }
    }

    /**
     * Prefers the updated date and falls back to the creation date for a row that was never
     * updated. The row passed in must be non-null.
     */
    private String getProfileLastUpdateDate(AppProfileVersionMeta appProfileVersionMeta) {
        Date profileLastUpdateDate = appProfileVersionMeta.getUpdatedDate() == null ? appProfileVersionMeta.getCreatedDate() : appProfileVersionMeta.getUpdatedDate();
        SimpleDateFormat formattedUpdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String lastUpdateDate = formattedUpdate.format(profileLastUpdateDate);
        return lastUpdateDate;
    }

    /**
     * Maps each watched key to a view update and ignores all other keys. SharedPreferences calls
     * listeners on the main thread. Changes made while the activity is stopped are missed, apart
     * from what onStart's queued trial and profile refreshes read again.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sPrefs, String key) {
        if ("TrackerDefinitionVersion".equals(key)) {
            mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, sPrefs.getString(key, "2.0.4")));
        } else if ("RemoteTrackerUpdatePreference".equals(key)) {
            trackerDefAutoUpdate = sPrefs.getBoolean(key, false);
        } else if ("devicePhase".equals(key)) {
            // An empty phase, for example right after a remove, hides the status row and skips the
            // expiry and plan-button decisions.
            String devicePhase = sPrefs.getString(key, "");
            if (!TextUtils.isEmpty(devicePhase)) {
                textStatusLabel.setVisibility(View.VISIBLE);
                textStatusValue.setVisibility(View.VISIBLE);
                textStatusValue.setText(devicePhase);
            } else {
                textStatusLabel.setVisibility(View.GONE);
                textStatusValue.setVisibility(View.GONE);
            }
            // isMonthlyOrYearly uses the cached field before the fallback read below fills it,
            // while isDeviceLiftetime sees the value after that fallback.
            boolean isMonthlyOrYearly = !TextUtils.isEmpty(subscriptionType)
                    && (subscriptionType.equalsIgnoreCase(ActivationOrderSubscriptionTypes.MONTHLY.getSubscriptionTitle())
                    || subscriptionType.equalsIgnoreCase(ActivationOrderSubscriptionTypes.YEARLY.getSubscriptionTitle()));
            if (TextUtils.isEmpty(subscriptionType)) {
                subscriptionType = sPrefs.getString("SubscriptionType", "");
            }
            boolean isDeviceLiftetime = !TextUtils.isEmpty(subscriptionType) && subscriptionType.equalsIgnoreCase(ActivationOrderSubscriptionTypes.DEVICE_LIFETIME.getSubscriptionTitle());
            if (!TextUtils.isEmpty(devicePhase)) {
                boolean isFreemiumPhase = DevicePhase.FREEMIUM.getKey().equals(devicePhase);
                if (isMonthlyOrYearly || DevicePhase.TRIAL.getKey().equals(devicePhase) || DevicePhase.PREMIUM.getKey().equals(devicePhase)) {
                    if (isDeviceLiftetime || isFreemiumPhase) {
                        textExpiryLabel.setVisibility(View.GONE);
                        textExpiryDateValue.setVisibility(View.GONE);
                    } else {
                        textExpiryLabel.setVisibility(View.VISIBLE);
                        textExpiryDateValue.setVisibility(View.VISIBLE);
                    }


                } else {
                    textExpiryLabel.setVisibility(View.GONE);
                    textExpiryDateValue.setVisibility(View.GONE);
                }
                // The plan and redeem buttons appear only in the TRIAL and FREEMIUM phases.
                if(DevicePhase.TRIAL.getKey().equals(devicePhase) || DevicePhase.FREEMIUM.getKey().equals(devicePhase)){
                    btnSelectPlan.setVisibility(View.VISIBLE);
                    btnRedeemCode.setVisibility(View.VISIBLE);
                }
                else{
                    btnSelectPlan.setVisibility(View.GONE);
                    btnRedeemCode.setVisibility(View.GONE);
                }
            }
        } else if ("SubscriptionType".equals(key)) {
            // Updates the cache that the devicePhase branch reads. An empty value leaves the plan
            // views as they are.
            subscriptionType = sPrefs.getString(key, "");
            if (!TextUtils.isEmpty(subscriptionType)) {
                String devicePhase = sPrefs.getString("devicePhase", "");
                boolean isFreemiumPhase = DevicePhase.FREEMIUM.getKey().equals(devicePhase);
                if (isFreemiumPhase) {
                    textPlanValue.setVisibility(View.GONE);
                } else {
                    textPlanLabel.setVisibility(View.VISIBLE);
                    textPlanValue.setVisibility(View.VISIBLE);
                    textPlanValue.setText(subscriptionType);
                }
            }

        } else if ("ValidatedSource".equals(key)) {
            validatedSource = sPrefs.getString(key, "");

        } else if ("TextSubscriptionEndDate".equals(key)) {
            String endDate = sPrefs.getString(key, "");
            // The end date is shown only when some ValidatedSource is known, and it is read from
            // preferences if the cache is still empty.
            if (TextUtils.isEmpty(validatedSource)) {
                validatedSource = sPrefs.getString("ValidatedSource", "");
            }
            if (!TextUtils.isEmpty(validatedSource)) {
                textExpiryDateValue.setText(endDate);
            }

        } else if ("trialEndDate".equals(key)) {
            String endDate = sPrefs.getString(key, "");
            if (!TextUtils.isEmpty(endDate)) {
                textExpiryDateValue.setText(endDate);
            }
        } else if ("isTrialPeriodActivated".equals(key)) {
            // A trialDays of exactly 3 selects a 3-day trial; an absent key or any other value
            // means 14. Days left is the total minus trialDaysUsed: 14 - 5 = 9, or 3 - 1 = 2,
            // which also changes the unit text.
            boolean isShortTestTrialWindow = sPrefs.contains("trialDays") && Long.valueOf(3).equals(sPrefs.getLong("trialDays", 14L));
            if (sPrefs.getBoolean("isTrialPeriodActivated", false)) {
                mTrialPeriodLayout.setVisibility(View.VISIBLE);
                Long totalTrialDays = isShortTestTrialWindow ? 3L : 14L;
                Long trialDaysUsed = sPrefs.contains("trialDaysUsed") ? sPrefs.getLong("trialDaysUsed", 0L) : 0L;
                Long trialDaysLeft = totalTrialDays - trialDaysUsed;
                mTrialDaysLeftValue.setText(String.valueOf(trialDaysLeft));
                if (trialDaysLeft <= 2) {
                    mTextDaysLeft.setText("day\nleft");
                }
            } else {
                // An expired trial keeps the panel visible and adds the expiry text. Days left is
                // computed the same way, so 14 used out of 14 shows 0.
                if (TrialStatus.EXPIRED.name().equalsIgnoreCase(sPrefs.getString("trialStatus", ""))) {
                    mTrialPeriodLayout.setVisibility(View.VISIBLE);
                    Long totalTrialDays = isShortTestTrialWindow ? 3L : 14L;
                    Long trialDaysUsed = sPrefs.contains("trialDaysUsed") ? sPrefs.getLong("trialDaysUsed", 0L) : 0L;
                    Long trialDaysLeft = totalTrialDays - trialDaysUsed;
                    mTrialDaysLeftValue.setText(String.valueOf(trialDaysLeft));
                    text_trial_version_expiry.setText(this.getText(R.string.your_trial_version_expired));
                    if (trialDaysLeft <= 2) {
                        mTextDaysLeft.setText("days\nleft");
                    }
                } else {
                    // With no active or expired trial the panel is hidden, which is also the
                    // outcome after removeTrialPeriodState.
                    mTrialPeriodLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    public LoadingDots mLoadingDots;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so whatever it sets is in place before
        // any view is inflated.
        PreferenceUtils.applyAppTheme(FreemiumMySettingsActivity.this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freemium_my_settings);
        // The handler has to exist before onStart queues messages to it.
        mySettingsHandler = new MySettingsHandler(Looper.getMainLooper());
        mLoadingDots = findViewById(R.id.freemium_mysettings_loadingDots);
        Toolbar mySettingsToolbar = findViewById(R.id.mySettings_toolbar);
        // The toolbar title is a custom 18sp white TextView in the regular font, installed as the
        // action bar's custom view.
        TextView titleToolBarText = new TextView(getApplicationContext());
        titleToolBarText.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleToolBarText.setText(getResources().getString(R.string.nav_Settings));
        titleToolBarText.setTextSize(18);
        titleToolBarText.setTextColor(Color.parseColor("#FFFFFF"));
        Typeface myTypeFace = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        titleToolBarText.setTypeface(myTypeFace);
        setSupportActionBar(mySettingsToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(0x10);
            getSupportActionBar().setCustomView(titleToolBarText);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mySettingsToolbar.setNavigationOnClickListener(v -> onBackPressed());
        textRenewLabel = findViewById(R.id.text_renew);
        textRenewDateValue = findViewById(R.id.text_renewal_date);
        switchTrackerDefUpdate = findViewById(R.id.switch_Freemium_dailyTrackerDefinitionUpdate);
        mCurrentTrackerVersion = findViewById(R.id.text_version);
        mCurrentProfileVersion = findViewById(R.id.text_profile_version);
        mTrackerDefinitionLastUpdatedDate = findViewById(R.id.text_last_update);
        mProfileLastUpdatedDate = findViewById(R.id.text_profile_last_updated);

        mRefreshTrackerDefinition = findViewById(R.id.imageView_UpdateTracker);
        mRefreshProfileDefinition = findViewById(R.id.imageView_apply_latest_profile);

        btnRedeemCode = findViewById(R.id.btn_Redeem_code);
        btnSelectPlan = findViewById(R.id.btn_select_plan);
        btnManageSubscription = findViewById(R.id.btn_manage_subscription);
        mCoordinatorLayout = findViewById(R.id.freemium_coordinatorLayout_mySettings);
        textExpiryDateValue = findViewById(R.id.text_expiry_date);
        textExpiryLabel = findViewById(R.id.text_Expiry);
        textStatusLabel = findViewById(R.id.text_status);
        textStatusValue = findViewById(R.id.text_current_status);
        textPlanLabel = findViewById(R.id.text_plan);
        textPlanValue = findViewById(R.id.text_current_plan);
        TextView text_freemiumUserInfoText = findViewById(R.id.text_check_for_updates_in_tracker_Definition);
        TextView text_check_new_profile = findViewById(R.id.text_check_for_new_profile);
        textManageSubscriptions = findViewById(R.id.text_manage_subscriptions);
        linearLayoutManageSubscriptions = findViewById(R.id.linear_layout_manage_subscriptions);

        Typeface typefaces = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);

        TextView Text_Subscription = findViewById(R.id.text_freemium_subscription);
        TextView Text_App_Settings = findViewById(R.id.text_App_Settings);
        TextView text_Definition_Update = findViewById(R.id.text_definition_update);
        TextView text_Update_Tracker = findViewById(R.id.text_update_tracker_def);
        TextView text_ApplyLatestProfile = findViewById(R.id.text_apply_latest_profile);
        Text_Subscription.setTypeface(myTypeFace);
        Text_App_Settings.setTypeface(myTypeFace);
        text_Definition_Update.setTypeface(myTypeFace);

        btnRedeemCode.setTypeface(myTypeFace);
        btnSelectPlan.setTypeface(myTypeFace);
        mTrackerDefinitionLastUpdatedDate.setTypeface(myTypeFace);
        mProfileLastUpdatedDate.setTypeface(myTypeFace);
        text_Update_Tracker.setTypeface(myTypeFace);
        text_ApplyLatestProfile.setTypeface(myTypeFace);

        mCurrentTrackerVersion.setTypeface(myTypeFace);
        mCurrentProfileVersion.setTypeface(myTypeFace);
        textStatusValue.setTypeface(myTypeFace);
        textPlanValue.setTypeface(myTypeFace);
        textRenewDateValue.setTypeface(myTypeFace);


        textStatusLabel.setTypeface(typefaces);
        textPlanLabel.setTypeface(typefaces);
        textExpiryLabel.setTypeface(typefaces);
        textRenewLabel.setTypeface(typefaces);
        text_freemiumUserInfoText.setTypeface(typefaces);
        text_check_new_profile.setTypeface(typefaces);

        // Needs every view bound above it. The trial panel views are bound afterwards, because
        // only the preference listener and the handler use them, and both start in onStart.
        loadUIComponents(getApplicationContext());
        // Select plan opens TrialEndedActivity with the flag to return to settings, and finishes
        // this screen.
        btnSelectPlan.setOnClickListener(v -> {
            Intent intent2 = new Intent(FreemiumMySettingsActivity.this, TrialEndedActivity.class);
            intent2.putExtra("GoToMySettings", true);
            startActivity(intent2);
            finish();
        });
        mTrialPeriodLayout = findViewById(R.id.linearLayout_trialPeriodLayout);
        mTextDaysLeft = findViewById(R.id.text_days_left);
        mTrialDaysLeftValue = findViewById(R.id.days_Left);
        mBuyFullVersion = findViewById(R.id.button_buyNow);
        text_trial_version_expiry = findViewById(R.id.text_trial_version_expiry);
        // Hidden until UPDATE_TRIAL_PERIOD_UI or the isTrialPeriodActivated listener decides
        // otherwise.
        mTrialPeriodLayout.setVisibility(View.GONE);
    }

    /**
     * Removes queued handler messages so none is handled after destruction. For a message already
     * being dispatched, handleMessage's isFinishing check stops the work.
     */
    @Override
    public void onDestroy() {
        if(mySettingsHandler.hasMessages(CHECK_LATEST_PROFILE)) {
            mySettingsHandler.removeMessages(CHECK_LATEST_PROFILE);
        }
        if(mySettingsHandler.hasMessages(UPDATE_TRIAL_PERIOD_UI)) {
            mySettingsHandler.removeMessages(UPDATE_TRIAL_PERIOD_UI);
        }
        if(mySettingsHandler.hasMessages(UPDATE_PROFILE_METADATA_ON_SCREEN)) {
            mySettingsHandler.removeMessages(UPDATE_PROFILE_METADATA_ON_SCREEN);
        }
        super.onDestroy();
    }

    /**
     * Queues the profile-metadata and trial refreshes, then starts listening to preferences and
     * EventBus. EventBus.register throws for an already registered subscriber, so it must stay
     * paired with the unregister in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        mySettingsHandler.queue(UPDATE_PROFILE_METADATA_ON_SCREEN);
        mySettingsHandler.queue(UPDATE_TRIAL_PERIOD_UI);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs the screen's deferred UI work on the main looper, chosen by the message's what value.
     * Unknown codes fall through the switch and do nothing.
     */
    public final class MySettingsHandler extends Handler {
        public MySettingsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (isFinishing()) {
                return;
            }
            FreemiumMySettingsActivity context = FreemiumMySettingsActivity.this;
            switch (msg.what) {
                case UPDATE_PROFILE_METADATA_ON_SCREEN:
                    try {
                        // Reads the first profile-version row on the main thread and shows its
                        // last change time and version. A SQLException leaves the previous text.
                        final AppProfileVersionMeta appProfileVersionMeta = AppProfileDatabaseHelper.getHelper(context).getAppProfileVersionMetaDao().queryBuilder().queryForFirst();
                        String date = getProfileLastUpdateDate(appProfileVersionMeta);
                        mProfileLastUpdatedDate.setText(getString(R.string.last_updated_on, date));
                        mCurrentProfileVersion.setText(getString(R.string.current_tracker_version, appProfileVersionMeta.getProfileVersion()));

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
                // Hands a check-for-new-profile command to the job intent service, which does the
                // work off this screen.
                case CHECK_LATEST_PROFILE:
                    Toast.makeText(context, "Please wait...", Toast.LENGTH_LONG).show();
                    Context mContext = FreemiumMySettingsActivity.this;
                    Intent intent = new Intent(mContext, com.quavitec.privacy.services.AppProfileJobIntentService.class);
                    intent.putExtra("command", AppProfileWorkerCommand.checkForNewProfileFromMySettings.toString());
                    com.quavitec.privacy.services.AppProfileJobIntentService.enqueueWork(mContext, intent);
                    break;
                // Uses the same trial arithmetic as the isTrialPeriodActivated preference branch.
                // It runs once per onStart, so the panel is correct even when no trial key
                // changed.
                case UPDATE_TRIAL_PERIOD_UI:
                    SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean isShortTestTrialWindow = sPrefs.contains("trialDays") && Long.valueOf(3).equals(sPrefs.getLong("trialDays", 14L));
                    if (sPrefs.getBoolean("isTrialPeriodActivated", false)) {
                        mTrialPeriodLayout.setVisibility(View.VISIBLE);
                        Long totalTrialDays = isShortTestTrialWindow ? 3L : 14L;
                        Long trialDaysUsed = sPrefs.contains("trialDaysUsed") ? sPrefs.getLong("trialDaysUsed", 0L) : 0L;
                        Long trialDaysLeft = totalTrialDays - trialDaysUsed;
                        mTrialDaysLeftValue.setText(String.valueOf(trialDaysLeft));
                        if (trialDaysLeft <= 2) {
                            mTextDaysLeft.setText("day\nleft");
                        }
                    } else {
                        if (TrialStatus.EXPIRED.name().equalsIgnoreCase(sPrefs.getString("trialStatus", ""))) {
                            mTrialPeriodLayout.setVisibility(View.VISIBLE);
                            Long totalTrialDays = isShortTestTrialWindow ? 3L : 14L;
                            Long trialDaysUsed = sPrefs.contains("trialDaysUsed") ? sPrefs.getLong("trialDaysUsed", 0L) : 0L;
                            Long trialDaysLeft = totalTrialDays - trialDaysUsed;
                            mTrialDaysLeftValue.setText(String.valueOf(trialDaysLeft));
                            text_trial_version_expiry.setText(context.getText(R.string.your_trial_version_expired));
                            if (trialDaysLeft <= 2) {
                                mTextDaysLeft.setText("days\nleft");
                            }
                        } else {
                            mTrialPeriodLayout.setVisibility(View.GONE);
                        }
                    }
                    // The buy button is wired again on each refresh rather than in onCreate. It
                    // opens TrialEndedActivity flagged as an active trial and does not finish this
                    // screen.
                    mBuyFullVersion.setOnClickListener(v -> {
                        Intent intent2 = new Intent(FreemiumMySettingsActivity.this, TrialEndedActivity.class);
                        intent2.putExtra("TrialPeriodActive", true);
                        startActivity(intent2);
                    });
                    break;
            }
        }

        /**
         * Sends an empty message with no delay. It is handled after whatever is already queued on
         * the main looper, so it never runs inside the calling method.
         */
        public void queue(int what) {
            sendEmptyMessage(what);
        }
    }

    /**
     * Shows any message from the profile service as a long toast on the main thread, in posting
     * order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppProfileServiceToMySettingsEvent event) {
        Toast.makeText(this, event.message, Toast.LENGTH_LONG).show();
    }
}
