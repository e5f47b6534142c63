/*
 * Shows the screen reached after setup, decides whether to show bonus-trial details and a
 * redeem-code link, lets the user submit an activation code, and leads on to the home screen.
 * onCreate hides the bonus and redeem views and asks the backend for device attributes over
 * Retrofit. onResume binds the billing helper, whose callback reads the first active subscription
 * and sets the same views again. Activation codes and subscription payloads are posted with Volley
 * once an AsyncTask has read the device identifier off the main thread. State is shared through
 * SharedPreferences and through the subscriptionDetails, calendar and dialog-view fields, which
 * the retry dialog reuses.
 */
package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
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
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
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
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.billing.IAB;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.validators.TextValidator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

/**
 * Screen telling the user that their privacy is protected. It offers entering
 * an activation code and continues to the home screen.
 */

public class PrivacyProtectedActivity extends AppCompatActivity {
    public static final String TAG = PrivacyProtectedActivity.class.getSimpleName();
    /**
     * Shared by the billing callback, which sets it to the purchase time, and by
     * updateDeviceDetailsToServer, which sets it again before formatting. Each user must set the
     * time first, because the instance keeps whatever was last written.
     */
    public Calendar calendar = Calendar.getInstance();
    /**
     * Day, month and four-digit year separated by slashes, in the device locale. It formats dates
     * sent to the backend and is also passed to RMHelper.getSubscriptionExpireDate, so changing
     * the pattern affects both.
     */
    public DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    /**
     * Raw list from the billing helper, replaced on every onResume by the callback in
     * fetchPayloadInfoAndUpdateServer and read by the retry path in showErrorDialog. Only element
     * 0 is used, through its toString as JSON text.
     */
    public ArrayList subscriptionDetails = new ArrayList();


    public TextView txtAwesome;
    public TextView textEnjoyBonus;
    /**
     * Assigned only inside showActivationCodeDialog, so it and the dialog fields below are null
     * until the dialog has been opened once. This is why the Volley response handlers null-check
     * the dialog loading dots and the error view.
     */
    public EditText mActivationCodeText;
    public LinearLayout linearBonus;
    public TextView txtRedeemCode;
    public Button btnProceed;
    /**
     * mloadingDots belongs to the activity layout and is set in onCreate;
     * mActivationCodeLoadingDots belongs to the activation dialog and is set when that dialog
     * opens.
     */
    public LoadingDots mloadingDots, mActivationCodeLoadingDots;
    public TextView mErrorMessageView;

    /**
     * Binds the billing helper and, in its callback, sets the bonus and redeem visibility from the
     * first active subscription or, when there is none, from the stored ValidatedSource. It runs
     * on every onResume and can overwrite the visibility chosen by getLatestAttributesFromBackend;
     * whichever callback runs last decides.
     */
    private void fetchPayloadInfoAndUpdateServer(final Context mContext) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        final IAB mIabHelper = new IAB(iabHelper -> {
            try {
                final ArrayList activeSubscriptionDetails = iabHelper.getActiveSubscriptionDetails();
                // Stored even when null or empty, so a later resend from showErrorDialog uses
                // whatever the latest bind returned.
                subscriptionDetails  = activeSubscriptionDetails;
                if (activeSubscriptionDetails != null &&
                        activeSubscriptionDetails.size() > 0) {

                    // Only the first subscription is examined. Its toString must be JSON with a
                    // boolean psAutoRenewal and a long purchaseTime; otherwise getBoolean or
                    // getLong throws JSONException, the catch swallows it, and the views stay
                    // unchanged.
                    final JSONObject jsonObject = new JSONObject(activeSubscriptionDetails.get(0).toString());
                    // The boolean is turned into text and then compared case-insensitively, which
                    // is the same as testing it directly: true becomes "true".
                    String autoRenewal =  Boolean.toString(jsonObject.getBoolean("psAutoRenewal"));
                    String purchaseDate =  String.valueOf(jsonObject.getLong("purchaseTime"));

                    // Records the purchase instant in the shared calendar field. Nothing in this
                    // callback reads it back.
                    calendar.setTimeInMillis(Long.parseLong(purchaseDate));

                    // User has bought subscription (which need not be active)
                    if (autoRenewal.equalsIgnoreCase("true")){
                        // Auto-renewing subscription: the bonus row and the redeem link are hidden
                        // and the confirmation text is shown.
                        linearBonus.setVisibility(View.INVISIBLE);
                        txtAwesome.setVisibility(View.VISIBLE);
                        txtRedeemCode.setVisibility(View.INVISIBLE);

                    }else{

                        // Non-renewing subscription: the redeem link is offered so a code can be
                        // entered. txtAwesome keeps its current visibility.
                        linearBonus.setVisibility(View.INVISIBLE);
                        txtRedeemCode.setVisibility(View.VISIBLE);
                    }

                } else {
                    // User hasn't bought subscription so far.
                    // Check whether the source has been validated by the backend.

                    final String validatedSource = prefs.getString("ValidatedSource", "");
                    // An absent key yields the default, which matches no case below and reaches
                    // the default branch.
                    if (validatedSource != null) {
                        switch (validatedSource) {
                            // These listed sources hide both views. A switch on a String compares
                            // with equals, so matching here is case-sensitive, unlike the
                            // equalsIgnoreCase checks in getLatestAttributesFromBackend.
                            case "SPECIALS":
                            case "ACTIVATION_PORTAL":
                            case "ORDER_MANAGEMENT":
                            case "PAYU_MONEY":
                            case "RAZORPAY":
                            case "STRIPE":
                            case "PLAYSTORE_INDIA":
                            case "PLAYSTORE_USA":
                                linearBonus.setVisibility(View.INVISIBLE);
                                txtRedeemCode.setVisibility(View.INVISIBLE);

                                break;
                            // Any other source, including an unset one, shows the redeem link so
                            // the user can enter a code.
                            default:
                                linearBonus.setVisibility(View.INVISIBLE);
                                txtRedeemCode.setVisibility(View.VISIBLE);

                                break;
                        }
                    }
                }
            } catch (IllegalArgumentException | JSONException | RemoteException e) {
                e.printStackTrace();
                String exceptionMsg = "Exception:  " + e.getLocalizedMessage();
            }
        }, PrivacyProtectedActivity.this);

        // Starts the binding whose result feeds the callback given to the constructor above.
        mIabHelper.bind();

    }

    /**
     * Fetches the traffic controller attributes for this device from the backend
     * and updates the bonus and redeem code views accordingly.
     *
     * @param context
     */
    private void getLatestAttributesFromBackend(final Context context) {
        // The device identifier is read in doInBackground, off the main thread. onPostExecute then
        // runs on the main thread, where views may be changed. The anonymous task holds a
        // reference to the activity, which is why the lint warning is suppressed.
        @SuppressLint("StaticFieldLeak") AsyncTask getLatestAttributesFromBackendTask = new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            public void onPostExecute(String serialNumber) {
                // No identifier means no request. The loading dots stay hidden and the proceed
                // button keeps its current state.
                if (TextUtils.isEmpty(serialNumber)) {
                    return;
                }

                // Proceed is disabled while the request is in flight, and both Retrofit callbacks
                // enable it again.
                mloadingDots.setVisibility(View.VISIBLE);
                btnProceed.setClickable(false);
                btnProceed.setEnabled(false);

                // Make network call and receive tracker library.
                final UltimatePrivacyApplication ultimatePrivacyApplication = UltimatePrivacyApplication.getInstance();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // trackerLibrary.subscription.rmSettingVersion is read below, so the application
                // must have a tracker library with a subscription loaded before this screen runs.
                final TrackerLibrary trackerLibrary = ultimatePrivacyApplication.getTrackerLibrary();
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://accounts.examplecorp.example/prod_api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                String timeZone=TimeZone.getDefault().getID();
                final ActivationPortalInterface service = retrofit.create(ActivationPortalInterface.class);
                // The arguments are the target package, the device identifier, the app version
                // string, the tracker definition version and the time zone ID, in the order the
                // interface method declares.
                Call<TrafficControllerAttributes> call = service.getTrafficControllerAttributeForType("com.quavitec.privacy.redmorph.gcf", serialNumber, "7.0.2", trackerLibrary.subscription.rmSettingVersion,timeZone);
                // Retrofit on Android delivers enqueue callbacks on the main thread, so the
                // handlers below can change views directly.
                call.enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override

                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call,
                                           @NonNull Response<TrafficControllerAttributes> response) {
                        // The progress dots are hidden and proceed restored before the body is
                        // examined, so even a null body leaves the screen usable.
                        mloadingDots.setVisibility(View.GONE);
                        btnProceed.setClickable(true);
                        btnProceed.setEnabled(true);
                        // Retrofit's body() is null for a non-2xx response, and that leads to the
                        // toast below.
                        TrafficControllerAttributes trafficControllerAttributes = response.body();
                        if (trafficControllerAttributes != null) {
                            // Called before the trial checks below, so any preferences it writes
                            // are visible to them.
                            RMHelper.setDeviceActivationParameters(PrivacyProtectedActivity.this, trafficControllerAttributes, prefs);
                            // Only a stored trial of 3 days replaces the default of 14 days
                            long freemiumTrialDays = 14;
                            // Example: a stored trialDays of 3 gives 3 days; a stored 7, or no key
                            // at all, keeps 14.
                            if (prefs.contains("trialDays") && prefs.getLong("trialDays", 14) == 3) {
                                freemiumTrialDays = 3;
                            }
                            long trialDays = 0;
                            // Number of days already used; an absent key means 0.
                            if (prefs.contains("trialDaysUsed")) {
                                trialDays = prefs.getLong("trialDaysUsed", 0);
                            }

                            // Branch order matters: an active trial wins over the expired flag,
                            // which wins over a validated purchase source. If none of them match,
                            // the visibility set in onCreate or by the billing callback stays.
                            if (prefs.contains("isTrialPeriodActivated") && prefs.getBoolean("isTrialPeriodActivated", false)
                            ) {
                                // Fills the bonus text with the trial length, either 14 or 3,
                                // through String.format on the resource pattern.
                                textEnjoyBonus.setText(String.format(getResources().getString(R.string.enjoy_bonus_days), "" + freemiumTrialDays));
                                // The test reduces to trialDays == 0. Example: 14 - 0 == 14, so an
                                // unused trial removes the bonus row from the layout (GONE). With
                                // 5 days used, 9 != 14, so the row stays INVISIBLE and still takes
                                // up space.
                                if ((freemiumTrialDays - trialDays) == freemiumTrialDays) {
                                    linearBonus.setVisibility(View.GONE);
                                } else {
                                    linearBonus.setVisibility(View.INVISIBLE);
                                }
                                // During a trial the redeem link is offered so the user can switch
                                // to a code.
                                txtRedeemCode.setVisibility(View.VISIBLE);

                            } else if (prefs.contains("isTrialPeriodExpired")
                                    && prefs.getBoolean("isTrialPeriodExpired", false)) {

                                // Expired trial: same result as the non-renewing case, with the
                                // redeem link shown.
                                linearBonus.setVisibility(View.INVISIBLE);
                                txtRedeemCode.setVisibility(View.VISIBLE);

                            } else if ("ACTIVATION_PORTAL".equalsIgnoreCase(prefs.getString("ValidatedSource", ""))
                                    || "SPECIALS".equalsIgnoreCase(prefs.getString("ValidatedSource", ""))
                                    || "PAYU_MONEY".equalsIgnoreCase(prefs.getString("ValidatedSource", ""))
                                    || "RAZORPAY".equalsIgnoreCase(prefs.getString("ValidatedSource", ""))) {
                                // Reached only for these four sources, each compared
                                // case-insensitively. This is a narrower set than the switch in
                                // fetchPayloadInfoAndUpdateServer, which also hides the link for
                                // the order-management, Stripe and Play Store sources.
                                linearBonus.setVisibility(View.INVISIBLE);
                                txtRedeemCode.setVisibility(View.INVISIBLE);

                            }
                        }else{
                            // Shown when the body is null. Preferences and visibility stay as they
                            // were; only the button has been restored.
                            Toast.makeText(context,
                                    "ErrCode 1000000552: Failed to retrieve tracker update parameters from server. Please contact ExampleCorp.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                        // On a transport failure only the button is restored and the stack trace
                        // printed; no message reaches the user.
                        btnProceed.setClickable(true);
                        btnProceed.setEnabled(true);
                        t.printStackTrace();
                    }
                });
            }
        };
        // Runs on AsyncTask's default executor. A new task is built on each call, because one
        // AsyncTask instance can be executed only once.
        getLatestAttributesFromBackendTask.execute();

    }


    /**
     * This method sets FIRST_LAUNCH flag to false, persists current time as
     * date when the remote tracker was last updated & navigates to home screen.
     *
     * @param context
     */

    final void goToHomeScreen(Context context) {

        // Both values are written with apply, which updates the in-memory preferences at once and
        // the file in the background, so the home screen reads the new values even while the disk
        // write is pending.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("FIRST_LAUNCH", false).apply();

        Calendar calendar = Calendar.getInstance();
        // 24-hour clock with seconds, in the device locale and zone. Anything that reads
        // RemoteTrackerLastUpdateDate must parse this same pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String formattedDate = sdf.format(calendar.getTime());

        prefs.edit().putString("RemoteTrackerLastUpdateDate", formattedDate).apply();

        // Take user to home screen
        Intent goHomeIntent = new Intent(PrivacyProtectedActivity.this, HomeScreenActivity.class);
        // CLEAR_TOP removes any activities above an existing home screen instance in the task.
        // NEW_TASK is added as well, even though the intent is started from this activity.
        goHomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(goHomeIntent);
        // finish removes this screen so back does not return to it. overridePendingTransition has
        // to follow startActivity and finish to apply to that transition.
        finish();
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);

    }

    /**
     * Saves the subscription object got from IAB helper, marks the server update
     * as failed so it can be resent, and navigates to home screen.
     *
     * @param context
     */
    final void saveSubscriptionDetailsToResend(Context context, ArrayList subscriptionDetails) {
        // Save subscription
        String subscriptionDetailsJSON = "";
        // Only element 0 is saved. An empty list leaves the JSON text empty, so subscriptionJSON
        // is not written and the parse below throws. updateFailed is still set and navigation
        // still happens.
        if (subscriptionDetails.size() > 0) {
            subscriptionDetailsJSON = subscriptionDetails.get(0).toString();
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Set on every call, before it is known whether there is any payload to resend.
        prefs.edit().putBoolean("updateFailed", true).apply();

        if (!TextUtils.isEmpty(subscriptionDetailsJSON)) {
            prefs.edit().putString("subscriptionJSON", subscriptionDetailsJSON).apply();
        }

        try {
            JSONObject jsonObject = new JSONObject(subscriptionDetailsJSON);
            // equals(true) autoboxes to Boolean.TRUE, so only a JSON boolean true matches; the
            // string "true" or any other value takes the else branch. A missing key throws, so
            // neither branch runs.
            if (jsonObject.get("psAutoRenewal").equals(true)) {
                // The key spelling AtuoRenewal is shared by every reader and writer in this class.
                // The remove and put are separate apply calls, and the put wins because edits are
                // applied in order.
                prefs.edit().remove("AtuoRenewal").apply();
                prefs.edit().putBoolean("AtuoRenewal", true).apply();
            } else {
                prefs.edit().remove("AtuoRenewal").apply();
                prefs.edit().putBoolean("AtuoRenewal", false).apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String answer = "Could not parse malformed JSON: \"" + subscriptionDetailsJSON + "\"";
        }
        // Also reached after the catch, so a malformed payload does not stop navigation.
        goToHomeScreen(context);
    }

    /**
     * Builds and shows the activation-code dialog and enables its proceed button only for codes of
     * 9 to 15 characters. On click it validates the code when online, or shows the retry dialog
     * when offline. It stores the dialog's views in the activity fields that the Volley handlers
     * use.
     */
    private void showActivationCodeDialog() {

        // Showing a dialog on a finishing activity can fail with a bad window token, so this
        // returns early.
        if (isFinishing()) {
            return;
        }
        // The application context is used for fonts, the connectivity check and the request. The
        // dialog itself is built on the activity so it gets the activity theme.
        final Context context = getApplicationContext();

        AlertDialog activateAlertDialog = new MaterialAlertDialogBuilder(PrivacyProtectedActivity.this)
                .setView(R.layout.dialog_activate_activation_code).create();
        activateAlertDialog.setCancelable(true);

        // show must come before findViewById: an AlertDialog builds its content view when it is
        // first shown, so earlier lookups return null.
        activateAlertDialog.show();

        TextView enterActivationCodeText = activateAlertDialog.findViewById(R.id.text_enterActivationCodeText);
        mActivationCodeText = activateAlertDialog.findViewById(R.id.editText_activationCode);
        Button mProceedButton = activateAlertDialog.findViewById(R.id.button_proceed);
        mActivationCodeLoadingDots = activateAlertDialog.findViewById(R.id.loadingDots_activateCode);
        mErrorMessageView = activateAlertDialog.findViewById(R.id.textView_errorMsg);
        // Hidden at first. A FAILED response makes it visible, and typing any text hides it again.
        mErrorMessageView.setVisibility(View.GONE);

        Typeface rubikMediumTypeface = ResourcesCompat.getFont(context, R.font.rubik_medium);

        enterActivationCodeText.setTypeface(rubikMediumTypeface);

        mProceedButton.setTypeface(rubikMediumTypeface);

        // Starts dimmed and disabled because the field is empty.
        mProceedButton.setAlpha(0.5f);
        mProceedButton.setEnabled(false);
        mActivationCodeText.addTextChangedListener(new TextValidator(mActivationCodeText) {
            @Override
            public void validate(TextView textView, String activationCodeText) {

                // Any non-empty input clears a visible error message.
                if (!TextUtils.isEmpty(activationCodeText) && mErrorMessageView.getVisibility() == View.VISIBLE) {

                    mErrorMessageView.setVisibility(View.GONE);
                }

                // Bounds are inclusive: 8 characters keep the button disabled, 9 through 15 enable
                // it, and 16 disables it again. The length counts the raw input including spaces,
                // while the request sends the trimmed code.
                if (!TextUtils.isEmpty(activationCodeText) && activationCodeText.length() >= 9
                        && activationCodeText.length() <= 15) {
                    mProceedButton.setAlpha(1f);
                    mProceedButton.setEnabled(true);
                } else {
                    mProceedButton.setAlpha(0.5f);
                    mProceedButton.setEnabled(false);
                }
            }
        });

        mProceedButton.setOnClickListener(view -> {
            // The button stays disabled after the click until the text changes again and the
            // validator re-checks it.
            mActivationCodeLoadingDots.setVisibility(View.VISIBLE);
            mProceedButton.setEnabled(false);
            mProceedButton.setAlpha(0.5f);
            mActivationCodeText.clearFocus();

            RedmorphUtils.hideKeyboard(this);

            if (RMHelper.isInternetConnected(context)) {
                // Posting to a new Handler on the main looper runs validation after this click
                // handler returns. The code text is read at that moment.
                new Handler().post(() -> validateActivationCode(context, mActivationCodeText.getText().toString()));

            } else {//No internet connection, so show the error popup.
                    // isTimerReset is true, so the dialog's Try again button re-runs
                    // validateActivationCode with the field's current text.
                    showErrorDialog(this, getString(R.string.no_internet_title), getString(R.string.no_internet_desc), true, null, null);
                }
        });

    }

    /**
     * Method to show error dialog
     *
     * @param mContext
     * @param title
     * @param description
     * @param isTimerReset
     * @param errorMessage
     * @param errorCode
     */
    final void showErrorDialog(final Context mContext, String title, String description, final boolean isTimerReset, String errorMessage, String errorCode) {
        // check if activity is in finishing state (or) not, if it is then no need to show up the popup
        if (isFinishing()) {
            return;
        }

        // Reuses the onboarding-completed layout as a general error dialog; its proceed button is
        // relabelled with the try-again string.
        AlertDialog thirdPartyDialog = new MaterialAlertDialogBuilder(PrivacyProtectedActivity.this)
                .setView(R.layout.dialog_onboarding_completed).create();
        thirdPartyDialog.setCancelable(true);

        // As in the activation dialog, the view lookups come after show so the content exists.
        thirdPartyDialog.show();

        TextView infoTitle = thirdPartyDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView infoDesc = thirdPartyDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button proceedButton = thirdPartyDialog.findViewById(R.id.button_proceed);
        proceedButton.setText(getResources().getString(R.string.try_again));
        ImageView impImageView = thirdPartyDialog.findViewById(R.id.image_onBoardingDone);

        Typeface rubikMediumTypeface = ResourcesCompat.getFont(mContext, R.font.rubik_medium);
        Typeface rubikLightTypeface = ResourcesCompat.getFont(mContext, R.font.rubik_light);
        infoTitle.setTypeface(rubikMediumTypeface);
        infoDesc.setTypeface(rubikLightTypeface);
        proceedButton.setTypeface(rubikMediumTypeface);

        // SRC_IN keeps the icon's shape and replaces its colour with the warm red tint.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_info_24px, null);
        drawable.setColorFilter(new PorterDuffColorFilter(mContext.getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN));
        impImageView.setImageDrawable(drawable);
        infoTitle.setText(title);

        // Append the error code to the description when the server sent one.
        String text;
        // Both values must be non-empty. Example: a description "Server busy." with code "X1"
        // gives "Server busy. ErrorCode = X1". Only the ServerError branches pass non-null values,
        // and the errorMessage text itself is never displayed.
        if (!TextUtils.isEmpty(errorMessage) && !TextUtils.isEmpty(errorCode)) {
            text = description + " ErrorCode = " + errorCode;
        } else {
            text = description;
        }
        infoDesc.setText(text);

        // Try again: resend either the activation code or the device details
        proceedButton.setOnClickListener(view -> {//dismiss the dialog.
            // The dialog is cancelled before the retry, so a second failure opens a new dialog and
            // does not stack on this one.
            thirdPartyDialog.cancel();

            // true retries the activation code; false resends the stored payload through
            // updateDeviceDetailsToServer, using the subscriptionDetails field as last set by the
            // billing callback. Every call in this class passes true.
            if (isTimerReset) {

                // Re-reads mActivationCodeText, which only showActivationCodeDialog assigns.
                new Handler().post(() -> validateActivationCode(mContext, mActivationCodeText.getText().toString()));

            } else {
                // This will update latest subscription changes to server again
                new Handler().post(() -> updateDeviceDetailsToServer(mContext, subscriptionDetails));
            }
        });
    }

    /**
     * This subscription update method will update previous subscription json payload
     * again to server.
     *
     * @param context
     */
    private void updateDeviceDetailsToServer(Context context, ArrayList subscriptionDetails) {

        // Same pattern as the other tasks: the identifier is read off the main thread, and
        // everything else runs in onPostExecute on the main thread.
        @SuppressLint("StaticFieldLeak") AsyncTask omsUpdateTask = new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            public void onPostExecute(String serialNumber) {
                // An empty identifier ends the task with nothing shown.
                if (TextUtils.isEmpty(serialNumber)) {
                    return;
                }

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                Date subscriptionEndDate = null;
                boolean isValidSubscriptionEndDate;
                String subscriptionEndDateFeedback;

                // Save subscription
                String subscriptionDetailsJSON = "";
                // Only element 0 is sent. An empty list leads instead to the unknown-serial dialog
                // in the else branch, which finishes the activity once it is acknowledged.
                if (subscriptionDetails.size() > 0) {
                    subscriptionDetailsJSON = subscriptionDetails.get(0).toString();

                    boolean deviceHasPlayStoreSubscription = true;

                    String validatedSource = prefs.getString("ValidatedSource", "");

                    if (!TextUtils.isEmpty(validatedSource)) {
                        switch (validatedSource) {
                            case "PLAYSTORE_INDIA":
                            case "PLAYSTORE_USA":
                                deviceHasPlayStoreSubscription = true;
                                break;
                            default:
                                break;
                        }
                    }

                    if (deviceHasPlayStoreSubscription) {
                        try {
                            // Same psAutoRenewal handling as saveSubscriptionDetailsToResend: only
                            // a JSON boolean true stores true.
                            JSONObject jsonObject = new JSONObject(subscriptionDetailsJSON);
                            if (jsonObject.get("psAutoRenewal").equals(true)) {
                                prefs.edit().remove("AtuoRenewal").apply();
                                prefs.edit().putBoolean("AtuoRenewal", true).apply();
                            } else {
                                prefs.edit().remove("AtuoRenewal").apply();
                                prefs.edit().putBoolean("AtuoRenewal", false).apply();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            String answer = "Could not parse malformed JSON: \"" + subscriptionDetailsJSON + "\"";
                        }

                        String serialNumberLast4Digit = "-";
                        if (serialNumber.length() >= 4) {
                            serialNumberLast4Digit = serialNumber.substring(serialNumber.length() - 4);
                        }

                        String purchaseDate = "";
                        String psTime = "";
                        String orderId = "";
                        String products = "";
                        String psSubscriptionEndDate = "";
                        String deviceType = "";
                        String iabSubscription = "";
                        String iabTypes = "";

                        try {

                            // Each getter throws on a missing or mistyped key, and the catch
                            // leaves the later fields at their empty defaults. For example, a
                            // payload without orderId keeps orderId, products and both iab fields
                            // empty, while the fields read before it are already set.
                            final JSONObject jsonObject = new JSONObject(subscriptionDetailsJSON);
                            purchaseDate = Boolean.toString(jsonObject.getBoolean("psAutoRenewal"));
                            psTime = String.valueOf(jsonObject.getLong("purchaseTime"));
                            orderId = jsonObject.getString("orderId");
                            products = jsonObject.getString("products");
                            iabSubscription = jsonObject.getString("iabSubscription");
                            iabTypes = jsonObject.getString("iabTypes");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Turns the purchase time in milliseconds into day/month/year text, which
                        // is sent as simpleDateFormat.
                        calendar.setTimeInMillis(Long.parseLong(psTime));
                        String date = formatter.format(calendar.getTime());

                        String startWorkflowText = "";

                        try {
                            // Read again with a different default: an absent key now counts as
                            // ACTIVATION_PORTAL, which below swaps the computed end date for the
                            // fixed far-future one.
                            validatedSource = prefs.getString("ValidatedSource", "ACTIVATION_PORTAL");

                            // RMHelper works out the end date from the preferences, the current
                            // date and the shared formatter. A ParseException is reported to the
                            // user as a day/month/year format problem.
                            subscriptionEndDate = RMHelper.getSubscriptionExpireDate(prefs, new Date(), formatter);
                            subscriptionEndDateFeedback = formatter.format(subscriptionEndDate);
                            isValidSubscriptionEndDate = true;

                        } catch (ParseException e) {
                            isValidSubscriptionEndDate = false;
                            subscriptionEndDateFeedback = "Invalid Day Format, Please enter Date in dd/MM/yyyy format";
                        }


                        if (isValidSubscriptionEndDate) {

                            final UltimatePrivacyApplication ultimatePrivacyApplication = UltimatePrivacyApplication.getInstance();
                            final TrackerLibrary trackerLibrary = ultimatePrivacyApplication.getTrackerLibrary();

                            // Sources other than the two Play Store ones send a fixed far-future
                            // end date in place of the computed one.
                            if (!TextUtils.equals(validatedSource, "PLAYSTORE_INDIA")
                                    && !TextUtils.equals(validatedSource, "PLAYSTORE_USA")
                                    ) {
                                try {
                                    subscriptionEndDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse("2099-12-31 23:59:59");
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            // 0 when no installation date was stored; it is sent as its decimal
                            // string.
                            final long installationDate = prefs.getLong(Constants.PREFS_KEY_APPLICATION_INSTALLATION_DATE, 0);
                            // Sent as a full timestamp, unlike the day/month/year dates elsewhere
                            // in the payload.
                            String subscriptionEndDateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(subscriptionEndDate);

                            String timeZoneId = TimeZone.getDefault().getID();

                            // A new request queue is created for each call.
                            final RequestQueue requestQueue = BackgroundHelper.newRequestQueue(context);

                            // The map becomes the JSON request body. Key names and spelling, such
                            // as orderID with a capital D, are part of what the server receives.
                            final Map<String, Object> keyValuePairMap = new HashMap<>();
                            keyValuePairMap.put("purchaseDate", purchaseDate.trim());
                            keyValuePairMap.put("psTime", psTime.trim());
                            keyValuePairMap.put("orderID", orderId.trim());
                            keyValuePairMap.put("products", products.trim());
                            keyValuePairMap.put("serialNumber", serialNumber);
                            keyValuePairMap.put("deviceType", deviceType);
                            keyValuePairMap.put("simpleDateFormat", date);
                            keyValuePairMap.put("subscriptionEndDate", subscriptionEndDateStr);
                            keyValuePairMap.put("iabSubscription", iabSubscription);
                            keyValuePairMap.put("iabTypes", iabTypes);
                            keyValuePairMap.put("timeZoneId", timeZoneId);
                            keyValuePairMap.put("todaysDate", formatter.format(new Date()).trim());
                            keyValuePairMap.put("deviceAttributes", RMHelper.getDeviceDetails());
                            keyValuePairMap.put("installationDate", String.valueOf(installationDate));
                            keyValuePairMap.put("appVersionName", "7.0.2");
                            keyValuePairMap.put("forPackageName", "com.quavitec.privacy.redmorph.gcf");
                            keyValuePairMap.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);

                            // POST with a JSON body. The getBodyContentType override below sends
                            // plain application/json without Volley's default charset suffix.
                            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                                    Constants.OMS_URL, new JSONObject(keyValuePairMap),
                                    response -> {
                                        try {
                                            // A response without meta throws JSONException from
                                            // get, which the catch below handles.
                                            if (response != null &&
                                                    response.get("meta") != null) {
                                                mloadingDots.setVisibility(View.GONE);
                                                JSONObject jsonObject = (JSONObject) response.get("meta");
                                                String requestStatus = jsonObject.get("result").toString();

                                                // An end date of 0 counts as absent, so the stored
                                                // value is kept.
                                                if (jsonObject.has("psSubscriptionEndDate")) {
                                                    if (jsonObject.getLong("psSubscriptionEndDate") != 0) {
                                                        prefs.edit().putLong("SubscriptionEndDate", jsonObject.getLong("psSubscriptionEndDate")).apply();
                                                    }
                                                }

                                                if (jsonObject.has("psAutoRenewal")) {

                                                    // Any non-empty value goes to getBoolean, which
                                                    // accepts JSON booleans or the strings "true" and
                                                    // "false". Any other value throws and ends the
                                                    // handler before the status is checked.
                                                    if (!TextUtils.isEmpty(jsonObject.get("psAutoRenewal").toString())) {
                                                        prefs.edit().putBoolean("AtuoRenewal", jsonObject.getBoolean("psAutoRenewal")).apply();
                                                    }
                                                }


                                                // FAILED is mapped by attempt count: 10 or more
                                                // shows the blocked message with a mail link; 8 or 9
                                                // shows the attempts left (10 - 8 = 2, 10 - 9 = 1);
                                                // 7 or fewer, or no counter, shows the generic
                                                // error.
                                                if ("FAILED".equalsIgnoreCase(requestStatus)) {
                                                    int errorMsg = 0;
                                                    if (jsonObject.has("INVALID_ATTEMPT_COUNT")) {

                                                        // Parsed from the value's text, so a counter sent as
                                                        // a number or as a numeric string gives the same
                                                        // result.
                                                        errorMsg = Integer.valueOf(jsonObject.get("INVALID_ATTEMPT_COUNT").toString());
                                                    }

                                                    // These views belong to the activation dialog and
                                                    // are null if it was never opened, hence the checks.
                                                    if (mActivationCodeLoadingDots != null) {
                                                        mActivationCodeLoadingDots.setVisibility(View.GONE);
                                                    }

                                                    if (mErrorMessageView != null) {
                                                        mErrorMessageView.setVisibility(View.VISIBLE);
                                                        if (errorMsg >= 10) {
                                                            String attemptsExceededMessage = getString(R.string.activation_attempts_exceeded);
                                                            SpannableString spanString = new SpannableString(attemptsExceededMessage);
                                                            // The span runs from the support address inside the
                                                            // resource text to its end, so that tail becomes
                                                            // bold and clickable. setMovementMethod is needed
                                                            // for a TextView to pass clicks on to a
                                                            // ClickableSpan.
                                                            int startSpan = attemptsExceededMessage.indexOf("support@examplecorp.example");
                                                            int endSpan = attemptsExceededMessage.length();
                                                            spanString.setSpan(new ClickableSpan() {
                                                                @Override
                                                                public void onClick(@NonNull View widget) {
                                                                    RMHelper.sendSupportEmail(PrivacyProtectedActivity.this,
                                                                            getString(R.string.mail_subject_text_device_blocked));
                                                                }
                                                            }, startSpan, endSpan, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                                            spanString.setSpan(new StyleSpan(Typeface.BOLD), startSpan, endSpan, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                                            mErrorMessageView.setText(spanString);
                                                            mErrorMessageView.setMovementMethod(LinkMovementMethod.getInstance());

                                                        } else if (errorMsg > 7) {
                                                            mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_less_attempts, 10 - errorMsg));
                                                        } else {
                                                            mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_desc));
                                                        }
                                                    }

                                                } else if ("SUCCESS".equalsIgnoreCase(requestStatus)) {
                                                    // SUCCESS goes home and finishes this screen before
                                                    // the toast; the toast still shows because it is not
                                                    // tied to this activity's window.
                                                    goToHomeScreen(PrivacyProtectedActivity.this);
                                                    Toast.makeText(PrivacyProtectedActivity.this, getResources().getString(R.string.activation_code_applied),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    },
                                    error -> {

                                        // Error callbacks can arrive after the user has left.
                                        // Showing a dialog then could fail, so they are dropped.
                                        if (isFinishing()) {
                                            return;
                                        }
                                        String errorMessage = null;
                                        String errorCode = null;
                                        NetworkResponse networkResponse = error.networkResponse;
                                        // Header values are read only when a response was
                                        // received. For timeouts and connection errors
                                        // networkResponse is null, so both values stay null.
                                        if (networkResponse != null && networkResponse.headers != null) {
                                            errorMessage = networkResponse.headers.get("errorMessage");
                                            errorCode = networkResponse.headers.get("errorCode");
                                        }

                                        // Order matters: in Volley NoConnectionError extends
                                        // NetworkError, so it must be tested first or its own
                                        // message would never appear. ParseError ends the chain
                                        // with no dialog.
                                        if (error instanceof TimeoutError) {
                                            String errorReason = "Time out error " + String.valueOf(error);
                                            showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_timeout),
                                                    getString(R.string.error_desc_timeout), true, null, null);

                                        } else if (error instanceof NoConnectionError) {
                                            String errorReason = "No Connection error " + String.valueOf(error);
                                            showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_no_connection),
                                                    getString(R.string.error_desc_no_connection), true, null, null);

                                        } else if (error instanceof AuthFailureError) {
                                            String errorReason = "Authentication Failed " + String.valueOf(error);
                                            showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_auth_error),
                                                    getString(R.string.error_desc_auth_error), true, null, null);

                                        } else if (error instanceof ServerError) {
                                            String errorReason = "Server error " + String.valueOf(error);
                                            showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_server_error),
                                                    getString(R.string.error_desc_server_error), true, errorMessage, errorCode);

                                        } else if (error instanceof NetworkError) {
                                            String errorReason = "Network error " + String.valueOf(error);
                                            showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_network_error),
                                                    getString(R.string.error_desc_network_error), true, null, null);

                                        } else if (error instanceof ParseError) {
                                            String errorReason = "Parser error " + String.valueOf(error);
                                        }
                                    }) {
                                @Override
                                public String getBodyContentType() {
                                    return "application/json";
                                }
                            };
                            // 60 s initial timeout, up to 2 retries, backoff multiplier 1. Volley
                            // adds timeout × multiplier on each retry, so the attempts wait 60,
                            // 120 and 240 s, up to seven minutes in all.
                            request.setRetryPolicy(new DefaultRetryPolicy(60000, 2, 1.0f));

                            requestQueue.add(request);

                        } else {
                            // Shows the date-format feedback in the activation dialog's error
                            // view.
                            String errMsg = subscriptionEndDateFeedback;
                            mErrorMessageView.setText(errMsg);
                        }

                    }
                } else {
                    if (isFinishing()) {
                        return;
                    }
                    // Non-cancellable dialog: the only way out is OKAY, which dismisses it and
                    // finishes the activity.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(PrivacyProtectedActivity.this);
                    alertDialog.setTitle(PrivacyProtectedActivity.this.getString(R.string.error_title_for_unknown_serial));
                    alertDialog.setMessage(PrivacyProtectedActivity.this.getString(R.string.error_desc_for_unknown_serial));
                    alertDialog.setPositiveButton("OKAY", (dialog, which) -> {//dismiss the dialog.
                        dialog.dismiss();
                        PrivacyProtectedActivity.this.finish();
                    });
                    alertDialog.setCancelable(false);
                    AlertDialog dialog = alertDialog.create();
                    dialog.show();

                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // getColor(int, Theme) exists from API 23, hence the version check; on older
                    // versions the button keeps its default colour.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        button.setTextColor(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                    }
                }
            }

        };
        omsUpdateTask.execute();
    }

    /**
     * Sends the activation code entered by the user to the backend and
     * handles the result.
     *
     * @param mContext
     * @param acCode   : ACTIVATION code from user
     */

    private void validateActivationCode(Context mContext, String acCode) {
        // Sends the code and device data to the activation endpoint. The response and error
        // handling repeats the code in updateDeviceDetailsToServer, so the two copies must be
        // changed together to behave alike.
        @SuppressLint("StaticFieldLeak") AsyncTask omsUpdateTask = new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            public void onPostExecute(String serialNumber) {
                if (TextUtils.isEmpty(serialNumber)) {
                    return;
                }

                // The activity's dots are hidden once a meta object arrives; the dialog's dots are
                // hidden only on FAILED.
                mloadingDots.setVisibility(View.VISIBLE);
                final TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

                // "unknown" in any letter case is handled like a missing identifier and leads to
                // the blocking dialog below. The empty check repeats the guard above.
                if (!TextUtils.isEmpty(serialNumber) && !StringUtils.equalsIgnoreCase(serialNumber, "unknown")) {

                    // Today's date as day/month/year in the device's default zone, sent together
                    // with the zone ID.
                    String date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());

                    final RequestQueue requestQueue = BackgroundHelper.newRequestQueue(mContext);

                    final Map<String, Object> keyValuePairMap = new HashMap<>();

                    // The code is trimmed here, so "  ABC123XYZ " is sent as ABC123XYZ, even
                    // though the dialog's length check counted the spaces.
                    keyValuePairMap.put("activationCode", acCode.trim());
                    keyValuePairMap.put("today", date.trim());
                    keyValuePairMap.put("deviceDetails", RMHelper.getDeviceDetails());
                    keyValuePairMap.put("serialNumber", serialNumber);
                    keyValuePairMap.put("timeZoneId", TimeZone.getDefault().getID());
                    keyValuePairMap.put("appVersionName", "7.0.2");
                    keyValuePairMap.put("forPackageName", "com.quavitec.privacy.redmorph.gcf");
                    // Needs the tracker library loaded, as in getLatestAttributesFromBackend.
                    keyValuePairMap.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);

                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                            "https://accounts.examplecorp.example/prod_api/activateFreemiumDevice/activate", new JSONObject(keyValuePairMap),
                            response -> {

                                try {
                                    if (response != null &&
                                            response.get("meta") != null) {

                                        mloadingDots.setVisibility(View.GONE);
                                        JSONObject jsonObject = (JSONObject) response.get("meta");
                                        String requestStatus = jsonObject.get("result").toString();

                                        if (jsonObject.has("psSubscriptionEndDate")) {
                                            if (jsonObject.getLong("psSubscriptionEndDate") != 0) {
                                                prefs.edit().putLong("SubscriptionEndDate", jsonObject.getLong("psSubscriptionEndDate")).apply();
                                            }
                                        }

                                        if (jsonObject.has("psAutoRenewal")) {

                                            if (!TextUtils.isEmpty(jsonObject.get("psAutoRenewal").toString())) {
                                                prefs.edit().putBoolean("AtuoRenewal", jsonObject.getBoolean("psAutoRenewal")).apply();
                                            }
                                        }


                                        if ("FAILED".equalsIgnoreCase(requestStatus)) {
                                            int errorMsg = 0;
                                            if (jsonObject.has("INVALID_ATTEMPT_COUNT")) {

                                                errorMsg = Integer.valueOf(jsonObject.get("INVALID_ATTEMPT_COUNT").toString());
                                            }

                                            if (mActivationCodeLoadingDots != null) {
                                                mActivationCodeLoadingDots.setVisibility(View.GONE);
                                            }

                                            if (mErrorMessageView != null) {
                                                mErrorMessageView.setVisibility(View.VISIBLE);
                                                if (errorMsg >= 10) {
                                                    String attemptsExceededMessage = getString(R.string.activation_attempts_exceeded);
                                                    SpannableString spanString = new SpannableString(attemptsExceededMessage);
                                                    int startSpan = attemptsExceededMessage.indexOf("support@examplecorp.example");
                                                    int endSpan = attemptsExceededMessage.length();
                                                    spanString.setSpan(new ClickableSpan() {
                                                        @Override
                                                        public void onClick(@NonNull View widget) {
                                                            RMHelper.sendSupportEmail(PrivacyProtectedActivity.this,
                                                                    getString(R.string.mail_subject_text_device_blocked));
                                                        }
                                                    }, startSpan, endSpan, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                                    spanString.setSpan(new StyleSpan(Typeface.BOLD), startSpan, endSpan, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                                    mErrorMessageView.setText(spanString);
                                                    mErrorMessageView.setMovementMethod(LinkMovementMethod.getInstance());

                                                } else if (errorMsg > 7) {
                                                    mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_less_attempts, 10 - errorMsg));
                                                } else {
                                                    mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_desc));
                                                }
                                            }

                                        } else if ("SUCCESS".equalsIgnoreCase(requestStatus)) {
                                            // Passes the context given to this method;
                                            // goToHomeScreen still finishes this activity, because
                                            // finish and startActivity are called on the activity
                                            // itself.
                                            goToHomeScreen(mContext);
                                            Toast.makeText(mContext, getResources().getString(R.string.activation_code_applied),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            },
                            error -> {

                                if (isFinishing()) {
                                    return;
                                }
                                String errorMessage = null;
                                String errorCode = null;
                                NetworkResponse networkResponse = error.networkResponse;
                                if (networkResponse != null && networkResponse.headers != null) {
                                    errorMessage = networkResponse.headers.get("errorMessage");
                                    errorCode = networkResponse.headers.get("errorCode");
                                }

                                if (error instanceof TimeoutError) {
                                    String errorReason = "Time out error " + String.valueOf(error);
                                    showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_timeout),
                                            getString(R.string.error_desc_timeout), true, null, null);

                                } else if (error instanceof NoConnectionError) {
                                    String errorReason = "No Connection error " + String.valueOf(error);
                                    showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_no_connection),
                                            getString(R.string.error_desc_no_connection), true, null, null);

                                } else if (error instanceof AuthFailureError) {
                                    String errorReason = "Authentication Failed " + String.valueOf(error);
                                    showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_auth_error),
                                            getString(R.string.error_desc_auth_error), true, null, null);

                                } else if (error instanceof ServerError) {
                                    String errorReason = "Server error " + String.valueOf(error);
                                    showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_server_error),
                                            getString(R.string.error_desc_server_error), true, errorMessage, errorCode);

                                } else if (error instanceof NetworkError) {
                                    String errorReason = "Network error " + String.valueOf(error);
                                    showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_network_error),
                                            getString(R.string.error_desc_network_error), true, null, null);

                                } else if (error instanceof ParseError) {
                                    String errorReason = "Parser error " + String.valueOf(error);
                                }
                            }) {
                        @Override
                        public String getBodyContentType() {
                            return "application/json";
                        }
                    };
                    // Same timeouts as the subscription request: 60, then 120, then 240 s.
                    request.setRetryPolicy(new DefaultRetryPolicy(60000, 2, 1.0f));

                    requestQueue.add(request);
                    // Returning here means the unknown-serial dialog below is reached only for the
                    // "unknown" identifier.
                    return;
                }

                if (isFinishing()) {
                    return;
                }
                // Blocking dialog for an "unknown" identifier: acknowledging it finishes the
                // activity.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PrivacyProtectedActivity.this);
                alertDialog.setTitle(PrivacyProtectedActivity.this.getString(R.string.error_title_for_unknown_serial));
                alertDialog.setMessage(PrivacyProtectedActivity.this.getString(R.string.error_desc_for_unknown_serial));
                alertDialog.setPositiveButton("OKAY", (dialog, which) -> {//dismiss the dialog.
                    dialog.dismiss();
                    PrivacyProtectedActivity.this.finish();
                });
                alertDialog.setCancelable(false);
                AlertDialog dialog = alertDialog.create();
                dialog.show();

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    button.setTextColor(mContext.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                }

            }

        };
        omsUpdateTask.execute();

    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme must be applied before super.onCreate and setContentView so the inflated views
        // use it.
        PreferenceUtils.applyAppTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_protected);

        txtAwesome = findViewById(R.id.text_awesome);

        TextView txtPrivacyProtected = findViewById(R.id.text_privacyProtected);

        TextView textBonus = findViewById(R.id.text_bonus);

        //Shows the number of bonus trial days.
        textEnjoyBonus = findViewById(R.id.text_enjoyBonus);

        mloadingDots = findViewById(R.id.privacyloadingDots);

        //Opens the activation code dialog.
        txtRedeemCode = findViewById(R.id.text_Redeem);

        //Layout holding the bonus views.
        linearBonus = findViewById(R.id.LinearLayoutBonus);

        //Button "Continue".
        btnProceed = findViewById(R.id.button_privacyProtected_continue);

        // getFont returns null if the font cannot be loaded, and setTypeface then falls back to
        // the default typeface.
        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        txtAwesome.setTypeface(typeface);
        txtPrivacyProtected.setTypeface(typeface);
        textEnjoyBonus.setTypeface(typeface);
        textBonus.setTypeface(typeface);

        // Both views start hidden so nothing appears before the backend or billing callback
        // decides what to show.
        linearBonus.setVisibility(View.INVISIBLE);
        txtRedeemCode.setVisibility(View.INVISIBLE);
        // The dialog can be opened only after a callback has made this link visible.
        txtRedeemCode.setOnClickListener(view -> showActivationCodeDialog());

        // Fetch the latest device activation parameters from the backend
        getLatestAttributesFromBackend(getApplicationContext());

    }

    @Override
    public void onResume() {

        super.onResume();
        // Runs on each return to the foreground: it rebuilds the proceed button's label and
        // listener from the current preferences and binds billing again.
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        final Context applicationContext = getApplicationContext();

        final String devicePhase = defaultSharedPreferences.getString("devicePhase", "");
        // Compares the stored phase string with the FREEMIUM key; the result is captured once per
        // resume.
        boolean  isDevicePhaseFreemium = DevicePhase.FREEMIUM.getKey().equals(devicePhase);

        boolean isMandateTrial = TextUtils.equals("Enabled", "Disabled");
        if (isMandateTrial && (defaultSharedPreferences.getBoolean("isTrialPeriodActivated", false) || isDevicePhaseFreemium)) {
            btnProceed.setText(applicationContext.getResources().getText(R.string.continue_to_payment));

        } else {
            btnProceed.setText(applicationContext.getResources().getText(R.string.continue_text));
        }

        // The listener reads isTrialPeriodActivated again at click time, while
        // isDevicePhaseFreemium keeps the value captured at resume.
        btnProceed.setOnClickListener((View view) -> {

            if (isMandateTrial && (defaultSharedPreferences.getBoolean("isTrialPeriodActivated", false)
                    || isDevicePhaseFreemium)) {
                String mandatePaymentMethod = "Required";
                // Payment path: TrialEndedActivity receives MandatePaymentMethod set to Required,
                // and this activity stays open beneath it.
                Intent intent = new Intent(applicationContext, TrialEndedActivity.class);
                intent.putExtra("MandatePaymentMethod", mandatePaymentMethod);
                startActivity(intent);

            } else {
                // Same preference writes as goToHomeScreen, but without finish or the slide
                // transition, so this path does not close this activity.
                defaultSharedPreferences.edit().putBoolean("FIRST_LAUNCH", false).apply();

                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String formattedDate = sdf.format(calendar.getTime());

                defaultSharedPreferences.edit().putString("RemoteTrackerLastUpdateDate",
                        formattedDate).apply();

                // Take user to home screen
                Intent goHomeIntent = new Intent(applicationContext, HomeScreenActivity.class);
                goHomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(goHomeIntent);
            }

        });
        // Refreshes subscription state on every resume; its callback can overwrite the visibility
        // chosen in getLatestAttributesFromBackend.
        fetchPayloadInfoAndUpdateServer(getApplicationContext());

    }



}
