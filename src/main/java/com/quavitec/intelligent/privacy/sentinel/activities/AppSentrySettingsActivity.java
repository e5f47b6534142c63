/*
 * Shows whether the protection service can run and lets the user grant or revoke three system
 * permissions: accessibility, overlay and usage stats. onCreate inflates the layout, builds a
 * custom toolbar title, applies fonts, and keeps the views that later change in fields. Each
 * onResume runs a status task whose callback receives the three permission states. That callback
 * updates the status label and relabels each permission button, and when any permission is missing
 * it clears the stored enabled flag and force-stops the service. Each button opens an explanatory
 * dialog whose confirm button leads to the matching system settings page.
 */
package com.quavitec.intelligent.privacy.sentinel.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.tasks.AppSentryServiceStatusTask;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.PreferenceUtils;

public class AppSentrySettingsActivity extends AppCompatActivity {
    /**
     * Views that the onResume status callback and the click listeners change or read are kept as
     * fields; views only styled once in onCreate stay local there.
     */
    public Button mGrantAccessibilityServiceBtn;
    public Button mGrantSystemAlertWindowBtn;
    public TextView mSystemAlertWindowTitle;
    public TextView mSystemAlertWindowDesc;
    public Button mGrantUsageStatsBtn;
    public TextView mUsageStatsTitle;
    public TextView mUsageStatsDesc;
    public TextView mSentinelStatusView;
    public View accessbilityDivier;
    public View usageStatsViewDivider;


    /**
     * Builds a dialog explaining one permission; serviceName is expected to be "Accessibility",
     * "Overlay" or "UsageStats". Any other value gives an empty description and a button that only
     * closes the dialog. isRevoke changes only the text, because both granting and revoking happen
     * on the same system settings page.
     */
    private void showProceedDialogToPermissions(final Context context, String serviceName, boolean isRevoke){
        // Showing a dialog on an activity that is finishing would fail to attach a window, so the
        // call returns silently.
        if (isFinishing()){
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this).setView(R.layout.dialog_onboarding_completed);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        // The dialog is shown before the lookups because an AlertDialog installs its custom view
        // only when it is created and shown, so findViewById would return null before this point.
        dialog.show();

        TextView title = dialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView permissionDesc = dialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button btnOk = dialog.findViewById(R.id.button_proceed);
        ImageView pageIcon = dialog.findViewById(R.id.image_onBoardingDone);

        // SRC_IN keeps the icon's shape from its alpha and replaces every visible pixel with the
        // warm red color.
        Drawable newDrawable = getResources().getDrawable(R.drawable.ic_info_24px, null);
        newDrawable.setColorFilter(new PorterDuffColorFilter(
                context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN));
        pageIcon.setImageDrawable(newDrawable);

        Typeface typeface = ResourcesCompat.getFont(context, R.font.rubik_medium);
        Typeface typeface1 = ResourcesCompat.getFont(context, R.font.rubik_light);

        permissionDesc.setTypeface(typeface1);
        btnOk.setTypeface(typeface);
        // The onboarding layout is reused here, so its title is hidden. The description gets a
        // 150-pixel top margin, not dp, to fill the space the title leaves.
        title.setVisibility(View.GONE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10,150,10,10);
        permissionDesc.setLayoutParams(params);


        // Revoke mode takes priority, so the same revoke text appears for all three permissions.
        if (isRevoke){
            permissionDesc.setText(getResources().getText(R.string.sentinel_revoke_permission_dialog));
        }
        else {
            // A switch on a String compares with equals and would throw a NullPointerException for
            // a null serviceName. All callers in this class pass literals.
            switch (serviceName){
                case "Accessibility":
                    CharSequence accessibilityPermissionDesc = "";
                    // show different descriptions as per permission on different api versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        accessibilityPermissionDesc = getResources().getText(R.string.accessibility_permission_desc_q_higher);
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                        accessibilityPermissionDesc = getResources().getText(R.string.accessibility_permission_desc_pie);
                    }
                    else{
                        accessibilityPermissionDesc = getResources().getText(R.string.accessibility_permission_desc);
                    }
                    permissionDesc.setText(accessibilityPermissionDesc);
                    break;

                case "Overlay":
                    permissionDesc.setText(getResources().getText(R.string.overlay_permission_desc));
                    break;

                case "UsageStats":
                    permissionDesc.setText(getResources().getText(R.string.usagestats_premission_desc));
                    break;

                default:
                    permissionDesc.setText("");
                    break;
            }
        }


        // Sends the user to the settings page for the same serviceName, then closes the dialog in
        // every case, including when no page was opened.
        btnOk.setOnClickListener(v -> {

            switch (serviceName){
                case "Accessibility":
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    break;

                case "Overlay":
                    try {
                        // The package: URI opens this app's own overlay entry instead of the full
                        // list. Below M nothing is started, but the dialog still closes. Only this
                        // branch catches ActivityNotFoundException; the other two startActivity
                        // calls are unguarded.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        }
                    }
                    catch (ActivityNotFoundException e1){
                        e1.printStackTrace();
                    }

                    break;

                case "UsageStats":
                    // The usage access settings action exists from Lollipop on, so older devices
                    // just close the dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        startActivity(intent);
                    }
                    break;

                default: break;
            }

            dialog.cancel();
        });
    }

    /**
     * The theme is applied before super.onCreate and setContentView so every inflated view picks
     * it up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // apply the app theme before the layout is inflated
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_sentry_main_parent);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // The toolbar title is a hand-built TextView with white 18sp text, used as the action
        // bar's custom view.
        TextView title = new TextView(getApplicationContext());
        title.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        title.setText(getResources().getString(R.string.title_activity_app_sentinel_settings));
        title.setTextSize(18);
        title.setTextColor(Color.parseColor("#FFFFFF"));
        title.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular));

        setSupportActionBar(toolbar);
        // set toolbar title as custom view which is textview
        if (getSupportActionBar() != null) {
            // setDisplayOptions replaces all display flags, which hides the default title. The
            // next line adds the up arrow back, and its press is handled by onSupportNavigateUp.
            getSupportActionBar().setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView mServiceTitle = findViewById(R.id.text_sentinelService);
        mSentinelStatusView = findViewById(R.id.text_sentinelStatus);
        TextView mSentinelProtectionDesc = findViewById(R.id.text_SentinelProtectionDesc);

        TextView mAccessibilityServiceTitle = findViewById(R.id.text_AccessibilityServiceTitle);
        TextView mAccessibilityServiceDesc = findViewById(R.id.text_AccessibilityServiceDesc);
        mGrantAccessibilityServiceBtn = findViewById(R.id.button_GrantAccessibilityServicePermission);

        mSystemAlertWindowTitle = findViewById(R.id.text_SystemAlertWindowTitle);
        mSystemAlertWindowDesc = findViewById(R.id.text_SystemAlertWindowDesc);
        mGrantSystemAlertWindowBtn = findViewById(R.id.button_GrantSystemAlertWindowPermission);

        mUsageStatsTitle = findViewById(R.id.text_UsageStatsTitle);
        mUsageStatsDesc = findViewById(R.id.text_UsageStatsDesc);
        mGrantUsageStatsBtn = findViewById(R.id.button_GrantUsageStats);

        accessbilityDivier = findViewById(R.id.view_viewDivider2);
        usageStatsViewDivider = findViewById(R.id.view_viewDivider4);

        // Each font is loaded once here and shared by all the views below.
        Typeface fontMedium = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface fontLight = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);


        mServiceTitle.setTypeface(fontMedium);
        mSentinelStatusView.setTypeface(fontMedium);
        mSentinelProtectionDesc.setTypeface(fontLight);

        mAccessibilityServiceTitle.setTypeface(fontMedium);
        mAccessibilityServiceDesc.setTypeface(fontLight);

        mSystemAlertWindowTitle.setTypeface(fontMedium);
        mSystemAlertWindowDesc.setTypeface(fontLight);

        mUsageStatsTitle.setTypeface(fontMedium);
        mUsageStatsDesc.setTypeface(fontLight);

        mGrantSystemAlertWindowBtn.setTypeface(fontLight);
        mGrantAccessibilityServiceBtn.setTypeface(fontLight);
        mGrantUsageStatsBtn.setTypeface(fontLight);

    }

    /**
     * Permissions can change while the user is in system settings, so the status is checked again
     * on every resume rather than once in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        final Context mContext = getApplicationContext();

        // The callback receives the accessibility, overlay and usage stats states in that order,
        // and all view updates below depend on them.
        new AppSentryServiceStatusTask(mContext, (pAccessbilityStatus, pOverlayStatus, pUsageStatsStatus) -> {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppSentrySettingsActivity.this);

            // Only with all three permissions does the stored "sentinelEnabled" flag decide the
            // label. It defaults to false, so a missing key shows the disabled state.
            if (pAccessbilityStatus && pOverlayStatus && pUsageStatsStatus) {
                boolean isServiceEnabled = preferences.getBoolean("sentinelEnabled", false);

                if (isServiceEnabled) {
                    mSentinelStatusView.setText(getResources().getString(R.string.enabled_connection_entry));
                    // getColor with a Theme argument needs API 23. On older devices the label
                    // keeps the color from its layout and only the text changes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mSentinelStatusView.setTextColor(getResources().getColor(R.color.color_redmorph_green, null));
                    }
                }
                else {
                    mSentinelStatusView.setText(getResources().getString(R.string.text_disabled));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mSentinelStatusView.setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                    }
                }
            }
            else {
                // A missing permission clears the enabled flag and stops the service, so the next
                // resume does not show it as enabled until the user turns it on again.
                preferences.edit().putBoolean("sentinelEnabled", false).apply();
                SentinelService.forceStopSentinelService(mContext, "AppSentrySettingsActivity 101");
                mSentinelStatusView.setText(getResources().getString(R.string.text_disabled));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mSentinelStatusView.setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                }
            }


            // A button's label also stores its state: the revoke text means granted. The click
            // listeners compare this text to decide whether the dialog opens in revoke mode, so
            // changing one string without the other breaks that check.
            if (pAccessbilityStatus){
                mGrantAccessibilityServiceBtn.setText(R.string.sentinel_revoke_access);
                mGrantAccessibilityServiceBtn.setBackgroundResource(R.drawable.background_turn_on_protection_selected);
            }
            else {
                mGrantAccessibilityServiceBtn.setText(R.string.sentinel_grant_access);
                mGrantAccessibilityServiceBtn.setBackgroundResource(R.drawable.background_sentinel_permission_button);
            }


            if (pOverlayStatus){
                mGrantSystemAlertWindowBtn.setText(R.string.sentinel_revoke_access);
                mGrantSystemAlertWindowBtn.setBackgroundResource(R.drawable.background_turn_on_protection_selected);
            }
            else {
                mGrantSystemAlertWindowBtn.setText(R.string.sentinel_grant_access);
                mGrantSystemAlertWindowBtn.setBackgroundResource(R.drawable.background_sentinel_permission_button);
            }

            if (pUsageStatsStatus){
                mGrantUsageStatsBtn.setText(R.string.sentinel_revoke_access);
                mGrantUsageStatsBtn.setBackgroundResource(R.drawable.background_turn_on_protection_selected);
            }
            else {
                mGrantUsageStatsBtn.setText(R.string.sentinel_grant_access);
                mGrantUsageStatsBtn.setBackgroundResource(R.drawable.background_sentinel_permission_button);
            }
        }).execute();

        // Listeners are set again on every resume and replace the previous ones. The revoke
        // decision is made at click time from the button's current label, not from the status
        // values.
        mGrantAccessibilityServiceBtn.setOnClickListener(v -> {
            AppSentrySettingsActivity.this.showProceedDialogToPermissions(
                    AppSentrySettingsActivity.this,
                    "Accessibility",
                    TextUtils.equals(mGrantAccessibilityServiceBtn.getText(), getText(R.string.sentinel_revoke_access))
            );
        });

        mGrantSystemAlertWindowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSentrySettingsActivity.this.showProceedDialogToPermissions(
                        AppSentrySettingsActivity.this,
                        "Overlay",
                        TextUtils.equals(mGrantSystemAlertWindowBtn.getText(), getText(R.string.sentinel_revoke_access))
                );
            }
        });


        // Same pattern for usage stats: the button text at the moment of the click picks the
        // revoke or grant description.
        mGrantUsageStatsBtn.setOnClickListener(v ->{
            AppSentrySettingsActivity.this.showProceedDialogToPermissions(
                    AppSentrySettingsActivity.this,
                    "UsageStats",
                    TextUtils.equals(mGrantUsageStatsBtn.getText(), getText(R.string.sentinel_revoke_access))
            );
        });


    }

    /**
     * Up navigation closes this screen directly with finish before the default handling runs.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
