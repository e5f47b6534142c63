/*
 * Runs the onboarding step where the user grants VPN permission and the blocker service is turned
 * on. The Proceed listener set in onResume reads the "blockerEnabled" preference and then does one
 * of three things: it asks the system for VPN consent, it reports consent directly through
 * onActivityResult, or it moves straight on to the home screen. onActivityResult stores the
 * outcome, starts BlockerService and schedules navigation through transitionToDashboard and
 * saveDefaultProtectionLevel. It also starts a background refresh of activation attributes from
 * the backend. While the activity is started it is registered on EventBus, so a reboot-required
 * message from the service can show a one-time hint and reset the shared "blockerEnabled" and
 * "PROTECTION_LEVEL" preferences.
 */
package com.quavitec.privacy.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RequestVpnPermissionOnBoardingActivity extends AppCompatActivity {

    /**
     * These views are looked up in onCreate and get their fonts in onResume, so they stay null
     * until onCreate has run.
     */
    public TextView mActivationDoneTitleView;
    public TextView mActivationDoneDescView;
    public TextView mSecurityReminderTitleView;
    public TextView mSecurityReminderDescView;
    public Button mProceedButton;

    /**
     * Intent extra key. When the launching intent carries it, the Proceed button does not start or
     * stop BlockerService and only handles permission and navigation.
     */
    public final String EXTRA_APPROVE = "Approve";
    /**
     * Request code that onActivityResult matches. The Proceed button also passes it when it calls
     * onActivityResult itself without a system dialog.
     */
    public final int REQUEST_VPN = 1;

    /**
     * Reboot hint dialog, kept in a field so that onPause and the dialog's own OK button can
     * dismiss it.
     */
    public AlertDialog reboot;
    /**
     * Allows the reboot hint to be shown at most once per onCreate. onCreate sets it to true, and
     * it is cleared as soon as a hint is built.
     */
    public boolean mRebootHintOccurred = true;

    /**
     * Handles the VPN consent result, whether it comes from the system dialog or from the Proceed
     * button when VpnService.prepare returned null. Only REQUEST_VPN is handled here; other codes
     * go to the superclass. Every call, whatever the code or result, then posts a backend
     * attribute refresh onto the main thread's queue.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_VPN) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The flag is stored before transitionToDashboard because that method reads it back. A
            // cancelled dialog stores false, so the user stays on this screen and can tap Proceed
            // again.
            prefs.edit().putBoolean("blockerEnabled", resultCode == RESULT_OK).apply();

            if (resultCode == RESULT_OK) {
                final Context context = getApplicationContext();
                // Start the service
                BlockerService.start("prepared", context, RequestVpnPermissionOnBoardingActivity.class.getSimpleName() + " 176");

                transitionToDashboard(prefs);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }

        // Refresh activation attributes from the backend
        new Handler().post(() -> getLatestAttributesFromBackend(getApplicationContext()));
    }

    /**
     * Looks up a device identifier off the main thread, then sends an asynchronous Retrofit
     * request for activation attributes. The request carries the identifier, the subscription's
     * settings version and the device time zone. Success hands the attributes to RMHelper, a
     * missing body shows an error toast, and a network failure is only logged.
     */
    private void getLatestAttributesFromBackend(Context mContext) {

        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                // Runs on the AsyncTask background thread, because the identifier lookup may
                // block.
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            public void onPostExecute(String deviceIdentifer) {
                // A null or empty identifier ends the refresh before any request is built.
                if (TextUtils.isEmpty(deviceIdentifer)) {
                    return;
                }
                UltimatePrivacyApplication mApp = UltimatePrivacyApplication.getInstance();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // trackerLibrary.subscription is dereferenced when the call is built, so the
                // application's tracker library must already be set.
                TrackerLibrary trackerLibrary = mApp.getTrackerLibrary();

                Retrofit retrofit = new Retrofit.Builder().baseUrl("https://accounts.service.example/prod_api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                ActivationPortalInterface activationPortalInterface = retrofit.create(ActivationPortalInterface.class);

                // Time zone ID of the device default, for example "Europe/Berlin".
                String currentTimezone = TimeZone.getDefault().getID();
                Call<TrafficControllerAttributes> latestTrafficControllerAttributeCallback = activationPortalInterface.
                        getTrafficControllerAttributeForType("com.quavitec.privacy.redmorph.gcf", deviceIdentifer,
                                "7.0.2", trackerLibrary.subscription.rmSettingVersion, currentTimezone);
                latestTrafficControllerAttributeCallback.enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {
                        // Retrofit leaves body() null for non-2xx responses, so server errors
                        // arrive here rather than in onFailure.
                        TrafficControllerAttributes mTrafficControllerAttributes = response.body();
                        if (mTrafficControllerAttributes == null) {
                            String commLink = "Failed to retrieve tracker update parameters from server. Please contact Contoso.";
                            String errCode = "ErrCode 1000000557";
                            String errMsg = errCode + ": " + commLink;
                            Toast.makeText(mContext, errMsg, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // RMHelper applies the returned attributes using this activity and the
                        // default preferences.
                        RMHelper.setDeviceActivationParameters(RequestVpnPermissionOnBoardingActivity.this, mTrafficControllerAttributes, prefs);
                    }

                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                        // Network and conversion failures are only logged. The user sees nothing,
                        // and no attributes are applied.
                        t.printStackTrace();
                    }
                });
            }
        }.execute();
    }

    /**
     * Writes "STANDARD" only when the stored level is missing or empty, so any level set earlier
     * is kept. It then clears FIRST_LAUNCH and leaves onboarding.
     */
    private void saveDefaultProtectionLevel(SharedPreferences prefs) {
        if (TextUtils.isEmpty(prefs.getString("PROTECTION_LEVEL", ""))) {
            prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
        }
        prefs.edit().putBoolean("FIRST_LAUNCH", false).apply();
        navigateToHomeActivity();
    }

    /**
     * Moves on only when "blockerEnabled" is true; otherwise nothing happens. The move is posted
     * with an 1100 ms delay on the main looper, so it runs after this call returns.
     */
    private void transitionToDashboard(SharedPreferences prefs) {
        boolean isBlockerEnabled = prefs.getBoolean("blockerEnabled", false);
        if (isBlockerEnabled) {
            int sdkVersion = Build.VERSION.SDK_INT;
            new Handler().postDelayed(() -> saveDefaultProtectionLevel(prefs), 1100);
        }
    }

    /**
     * finish() removes onboarding from the back stack, so Back from the home screen does not
     * return here. The transition override is applied right after startActivity so that the slide
     * animation replaces the default one.
     */
    private void navigateToHomeActivity() {
        Intent mHomeIntent = new Intent(this, HomeScreenActivity.class);
        startActivity(mHomeIntent);
        finish();
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout uses it.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_vpn_permission_onboarding_layout);

        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
        // Re-arms the reboot hint for this instance of the activity.
        mRebootHintOccurred = true;

        mActivationDoneTitleView = findViewById(R.id.text_activationDoneTitle);
        mActivationDoneDescView = findViewById(R.id.text_activationDoneDesc);
        mSecurityReminderDescView = findViewById(R.id.text_securityReminderDesc);
        mSecurityReminderTitleView = findViewById(R.id.text_securityReminderTitle);
        mProceedButton = findViewById(R.id.button_proceed);

    }

    /**
     * Delivered on the main thread and always queued, even when posted from it, and only between
     * onStart and onStop. On "rebootrequiredforvpn" it shows a non-cancelable hint once, then sets
     * "blockerEnabled" to false and the level to "STANDARD". The next Proceed tap therefore goes
     * through the permission path again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ServiceToFragmentEvent event) {
        if ("rebootrequiredforvpn".equals(event.message) && mRebootHintOccurred) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            mRebootHintOccurred = false;
            View content = LayoutInflater.from(this).inflate(R.layout.rm_reboot_hint_for_vpn, null, false);
            Button btnOk = content.findViewById(R.id.tbOk);

            // The flag is already cleared at this point, so a finishing activity skips the dialog
            // and does not show the hint again.
            if (isFinishing()) return;
            reboot = new AlertDialog.Builder(this)
                    .setView(content)
                    .setCancelable(false)
                    .setOnDismissListener(di -> {
                    }).create();

            btnOk.setOnClickListener(view -> {
                if (reboot != null) {
                    reboot.dismiss();
                }
            });

            if (reboot != null) {
                reboot.show();
            }

            preferences.edit().putBoolean("blockerEnabled", false).apply();
            preferences.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
        }
    }

    /**
     * The dialog is dismissed so it does not outlive the visible window. Because the flag is
     * already false, it will not reappear before the next onCreate.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (reboot != null) {
            reboot.dismiss();
        }
    }

    /**
     * Fonts and the click listener are set again on each resume. The listener reads preferences
     * and the intent at click time, not at resume time.
     */
    @Override
    public void onResume() {
        super.onResume();
        final Context context = getApplicationContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Typeface font_light = ResourcesCompat.getFont(context, R.font.rubik_regular);
        Typeface font_medium = ResourcesCompat.getFont(context, R.font.rubik_medium);

        mActivationDoneTitleView.setTypeface(font_medium);
        mActivationDoneDescView.setTypeface(font_light);
        mSecurityReminderTitleView.setTypeface(font_medium);
        mSecurityReminderDescView.setTypeface(font_light);
        mProceedButton.setTypeface(font_light);

        mProceedButton.setOnClickListener(v -> {
            // Read at click time, so a reboot event or an earlier consent result changes what the
            // tap does.
            final boolean pref_enabled = prefs.getBoolean("blockerEnabled", false);
            // Without the Approve extra, the service is brought in line with the flag: it is
            // started when enabled and stopped otherwise.
            if (!getIntent().hasExtra(EXTRA_APPROVE)) {
                if (pref_enabled)
                    BlockerService.start("UI", context, RequestVpnPermissionOnBoardingActivity.class.getSimpleName() + " 138");
                else
                    BlockerService.stop("UI", context, RequestVpnPermissionOnBoardingActivity.class.getSimpleName() + " 140");
            }

            // Prepare intent
            Intent prepare = VpnService.prepare(context);

            // If not yet enabled and prepare is null, consent already exists, so RESULT_OK is
            // reported directly. If not enabled and an intent is returned, the system consent
            // dialog opens. If already enabled, the user goes on to the dashboard.
            if (!pref_enabled) {
                if (prepare == null) {
                    onActivityResult(REQUEST_VPN, RESULT_OK, null);
                } else {
                    startActivityForResult(prepare, REQUEST_VPN);
                }
            } else {
                transitionToDashboard(prefs);
            }
        });
    }

    /**
     * EventBus registration is paired with unregistering in onStop, so events reach this screen
     * only while it is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
