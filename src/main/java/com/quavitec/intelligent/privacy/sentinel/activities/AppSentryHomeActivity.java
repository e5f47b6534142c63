/*
 * Shows whether sentry protection can run by checking three grants each time the activity resumes:
 * the accessibility service, drawing over other apps, and usage-stats access. It also offers a
 * button for each grant. A grant button opens an explanatory dialog, and that dialog's proceed
 * button sends the user to the matching system settings screen. Coming back from settings fires
 * onResume again, which re-reads all three grants. Once all three are present, onResume stores the
 * sentinelEnabled preference, starts the sentinel service and shows a completion dialog that leads
 * to the home screen activity. onCreate must run before onResume because it binds the view fields
 * that onResume updates.
 */
package com.quavitec.intelligent.privacy.sentinel.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.helpers.appsentry.AppSentrySystemHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.PreferenceUtils;

public class AppSentryHomeActivity extends AppCompatActivity {

    public static String TAG = AppSentryHomeActivity.class.getName();
    /**
     * Status label bound in onCreate and rewritten on every resume to read enabled (green) or
     * disabled (warm red).
     */
    public TextView mSentinelStatusView;
    /**
     * Each grant button shows "permission granted" and stops accepting clicks once onResume sees
     * its grant is present.
     */
    public Button mGrantAccessibilityServiceBtn, mGrantSystemAlertWindowBtn, mGrantUsageStatsBtn;
    /**
     * The overlay section's title and description, kept as fields alongside its button.
     */
    public TextView mSystemAlertWindowTitle, mSystemAlertWindowDesc;
    /**
     * Divider under the accessibility section, looked up in onCreate but not changed elsewhere in
     * this class.
     */
    public View accessibilityDivider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // pick up its attributes.
        PreferenceUtils.applyAppTheme(AppSentryHomeActivity.this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_sentry_main_parent);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        // A plain TextView replaces the toolbar title so the title can use the Rubik font, white
        // colour and 18sp size set below.
        TextView textView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(textViewParams);
        textView.setText(getResources().getString(R.string.title_activity_app_sentry));
        textView.setTextSize(18);
        textView.setTextColor(Color.parseColor("#FFFFFF"));
        textView.setTypeface(ResourcesCompat.getFont(getApplicationContext(),R.font.rubik_regular));
        setSupportActionBar(mToolbar);
        // Setting the options to DISPLAY_SHOW_CUSTOM alone clears the default title and shows the
        // custom view. The up arrow is then re-enabled as a separate flag on the next calls.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(textView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView appSentryHeading = findViewById(R.id.text_sentinelService);
        mSentinelStatusView = findViewById(R.id.text_sentinelStatus);


        TextView sentinelProtectionDesc = findViewById(R.id.text_SentinelProtectionDesc);

        TextView accessibilityServiceTitle = findViewById(R.id.text_AccessibilityServiceTitle);
        TextView accessibilityServiceDesc = findViewById(R.id.text_AccessibilityServiceDesc);

        mGrantAccessibilityServiceBtn = findViewById(R.id.button_GrantAccessibilityServicePermission);

        mSystemAlertWindowTitle = findViewById(R.id.text_SystemAlertWindowTitle);
        mSystemAlertWindowDesc = findViewById(R.id.text_SystemAlertWindowDesc);
        mGrantSystemAlertWindowBtn = findViewById(R.id.button_GrantSystemAlertWindowPermission);

        TextView usageStatsTitle = findViewById(R.id.text_UsageStatsTitle);
        TextView usageStatsDesc = findViewById(R.id.text_UsageStatsDesc);

        mGrantUsageStatsBtn = findViewById(R.id.button_GrantUsageStats);

        accessibilityDivider = findViewById(R.id.view_viewDivider2);

        // Three weights are loaded once and shared. Medium is used for headings, light for
        // descriptions and regular for the grant buttons.
        Typeface typeface1 = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface typeface2 = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);
        Typeface typeface4 = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);

        appSentryHeading.setTypeface(typeface1);
        mSentinelStatusView.setTypeface(typeface1);

        sentinelProtectionDesc.setTypeface(typeface2);

        accessibilityServiceTitle.setTypeface(typeface1);
        accessibilityServiceDesc.setTypeface(typeface2);


        mSystemAlertWindowTitle.setTypeface(typeface1);
        mSystemAlertWindowDesc.setTypeface(typeface2);

        usageStatsTitle.setTypeface(typeface1);
        usageStatsDesc.setTypeface(typeface2);

        mGrantSystemAlertWindowBtn.setTypeface(typeface4);

        mGrantAccessibilityServiceBtn.setTypeface(typeface4);

        mGrantUsageStatsBtn.setTypeface(typeface4);
    }

    @Override
    public void onResume() {
        // The grant checks run here rather than in onCreate so that returning from a settings
        // screen refreshes the status and buttons.
        super.onResume();

        Context context = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isAccessibilityServiceEnabled = AppSentrySystemHelper.isAccessibilitySettingsOn(getApplicationContext());
        // canDrawOverlays reports whether this app may draw over other apps.
        boolean isSystemAlertWindowEnabled = Settings.canDrawOverlays(getApplicationContext());
        boolean isUsageStatsPermissionGranted = SentinelHelper.isCheckForegroundUsingUsageStatsEnabled(getApplicationContext());

        // If even one of the three grants is missing, the status reads disabled and the service is
        // neither started nor announced.
        if(!isAccessibilityServiceEnabled || !isSystemAlertWindowEnabled || !isUsageStatsPermissionGranted) {
            mSentinelStatusView.setText(getResources().getString(R.string.text_disabled));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mSentinelStatusView.setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
            }
        }
        else {
            // With all three grants present, the flag is written as true and then read back. The
            // read therefore selects the enabled label on this path.
            preferences.edit().putBoolean("sentinelEnabled", true).apply();
            boolean isAppSentryEnabled = preferences.getBoolean("sentinelEnabled", false);

            if (isAppSentryEnabled) {
                mSentinelStatusView.setText(getResources().getString(R.string.enabled_connection_entry));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mSentinelStatusView.setTextColor(getResources().getColor(R.color.color_redmorph_green, null));
                }
            } else {
                mSentinelStatusView.setText(getResources().getString(R.string.text_disabled));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mSentinelStatusView.setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                }
            }

            // The service is started with the application context, so the reference does not tie
            // the activity to it.
            SentinelService.initSentinelService(context);
            // The finishing check keeps the dialog from being shown on an activity that is already
            // closing.
            if(!isFinishing()) {
                showDialogToGoToHomeScreen(this);
            }
        }

        // Each granted permission turns its button into an inert grey "granted" label. A button
        // whose grant is still missing keeps its default look and stays clickable.
        if(isAccessibilityServiceEnabled) {
            mGrantAccessibilityServiceBtn.setEnabled(false);
            mGrantAccessibilityServiceBtn.setClickable(false);
            mGrantAccessibilityServiceBtn.setText(R.string.permission_granted);
            mGrantAccessibilityServiceBtn.setBackgroundColor(getColor(R.color.customized_settings_no_data));
        }
        if(isSystemAlertWindowEnabled) {
            mGrantSystemAlertWindowBtn.setEnabled(false);
            mGrantSystemAlertWindowBtn.setClickable(false);
            mGrantSystemAlertWindowBtn.setText(R.string.permission_granted);
            mGrantSystemAlertWindowBtn.setBackgroundColor(getColor(R.color.customized_settings_no_data));
        }

        if(isUsageStatsPermissionGranted) {
            mGrantUsageStatsBtn.setEnabled(false);
            mGrantUsageStatsBtn.setClickable(false);
            mGrantUsageStatsBtn.setText(R.string.permission_granted);
            mGrantUsageStatsBtn.setBackgroundColor(getColor(R.color.customized_settings_no_data));
        }

        // The listeners are attached again on every resume, and each call replaces the listener
        // set on the previous pass.
        mGrantAccessibilityServiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProceedDialogToPermissions(AppSentryHomeActivity.this, "Accessibility");
            }
        });

        // The overlay button gets a click listener only on Android M and above, where the overlay
        // settings action exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mGrantSystemAlertWindowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProceedDialogToPermissions(AppSentryHomeActivity.this, "Overlay");
                }
            });
        }

        // The string keys passed here ("Accessibility", "Overlay", "UsageStats") must match the
        // cases in showProceedDialogToPermissions exactly, or the dialog shows an empty
        // description and opens no settings screen.
        mGrantUsageStatsBtn.setOnClickListener(v -> {
            showProceedDialogToPermissions(AppSentryHomeActivity.this, "UsageStats");
        });


    }

    /**
     * Reuses the onboarding-completed layout as an explanation dialog for one grant. It hides the
     * title, fills the description and icon, and wires the proceed button to the matching settings
     * screen.
     */
    private void showProceedDialogToPermissions(FragmentActivity activity, String permission) {
        if(isFinishing()) return;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setView(R.layout.dialog_onboarding_completed);
        AlertDialog mOnBoardingDialog = builder.create();
        mOnBoardingDialog.setCancelable(true);
        // The dialog is shown before its child views are looked up, because an AlertDialog
        // inflates its custom view only when shown.
        mOnBoardingDialog.show();
        TextView onBoardingCompleteTitle = mOnBoardingDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView onBoardingCompletedDesc = mOnBoardingDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button proceedToHomeScreenBtn = mOnBoardingDialog.findViewById(R.id.button_proceed);
        ImageView onBoardingDoneImageView = mOnBoardingDialog.findViewById(R.id.image_onBoardingDone);

        // Starts empty so that a key matching no case below leaves the description blank.
        CharSequence permissionDescription = "";

        switch(permission) {
            case "UsageStats":
                permissionDescription = getResources().getText(R.string.usagestats_premission_desc);
                break;

            case "Accessibility":
                // Accessibility wording is chosen by OS level: Q and above gets one text, P gets
                // another, and anything older uses the base text.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permissionDescription = getResources().getText(R.string.accessibility_permission_desc_q_higher);
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    permissionDescription = getResources().getText(R.string.accessibility_permission_desc_pie);
                }
                else {
                    permissionDescription = getResources().getText(R.string.accessibility_permission_desc);
                }
                break;

            case "Overlay":
                permissionDescription =  getResources().getText(R.string.overlay_permission_desc);
                break;
        }

        Drawable onBoardingDone;
        // The info icon is tinted warm red with SRC_IN, which keeps the icon's shape and replaces
        // its colour. The M-and-above branch uses the overloads that take a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onBoardingDone = getResources().getDrawable(R.drawable.ic_info_24px, null);
            onBoardingDone.setColorFilter(new PorterDuffColorFilter(activity.getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN));
            onBoardingDoneImageView.setImageDrawable(onBoardingDone);
        } else {
            onBoardingDone = getResources().getDrawable(R.drawable.ic_info_24px);
            onBoardingDone.setColorFilter(new PorterDuffColorFilter(activity.getResources().getColor(R.color.color_redmorph_red_primary_warm), PorterDuff.Mode.SRC_IN));
            onBoardingDoneImageView.setImageDrawable(onBoardingDone);
        }

        onBoardingCompletedDesc.setText(permissionDescription);

        Typeface typeface1 = ResourcesCompat.getFont(activity, R.font.rubik_medium);
        Typeface typeface2 = ResourcesCompat.getFont(activity, R.font.rubik_light);

        onBoardingCompletedDesc.setTypeface(typeface2);

        proceedToHomeScreenBtn.setTypeface(typeface1);

        // With the title hidden, the description gets new wrap-content params. setMargins takes
        // pixels, so the 150 top margin pushes the text down into the space the title left.
        onBoardingCompleteTitle.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        params.setMargins(10,150, 10, 10);
        onBoardingCompletedDesc.setLayoutParams(params);


        proceedToHomeScreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager packageManager = activity.getPackageManager();
                int permissionType;
                // Turns the string key into a number: Accessibility → 0, Overlay → 1, UsageStats →
                // 2, and anything else → -1. For -1, the next switch matches no case, so the
                // dialog just closes.
                switch (permission) {
                    case "Overlay":
                        permissionType = 1;
                        break;
                    case "Accessibility":
                        permissionType = 0;
                        break;
                    case "UsageStats":
                        permissionType = 2;
                        break;
                    default:
                        permissionType = -1;
                }

                switch(permissionType) {
                    case 0: {
                        Intent permissionIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        // resolveActivity returns null when no activity handles the intent.
                        // Checking it skips startActivity on such devices instead of throwing
                        // ActivityNotFoundException.
                        if (permissionIntent.resolveActivity(packageManager) != null) {
                            startActivity(permissionIntent);
                        }
                    }
                    break;

                    case 1: {
                        // The package: URI points the overlay settings screen at this app's own
                        // entry, e.g. "package:" followed by the value from getPackageName().
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        if (permissionIntent.resolveActivity(packageManager) != null) {
                            startActivity(permissionIntent);
                        }
                    }
                    break;

                    case 2: {
                        Intent permissionIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        if(permissionIntent.resolveActivity(packageManager) != null)
                            startActivity(permissionIntent);
                    }
                    break;
                }
                // The dialog is cancelled whether or not a settings screen was launched.
                mOnBoardingDialog.cancel();
            }
        });
    }


    /**
     * Shown once all three grants are present. It announces activation with a tinted check icon
     * and offers a button that leaves for the home screen activity.
     */
    private void showDialogToGoToHomeScreen(FragmentActivity activity) {
        // Repeats the finishing check because the dialog needs a live window to attach to.
        if(isFinishing()) return;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setView(R.layout.dialog_onboarding_completed);
        AlertDialog mOnBoardingDialog = builder.create();
        mOnBoardingDialog.setCancelable(true);
        mOnBoardingDialog.show();
        TextView onBoardingCompleteTitle = mOnBoardingDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView onBoardingCompletedDesc = mOnBoardingDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button proceedToHomeScreenBtn = mOnBoardingDialog.findViewById(R.id.button_proceed);
        ImageView onBoardingDoneImageView = mOnBoardingDialog.findViewById(R.id.image_onBoardingDone);

        Drawable onBoardingDone;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onBoardingDone = getResources().getDrawable(R.drawable.ic_check_circle_24px, null);
            onBoardingDone.setColorFilter(new PorterDuffColorFilter(activity.getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN));
            onBoardingDoneImageView.setImageDrawable(onBoardingDone);
        } else {
            onBoardingDone = getResources().getDrawable(R.drawable.ic_check_circle_24px);
            onBoardingDone.setColorFilter(new PorterDuffColorFilter(activity.getResources().getColor(R.color.color_redmorph_red_primary_warm), PorterDuff.Mode.SRC_IN));
            onBoardingDoneImageView.setImageDrawable(onBoardingDone);
        }

        // Unlike the permission dialog, this one keeps the title visible and sets both the title
        // and the description text.
        onBoardingCompleteTitle.setText(R.string.app_sentry_activated);
        onBoardingCompletedDesc.setText(R.string.app_sentry_activated_desc);

        Typeface typeface1 = ResourcesCompat.getFont(activity, R.font.rubik_medium);
        Typeface typeface2 = ResourcesCompat.getFont(activity, R.font.rubik_light);

        onBoardingCompleteTitle.setTypeface(typeface1);
        onBoardingCompletedDesc.setTypeface(typeface2);

        proceedToHomeScreenBtn.setTypeface(typeface1);


        proceedToHomeScreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Home screen activity is started by component name
                    Intent legacySentryHomeIntent = new Intent();
                    // The target is named by a class string within this app's package, so renaming
                    // or moving that class without updating this string would make startActivity
                    // fail.
                    legacySentryHomeIntent.setComponent(new ComponentName(getApplicationContext().getPackageName(), "com.quavitec.privacy.activities.HomeScreenActivity"));
                    startActivity(legacySentryHomeIntent);
                    // finish is called before overridePendingTransition so that the slide
                    // animations apply to this activity's exit and the home screen's entry.
                    finish();
                    overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);

                // Dismisses the dialog after the activity has finished, so its window is removed
                // along with the closing activity.
                mOnBoardingDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow finishes the activity, then also runs the back-press handling, and finally
        // defers to the superclass for the return value.
        finish();
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
