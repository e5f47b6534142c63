/*
 * Shows one app's Rule and lets the user set its protection level to none, standard or advanced
 * through a three-button group. onCreate binds the views and takes the selected rule and the full
 * rule list from IntentHelper. onStart registers with EventBus, fills in the name and icon, and
 * wires the listeners. onResume either leaves, when the package is gone, or re-syncs the buttons
 * with the stored level. A user pick is saved in default preferences and to DatabaseHelper on a
 * background thread, then pushed through updateRule, which writes per-package flags, copies them
 * to related packages, reloads BlockerService and posts an event; an "updateDialogActivity" event
 * reloads all rules and rebinds the screen.
 */
package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.events.FragmentToActivityEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.Utils;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fields are public and shared by the lifecycle callbacks, the click listeners and the background
 * loader; mSelectedAppRule is also reassigned from the AsyncTask worker thread in
 * getApplicationList.
 */
public class SecurityDetailActivity extends AppCompatActivity {

    /**
     * Rule of the app whose details are shown, taken from IntentHelper in onCreate and possibly
     * swapped for a freshly loaded Rule with the same uid; when it is null, onStart skips all view
     * setup and listener wiring.
     */
    public Rule mSelectedAppRule;
    /**
     * Full rule list that updateRule searches for sibling rules of related packages; every caller
     * skips updateRule when this is null or empty.
     */
    public List<Rule> mApplications;
    /**
     * The code styles these buttons both through these fields and by indexes 0, 1 and 2 of
     * radioRealButtonGroup.getButtons(), so the layout order must be no, standard, advanced for
     * both to match.
     */
    public RadioRealButton radioBtnNoProtection, radioBtnStandardProtection, radioBtnAdvancedProtection;
    public RelativeLayout connectionsRL, permissionsRL;
    public RadioRealButtonGroup radioRealButtonGroup;
    public ImageView mAppSettingsImageView, appLauncher;
    public ImageView mAppRiskLevelImageView;
    public TextView mAppNameView, mAppProtectionLevelView, headerTextTV, connectionTextView, permissionTextView;

    /**
     * Only binds views and loads the handed-over objects; listeners that depend on the rule are
     * attached later from onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout is
        // built with it.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_detail);
        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
        // getFont can return null, which is why the typeface loop below is guarded.
        Typeface customFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        mAppRiskLevelImageView = findViewById(R.id.image_appRiskLevel);
        mAppNameView = findViewById(R.id.text_appName);
        appLauncher = findViewById(R.id.appLauncher);
        ImageView backButton = findViewById(R.id.backButton);
        headerTextTV = findViewById(R.id.headerTextTV);
        ImageView image_expandCollapse1 = findViewById(R.id.image_expandCollapse1);
        ImageView image_expandCollapse2 = findViewById(R.id.image_expandCollapse2);
        ImageView image_appSettings = findViewById(R.id.image_appSettings);
        mAppSettingsImageView = findViewById(R.id.appSettings);
        mAppProtectionLevelView = findViewById(R.id.text_protectionLevelTitle);
        connectionsRL = findViewById(R.id.connectionsRL);
        permissionsRL = findViewById(R.id.permissionsRL);
        radioRealButtonGroup = findViewById(R.id.radioGroup_protectionLevel);
        radioBtnNoProtection = findViewById(R.id.radioBtnNoProtection);
        radioBtnStandardProtection = findViewById(R.id.radioBtnStandardProtection);
        radioBtnAdvancedProtection = findViewById(R.id.radioBtnAdvancedProtection);
        connectionTextView = findViewById(R.id.connectionTextView);
        permissionTextView = findViewById(R.id.permissionTextView);

        backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_back_arrow, null));
        image_expandCollapse1.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp, null));
        image_expandCollapse2.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp, null));

        // The rule and list are fetched by key from IntentHelper, not from Intent extras; the
        // casts are unchecked and either result may be null, which later code tests before use.
        mSelectedAppRule = (Rule) IntentHelper.getObjectForKey("selectedRule");
        mApplications = (List<Rule>) IntentHelper.getObjectForKey("rulesList");

        // Sets the regular font on group buttons 0, 1 and 2 by index, so the group must hold at
        // least three buttons.
        if (customFont != null) {
            ((RadioRealButton) radioRealButtonGroup.getButtons().get(0)).setTypeface(customFont);
            ((RadioRealButton) radioRealButtonGroup.getButtons().get(1)).setTypeface(customFont);
            ((RadioRealButton) radioRealButtonGroup.getButtons().get(2)).setTypeface(customFont);
        }
        headerTextTV.setText(getResources().getString(R.string.app_details_text));
        // The header settings icon is hidden; app settings are opened through
        // mAppSettingsImageView instead.
        image_appSettings.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener((v) -> {
            onBackPressed();
        });
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread even when the post comes from the main
     * thread, so this handler never runs inside the poster's own call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FragmentToActivityEvent event) {
        // Only the "updateDialogActivity" message triggers a reload; other FragmentToActivityEvent
        // messages are ignored here.
        if ("updateDialogActivity".equalsIgnoreCase(event.message) && getApplicationContext() != null) {
            // Posting through a Handler defers the reload to a later pass of the main loop rather
            // than starting it inside event delivery.
            new Handler().post(() -> getApplicationList());
        }
    }

    /**
     * Runs after onStart, so views are already filled; this pass checks the app still exists and
     * re-syncs the selector with stored state.
     */
    @Override
    public void onResume() {
        super.onResume();
        // exists becomes false when the rule, its package info or its package name is missing, or
        // when the package is no longer installed, for example after the app was uninstalled while
        // this screen was in the background.
        boolean exists = true;
        if (mSelectedAppRule == null || mSelectedAppRule.info == null
                || mSelectedAppRule.info.packageName == null
                || !Util.isPackageInstalled(mSelectedAppRule.info.packageName, getApplicationContext())) {
            exists = false;
        }
        if (!exists) {
            // For an uninstalled package, updateRule takes its first branch: it clears the Rule
            // cache and schedules a list reload instead of writing preferences.
            if (mApplications != null && mApplications.size() > 0 && mSelectedAppRule != null)
                updateRule(getApplicationContext(), mSelectedAppRule, true, mApplications);
            // The screen closes whenever the app is missing, whether or not updateRule ran.
            onBackPressed();
        } else {
            if (mSelectedAppRule != null) {
                // Re-reads the level stored for this uid, so a change made while the screen was
                // hidden shows up on return.
                setCurrentProtectionLevel(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), mSelectedAppRule);
            }
        }
    }

    /**
     * Registers with EventBus here and unregisters in onStop, so update events only arrive between
     * those two calls.
     */
    @Override
    public void onStart() {
        super.onStart();
        Context context = getApplicationContext();
        EventBus.getDefault().register(this);
        Typeface customFont1 = ResourcesCompat.getFont(context, R.font.rubik_medium);
        Typeface customFont2 = ResourcesCompat.getFont(context, R.font.rubik_regular);

        mAppNameView.setTypeface(customFont2);
        headerTextTV.setTypeface(customFont1);
        mAppProtectionLevelView.setTypeface(customFont2);
        connectionTextView.setTypeface(customFont2);
        permissionTextView.setTypeface(customFont2);
        if (mSelectedAppRule != null) {
            // A null launch intent means the app cannot be opened from here, so the launcher
            // button is hidden.
            if (mSelectedAppRule.intent == null) {
                appLauncher.setVisibility(View.INVISIBLE);
            }
            mAppNameView.setText(mSelectedAppRule.name);
            // An icon resource id of 0 means the app has no icon, so a null drawable is passed;
            // otherwise the icon is fetched from PackageManager by package name.
            if (mSelectedAppRule.info != null && mSelectedAppRule.info.applicationInfo != null && mSelectedAppRule.info.applicationInfo.icon == 0) {
                SentinelHelper.setImageDrawable(context, null, mAppRiskLevelImageView);
            } else {
                try {
                    // NameNotFoundException is thrown if the package is gone by now; it is only
                    // logged and the image stays as it was.
                    SentinelHelper.setImageDrawable(context, context.getPackageManager().getApplicationIcon(mSelectedAppRule.info.packageName), mAppRiskLevelImageView);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Syncs the buttons and attaches every click listener; this runs on each start,
            // replacing listeners set earlier.
            initializeAppDetailViewForTheSelectedApp(context);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with register in onStart; EventBus rejects a second register of the same
        // subscriber, so the two calls must stay balanced.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reloads every Rule off the main thread and then rebinds the screen; the lint suppression
     * covers the anonymous AsyncTask holding a reference to the activity.
     */
    @SuppressLint("StaticFieldLeak")
    private void getApplicationList() {
        Context context = getApplicationContext();
        if (context == null) return;
        // Load applications
        new AsyncTask<Void, Void, List<Rule>>() {
            @Override
            public List<Rule> doInBackground(Void... arg) {
                // Runs on the AsyncTask worker thread; the flags passed to Rule.getRules are fixed
                // here.
                List<Rule> listRule = Rule.getRules(false, context, false);
                // Finds the fresh Rule with the same uid as the current one so later edits act on
                // the reloaded object; if none matches the old rule is kept, and if several
                // packages share the uid the last match wins.
                for (Rule rule : listRule) {
                    if ((mSelectedAppRule != null && mSelectedAppRule.info != null)
                            && rule.info != null && mSelectedAppRule.info.applicationInfo.uid == rule.info.applicationInfo.uid) {
                        mSelectedAppRule = rule;
                    }
                }
                return listRule;
            }

            @Override
            public void onPostExecute(List<Rule> result) {
                // onPostExecute runs on the main thread, so the list swap and the view rebind
                // happen there.
                mApplications = result;
                initializeAppDetailViewForTheSelectedApp(context);
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Syncs the selector to the stored level, then installs listeners whose behaviour depends on
     * two preference flags; each call replaces the listeners from the previous call.
     */
    private void initializeAppDetailViewForTheSelectedApp(final Context context) {
        // With no rule there is nothing to show; the later null test is then always true.
        if (mSelectedAppRule == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Either flag locks the protection buttons: GLOBAL_BLOCK_INTERNET covers every app, while
        // APP_BLOCK_INTERNET_ plus the uid covers this one, e.g. APP_BLOCK_INTERNET_10123 for uid
        // 10123.
        boolean isGlobalInternetAccessBlocked = prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false);
        boolean isInternetAccessBlockedForThisApp = prefs.getBoolean("APP_BLOCK_INTERNET_" + mSelectedAppRule.info.applicationInfo.uid, false);
        if (mSelectedAppRule != null) {
            setCurrentProtectionLevel(this, prefs, mSelectedAppRule);
        }
        // if global internet blocking is on, or blocking for this app is on then disable protection setting change
        if ((isGlobalInternetAccessBlocked || isInternetAccessBlockedForThisApp)) {
            // The group's button callback is cleared so no level change is processed; each button
            // and the group itself only show a toast.
            radioRealButtonGroup.setOnClickedButtonListener(null);
            radioBtnNoProtection.setOnClickListener((v) ->
                    Toast.makeText(context, context.getText(R.string.protection_setting_change_not_allowed_for_app_message), Toast.LENGTH_LONG).show());
            radioBtnStandardProtection.setOnClickListener((v) -> Toast.makeText(context,
                    context.getText(R.string.protection_setting_change_not_allowed_for_app_message), Toast.LENGTH_LONG).show());
            radioBtnAdvancedProtection.setOnClickListener((v) -> Toast.makeText(context,
                    context.getText(R.string.protection_setting_change_not_allowed_for_app_message), Toast.LENGTH_LONG).show());
            radioRealButtonGroup.setOnClickListener((v) -> Toast.makeText(context,
                    context.getText(R.string.protection_setting_change_not_allowed_for_app_message), Toast.LENGTH_LONG).show());
        } else {
            // Position 2 (advanced) needs a subscription: without one TrialEndedActivity opens
            // with isTrialPeriodEnded and the click stops there, while positions 0 and 1 go
            // straight to processing.
            radioRealButtonGroup.setOnClickedButtonListener(((button, currentPosition) -> {
                if (currentPosition == 2) {
                    if (!Utils.isDeviceSubscribed(context)) {
                        Intent intent = new Intent(context, TrialEndedActivity.class);
                        intent.putExtra("isTrialPeriodEnded", true);
                        startActivity(intent);
                        return;
                    } else {
                        processAppLevelProtectionRadioButtonClicks(context, currentPosition);
                    }
                } else {
                    processAppLevelProtectionRadioButtonClicks(context, currentPosition);
                }
            }));
        }
        mAppSettingsImageView.setOnClickListener((v) -> {
            PackageManager pm = context.getPackageManager();
            // Opens the system app-details page for the package; resolveActivity returns null when
            // nothing can handle it, and then the launch is skipped.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + mSelectedAppRule.info.packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(pm) != null)
                startActivity(intent);
        });
        appLauncher.setOnClickListener((v) -> {
            try {
                // Starts the stored launch intent through the application context; a missing
                // target activity is logged and otherwise ignored.
                context.startActivity(mSelectedAppRule.intent);
            } catch (final ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });
        // The connections screen receives the app name, uid and package name as extras, while the
        // permissions screen below receives only the package name.
        connectionsRL.setOnClickListener((v) -> {
            Intent intent = new Intent(context, AppConnectionsActivity.class);
            intent.putExtra("selectedAppName", mSelectedAppRule.name);
            intent.putExtra("selectedAppUID", mSelectedAppRule.info.applicationInfo.uid);
            intent.putExtra("packageName", mSelectedAppRule.info.packageName);
            startActivity(intent);
        });
        permissionsRL.setOnClickListener((v) -> {
            Intent intent = new Intent(context, AppFreemiumPermissionsActivity.class);
            intent.putExtra("packageName", mSelectedAppRule.info.packageName);
            startActivity(intent);
        });
    }

    /**
     * Shows uid, package, version name and a system-app flag in a cancelable dialog; returns early
     * when the activity is finishing so no dialog is shown on a closing window.
     */
    private void showDebugInfo(Context context, View anchor) {
        if (isFinishing()) return;
        boolean system = Util.isSystem(mSelectedAppRule.info.packageName, context);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("" + "debug info");
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setMessage("Uid: " + mSelectedAppRule.info.applicationInfo.uid
                + " Package: " + mSelectedAppRule.info.packageName + " Version "
                + mSelectedAppRule.info.versionName + " system=" + system);
        // set positive button: OK dismisses the dialog
        alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, id) -> dialog.dismiss());
        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Handles a user pick: restyles the group for the chosen index, records the choice in
     * preferences and the database, and pushes the rule through updateRule. An index outside 0 to
     * 2 matches no case and leaves currentProtectionSelected null, which is still written as the
     * preference value.
     */
    private void processAppLevelProtectionRadioButtonClicks(Context context, int currentPosition) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String currentProtectionSelected = null;
        // Each case uses the same colours as applyProtectionLevelColors for that level: the chosen
        // button gets white text and tint, the others take the group colour, grey for none and
        // blue otherwise. setPosition is not called here, unlike there.
        switch (currentPosition) {
            case 0:
                radioRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                radioRealButtonGroup.setBorderColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                radioRealButtonGroup.getButtons().get(0).setTextColor(context.getResources().getColor(R.color.white, null));
                radioRealButtonGroup.getButtons().get(1).setTextColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                radioRealButtonGroup.getButtons().get(2).setTextColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));

                radioBtnNoProtection.setDrawableTint(getResources().getColor(R.color.white, null));
                radioBtnStandardProtection.setDrawableTint(getResources().getColor(R.color.internet_not_allowed_grey, null));
                radioBtnAdvancedProtection.setDrawableTint(getResources().getColor(R.color.internet_not_allowed_grey, null));
                currentProtectionSelected = "NO";
                break;
            case 1:
                radioRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                radioRealButtonGroup.setBorderColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                radioRealButtonGroup.getButtons().get(0).setTextColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                radioRealButtonGroup.getButtons().get(1).setTextColor(context.getResources().getColor(R.color.white, null));
                radioRealButtonGroup.getButtons().get(2).setTextColor(context.getResources().getColor(R.color.internet_allowed_blue, null));

                radioBtnNoProtection.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                radioBtnStandardProtection.setDrawableTint(getResources().getColor(R.color.white, null));
                radioBtnAdvancedProtection.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                currentProtectionSelected = "STANDARD";
                break;
            case 2:
                radioRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                radioRealButtonGroup.setBorderColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                radioRealButtonGroup.getButtons().get(0).setTextColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                radioRealButtonGroup.getButtons().get(1).setTextColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                radioRealButtonGroup.getButtons().get(2).setTextColor(context.getResources().getColor(R.color.white, null));

                radioBtnNoProtection.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                radioBtnStandardProtection.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                radioBtnAdvancedProtection.setDrawableTint(getResources().getColor(R.color.white, null));
                currentProtectionSelected = "ADVANCED";
                break;
        }
        // The rule is flagged as changed by the user both in memory and under USER_UPDATED_RULE_
        // plus uid; the picked level goes under RECENT_APP_LEVEL_PROTECTION plus uid with no
        // underscore, the key setCurrentProtectionLevel reads back.
        mSelectedAppRule.ruleUpdatedByUser = true;
        prefs.edit().putBoolean("USER_UPDATED_RULE_" + mSelectedAppRule.info.applicationInfo.uid, true).apply();
        prefs.edit().putString("RECENT_APP_LEVEL_PROTECTION" + mSelectedAppRule.info.applicationInfo.uid, currentProtectionSelected).apply();
        // CUSTOM makes setCurrentProtectionLevel read RECENT_APP_LEVEL_PROTECTION instead of the
        // field, and updateRule stores CUSTOM under APP_PROTECTION_LEVEL_ plus uid.
        mSelectedAppRule.app_level_protection = "CUSTOM";
        // Database writes run on a plain thread at background priority so the click returns at
        // once; advanced also passes true to setAdvancedProtection.
        new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            switch (currentPosition) {
                case 0:
                    DatabaseHelper.getInstance(context).setNoProtection(mSelectedAppRule.info.applicationInfo.uid);
                    break;
                case 1:
                    DatabaseHelper.getInstance(context).setStandardProtection(mSelectedAppRule.info.applicationInfo.uid);
                    break;
                case 2:
                    DatabaseHelper.getInstance(context).setAdvancedProtection(mSelectedAppRule.info.applicationInfo.uid, true);
                    break;
            }
        }).start();
        // Persists the rule and notifies listeners only when a rule list is present; the
        // preference and database writes above happen either way.
        if (mApplications != null && mApplications.size() > 0)
            updateRule(context, mSelectedAppRule, true, mApplications);
    }

    /**
     * A CUSTOM level resolves to the last level the user picked for this uid, defaulting to
     * STANDARD when none is saved; a null or empty level leaves the buttons untouched. Example:
     * CUSTOM with RECENT_APP_LEVEL_PROTECTION10123 set to NO selects button 0 for uid 10123.
     */
    private void setCurrentProtectionLevel(Context context, SharedPreferences prefs, Rule rule) {
        String currentlyEnforcedAppProtectionLevel = rule.app_level_protection;
        if ("CUSTOM".equals(currentlyEnforcedAppProtectionLevel)) {
            currentlyEnforcedAppProtectionLevel = prefs.getString("RECENT_APP_LEVEL_PROTECTION" + rule.info.applicationInfo.uid, "STANDARD");
        }
        if (!TextUtils.isEmpty(currentlyEnforcedAppProtectionLevel)) applyProtectionLevelColors(context, currentlyEnforcedAppProtectionLevel);
    }

    /**
     * Moves the selector with setPosition, passing false as its second argument, then colours text
     * and tints; a string other than NO, STANDARD or ADVANCED matches no case and changes nothing.
     */
    private void applyProtectionLevelColors(Context context, String currentlyEnforcedAppProtectionLevel) {
        switch (currentlyEnforcedAppProtectionLevel) {
            case "NO":
                radioRealButtonGroup.setPosition(0, false);
                radioRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                radioRealButtonGroup.setBorderColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                radioRealButtonGroup.getButtons().get(0).setTextColor(context.getResources().getColor(R.color.white, null));
                radioRealButtonGroup.getButtons().get(1).setTextColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                radioRealButtonGroup.getButtons().get(2).setTextColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                radioBtnNoProtection.setDrawableTint(getResources().getColor(R.color.white, null));
                radioBtnStandardProtection.setDrawableTint(getResources().getColor(R.color.internet_not_allowed_grey, null));
                radioBtnAdvancedProtection.setDrawableTint(getResources().getColor(R.color.internet_not_allowed_grey, null));
                break;
            case "STANDARD":
                radioRealButtonGroup.setPosition(1, false);
                radioRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                radioRealButtonGroup.setBorderColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                radioRealButtonGroup.getButtons().get(0).setTextColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                radioRealButtonGroup.getButtons().get(1).setTextColor(context.getResources().getColor(R.color.white, null));
                radioRealButtonGroup.getButtons().get(2).setTextColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                radioBtnNoProtection.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                radioBtnStandardProtection.setDrawableTint(getResources().getColor(R.color.white, null));
                radioBtnAdvancedProtection.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                break;
            case "ADVANCED":
                // ADVANCED without a subscription opens TrialEndedActivity and leaves the buttons
                // as they were; since onResume reaches this path, it runs again each time the
                // screen resumes with ADVANCED stored and no subscription.
                if (!Utils.isDeviceSubscribed(context)) {
                    Intent intent = new Intent(context, TrialEndedActivity.class);
                    intent.putExtra("isTrialPeriodEnded", true);
                    startActivity(intent);
                } else {
                    radioRealButtonGroup.setPosition(2, false);
                    radioRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                    radioRealButtonGroup.setBorderColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                    radioRealButtonGroup.getButtons().get(0).setTextColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                    radioRealButtonGroup.getButtons().get(1).setTextColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                    radioRealButtonGroup.getButtons().get(2).setTextColor(context.getResources().getColor(R.color.white, null));
                    radioBtnNoProtection.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                    radioBtnStandardProtection.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                    radioBtnAdvancedProtection.setDrawableTint(getResources().getColor(R.color.white, null));
                }
                break;
        }
    }

    /**
     * Persists a rule's flags into named preference files, stores its protection level, copies the
     * flags onto rules of related packages and recurses on them; only the root call cancels the
     * uid's notification, reloads BlockerService and posts rulesUpdatedForManageSecurityTab.
     */
    private void updateRule(Context context, Rule rule, boolean root, List<Rule> listRule) {
        // The installed check uses mSelectedAppRule's package for every call, including recursive
        // sibling calls; when it fails, the Rule cache is cleared and a fresh list load is posted
        // instead of writing anything.
        if (!Util.isPackageInstalled(mSelectedAppRule.info.packageName, getApplicationContext())) {
            Rule.clearCache(context);
            new Handler().post(() -> {
                getApplicationList();
            });
            return;
        }
        // Each of these files maps a package name to one boolean flag.
        SharedPreferences prefs_wifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        SharedPreferences prefs_other = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        SharedPreferences prefs_apply = context.getSharedPreferences("apply", Context.MODE_PRIVATE);
        SharedPreferences prefs_screen_wifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        SharedPreferences prefs_screen_other = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        SharedPreferences prefs_roaming = context.getSharedPreferences("roaming", Context.MODE_PRIVATE);
        SharedPreferences prefs_notify = context.getSharedPreferences("notify", Context.MODE_PRIVATE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A flag equal to its default is removed rather than stored, so each file only holds
        // packages that differ; e.g. wifi_blocked true with wifi_default false writes true, while
        // both false removes the key.
        if (rule.wifi_blocked == rule.wifi_default)
            prefs_wifi.edit().remove(rule.info.packageName).apply();
        else
            prefs_wifi.edit().putBoolean(rule.info.packageName, rule.wifi_blocked).apply();

        if (rule.other_blocked == rule.other_default)
            prefs_other.edit().remove(rule.info.packageName).apply();
        else
            prefs_other.edit().putBoolean(rule.info.packageName, rule.other_blocked).apply();

        // apply and notify have no default field: true removes the key and only false is ever
        // written.
        if (rule.apply)
            prefs_apply.edit().remove(rule.info.packageName).apply();
        else
            prefs_apply.edit().putBoolean(rule.info.packageName, rule.apply).apply();

        if (rule.screen_wifi == rule.screen_wifi_default)
            prefs_screen_wifi.edit().remove(rule.info.packageName).apply();
        else
            prefs_screen_wifi.edit().putBoolean(rule.info.packageName, rule.screen_wifi).apply();

        if (rule.screen_other == rule.screen_other_default)
            prefs_screen_other.edit().remove(rule.info.packageName).apply();
        else
            prefs_screen_other.edit().putBoolean(rule.info.packageName, rule.screen_other).apply();

        if (rule.roaming == rule.roaming_default)
            prefs_roaming.edit().remove(rule.info.packageName).apply();
        else
            prefs_roaming.edit().putBoolean(rule.info.packageName, rule.roaming).apply();

        if (rule.notify)
            prefs_notify.edit().remove(rule.info.packageName).apply();
        else
            prefs_notify.edit().putBoolean(rule.info.packageName, rule.notify).apply();

        // app_level_protection
        if (rule.app_level_protection == null) {
            // A null level falls back to the rule's default before saving.
            rule.app_level_protection = rule.app_level_protection_default;
        }
        // Saved per uid under APP_PROTECTION_LEVEL_, e.g. APP_PROTECTION_LEVEL_10123 set to CUSTOM
        // after a user pick.
        prefs.edit().putString("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid, rule.app_level_protection).apply();

        // Apply for related uids
        rule.updateChanged(context);

        // Collects the rules in listRule whose package is named in rule.related and copies the
        // seven network and notify flags onto them; protection level and defaults are not copied,
        // and a related package absent from listRule is skipped.
        List<Rule> lr = new ArrayList<>();
        for (String related : rule.related)
            for (Rule sibling : listRule)
                if (sibling.info.packageName.equals(related)) {
                    sibling.wifi_blocked = rule.wifi_blocked;
                    sibling.other_blocked = rule.other_blocked;
                    sibling.apply = rule.apply;
                    sibling.screen_wifi = rule.screen_wifi;
                    sibling.screen_other = rule.screen_other;
                    sibling.roaming = rule.roaming;
                    sibling.notify = rule.notify;
                    lr.add(sibling);
                }

        // Only the root call copies the list, so the caller's mApplications is left unchanged and
        // recursive calls share that copy. Removing the rule and its siblings before recursing
        // keeps them from being visited again, which ends the recursion when packages name each
        // other as related.
        if (root)
            listRule = new ArrayList<>(listRule);
        listRule.remove(rule);
        for (Rule sibling : lr)
            listRule.remove(sibling);
        for (Rule sibling : lr)
            updateRule(context, sibling, false, listRule);
        if (root) {
            // The notification id is the uid; cancelling it and reloading BlockerService happen
            // once per change, after every sibling has been written.
            NotificationManagerCompat.from(context).cancel(rule.info.applicationInfo.uid);
            BlockerService.reload("rule changed", context, "SecurityDetailActivity 685");
            EventBus eventBus = EventBus.getDefault();
            // Tells other screens, such as a rule list, that rules changed.
            eventBus.post(new FragmentToActivityEvent("rulesUpdatedForManageSecurityTab"));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish is called before delegating, so the up button closes this screen directly rather
        // than relying on parent navigation.
        finish();
        return super.onSupportNavigateUp();
    }
}
