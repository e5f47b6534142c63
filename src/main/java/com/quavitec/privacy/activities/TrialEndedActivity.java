/*
 * Shows the upgrade screen when a trial is running out or over. It titles the page from trial
 * state kept in default shared preferences, loads plan prices through IAB into the monthly and
 * yearly boxes, and starts the chosen purchase. A successful purchase result sends the active
 * subscription details to the account server, and a failed send keeps them in preferences for
 * resending. An activation-code dialog offers a second route: it posts the code with a device
 * identifier and, on success, clears the trial keys and moves on to onboarding, settings or the
 * home screen. selectedSubscriptionID, monthlyText/yearlyText and subscriptionDetails are the
 * state that links plan selection, the button label and retries.
 */
package com.quavitec.privacy.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eyalbira.loadingdots.LoadingDots;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.tasks.AppSentryServiceStatusTask;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.FeaturesAdapter;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.billing.IAB;
import com.quavitec.privacy.constants.FirewallConstants;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.validators.TextValidator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Registers itself as the checked-change listener for both plan checkboxes, so a tap on either box
 * or on its surrounding layout ends in the same selection method.
 */
public class TrialEndedActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Request code passed to startIntentSenderForResult for both plans; onActivityResult acts only
     * on results that carry this code.
     */
    public static final int IAB_PURCHASE_REQUEST_CODE = 1122;
    public static final String TAG = TrialEndedActivity.class.getSimpleName();

    /**
     * playstoreSection is only bound here; sideLoadedSection is hidden again on every resume.
     */
    public LinearLayout playstoreSection, sideLoadedSection;
    public LoadingDots loadingDots;
    public TextView text_seeAllFeatures;
    public TextView text_redeemText;
    public TextView sideload_redeemText;
    public TextView text_yearlyAmount, text_monthlyAmount, text_currencyCodeYearly, text_currencyCodeMonthly;
    public Button button_upgrade, sideload_upgrade;
    public CheckBox checkbox_selectYearly, checkbox_selectMonthly;
    public LinearLayout linearLayout_monthly, linearLayout_yearly;

    /**
     * Flags copied from launch extras in onCreate; each stays false unless its extra is present.
     */
    public boolean isTrialPeriodEnded = false;
    /**
     * When true, a successful activation code skips the service-status check and opens the VPN
     * permission onboarding directly.
     */
    public boolean goToActivationSuccess = false;
    /**
     * Picks the settings screen over the home screen after activation when onboarding is not
     * needed.
     */
    public boolean goToMySettings = false;
    public String mandatePaymentMethod;

    /**
     * Only the two select methods change it, and initialiseSubscription starts no purchase for any
     * value other than 0 or 1.
     */
    public int selectedSubscriptionID = 0; //0 = Monthly subscription 1 = Yearly
    /**
     * Upgrade-button labels built once prices arrive. Both stay null until then, so selecting a
     * plan earlier leaves the button with an empty label.
     */
    public String monthlyText, yearlyText;

    /**
     * Raw list filled by fetchPayloadInfoAndUpdateServer and reused by the error dialog's retry,
     * so a retry resends the same details without a new billing query.
     */
    public ArrayList subscriptionDetails = new ArrayList();

    /**
     * Bound each time the activation dialog opens; the request callbacks and the retry button read
     * whichever dialog was opened last.
     */
    public EditText mActivationCodeText;
    public LoadingDots mActivationCodeLoadingDots;
    public TextView mErrorMessageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the theme is in place before any view is inflated.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial_ended);

        // Each extra is read only when its key is present, so an absent key keeps the field's
        // default.
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.containsKey("GoToActivationSuccess")) {
                    goToActivationSuccess = bundle.getBoolean("GoToActivationSuccess");
                }
                if (bundle.containsKey("isTrialPeriodEnded")) {
                    isTrialPeriodEnded = bundle.getBoolean("isTrialPeriodEnded");
                }
                if (bundle.containsKey("GoToMySettings")) {
                    goToMySettings = bundle.getBoolean("GoToMySettings");
                }
                if (bundle.containsKey("MandatePaymentMethod")) {
                    mandatePaymentMethod = bundle.getString("MandatePaymentMethod");
                }
            }
        }

        playstoreSection = findViewById(R.id.playstoreSection);
        sideLoadedSection = findViewById(R.id.sideLoadedSection);
        loadingDots = findViewById(R.id.loadingDots);
        text_seeAllFeatures = findViewById(R.id.text_seeAllFeatures);
        text_redeemText = findViewById(R.id.text_redeemText);
        sideload_redeemText = findViewById(R.id.sideload_redeemText);
        text_yearlyAmount = findViewById(R.id.text_yearlyAmount);
        text_monthlyAmount = findViewById(R.id.text_monthlyAmount);
        text_currencyCodeYearly = findViewById(R.id.text_currencyCodeYearly);
        text_currencyCodeMonthly = findViewById(R.id.text_currencyCodeMonthly);
        TextView premiumTitleView = findViewById(R.id.premiumTitleTextView);
        TextView premiumDescriptionView = findViewById(R.id.premiumDescriptionTextView);
        RecyclerView featuresRecyclerView = findViewById(R.id.recyclerView_features);
        button_upgrade = findViewById(R.id.button_upgrade);
        sideload_upgrade = findViewById(R.id.sideload_upgrade);
        checkbox_selectYearly = findViewById(R.id.checkbox_selectYearly);
        checkbox_selectMonthly = findViewById(R.id.checkbox_selectMonthly);
        LinearLayout cancelLayout = findViewById(R.id.cancelBtnLL);
        linearLayout_monthly = findViewById(R.id.linearLayout_monthly);
        linearLayout_yearly = findViewById(R.id.linearLayout_yearly);

        TextView closeTextView = findViewById(R.id.text_close);
        TextView selectPlanTextView = findViewById(R.id.selectPlanTV);
        TextView sideLoadedSelectPlanTextView = findViewById(R.id.sideLoadedSelectPlanTV);
        TextView monthlySubsTypeTextView = findViewById(R.id.text_subsTypeMonthly);
        TextView yearlySubsTypeTextView = findViewById(R.id.text_yearlySubsType);

        Typeface materialRegular = ResourcesCompat.getFont(getApplicationContext(),
                R.font.rubik_regular);
        Typeface materialMedium = ResourcesCompat.getFont(getApplicationContext(),
                R.font.rubik_medium);
        Typeface materialLight = ResourcesCompat.getFont(getApplicationContext(),
                R.font.rubik_light);
        // OR-ing in the underline flag keeps any paint flags already set on these link-like
        // labels.
        text_seeAllFeatures.setPaintFlags(text_seeAllFeatures.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        text_seeAllFeatures.setTypeface(materialRegular);
        text_redeemText.setPaintFlags(text_redeemText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        text_redeemText.setTypeface(materialRegular);
        sideload_redeemText.setPaintFlags(sideload_redeemText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        sideload_redeemText.setTypeface(materialRegular);
        text_yearlyAmount.setTypeface(materialRegular);
        text_monthlyAmount.setTypeface(materialRegular);
        text_currencyCodeYearly.setTypeface(materialRegular);
        text_currencyCodeMonthly.setTypeface(materialRegular);
        premiumTitleView.setTypeface(materialMedium);
        selectPlanTextView.setTypeface(materialRegular);
        premiumDescriptionView.setTypeface(materialRegular);
        yearlySubsTypeTextView.setTypeface(materialRegular);
        monthlySubsTypeTextView.setTypeface(materialRegular);
        sideload_upgrade.setTypeface(materialRegular);

        sideLoadedSelectPlanTextView.setTypeface(materialLight);
        closeTextView.setTypeface(materialLight);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Title choice: an explicit trial-ended extra wins; otherwise the stored trialStatus
        // decides between an active-trial title and the trial-over text.
        if (isTrialPeriodEnded) {
            premiumTitleView.setText(getResources().getString(R.string.trial_over_from_feature_title));
            premiumDescriptionView.setText(getResources().getString(R.string.trial_over_description));
        } else {
            // A missing status reads as empty and so counts as not expired, which leads to the
            // active-trial branch.
            String trialStatus = prefs.getString("trialStatus", "");
            if (!TrialStatus.EXPIRED.toString().equalsIgnoreCase(trialStatus)) {
                String trialPeriodEndDate = prefs.getString("trialEndDate", "");
                // trialEndDate is expected as day, short month name and year in the device locale.
                // It is re-rendered as full month name and year, so a stored 05 Mar plus a year
                // becomes March plus that year in an English locale.
                SimpleDateFormat orgSDF = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

                Date trialPeriodEndDateInObj = null;
                String activeTrialPeriod = "";
                try {
                    // An empty or differently formatted value throws ParseException here. The
                    // title then keeps the layout's text, while the description below is still
                    // set.
                    trialPeriodEndDateInObj = orgSDF.parse(trialPeriodEndDate);
                    Calendar trialCalendar = Calendar.getInstance();
                    trialCalendar.setTime(trialPeriodEndDateInObj);
                    SimpleDateFormat sdfTrial = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
                    activeTrialPeriod += sdfTrial.format(trialCalendar.getTime());
                    premiumTitleView.setText(String.format(getResources().getString(R.string.trial_active_title), activeTrialPeriod));
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }

                premiumDescriptionView.setText(getResources().getString(R.string.trial_active_description));
            } else {
                premiumTitleView.setText(getResources().getString(R.string.trial_over_title));
                premiumDescriptionView.setText(getResources().getString(R.string.trial_over_description));
            }
        }

        checkbox_selectMonthly.setOnCheckedChangeListener(this);
        checkbox_selectYearly.setOnCheckedChangeListener(this);

        if (TextUtils.equals("Enabled", "Disabled") && TextUtils.equals(mandatePaymentMethod, "Required")) {
            cancelLayout.setOnClickListener(view -> {
                if (TextUtils.isEmpty(prefs.getString("PROTECTION_LEVEL", "STANDARD"))) {
                    prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                }
                Intent intent = new Intent(TrialEndedActivity.this, PrivacyProtectedActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            });
        } else {
            // The cancel row goes through onBackPressed, so it shares the back-button exit.
            cancelLayout.setOnClickListener(view -> onBackPressed());
        }
        // Tapping anywhere in a plan box selects that plan, the same as ticking its checkbox.
        linearLayout_monthly.setOnClickListener(view -> selectMonthlySubscriptionLayout());

        linearLayout_yearly.setOnClickListener(view -> selectYearlySubscriptionLayout());

        // The price lookup is started off the UI thread; the plan boxes and loading dots are
        // updated from its IAB callback.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... empty) {
                fetchSKUDetailsFromServer(TrialEndedActivity.this);
                return null;
            }
        }.execute();

        // Turning nested scrolling off lets the features list scroll with the enclosing page
        // instead of on its own, and making it unfocusable keeps it from taking focus.
        featuresRecyclerView.setFocusable(false);
        featuresRecyclerView.setNestedScrollingEnabled(false);
        // Titles and descriptions come from two separate string arrays and are handed to the
        // adapter as parallel lists.
        ArrayList<String> featureTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.feature_titles)));
        ArrayList<String> featureDescriptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.feature_descriptions)));
        FeaturesAdapter featuresAdapter = new FeaturesAdapter(this, featureTitles, featureDescriptions);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        featuresRecyclerView.setHasFixedSize(true);
        featuresRecyclerView.setLayoutManager(layoutManager);
        featuresRecyclerView.setAdapter(featuresAdapter);
        featuresRecyclerView.setVisibility(View.VISIBLE);

    }

    /**
     * Only purchase results are handled. RESULT_OK starts the loading dots and sends the new
     * subscription details to the server; RESULT_CANCELED posts
     * RMHelper.updatePayloadInfoToDatabase. Any other result code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (requestCode == IAB_PURCHASE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // These dots are hidden again by the update request's response or error handler.
                loadingDots.startAnimation();

                fetchPayloadInfoAndUpdateServer(this);

                if (TextUtils.equals("Enabled", "Disabled") && TextUtils.equals(mandatePaymentMethod, "Required")) {
                    new Handler().post(() -> RMHelper.updatePayloadInfoToDatabase(TrialEndedActivity.this));
                    prefs.edit().putBoolean("FIRST_LAUNCH", false).apply();
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String lastUpdateDate = sdfDate.format(cal.getTime());

                    prefs.edit().putString("RemoteTrackerLastUpdateDate", lastUpdateDate).apply();

                    Intent intent = new Intent(TrialEndedActivity.this, HomeScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            } else if (resultCode == RESULT_CANCELED) {
                new Handler().post(() -> RMHelper.updatePayloadInfoToDatabase(TrialEndedActivity.this));
                if (TextUtils.equals("Enabled", "Disabled") && TextUtils.equals(mandatePaymentMethod, "Required")) {
                    if (TextUtils.isEmpty(prefs.getString("PROTECTION_LEVEL", ""))) {
                        prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                    }
                    //goto privacy protected activity
                    Intent intent = new Intent(TrialEndedActivity.this, PrivacyProtectedActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    private void sideloadBuy() {
        Toast.makeText(this, "Not supported!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Click handlers are reattached on every resume and the side-loaded section is hidden each
     * time, leaving playstoreSection as the only purchase path shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        sideLoadedSection.setVisibility(View.GONE);
        button_upgrade.setOnClickListener(v -> initialiseSubscription());
        text_redeemText.setOnClickListener(v -> showActivationCodeDialog());
        text_seeAllFeatures.setOnClickListener(v -> navigateToSeeAllFeatures());
    }

    /**
     * Binds a fresh IAB connection per tap and, once it is ready, asks for a buy intent for the
     * selected plan. The returned PendingIntent is launched with IAB_PURCHASE_REQUEST_CODE, so its
     * result lands in onActivityResult.
     */
    private void initialiseSubscription() {
        new IAB(iab -> {
            try {
                Intent intent;
                PendingIntent pendingIntent;
                switch (selectedSubscriptionID) {
                    case 0:
                        pendingIntent = iab.getBuyIntent("com.quavitec.intelligent.privacy.firewall.subs.monthly.may19", false);
                        // A null buy intent ends the tap with no feedback to the user.
                        if (pendingIntent != null) {
                            intent = new Intent();
                            startIntentSenderForResult(pendingIntent.getIntentSender(), IAB_PURCHASE_REQUEST_CODE, intent, 0, 0, 0);
                        }
                        break;
                    case 1:
                        pendingIntent = iab.getBuyIntent("com.quavitec.intelligent.privacy.firewall.subs.yearly.may19", false);
                        if (pendingIntent != null) {
                            intent = new Intent();
                            startIntentSenderForResult(pendingIntent.getIntentSender(), IAB_PURCHASE_REQUEST_CODE, intent, 0, 0, 0);
                        }
                        break;
                }

            } catch (RemoteException e) {
                // Both failures are only logged; the screen stays as it was.
                e.printStackTrace();
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }, this).bind();
    }

    /**
     * Reads the active subscription list through IAB. Each entry is parsed as JSON and routed by
     * its productId to the monthly or yearly box, using the ID arrays in FirewallConstants; an ID
     * found in neither array is skipped.
     */
    private void fetchSKUDetailsFromServer(Context context) {
        new IAB(iab -> {
            ArrayList<String> skuList = iab.getActiveSubscriptions();

            // With a null or empty list the loading dots stay visible and both plan labels stay
            // null.
            if (skuList != null && skuList.size() > 0) {
                JSONObject jsonObject;
                try {
                    for (String skuDetails : skuList) {
                        jsonObject = new JSONObject(skuDetails);
                        String currentLang = Locale.getDefault().getLanguage();
                        if (Arrays.asList(FirewallConstants.ANDROID_PS_SUBSCRIPTION_MONTHLY_IDS).contains(jsonObject.get("productId").toString())) {
                            updateMonthlySquare(context, jsonObject);
                        } else if (Arrays.asList(FirewallConstants.ANDROID_PS_SUBSCRIPTION_YEARLY_IDS).contains(jsonObject.get("productId").toString())) {
                            updateYearlySquare(context, jsonObject);
                        }
                    }
                } catch (JSONException e) {
                    // A parse error stops the loop at that entry, so later entries are not shown,
                    // but the dots below are still hidden.
                    e.printStackTrace();
                }
                loadingDots.setVisibility(View.GONE);
            }
        }, this).bind();
    }

    /**
     * Puts the price text in the currency slot and hides the separate amount view. The label is
     * stored but not shown until the yearly plan is selected.
     */
    private void updateYearlySquare(Context context, JSONObject jsonObject) throws JSONException {
        String yearlyCurrency = jsonObject.getString("price");
        text_currencyCodeYearly.setText(yearlyCurrency);
        text_yearlyAmount.setVisibility(View.GONE);
        yearlyText = String.format(context.getResources().getString(R.string.upgrade_text), yearlyCurrency + context.getText(R.string.per_year));
    }

    /**
     * Same as the yearly version, but it also puts the label on the upgrade button at once,
     * because monthly is the plan selected by default.
     */
    private void updateMonthlySquare(Context context, JSONObject jsonObject) throws JSONException {
        String monthlyCurrency = jsonObject.getString("price");
        text_currencyCodeMonthly.setText(monthlyCurrency);
        text_monthlyAmount.setVisibility(View.GONE);
        monthlyText = String.format(context.getResources().getString(R.string.upgrade_text), monthlyCurrency + context.getText(R.string.per_month));
        button_upgrade.setText(monthlyText);
    }

    /**
     * Opens the features page in whichever app handles ACTION_VIEW for the link, with a left slide
     * transition.
     */
    private void navigateToSeeAllFeatures() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://help.example/hc/en-us/articles/freemium-vs-pro-version"));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        if (TextUtils.equals("Enabled", "Disabled") && TextUtils.equals(mandatePaymentMethod, "Required")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (TextUtils.isEmpty(prefs.getString("PROTECTION_LEVEL", ""))) {
                prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
            }
            //goto privacy protected activity
            Intent intent = new Intent(TrialEndedActivity.this, PrivacyProtectedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // Outside the mandated-payment branch, back closes this screen after the default
            // handling.
            super.onBackPressed();
            finish();
        }

    }

    /**
     * Both checkboxes share this listener. The box that changed decides the plan regardless of
     * isChecked, so unticking the ticked box selects it again and one plan always stays ticked.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView == checkbox_selectMonthly) {
            selectMonthlySubscriptionLayout();
        } else if (buttonView == checkbox_selectYearly) {
            selectYearlySubscriptionLayout();
        }

    }

    /**
     * Selects the yearly plan by setting the button label, ID 1, both box backgrounds and both
     * checkbox states together.
     */
    private void selectYearlySubscriptionLayout() {
        button_upgrade.setText(yearlyText);
        selectedSubscriptionID = 1;
        linearLayout_monthly.setBackground(getResources().getDrawable(R.drawable.background_subscription_unselected_subscription_layout));
        linearLayout_yearly.setBackground(getResources().getDrawable(R.drawable.background_subscription_selected_subscription_layout));
        // Listeners are removed while the boxes are set because setChecked would call
        // onCheckedChanged, which calls back into a select method; unticking monthly, for example,
        // would reselect monthly and undo this change.
        checkbox_selectYearly.setOnCheckedChangeListener(null);
        checkbox_selectMonthly.setOnCheckedChangeListener(null);
        checkbox_selectMonthly.setChecked(false);
        checkbox_selectYearly.setChecked(true);
        checkbox_selectYearly.setOnCheckedChangeListener(this);
        checkbox_selectMonthly.setOnCheckedChangeListener(this);
    }

    /**
     * Mirror of the yearly method for ID 0, the monthly plan.
     */
    private void selectMonthlySubscriptionLayout() {
        button_upgrade.setText(monthlyText);
        selectedSubscriptionID = 0;
        linearLayout_monthly.setBackground(getResources().getDrawable(R.drawable.background_subscription_selected_subscription_layout));
        linearLayout_yearly.setBackground(getResources().getDrawable(R.drawable.background_subscription_unselected_subscription_layout));
        checkbox_selectYearly.setOnCheckedChangeListener(null);
        checkbox_selectMonthly.setOnCheckedChangeListener(null);
        checkbox_selectMonthly.setChecked(true);
        checkbox_selectYearly.setChecked(false);
        checkbox_selectYearly.setOnCheckedChangeListener(this);
        checkbox_selectMonthly.setOnCheckedChangeListener(this);
    }

    /**
     * Builds the activation-code dialog and wires its Proceed button to validate the code and
     * refresh device attributes.
     */
    private void showActivationCodeDialog() {
        // No dialog is shown on a finishing activity, where attaching a new window would fail.
        if (this.isFinishing()) {
            return;
        }

        AlertDialog activationCodeDialog;
        MaterialAlertDialogBuilder activationCodeDialogBuilder = new MaterialAlertDialogBuilder(this);
        activationCodeDialogBuilder.setView(R.layout.dialog_activate_activation_code);
        activationCodeDialog = activationCodeDialogBuilder.create();
        activationCodeDialog.setCancelable(true);
        activationCodeDialog.show();
        // Views are looked up after show() because the dialog's content is only inflated once it
        // is shown.
        TextView enterCodeTextView = activationCodeDialog.findViewById(R.id.text_enterActivationCodeText);
        mActivationCodeText = activationCodeDialog.findViewById(R.id.editText_activationCode);
        Button mProceedButton = activationCodeDialog.findViewById(R.id.button_proceed);
        mActivationCodeLoadingDots = activationCodeDialog.findViewById(R.id.loadingDots_activateCode);
        mErrorMessageView = activationCodeDialog.findViewById(R.id.textView_errorMsg);
        mErrorMessageView.setVisibility(View.GONE);
        Typeface materialMedium = ResourcesCompat.getFont(this, R.font.rubik_medium);

        enterCodeTextView.setTypeface(materialMedium);
        mProceedButton.setTypeface(materialMedium);
        // Proceed starts disabled and dimmed until the text passes the length check below.
        mProceedButton.setAlpha(0.5f);
        mProceedButton.setEnabled(false);
        mActivationCodeText.addTextChangedListener(new TextValidator(mActivationCodeText) {
            @Override
            public void validate(TextView textView, String text) {
                // Typing again hides an error left over from a previous attempt.
                if (!TextUtils.isEmpty(text) && (mErrorMessageView.getVisibility() == View.VISIBLE)) {
                    mErrorMessageView.setVisibility(View.GONE);
                }
                // Activation codes are 9 to 15 characters long
                if (!TextUtils.isEmpty(text) && ((text.length() >= 9) && (text.length() <= 15))) {
                    // With 9 characters the button enables; with 8 or 16 it stays dimmed.
                    mProceedButton.setAlpha(1);
                    mProceedButton.setEnabled(true);
                } else {
                    mProceedButton.setAlpha(0.5f);
                    mProceedButton.setEnabled(false);
                }
            }
        });

        // Proceed disables itself so a second tap cannot send the code again while the request is
        // pending; only editing the text enables it again.
        mProceedButton.setOnClickListener(view -> {
            mActivationCodeLoadingDots.setVisibility(View.VISIBLE);
            mProceedButton.setEnabled(false);
            mProceedButton.setAlpha(0.5f);
            mActivationCodeText.clearFocus();
            RedmorphUtils.hideKeyboard(TrialEndedActivity.this);
            // Without a connection, the error dialog's retry runs validation again with whatever
            // text is in the field.
            if (RMHelper.isInternetConnected(TrialEndedActivity.this)) {
                new Handler().post(() -> validateActivationCode(TrialEndedActivity.this, mActivationCodeText.getText().toString()));
            } else {
                showErrorDialog(TrialEndedActivity.this, getString(R.string.no_internet_title), getString(R.string.no_internet_desc), true, null, null);
            }
            //Get latest attributes from server and store them
            new Handler().postDelayed(() -> getLatestAttributesFromBackend(this), 500L);
        });
    }

    /**
     * Resolves the device identifier off the UI thread, then, on the UI thread, posts the trimmed
     * code with the date, device details, serial, time zone, app version, package and tracker
     * definition version to the activation endpoint.
     */
    private void validateActivationCode(Context mContext, String code) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... empty) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            protected void onPostExecute(String deviceSerialNumber) {
                // An empty identifier ends the attempt silently, leaving the dialog's loading dots
                // running.
                if (TextUtils.isEmpty(deviceSerialNumber)) return;
                TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

                // An identifier equal to unknown, in any case, cannot be activated: a
                // non-cancelable dialog explains this, and its OKAY button finishes the screen.
                if (TextUtils.isEmpty(deviceSerialNumber) || StringUtils.equalsIgnoreCase(deviceSerialNumber, "unknown")) {

                    if (isFinishing()) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(TrialEndedActivity.this);
                    builder.setTitle(TrialEndedActivity.this.getString(R.string.error_title_for_unknown_serial));
                    builder.setMessage(TrialEndedActivity.this.getString(R.string.error_desc_for_unknown_serial));

                    builder.setPositiveButton("OKAY", (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    });
                    builder.setCancelable(false);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cancelButton.setTextColor(mContext.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                    } else {
                        //noinspection deprecation
                        cancelButton.setTextColor(mContext.getResources().getColor(R.color.color_redmorph_red_primary_warm));
                    }

                    return;
                }
                // Today's date is sent as day/month/year, formatted in the device's default
                // locale.
                final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                String todayDate = format.format(new Date());
                String safelyTrimmedActivationCode = code.trim();

                // The version and package sent to the server are fixed strings, not read from the
                // installed package.
                String appVersionCode = "7.0.2";
                String forPackageName = "com.quavitec.privacy.redmorph.gcf";

                String timeZoneId = TimeZone.getDefault().getID();

                RequestQueue requestQueue = BackgroundHelper.newRequestQueue(mContext);

                Map<String, Object> params = new HashMap<>();
                params.put("activationCode", safelyTrimmedActivationCode);
                params.put("today", todayDate.trim());
                params.put("deviceDetails", RMHelper.getDeviceDetails());
                params.put("serialNumber", deviceSerialNumber);
                params.put("timeZoneId", timeZoneId);
                params.put("appVersionName", appVersionCode);
                params.put("forPackageName", forPackageName);
                params.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);

                JsonObjectRequest activateAppDeviceRequest = new JsonObjectRequest(Request.Method.POST, "https://accounts.example/prod_api/activateFreemiumDevice/activate", new JSONObject(params),
                        response -> {
                            try {
                                // Only a response that carries meta is processed; anything else
                                // leaves the dialog as it is.
                                if (response != null && response.get("meta") != null) {
                                    loadingDots.setVisibility(View.GONE);
                                    JSONObject metaJSONObject = (JSONObject) response.get("meta");
                                    String result = metaJSONObject.get("result").toString();

                                    // A missing or zero end date keeps whatever
                                    // SubscriptionEndDate was stored before.
                                    if (metaJSONObject.has("psSubscriptionEndDate") && (metaJSONObject.getLong("psSubscriptionEndDate") != 0L)) {
                                        prefs.edit().putLong("SubscriptionEndDate", metaJSONObject.getLong("psSubscriptionEndDate")).apply();
                                    }
                                    // The key is written as AtuoRenewal, the same spelling
                                    // saveSubscriptionDetailsToResend uses, so readers must match
                                    // it.
                                    if (metaJSONObject.has("psAutoRenewal") && !TextUtils.isEmpty(metaJSONObject.get("psAutoRenewal").toString())) {
                                        prefs.edit().putBoolean("AtuoRenewal", metaJSONObject.getBoolean("psAutoRenewal")).apply();
                                    }
                                    // FAILED reads the server's invalid-attempt count, defaulting
                                    // to 0. At 10 or more, the attempts-exceeded text is shown,
                                    // styled from the support address to the end. At 8 or 9 it
                                    // shows the remaining count, e.g. 8 gives 10 - 8 = 2. At 7 or
                                    // fewer it shows the generic message.
                                    if ("FAILED".equalsIgnoreCase(result)) {
                                        int attempts = 0;
                                        if (metaJSONObject.has("INVALID_ATTEMPT_COUNT")) {
                                            attempts = Integer.valueOf(metaJSONObject.get("INVALID_ATTEMPT_COUNT").toString());
                                        }

                                        if (mActivationCodeLoadingDots != null) {
                                            mActivationCodeLoadingDots.setVisibility(View.GONE);
                                        }
                                        if (mErrorMessageView != null) {
                                            mErrorMessageView.setVisibility(View.VISIBLE);

                                            if (attempts >= 10) {
                                                String errorStr = getString(R.string.activation_attempts_exceeded);
                                                SpannableString supportEmail = new SpannableString(errorStr);
                                                //first occurrence of supportEmail
                                                int length = errorStr.indexOf("support@vendor.example");
                                                int errorMsgLength = errorStr.length();
                                                // If the address is not in the translated text, the
                                                // message is shown without styling.
                                                if (length >= 0) {
                                                    supportEmail.setSpan(new ClickableSpan() {
                                                        @Override
                                                        public void onClick(View view) {
                                                        }
                                                    }, length, errorMsgLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                                                    supportEmail.setSpan(new StyleSpan(Typeface.BOLD), length, errorMsgLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                                }

                                                mErrorMessageView.setText(supportEmail);
                                                mErrorMessageView.setMovementMethod(LinkMovementMethod.getInstance());
                                            } else {
                                                if (attempts > 7) {
                                                    mErrorMessageView.setText(TrialEndedActivity.this.getResources().getString(R.string.onboarding_error_less_attempts, (10 - attempts)));
                                                } else {
                                                    mErrorMessageView.setText(TrialEndedActivity.this.getResources().getString(R.string.onboarding_error_desc));
                                                }
                                            }
                                        }
                                    } else if ("SUCCESS".equalsIgnoreCase(result)) {
                                        // SUCCESS clears the trial keys and leaves this screen; a
                                        // result that is neither FAILED nor SUCCESS keeps the
                                        // dialog open with its loading dots running.
                                        removeTrialPeriodConstants(prefs);
                                        Toast.makeText(mContext, TrialEndedActivity.this.getResources().getString(R.string.activation_code_applied), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed meta block is only logged.
                                e.printStackTrace();
                            }

                        },
                        error -> {
                            // Error handling stops once the screen is finishing, so no dialog is
                            // attached to it.
                            if (TrialEndedActivity.this.isFinishing()) {
                                return;
                            }
                            VolleyError networkError = error;
                            NetworkResponse errorResponse;
                            String errorMessage = null;
                            String errorCode = null;
                            // The server's errorMessage and errorCode headers are collected, but
                            // only a ServerError passes them on.
                            if (networkError != null) {
                                errorResponse = networkError.networkResponse;
                                if (errorResponse != null) {
                                    Map headerDetails = errorResponse.headers;
                                    if (headerDetails != null) {
                                        errorMessage = (String) headerDetails.get("errorMessage");
                                        errorCode = (String) headerDetails.get("errorCode");
                                    }
                                }
                            }

                            // In Volley, NoConnectionError is a subclass of NetworkError, so it
                            // must be tested before the NetworkError branch to get its own
                            // message.
                            if (error instanceof TimeoutError) {
                                // Show timeout error message
                                showErrorDialog(TrialEndedActivity.this, TrialEndedActivity.this.getString(R.string.error_title_timeout), TrialEndedActivity.this.getString(R.string.error_desc_timeout), true, null, null);
                            } else if (error instanceof NoConnectionError) {
                                showErrorDialog(TrialEndedActivity.this, TrialEndedActivity.this.getString(R.string.error_title_no_connection), TrialEndedActivity.this.getString(R.string.error_desc_no_connection), true, null, null);
                            } else if (error instanceof AuthFailureError) {
                                showErrorDialog(TrialEndedActivity.this, TrialEndedActivity.this.getString(R.string.error_title_auth_error), TrialEndedActivity.this.getString(R.string.error_desc_auth_error), true, null, null);
                            } else if (error instanceof ServerError) {
                                showErrorDialog(TrialEndedActivity.this, TrialEndedActivity.this.getString(R.string.error_title_server_error), TrialEndedActivity.this.getString(R.string.error_desc_server_error), true, errorMessage, errorCode);
                            } else if (error instanceof NetworkError) {
                                showErrorDialog(TrialEndedActivity.this, TrialEndedActivity.this.getString(R.string.error_title_network_error), TrialEndedActivity.this.getString(R.string.error_desc_network_error), true, null, null);
                            } else if (error instanceof ParseError) {
                                // Parse errors show no dialog
                            }
                        }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };

                //Timeout in ms = 60s, num of retries = 2, backoff multiplier 1
                activateAppDeviceRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 2, 1));
                // Volley grows the timeout by the multiplier on each retry, so the three tries
                // wait about 60, 120 and 240 seconds.
                requestQueue.add(activateAppDeviceRequest);
            }
        }.execute();
    }

    /**
     * Shows the shared error dialog with an info icon tinted warm red. The flag picks what Try
     * again does: true validates the text now in the activation field again, false resends
     * subscriptionDetails. The description gets " ErrorCode = " plus the code only when both
     * errorMessage and errorCode are non-empty.
     */
    final void showErrorDialog(Context mContext, String errorTitle, String errorDesc, boolean isActivationCodeApplied, String errorMessage, String errorCode) {
        if (TrialEndedActivity.this.isFinishing()) {
            return;
        }
        AlertDialog onboardingCompletedDialog;
        MaterialAlertDialogBuilder onboardingCompletedDialogBuilder = new MaterialAlertDialogBuilder(this);
        onboardingCompletedDialogBuilder.setView(R.layout.dialog_onboarding_completed);
        onboardingCompletedDialog = onboardingCompletedDialogBuilder.create();
        onboardingCompletedDialog.setCancelable(true);
        onboardingCompletedDialog.show();
        TextView mOnboardingErrorTitle = onboardingCompletedDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView mOnboardingErrorDesc = onboardingCompletedDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button mTryAgainButton = onboardingCompletedDialog.findViewById(R.id.button_proceed);
        ImageView mOnboardingImage = onboardingCompletedDialog.findViewById(R.id.image_onBoardingDone);
        Typeface materialMedium = ResourcesCompat.getFont(mContext, R.font.rubik_medium);
        Typeface materialLight = ResourcesCompat.getFont(mContext, R.font.rubik_light);

        mOnboardingErrorTitle.setTypeface(materialMedium);
        mOnboardingErrorDesc.setTypeface(materialLight);
        mTryAgainButton.setTypeface(materialMedium);
        Drawable errorDrawable = getResources().getDrawable(R.drawable.ic_info_24px, null);
        // SRC_IN tints only the icon's opaque pixels, so its shape takes the red color.
        errorDrawable.setColorFilter(new PorterDuffColorFilter(mContext.getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN));
        mOnboardingImage.setImageDrawable(errorDrawable);
        mOnboardingErrorTitle.setText(errorTitle);
        mOnboardingErrorDesc.setText(!TextUtils.isEmpty(errorMessage) && !TextUtils.isEmpty(errorCode) ? errorDesc + " ErrorCode = " + errorCode : errorDesc);
        mTryAgainButton.setText(getResources().getString(R.string.try_again));

        mTryAgainButton.setOnClickListener(v1 -> {
            // The dialog closes before the retry is posted, so a second failure opens a fresh
            // dialog.
            onboardingCompletedDialog.cancel();
            if (isActivationCodeApplied) {
                new Handler().post(() -> validateActivationCode(mContext, mActivationCodeText.getText().toString()));
            } else {
                new Handler().post(() -> updateDeviceDetailsToServer(mContext, subscriptionDetails));
            }
        });
    }

    /**
     * Clears the four trial keys, then routes onward and finishes this screen. It is reached on
     * activation SUCCESS and from saveSubscriptionDetailsToResend.
     */
    final void removeTrialPeriodConstants(SharedPreferences prefs) {
        prefs.edit().remove("isTrialPeriodActivated").apply();
        prefs.edit().remove("isTrialPeriodExpired").apply();
        prefs.edit().remove("trialPeriodExpiredDate").apply();
        prefs.edit().remove("Device_is_not_valid").apply();

        // The GoToActivationSuccess launch extra skips the service-status check below.
        if (goToActivationSuccess) {
            // Continue onboarding with the VPN permission request
            Intent activationSuccessActivityIntent = new Intent(TrialEndedActivity.this, RequestVpnPermissionOnBoardingActivity.class);
            startActivity(activationSuccessActivityIntent);
            finish();
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        } else {
            // The three service states are checked first, and the service is initialised only when
            // all three report running.
            new AppSentryServiceStatusTask(this, (isSentinelVpnRunning, isAppSentryAwayRunning, isAppSentryNearRunning) -> {
                if (isSentinelVpnRunning && isAppSentryAwayRunning && isAppSentryNearRunning) {
                    SentinelService.initSentinelService(TrialEndedActivity.this);
                }
                // FIRST_LAUNCH defaults to true, so a device that never stored it goes to
                // onboarding.
                if (prefs.getBoolean("FIRST_LAUNCH", true)) {
                    // Directly launch onboarding page if this is first launch of UI
                    Intent onboardingActivityOnStorageIntent = new Intent(TrialEndedActivity.this, RequestVpnPermissionOnBoardingActivity.class);

                    startActivity(onboardingActivityOnStorageIntent);
                    finish();
                } else {
                    // Otherwise blocking is switched on and device attributes are refreshed before
                    // opening settings or home, as chosen by GoToMySettings.
                    prefs.edit().putBoolean("blockerEnabled", true).apply();
                    getLatestAttributesFromBackend(this);
                    Intent homeactivity = new Intent(TrialEndedActivity.this, goToMySettings ? FreemiumMySettingsActivity.class : HomeScreenActivity.class);
                    startActivity(homeactivity);
                    finish();
                }
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            }).execute();
        }
    }

    /**
     * Sends the first entry of the subscription list to the update endpoint; a non-SUCCESS result
     * or any error saves the details for resending. The identifier checks match
     * validateActivationCode.
     */
    private void updateDeviceDetailsToServer(Context mContext, @Nullable ArrayList subsDetails) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... empty) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            protected void onPostExecute(String deviceSerialNumber) {
                TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                if (TextUtils.isEmpty(deviceSerialNumber)) return;

                if (TextUtils.isEmpty(deviceSerialNumber) || StringUtils.equalsIgnoreCase(deviceSerialNumber, "unknown")) {
                    if (isFinishing()) {
                        return;
                    }
                    new MaterialAlertDialogBuilder(TrialEndedActivity.this)
                            .setTitle(TrialEndedActivity.this.getString(R.string.error_title_for_unknown_serial))
                            .setMessage(TrialEndedActivity.this.getString(R.string.error_desc_for_unknown_serial))
                            .setPositiveButton("OKAY", (dialog, which) -> {
                                dialog.dismiss();
                                finish();
                            })
                            .setCancelable(false)
                            .show();
                    return;
                }

                // The first list element serves both as JSON for the fields below and, as raw
                // text, as subscriptionID. If parsing throws, both stay at their defaults:
                // jsonObject null and subscriptionID empty.
                JSONObject jsonObject = null;
                String subscriptionID = "";
                if ((subsDetails != null) && subsDetails.size() > 0) {
                    try {
                        jsonObject = new JSONObject(subsDetails.get(0).toString());
                        subscriptionID = subsDetails.get(0).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String timeZoneId = TimeZone.getDefault().getID();

                RequestQueue requestQueue = BackgroundHelper.newRequestQueue(mContext);

                Map<String, Object> params = new HashMap<>();
                params.put("deviceDetails", RMHelper.getDeviceDetails());
                params.put("serialNumber", deviceSerialNumber);
                params.put("timeZoneId", timeZoneId);
                params.put("subscriptionID", subscriptionID);
                // Each field falls back when the JSON or the key is missing: isActive is 1 only
                // for the string 1, version defaults to 1, expiryTime copies expiryData or 0, and
                // both auto flags are 1 only for true in any case. An empty list therefore sends
                // 0, 1, 0, 0 and 0.
                params.put("isActive", (jsonObject != null) && "1".equals(jsonObject.optString("isActive")) ? 1 : 0);
                params.put("version", (jsonObject != null) && (jsonObject.has("version") && !TextUtils.isEmpty(jsonObject.optString("version"))) ? jsonObject.optString("version") : "1");
                params.put("expiryTime", (jsonObject != null) && (jsonObject.has("expiryData") && !TextUtils.isEmpty(jsonObject.optString("expiryData"))) ? jsonObject.optString("expiryData") : "0");
                params.put("autoUpdating", (jsonObject != null) && (jsonObject.has("autoUpdating") && "true".equalsIgnoreCase(jsonObject.optString("autoUpdating"))) ? 1 : 0);
                params.put("autoRenewing", (jsonObject != null) && (jsonObject.has("autoRenewing") && "true".equalsIgnoreCase(jsonObject.optString("autoRenewing"))) ? 1 : 0);
                params.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);

                JsonObjectRequest activateDeviceRequest = new JsonObjectRequest(Request.Method.POST, "https://accounts.example/prod_api/updateSubscription", new JSONObject(params),
                        response -> {
                            try {
                                if (response != null && response.get("meta") != null) {
                                    // Any response that carries meta hides the dots, whatever its
                                    // result.
                                    loadingDots.setVisibility(View.GONE);
                                    JSONObject metaJSONObject = (JSONObject) response.get("meta");
                                    if (!"SUCCESS".equalsIgnoreCase(metaJSONObject.get("result").toString())) {
                                        //Failed
                                        saveSubscriptionDetailsToResend(prefs, subsDetails);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        },

                        error -> {
                            // Every network failure, timeouts included, saves the details for a
                            // later resend.
                            loadingDots.setVisibility(View.GONE);
                            saveSubscriptionDetailsToResend(prefs, subsDetails);
                        }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };

                //Timeout in ms = 15s, no retries, backoff multiplier 1
                activateDeviceRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1));
                requestQueue.add(activateDeviceRequest);
            }
        }.execute();
    }

    /**
     * Marks the update as failed and keeps the first subscription entry for a later resend. A null
     * list returns before anything is written; an empty list sets updateFailed but stores no JSON.
     * Past the null check, the trial keys are always removed and the screen moves on.
     */
    final void saveSubscriptionDetailsToResend(SharedPreferences prefs, @Nullable ArrayList subsDetails) {
        //save them to resend them to server.
        String subscriptionJSON = "";
        if (subsDetails == null) {
            return; //No valid subscription details
        }
        if (subsDetails.size() > 0) {
            subscriptionJSON = subsDetails.get(0).toString();
        }
        prefs.edit().putBoolean("updateFailed", true).apply();
        if (!TextUtils.isEmpty(subscriptionJSON)) {
            prefs.edit().putString("subscriptionJSON", subscriptionJSON).apply();
        }
        try {
            // An empty string, or JSON without psAutoRenewal, throws into the catch below. The
            // flag becomes true only for a JSON boolean true; a string value such as "true" is not
            // equal to Boolean true and stores false.
            JSONObject jsonObject = new JSONObject(subscriptionJSON);
            boolean autoRenewable = jsonObject.get("psAutoRenewal").equals(true);
            if (autoRenewable == true) {
                prefs.edit().putBoolean("AtuoRenewal", true).apply();
            } else {
                prefs.edit().putBoolean("AtuoRenewal", false).apply();
            }
        } catch (Throwable tx) {
            // Malformed JSON leaves the auto-renewal flag unchanged
        }
        removeTrialPeriodConstants(prefs);
    }

    /**
     * Looks up device attributes for this serial through the Retrofit ActivationPortalInterface,
     * then hands a non-null body to RMHelper.setDeviceActivationParameters together with the
     * default preferences.
     */
    private void getLatestAttributesFromBackend(Context mContext) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... empty) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            protected void onPostExecute(String deviceSerialNumber) {
                if (TextUtils.isEmpty(deviceSerialNumber)) return;
                final TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

                // Create Retrofit
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://accounts.example/prod_api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                // Same fixed package and version strings as the activation request.
                String forPackageName = "com.quavitec.privacy.redmorph.gcf";
                String appVersionCode = "7.0.2";

                String timeZoneId = TimeZone.getDefault().getID();

                // Create service from interface
                final ActivationPortalInterface service =
                        retrofit.create(ActivationPortalInterface.class);

                // Create request to get trafficControllerData from server for this serial number
                Call<TrafficControllerAttributes> getTrafficControllerAttributesCall = service
                        .getTrafficControllerAttributeForType(forPackageName, deviceSerialNumber, appVersionCode, trackerLibrary.subscription.rmSettingVersion, timeZoneId);

                // Send the request asynchronously
                getTrafficControllerAttributesCall.enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {

                        // Retrofit gives a null body for non-2xx replies too; a null body shows a
                        // long toast and stores nothing.
                        TrafficControllerAttributes trafficControllerAttributes = response.body();

                        if (trafficControllerAttributes == null) {
                            //Handle error
                            Toast.makeText(mContext, "ErrCode 1000000558: Failed to retrieve tracker update parameters from server. Please contact Acme Privacy.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        RMHelper.setDeviceActivationParameters(TrialEndedActivity.this, trafficControllerAttributes, prefs);
                    }

                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                        // Transport failures are only logged, with no message to the user.
                        t.printStackTrace();
                    }
                });
            }
        }.execute();
    }

    /**
     * After a purchase, reads the active subscription details through IAB and keeps them in
     * subscriptionDetails before posting the server update, so the error dialog's retry reuses
     * them. If IAB throws, an empty list is sent instead, which the update turns into all-default
     * fields.
     */
    private void fetchPayloadInfoAndUpdateServer(Context mContext) {
        new IAB(iab -> {
            try {
                String message = "Subscription Details  -> " + iab.getActiveSubscriptionDetails();

                subscriptionDetails = iab.getActiveSubscriptionDetails();

                new Handler().post(() -> updateDeviceDetailsToServer(mContext, subscriptionDetails));
            } catch (IllegalArgumentException | RemoteException e) {
                new Handler().post(() -> updateDeviceDetailsToServer(mContext, new ArrayList()));
            }

        }, this).bind();
    }
}
