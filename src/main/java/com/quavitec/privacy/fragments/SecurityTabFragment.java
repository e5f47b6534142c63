/*
 * Shows the per-app protection list together with a global protection-level control, a GPS status
 * icon, a risk-colour legend and search, and applies global level changes to every app's rule.
 * GetApplicationsList loads the Rule list off the main thread and creates or refreshes the
 * SecurityTabAdapter, and EventBus events, preference changes and onResume all trigger such
 * reloads. A level picked in the global dialog goes through changeProtectionLevel to
 * FirewallHandler on the main looper, which stores PROTECTION_LEVEL and rewrites each eligible
 * rule through updateRule; each of those calls posts an event that reloads the list again. The
 * views found in onCreateView and the firewallHandler created in onViewCreated must exist before
 * the click listeners, the menu and onResume use them, and the bus and preference listeners are
 * only active between onStart and onStop.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.eyalbira.loadingdots.LoadingDots;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.SecurityHelpActivity;
import com.quavitec.privacy.activities.SecurityTabMenuSettingsActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.adapters.SecurityTabAdapter;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.events.FirewallServiceToUIControllersEvent;
import com.quavitec.privacy.events.FragmentToActivityEvent;
import com.quavitec.privacy.events.FragmentToServiceEvent;
import com.quavitec.privacy.events.ReleaseResourcesEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.listeners.SecurityTabAppItemClickListener;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.Utils;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SecurityTabFragment extends Fragment implements FragmentLifeCycle, SharedPreferences.OnSharedPreferenceChangeListener, ComponentCallbacks2, SecurityTabAppItemClickListener {

    /**
     * Request code for the location settings screen. onActivityResult matches it to recompute the
     * GPS icon when the user returns.
     */
    public static final int ENABLE_LOCATION_SERVICE = 1024;

    /**
     * Message codes for FirewallHandler. The first shows the green-light dialog, and the next
     * three are what changeProtectionLevel sends for dialog positions 0, 1 and 2 (NO, STANDARD and
     * ADVANCED). They only need to differ from each other.
     */
    public static final int TASK_SHOW_GREEN_LIGHT_POP_UP = 7474;
    public static final int APPLY_GLOBAL_NO_PROTECTION = 3988;
    public static final int APPLY_GLOBAL_LOW_PROTECTION = 3989;
    public static final int APPLY_GLOBAL_HIGH_PROTECTION = 3990;

    public RecyclerView mApplicationsRecyclerView;
    public SecurityTabAdapter mManageSecurityAdapter;
    /**
     * Current search query. After each reload a non-blank value is applied to the adapter filter
     * again, so the list stays filtered. It is cleared by onResumeFragment and when the search
     * view closes.
     */
    public String mSearchText = "";
    /**
     * Last list delivered by GetApplicationsList. setMenuVisibility edits these same Rule objects
     * in place and hands them back to the adapter.
     */
    public List<Rule> mApplications;
    public ImageView mProtectionLevelImageView, mPermissionAndRiskLevelImage, imageGlobalLocation, searchIcon;
    public SearchView mSearchView;
    public View mProtectionLevelDividerView;
    public LoadingDots mLoadingDots;
    /**
     * Handler on the main looper, created in onViewCreated and also used for plain posts so they
     * run after the current main-thread work. onCreateOptionsMenu, onResume and
     * changeProtectionLevel dereference it, so onViewCreated must have run before any of them.
     */
    public volatile FirewallHandler firewallHandler;
    /**
     * Cached result of the last GPS provider check, written by getGPSStatus.
     */
    public boolean gpsStatus;
    /**
     * Set to true in onPreExecute and back to false in onPostExecute; the settings menu item
     * ignores taps while a load is in progress.
     */
    public boolean disableMenuTouch = false;
    public Typeface mRubikRegular;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        Context mContext = requireContext();
        // Paints the global protection icon from the stored preferences. The view fields it uses
        // were assigned in onCreateView, which runs before this method.
        updateProtectionLevelStateForGlobalProtectionControl(mContext);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        applyGlobalLocationImageColor(requireContext());
        TextView globalProtectionTextView = view.findViewById(R.id.text_globalProtection);
        mRubikRegular = ResourcesCompat.getFont(mContext, R.font.rubik_regular);
        globalProtectionTextView.setTypeface(mRubikRegular);
        // Created on the main looper, so the posted listener setup below and every queued
        // protection task run on the UI thread.
        firewallHandler = new FirewallHandler(Looper.getMainLooper());
        // Listener wiring is deferred to a later turn of the main loop; the views it touches were
        // already found in onCreateView.
        firewallHandler.post(() -> {
            mPermissionAndRiskLevelImage.setOnClickListener(v -> {
                if (!isAdded()) return;
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) return;

                // Builds the risk-level legend dialog from a layout resource. Its child views are
                // looked up only after show(), because the dialog installs its content when it is
                // first shown and findViewById would return null before that.
                AlertDialog alertDialog = new MaterialAlertDialogBuilder(getActivity())
                        .setView(R.layout.partial_permissions_and_risk_levels_layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }
                        ).create();
                alertDialog.show();
                TextView superSafeTextView = alertDialog.findViewById(R.id.text_superSafe);
                TextView lowRiskTextView = alertDialog.findViewById(R.id.text_lowRisk);
                TextView mediumRiskTextView = alertDialog.findViewById(R.id.text_mediumRisk);
                TextView highRiskTextView = alertDialog.findViewById(R.id.text_highRisk);
                TextView highestRiskTextView = alertDialog.findViewById(R.id.text_highestRisk);
                TextView colorsDescriptionTextView = alertDialog.findViewById(R.id.text_colorsDesc);

                ImageView superSafeImageView = alertDialog.findViewById(R.id.image_superSafeIcon);
                ImageView mediumRiskImageView = alertDialog.findViewById(R.id.image_mediumRiskIcon);
                ImageView lowRiskImageView = alertDialog.findViewById(R.id.image_lowRiskIcon);
                ImageView highRiskImageView = alertDialog.findViewById(R.id.image_highRiskIcon);
                ImageView highestRiskImageView = alertDialog.findViewById(R.id.image_highestRiskIcon);
                // Each risk icon is tinted with its own risk colour, from super safe to highest
                // risk, so the legend pairs every label with its colour.
                superSafeImageView.setColorFilter(mContext.getResources().getColor(R.color.super_safe_risk_color, null));
                mediumRiskImageView.setColorFilter(mContext.getResources().getColor(R.color.medium_risk_color, null));
                lowRiskImageView.setColorFilter(mContext.getResources().getColor(R.color.low_risk_color, null));
                highRiskImageView.setColorFilter(mContext.getResources().getColor(R.color.high_risk_color, null));
                highestRiskImageView.setColorFilter(mContext.getResources().getColor(R.color.highest_risk_color, null));

                superSafeTextView.setTypeface(mRubikRegular);
                lowRiskTextView.setTypeface(mRubikRegular);
                mediumRiskTextView.setTypeface(mRubikRegular);
                highRiskTextView.setTypeface(mRubikRegular);
                highestRiskTextView.setTypeface(mRubikRegular);
                colorsDescriptionTextView.setTypeface(mRubikRegular);
                // Turns any web URL in the description into a link. The movement method is what
                // makes those links react to taps, and a tap anywhere else on the text closes the
                // dialog.
                Linkify.addLinks(colorsDescriptionTextView, Linkify.WEB_URLS);
                colorsDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
                colorsDescriptionTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
            });

            // Global level changes are offered only on subscribed devices. While
            // GLOBAL_BLOCK_INTERNET is true the dialog is withheld and a toast explains why, and
            // without a subscription the trial-ended screen opens with isTrialPeriodEnded set to
            // true.
            mProtectionLevelImageView.setOnClickListener(v -> {
                if (Utils.isDeviceSubscribed(mContext)) {
                    boolean blockInternetGlobally = prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false);
                    if (!blockInternetGlobally) {
                        showGlobalProtectionDialog(mContext);
                    } else {
                        Toast.makeText(mContext, mContext.getText(R.string.protection_setting_change_not_allowed_globally_message), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent trialEndedActivityIntent = new Intent(mContext, TrialEndedActivity.class);
                    trialEndedActivityIntent.putExtra("isTrialPeriodEnded", true);
                    startActivity(trialEndedActivityIntent);
                }
            });

            // Opens the system location settings for a result, so that onActivityResult can
            // recheck GPS when the user comes back.
            imageGlobalLocation.setOnClickListener(v -> {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, ENABLE_LOCATION_SERVICE);
            });
        });
    }

    /**
     * Asks LocationManager whether the GPS provider is enabled, stores the answer in gpsStatus and
     * also returns it. The assert states that the location service is expected to be present.
     */
    private boolean getGPSStatus(Context mContext) {
        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        assert locationManager != null;
        gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gpsStatus;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // resultCode is not checked. Whatever the user did in settings, the icon is recomputed
        // from the current provider state.
        if (ENABLE_LOCATION_SERVICE == requestCode) {
            applyGlobalLocationImageColor(requireContext());
        }
    }

    /**
     * Shows the dialog for choosing the global protection level (0 = NO, 1 = STANDARD, 2 =
     * ADVANCED) and whether apps set to CUSTOM are overwritten too. It returns at once when the
     * fragment is detached or its activity is finishing, because a dialog then has no window to
     * attach to.
     */
    private void showGlobalProtectionDialog(Context mContext) {
        if (!isAdded()) return;
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null || fragmentActivity.isFinishing()) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        LayoutInflater inflater = (LayoutInflater) fragmentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        // Inflated with no parent because the dialog supplies its own container for the view.
        View layout = inflater.inflate(R.layout.partial_change_global_protection, null, false);

        TextView titleTextView = layout.findViewById(R.id.text_globalProtectionLevelTitle);
        RadioRealButtonGroup protectionRadioGroup = layout.findViewById(R.id.radioGroup_protectionLevel);
        CheckBox mCheckBoxApplyToCustomApps = layout.findViewById(R.id.checkbox_applyCustomProtection);

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(fragmentActivity);
        builder.setView(layout).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
        ).setPositiveButton(R.string.apply_text, new DialogInterface.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // When the device is subscribed but the blocker is off, the choice is not applied
                // and only an explanatory dialog is shown. Unsubscribed devices fall through to
                // the apply branch.
                boolean blockerEnabled = prefs.getBoolean("blockerEnabled", false);
                boolean isDeviceSubscribed = Utils.isDeviceSubscribed(mContext);
                if (isDeviceSubscribed && !blockerEnabled) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
                    builder.setTitle(getResources().getText(R.string.firewall_off_title));
                    builder.setMessage(getResources().getText(R.string.firewall_off_message));
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setCancelable(true);
                    builder.create().show();
                } else {
                    // Example: picking the third button gives position 2, which
                    // changeProtectionLevel turns into APPLY_GLOBAL_HIGH_PROTECTION and the code
                    // below records as ADVANCED.
                    int position = protectionRadioGroup.getPosition();
                    final boolean checked = mCheckBoxApplyToCustomApps.isChecked();
                    // With the checkbox ticked, the task is queued from a background thread, and
                    // then onPostExecute refreshes the indicator and schedules a full reload
                    // through onResumeFragment. The queued message is sent before doInBackground
                    // returns, so on the main looper it is ahead of the onPostExecute delivery.
                    if (checked) {
                        /** @noinspection deprecation*/
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            public Void doInBackground(Void... voids) {
                                changeProtectionLevel(position, checked);
                                return null;
                            }

                            @Override
                            public void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                updateProtectionLevelStateForGlobalProtectionControl(mContext);
                                onResumeFragment(mContext);
                            }
                        }.execute();
                    } else {
                        // Unticked, the task is queued and the indicator is refreshed straight
                        // away. When the handler later writes a different PROTECTION_LEVEL value,
                        // onSharedPreferenceChanged reloads the list and repaints the indicator
                        // again.
                        changeProtectionLevel(protectionRadioGroup.getPosition(), checked);
                        updateProtectionLevelStateForGlobalProtectionControl(mContext);
                    }
                    // Records the chosen level by name in LAST_GLOBAL_PROTECTION_LEVEL. A position
                    // outside 0 to 2 leaves that key untouched.
                    int position1 = protectionRadioGroup.getPosition();
                    if (position1 == 0) {
                        prefs.edit().putString("LAST_GLOBAL_PROTECTION_LEVEL", "NO").apply();
                    } else if (position1 == 1) {
                        prefs.edit().putString("LAST_GLOBAL_PROTECTION_LEVEL", "STANDARD").apply();
                    } else if (position1 == 2) {
                        prefs.edit().putString("LAST_GLOBAL_PROTECTION_LEVEL", "ADVANCED").apply();
                    }
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Typeface tf = ResourcesCompat.getFont(mContext, R.font.rubik_regular);
        if (titleTextView != null) {
            titleTextView.setTypeface(tf);
        }
        if (mCheckBoxApplyToCustomApps != null) {
            mCheckBoxApplyToCustomApps.setTypeface(tf);
            // Presets the radio group from the stored level and falls back to STANDARD when the
            // value is missing or blank. This has to happen after show(), so that the buttons can
            // be found in the dialog.
            String protectionLevel = prefs.getString("PROTECTION_LEVEL", "STANDARD");
            if (protectionLevel == null || protectionLevel.trim().length() == 0) {
                protectionLevel = "STANDARD";
            }
            applyProtectionLevelColors(mContext, protectionLevel, alertDialog);
            mCheckBoxApplyToCustomApps.setOnCheckedChangeListener((buttonView, isChecked) -> {
            });
        }
        if (protectionRadioGroup != null) {
            // Each button tap only recolours the group for that level. The level itself is applied
            // only when Apply is pressed, which reads the group's position.
            protectionRadioGroup.setOnClickedButtonListener((button, position) -> {
                if (position == 0) {
                    applyProtectionLevelColors(mContext, "NO", alertDialog);
                } else if (position == 1) {
                    applyProtectionLevelColors(mContext, "STANDARD", alertDialog);
                } else if (position == 2) {
                    applyProtectionLevelColors(mContext, "ADVANCED", alertDialog);
                }
            });
        }
    }

    /**
     * Sets the location icon and its tint from the current GPS state: when GPS is on it shows the
     * location-on icon in blue, and when it is off it shows the location-off icon in grey.
     */
    private void applyGlobalLocationImageColor(Context mContext) {
        gpsStatus = getGPSStatus(mContext);
        if (gpsStatus) {
            imageGlobalLocation.setImageResource(R.drawable.ic_location_on);
            imageGlobalLocation.setColorFilter(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
        } else {
            imageGlobalLocation.setImageResource(R.drawable.ic_location_off);
            imageGlobalLocation.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed_grey, null));
        }
    }

    /**
     * Selects the button for the given level without animation and colours the group. The selected
     * button gets white text and a white icon, and the other buttons take the group colour, which
     * is blue for STANDARD and ADVANCED and grey for NO. For example, ADVANCED moves the selector
     * to index 2 and whitens button 2 while buttons 0 and 1 stay blue. Any other string, or any
     * button missing from the dialog, leaves the group unchanged.
     */
    private void applyProtectionLevelColors(Context mContext, String protectionLevel, AlertDialog alertDialog) {
        if (protectionLevel != null) {
            RadioRealButtonGroup radioRealButtonGroup = (RadioRealButtonGroup) alertDialog.findViewById(R.id.radioGroup_protectionLevel);
            RadioRealButton noProtectionRadioButton = (RadioRealButton) alertDialog.findViewById(R.id.radioBtnNoProtection);
            RadioRealButton standardProtectionRadioButton = (RadioRealButton) alertDialog.findViewById(R.id.radioBtnStandardProtection);
            RadioRealButton advancedProtectionRadioButton = (RadioRealButton) alertDialog.findViewById(R.id.radioBtnAdvancedProtection);
            if (radioRealButtonGroup != null && noProtectionRadioButton != null
                    && standardProtectionRadioButton != null && advancedProtectionRadioButton != null) {
                switch (protectionLevel) {
                    case "STANDARD":
                        radioRealButtonGroup.setPosition(1, false);
                        radioRealButtonGroup.setSelectorColor(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
                        radioRealButtonGroup.setBorderColor(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
                        radioRealButtonGroup.getButtons().get(0).setTextColor(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
                        radioRealButtonGroup.getButtons().get(1).setTextColor(mContext.getResources().getColor(R.color.white, null));
                        ((RadioRealButton) radioRealButtonGroup.getButtons().get(2)).setTextColor(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
                        noProtectionRadioButton.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                        standardProtectionRadioButton.setDrawableTint(getResources().getColor(R.color.white, null));
                        advancedProtectionRadioButton.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                        break;
                    case "ADVANCED":
                        radioRealButtonGroup.setPosition(2, false);
                        radioRealButtonGroup.setSelectorColor(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
                        radioRealButtonGroup.setBorderColor(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
                        radioRealButtonGroup.getButtons().get(0).setTextColor(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
                        radioRealButtonGroup.getButtons().get(1).setTextColor(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
                        ((RadioRealButton) radioRealButtonGroup.getButtons().get(2)).setTextColor(mContext.getResources().getColor(R.color.white, null));
                        noProtectionRadioButton.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                        standardProtectionRadioButton.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                        advancedProtectionRadioButton.setDrawableTint(getResources().getColor(R.color.white, null));
                        break;
                    case "NO":
                        radioRealButtonGroup.setPosition(0, false);
                        radioRealButtonGroup.setSelectorColor(mContext.getResources().getColor(R.color.internet_not_allowed_grey, null));
                        radioRealButtonGroup.setBorderColor(mContext.getResources().getColor(R.color.internet_not_allowed_grey, null));
                        radioRealButtonGroup.getButtons().get(0).setTextColor(mContext.getResources().getColor(R.color.white, null));
                        radioRealButtonGroup.getButtons().get(1).setTextColor(mContext.getResources().getColor(R.color.internet_not_allowed_grey, null));
                        ((RadioRealButton) radioRealButtonGroup.getButtons().get(2)).setTextColor(mContext.getResources().getColor(R.color.internet_not_allowed_grey, null));
                        noProtectionRadioButton.setDrawableTint(getResources().getColor(R.color.white, null));
                        standardProtectionRadioButton.setDrawableTint(getResources().getColor(R.color.internet_not_allowed_grey, null));
                        advancedProtectionRadioButton.setDrawableTint(getResources().getColor(R.color.internet_not_allowed_grey, null));
                        break;
                }
            }
        }
    }

    /**
     * Paints the global protection icon and divider from PROTECTION_LEVEL and
     * GLOBAL_BLOCK_INTERNET, treating a missing or blank level as STANDARD. With internet blocked
     * globally both are grey whatever the level, and only the shield shape follows the level.
     * Otherwise STANDARD and ADVANCED are blue and NO is grey. Null views are skipped.
     */
    private void updateProtectionLevelStateForGlobalProtectionControl(Context mContext) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (sharedPreferences != null) {
            boolean blockInternetGlobally = sharedPreferences.getBoolean("GLOBAL_BLOCK_INTERNET", false);
            if (blockInternetGlobally) {
                if (mProtectionLevelImageView != null) {
                    mProtectionLevelImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed_grey, null));
                }
                if (mProtectionLevelDividerView != null) {
                    mProtectionLevelDividerView.setBackgroundColor(mContext.getResources().getColor(R.color.internet_not_allowed_grey, null));
                }
                String protectionLevel = sharedPreferences.getString("PROTECTION_LEVEL", "");
                if (protectionLevel == null || protectionLevel.trim().length() == 0) {
                    protectionLevel = "STANDARD";
                }

                // An unrecognised level keeps the current shield shape but still gets the grey
                // tint set above.
                switch (protectionLevel) {
                    case "STANDARD":
                        if (mProtectionLevelImageView != null) {
                            mProtectionLevelImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_shield_half_full_black_24dp, null));
                        }
                        break;
                    case "ADVANCED":
                        if (mProtectionLevelImageView != null) {
                            mProtectionLevelImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_shield_black_24dp, null));
                        }
                        break;
                    case "NO":
                        if (mProtectionLevelImageView != null) {
                            mProtectionLevelImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_shield_off_black_24dp, null));
                        }
                        break;
                }
            } else {
                String protectionLevel = sharedPreferences.getString("PROTECTION_LEVEL", "");
                if (protectionLevel == null || protectionLevel.trim().length() == 0) {
                    protectionLevel = "STANDARD";
                }

                // An unrecognised level here changes neither the icon nor any colour.
                switch (protectionLevel) {
                    case "STANDARD":
                        if (mProtectionLevelImageView != null) {
                            mProtectionLevelImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_shield_half_full_black_24dp, null));
                            mProtectionLevelImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
                        }
                        if (mProtectionLevelDividerView != null) {
                            mProtectionLevelDividerView.setBackgroundColor(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
                        }
                        break;
                    case "ADVANCED":
                        if (mProtectionLevelImageView != null) {
                            mProtectionLevelImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_shield_black_24dp, null));
                            mProtectionLevelImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
                        }
                        if (mProtectionLevelDividerView != null) {
                            mProtectionLevelDividerView.setBackgroundColor(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
                        }
                        break;
                    case "NO":
                        if (mProtectionLevelImageView != null) {
                            mProtectionLevelImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_shield_off_black_24dp, null));
                            mProtectionLevelImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed_grey, null));
                        }
                        if (mProtectionLevelDividerView != null) {
                            mProtectionLevelDividerView.setBackgroundColor(mContext.getResources().getColor(R.color.internet_not_allowed_grey, null));
                        }
                        break;
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Only finds the views here. Their listeners are attached in onViewCreated, and
        // GetApplicationsList fills the list later.
        View view = inflater.inflate(R.layout.fragment_security_layout, container, false);
        mApplicationsRecyclerView = view.findViewById(R.id.recyclerView_appsList);
        mProtectionLevelImageView = view.findViewById(R.id.image_globalProtection);
        mProtectionLevelDividerView = view.findViewById(R.id.view_protectionLevelDivider);
        mPermissionAndRiskLevelImage = view.findViewById(R.id.image_riskLevel);
        imageGlobalLocation = view.findViewById(R.id.image_globalLocation);
        mLoadingDots = view.findViewById(R.id.loadingDots);
        mPermissionAndRiskLevelImage.setColorFilter(getResources().getColor(R.color.grey, null));
        return view;
    }

    /**
     * Delivered on the main thread in posting order while the fragment is registered between
     * onStart and onStop. updateRule posts rulesUpdatedForManageSecurityTab after each root rule
     * change, so this handler reloads the list and the indicator.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FragmentToActivityEvent fragmentToActivityEvent) {
        String message = fragmentToActivityEvent.message;
        if ("rulesUpdatedForManageSecurityTab".equalsIgnoreCase(message)) {
            Context context = getContext();
            if (context != null) {
                // Posting defers the reload to a later turn of the main loop instead of running it
                // inside the event dispatch.
                new Handler().post(() -> {
                    new GetApplicationsList(context).execute();
                    updateProtectionLevelStateForGlobalProtectionControl(context);
                });
            }
        }
    }

    /**
     * A request to update the IP filter map also reloads the list. The context is checked again
     * when the post runs, because the fragment may have detached in the meantime.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FragmentToServiceEvent fragmentToServiceEvent) {
        if ("UPDATE_MAP_IP_FILTERS".equalsIgnoreCase(fragmentToServiceEvent.message)) {
            new Handler().post(() -> {
                Context context = getContext();
                if (context != null) {
                    new GetApplicationsList(context).execute();
                }
            });
        }
    }

    /**
     * Runs only while the fragment is attached. After app profiles have been applied,
     * onResumeFragment clears the search and reloads after a delay.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppProfileServiceToUIControllersEvent appProfileServiceToUIControllersEvent) {
        Context mContext = getContext();
        if (mContext == null || !isAdded()) return;
        /** Manage Security Tab Invoked after applying app profile/apps profiles. */
        if ("applyingProfileCompleted".equals(appProfileServiceToUIControllersEvent.message)) {
            onResumeFragment(mContext);
        }
    }

    /**
     * Reloads the list when the firewall service asks live tabs to refresh. The context is
     * captured when the event arrives and reused when the post runs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FirewallServiceToUIControllersEvent firewallServiceToUIControllersEvent) {
        String message = firewallServiceToUIControllersEvent.message;
        Context context = getContext();
        if (context != null && isAdded()) {
            if ("refreshTabsIfAlive".equalsIgnoreCase(message)) {
                new Handler().post(() -> {
                    new GetApplicationsList(context).execute();
                });
            }
        }

    }

    /**
     * Clears the search text so the next load is shown unfiltered, then after one second reloads
     * the list and repaints the global indicator.
     */
    @Override
    public void onResumeFragment(Context mContext) {
        mSearchText = "";
        new Handler().postDelayed(() -> {
            new GetApplicationsList(mContext).execute();
            updateProtectionLevelStateForGlobalProtectionControl(mContext);
        }, 1000);
    }

    /**
     * The help item (id 512, order 4) is added in a post, so it runs after this method has
     * inflated the menu resource. Any existing item with that id is removed first, so that
     * creating the menu again does not add a second copy.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final Context mContext = getContext();

        firewallHandler.post(() -> {
            if (!isAdded() || mContext == null) return;
            if (menu.findItem(512) != null) {
                menu.removeItem(512);
            }
            MenuItem viewAbout = menu.add(Menu.NONE, 512, 4, getString(R.string.option_menu_help_i));
            Drawable drawable = getResources().getDrawable(R.drawable.ic_info_black_24dp, null);
            RMHelper.applyFontToMenuItem(mContext, viewAbout);
            // The icon is scaled and then tinted with SRC_IN, so only its opaque shape takes the
            // colour.
            Drawable dHelp = RMHelper.scaleDrawable(mContext, drawable);
            dHelp.setColorFilter(getResources().getColor(R.color.color_redmorph_red_primary_warm, null),
                    PorterDuff.Mode.SRC_IN);
            viewAbout.setIcon(dHelp);
            viewAbout.setOnMenuItemClickListener(item -> {
                Intent intent = new Intent(mContext, SecurityHelpActivity.class);
                startActivity(intent);
                // Returning false lets the normal menu handling continue after the help screen has
                // been started.
                return false;
            });
        });
        inflater.inflate(R.menu.menu_manage_security, menu);
    }

    /**
     * Wires the search view and the settings item each time the menu is prepared, replacing any
     * listeners set on the same views before.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        final Context mContext = getContext();
        final MenuItem searchItem = menu.findItem(R.id.menu_action_search);
        if (searchItem != null) {
            searchItem.setVisible(true);
            mSearchView = (SearchView) searchItem.getActionView();
            AutoCompleteTextView searchEditText = (SearchView.SearchAutoComplete) mSearchView.findViewById(R.id.search_src_text);
            // Looking up a colour with a theme argument needs API 23, so older versions use the
            // single-argument form.
            int colorWhite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? getResources().getColor(R.color.white, null)
                    : getResources().getColor(R.color.white);
            searchEditText.setTextColor(colorWhite);
            searchIcon = mSearchView.findViewById(R.id.search_button);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String filterText) {
                    if (mManageSecurityAdapter != null) {
                        mSearchText = filterText;
                        mManageSecurityAdapter.getFilter().filter(filterText);
                    }
                    if (getActivity() != null) {
                        RedmorphUtils.hideKeyboard(getActivity());
                    }
                    mApplicationsRecyclerView.requestFocus();
                    if (mManageSecurityAdapter != null) {
                        mManageSecurityAdapter.notifyDataSetChanged();
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newFilterText) {
                    mSearchText = newFilterText;
                    if (mManageSecurityAdapter != null) {
                        mManageSecurityAdapter.getFilter().filter(newFilterText);
                    }
                    if (newFilterText.equals("")) {
                        mSearchView.clearFocus();
                        if (getActivity() != null) {
                            RedmorphUtils.hideKeyboard(getActivity());
                        }
                    }
                    return false;
                }
            });
            // Closing clears the filter with null and resets mSearchText, so later reloads show
            // the full list.
            mSearchView.setOnCloseListener(() -> {
                if (mManageSecurityAdapter != null) {
                    mManageSecurityAdapter.getFilter().filter(null);
                }
                if (getActivity() != null) {
                    RedmorphUtils.hideKeyboard(getActivity());
                }
                mApplicationsRecyclerView.requestFocus();
                mSearchText = "";
                return false;
            });
        }
        final MenuItem settings = menu.findItem(R.id.menu_action_settings);
        if (settings != null) {
            // Taps are ignored while a load is running (disableMenuTouch). Otherwise the settings
            // screen is started from the context captured above.
            settings.setOnMenuItemClickListener(item -> {
                if (disableMenuTouch) return false;
                Intent intent = new Intent(getActivity(), SecurityTabMenuSettingsActivity.class);
                if (mContext != null) {
                    mContext.startActivity(intent);
                }
                return false;
            });
        }
        super.onPrepareOptionsMenu(menu);
    }


    /**
     * Loads the app rules in the background and shows them. While it runs, the list and the search
     * icon are disabled, settings taps are ignored and the loading dots animate, and onPostExecute
     * reverses all of this. A new instance is needed for every load, since an AsyncTask can be
     * executed only once.
     */
    @SuppressLint("StaticFieldLeak")
    public class GetApplicationsList extends AsyncTask<Void, Void, List<Rule>> {

        public final Context mContext;

        public GetApplicationsList(Context context) {
            mContext = context;
        }

        /**
         * Cancels the task once the fragment is no longer attached, so later steps do not touch
         * its views. Every step of the task calls this before doing any work.
         */
        private boolean isTaskCancelled() {
            if (!isAdded()) {
                cancel(true);
                return true;
            }
            return false;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (isTaskCancelled()) return;
            if (mApplicationsRecyclerView != null) {
                mApplicationsRecyclerView.setClickable(false);
                mApplicationsRecyclerView.setEnabled(false);
            }
            disableMenuTouch = true;
            if (searchIcon != null) searchIcon.setEnabled(false);
            mLoadingDots.setVisibility(View.VISIBLE);
            mLoadingDots.startAnimation();
        }

        @Override
        public List<Rule> doInBackground(Void... arg0) {
            if (isTaskCancelled()) return null;
            if (!isAdded() || getContext() == null) return null;
            // Runs off the main thread and reads the rules through the context given to the
            // constructor.
            return Rule.getRules(false, mContext, false);
        }

        @Override
        public void onPostExecute(List<Rule> applicationInfoList) {
            // doInBackground returns null when the fragment has detached, and a null result leaves
            // the list as it is.
            if (applicationInfoList == null) return;
            if (isTaskCancelled()) return;
            super.onPostExecute(applicationInfoList);
            mApplications = applicationInfoList;
            // The adapter is created on the first load only. A newly created list view is given a
            // layout manager and the adapter. Later loads swap the data in.
            if (mManageSecurityAdapter == null) {
                mManageSecurityAdapter = new SecurityTabAdapter(mContext, applicationInfoList, SecurityTabFragment.this);
                WrapContentLinearLayoutManager wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(mContext);
                mApplicationsRecyclerView.setLayoutManager(wrapContentLinearLayoutManager);
                mApplicationsRecyclerView.setAdapter(mManageSecurityAdapter);
            } else {
                // A recreated view has a new RecyclerView that does not have the adapter kept in
                // the field, so the layout manager and the adapter are attached again before the
                // data is replaced.
                if (mApplicationsRecyclerView.getAdapter() != mManageSecurityAdapter) {
                    mApplicationsRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mContext));
                    mApplicationsRecyclerView.setAdapter(mManageSecurityAdapter);
                }
                mManageSecurityAdapter.updateCursor(applicationInfoList);
                // Applies a non-blank search again, so a reload does not undo the user's filter.
                if (mSearchText != null && mSearchText.trim().length() > 0) {
                    mManageSecurityAdapter.getFilter().filter(mSearchText);
                }
            }
            mManageSecurityAdapter.notifyDataSetChanged();
            mLoadingDots.setVisibility(View.GONE);
            mApplicationsRecyclerView.setVisibility(View.VISIBLE);
            if (mApplicationsRecyclerView != null) {
                mApplicationsRecyclerView.setClickable(true);
                mApplicationsRecyclerView.setEnabled(true);
            }
            disableMenuTouch = false;
            if (searchIcon != null) searchIcon.setEnabled(true);
            // Tells listeners on the bus that the list has finished loading.
            EventBus.getDefault().post(new FragmentToActivityEvent("updateDialogActivity"));
        }
    }

    /**
     * Each time the menu becomes visible and 300 ms have passed, a pending removeCustomURL flag
     * resets every loaded rule. Each rule is set to STANDARD with Wi-Fi and other networks allowed
     * and the screen flags set, its per-uid preference keys are dropped, the rule is saved, and
     * its custom change is cleared on a background thread. The flag is then cleared, so the reset
     * runs once per request. Nothing happens before the first load has filled mApplications.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            new Handler().postDelayed(() -> {
                final Context context = getContext();
                if (context == null) return;
                Activity activity = getActivity();
                if (activity == null) return;
                if (mApplications == null) return;
                if (mApplications.size() == 0) return;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean preRemoveCustomURLs = prefs.getBoolean("removeCustomURL", false);
                if (preRemoveCustomURLs) {
                    for (Rule changedRule : mApplications) {
                        changedRule.app_level_protection = "STANDARD";
                        // Example: for uid 10123 the keys removed are
                        // RECENT_APP_LEVEL_PROTECTION10123, APP_PROTECTION_LEVEL_10123 and
                        // APP_BLOCK_INTERNET_10123.
                        if (prefs.contains("RECENT_APP_LEVEL_PROTECTION"
                                + changedRule.info.applicationInfo.uid)) {
                            prefs.edit().remove("RECENT_APP_LEVEL_PROTECTION"
                                    + changedRule.info.applicationInfo.uid).apply();
                        }
                        prefs.edit().remove("APP_PROTECTION_LEVEL_"
                                + changedRule.info.applicationInfo.uid).apply();
                        prefs.edit().remove("APP_BLOCK_INTERNET_"
                                + changedRule.info.applicationInfo.uid).apply();
                        changedRule.wifi_blocked = false;
                        changedRule.screen_wifi = true;
                        changedRule.other_blocked = false;
                        changedRule.screen_other = true;
                        // Both network flags were just set to false, so block_internet always ends
                        // up false here.
                        changedRule.block_internet = (changedRule.wifi_blocked && changedRule.other_blocked);
                        changedRule.ruleUpdatedByUser = false;
                        Rule.updateRule(getActivity(),
                                changedRule,
                                true,
                                mApplications
                        );
                        // The database reset is moved off the main thread at background priority,
                        // and one thread is started for each rule.
                        new Thread(() -> {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            DatabaseHelper.getInstance(getActivity()).resetCustomChangeIfPresent(changedRule.info.applicationInfo.uid);
                        }).start();
                    }
                    prefs.edit().putBoolean("removeCustomURL", false).apply();
                }
                // Hands the edited rules back to the adapter so the list shows the reset values.
                if (mManageSecurityAdapter != null) {
                    mManageSecurityAdapter.updateCursor(mApplications);
                    mManageSecurityAdapter.notifyDataSetChanged();
                }
            }, 300);
        }
    }

    /**
     * Clears any filter when the menu goes away, so the list is not left filtered.
     */
    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        if (mManageSecurityAdapter != null) {
            mManageSecurityAdapter.getFilter().filter("");
        }
    }

    /**
     * When Util.isInteractive reports false, a ReleaseResourcesEvent asks for UI resources to be
     * released.
     */
    @Override
    public void onDestroy() {
        if (!Util.isInteractive(requireContext())) {
            EventBus.getDefault().post(new ReleaseResourcesEvent("gotohometabtoreleaseuires"));
        }
        super.onDestroy();
    }


    /**
     * Schedules a reload one second after resuming, and queues the green-light dialog when its
     * flag is present. Queuing needs firewallHandler, so onViewCreated must already have run.
     */
    @Override
    public void onResume() {
        super.onResume();
        final Context mContext = getContext();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        if (mContext != null) {
            new Handler().postDelayed(() -> new GetApplicationsList(mContext).execute(), 1000);
        }

        if (defaultSharedPreferences.contains("showGreenLightPopUpDialog")) {
            // The false only fills msg.obj, which handleMessage unboxes for every message.
            firewallHandler.queue(TASK_SHOW_GREEN_LIGHT_POP_UP, false);
        }
    }

    /**
     * At TRIM_MEMORY_UI_HIDDEN or any higher level, asks the activity through the bus to release
     * UI resources.
     */
    @Override
    public void onTrimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            EventBus.getDefault().post(new FragmentToActivityEvent("gotohometabtoreleaseuires"));
        }
    }

    /**
     * Listens to the default preferences while the fragment is started. A cache-clear completion
     * or a protection level change reloads the list and repaints the indicator, and a change to
     * the global internet block goes through onResumeFragment, which also clears the search. All
     * other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Context mContext = getContext();
        if (mContext == null) return;
        if (!isAdded()) return;
        switch (key) {
            case "clearCacheIsCompleted":
            case "PROTECTION_LEVEL":
                /** Reload the apps list and the global protection indicator. */
                new Handler().post(() -> {
                    new GetApplicationsList(mContext).execute();
                    updateProtectionLevelStateForGlobalProtectionControl(mContext);
                });
                break;
            case "GLOBAL_BLOCK_INTERNET": {
                onResumeFragment(mContext);
                break;
            }
        }
    }

    /**
     * Opens the system app-details screen for the tapped app. resolveActivity keeps startActivity
     * from running when no screen handles the intent, and the rule cache is cleared either way so
     * the next load reads fresh rules.
     */
    @Override
    public void onAppLocationClicked(Rule rule) {
        if (isAdded() && getContext() != null) {
            PackageManager packageManager = getContext().getPackageManager();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + rule.info.packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Verify it resolves
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent);
            }
            Rule.clearCache(getContext());
        }
    }

    /**
     * Registers for bus events and preference changes, and onStop undoes both. The two must stay
     * balanced, because EventBus rejects registering the same subscriber twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        PreferenceManager
                .getDefaultSharedPreferences(requireContext())
                .registerOnSharedPreferenceChangeListener(SecurityTabFragment.this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .unregisterOnSharedPreferenceChangeListener(SecurityTabFragment.this);
    }

    /**
     * Maps a dialog position to a FirewallHandler task: 0 to NO, 1 to STANDARD
     * (APPLY_GLOBAL_LOW_PROTECTION) and 2 to ADVANCED (APPLY_GLOBAL_HIGH_PROTECTION). Any other
     * position queues nothing. Queuing only sends a message, so this can be called from a
     * background thread.
     */
    private void changeProtectionLevel(int changedProtectionLevelPosition, boolean applyToCustom) {
        switch (changedProtectionLevelPosition) {
            case 0:
                firewallHandler.queue(APPLY_GLOBAL_NO_PROTECTION, applyToCustom);
                break;
            case 1:
                firewallHandler.queue(APPLY_GLOBAL_LOW_PROTECTION, applyToCustom);
                break;
            case 2:
                firewallHandler.queue(APPLY_GLOBAL_HIGH_PROTECTION, applyToCustom);
                break;
        }
    }

    /**
     * Runs protection tasks one at a time on the main looper. Each message carries its task code
     * in what and a Boolean applyToCustom in obj.
     */
    @SuppressLint("HandlerLeak")
    public final class FirewallHandler extends Handler {

        public FirewallHandler(@NonNull Looper looper) {
            super(looper);
        }

        /**
         * The boolean is boxed into msg.obj and handleMessage casts it back, so every message for
         * this handler must be sent through this method.
         */
        public void queue(int taskType, boolean applyToCustom) {
            Message msg = obtainMessage();
            msg.what = taskType;
            msg.obj = applyToCustom;
            sendMessage(msg);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Messages that arrive while the fragment is detached are dropped. The full rule list
            // is loaded for every message, including the green-light dialog, and it is the list
            // that the apply cases change.
            if (!isAdded()) return;
            Context context = getContext();
            if (context == null) return;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            final boolean applyToCustom = (boolean) msg.obj;
            boolean blockInternetGlobally;
            final List<Rule> rules = Rule.getRules(false, context, false);
            switch (msg.what) {
                case TASK_SHOW_GREEN_LIGHT_POP_UP:
                    final Activity activity = getActivity();
                    if (activity != null) {
                        // Shows a dialog with the icon of the app stored in greenLightedApp. A
                        // missing icon gives a null drawable and a missing package is only logged,
                        // so the dialog is still shown. Both keys are then removed so it appears
                        // once. An empty package name returns early and leaves the flag set, so
                        // the next onResume queues the dialog again.
                        if (sharedPreferences.contains("greenLightedApp")) {
                            String packageName = sharedPreferences.getString("greenLightedApp", "");
                            if (TextUtils.isEmpty(packageName)) return;
                            PackageManager packageManager = activity.getPackageManager();
                            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            assert inflater != null;
                            View layout = inflater.inflate(R.layout.partial_green_light_confirm_layout, null, false);
                            ImageView starAppIcon = layout.findViewById(R.id.image_starAppIcon);
                            try {
                                PackageInfo pi = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                                if (pi.applicationInfo == null || pi.applicationInfo.icon == 0) {
                                    SentinelHelper.setImageDrawable(activity, null, starAppIcon);
                                } else {
                                    try {
                                        SentinelHelper.setImageDrawable(activity, activity.getPackageManager().getApplicationIcon(pi.packageName), starAppIcon);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).setView(layout);
                            builder.create().show();
                            sharedPreferences.edit().remove("greenLightedApp").apply();
                            sharedPreferences.edit().remove("showGreenLightPopUpDialog").apply();
                        }
                    }
                    break;
                // Stores NO as the global level, then sets NO on each app that is not blocked,
                // either globally or by its own APP_BLOCK_INTERNET_<uid> key. Apps marked CUSTOM
                // keep their level unless applyToCustom is true. Example: with applyToCustom
                // false, a STANDARD app becomes NO while a CUSTOM app is skipped.
                case APPLY_GLOBAL_NO_PROTECTION:
                    sharedPreferences.edit().putString("PROTECTION_LEVEL", "NO").apply();
                    DatabaseHelper.getInstance(getContext()).setNoProtectionGlobal(false);
                    blockInternetGlobally = sharedPreferences.getBoolean("GLOBAL_BLOCK_INTERNET", false);
                    for (Rule rule : rules) {
                        boolean blockInternet = sharedPreferences
                                .getBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, false);
                        if (!blockInternetGlobally && !blockInternet) {
                            if (applyToCustom) {
                                DatabaseHelper.getInstance(context).resetCustomChangeIfPresent(rule.info.applicationInfo.uid);
                                rule.app_level_protection = "NO";
                                updateRule(context, rule, true, rules);
                            } else {
                                if (!"CUSTOM".equals(rule.app_level_protection)) {
                                    DatabaseHelper.getInstance(context).resetCustomChangeIfPresent(rule.info.applicationInfo.uid);
                                    rule.app_level_protection = "NO";
                                    updateRule(context, rule, true, rules);
                                }
                            }
                        }
                    }
                    break;
                // Same steps as the NO case, with STANDARD as the level and the standard global
                // database setter.
                case APPLY_GLOBAL_LOW_PROTECTION:
                    sharedPreferences.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                    DatabaseHelper.getInstance(getContext()).setStandardProtectionGlobal(false);
                    blockInternetGlobally = sharedPreferences.getBoolean("GLOBAL_BLOCK_INTERNET", false);
                    for (Rule rule : rules) {
                        boolean blockInternet = sharedPreferences
                                .getBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, false);
                        if (!blockInternetGlobally && !blockInternet) {
                            if (applyToCustom) {
                                DatabaseHelper.getInstance(context).resetCustomChangeIfPresent(rule.info.applicationInfo.uid);
                                rule.app_level_protection = "STANDARD";
                                updateRule(context, rule, true, rules);
                            } else {
                                if (!"CUSTOM".equals(rule.app_level_protection)) {
                                    DatabaseHelper.getInstance(context).resetCustomChangeIfPresent(rule.info.applicationInfo.uid);
                                    rule.app_level_protection = "STANDARD";
                                    updateRule(context, rule, true, rules);
                                }
                            }
                        }
                    }
                    break;
                // Same steps again with ADVANCED as the level. The advanced global setter takes an
                // extra flag, which is passed as true.
                case APPLY_GLOBAL_HIGH_PROTECTION:
                    sharedPreferences.edit().putString("PROTECTION_LEVEL", "ADVANCED").apply();
                    DatabaseHelper.getInstance(getContext()).
                            setAdvancedProtectionGlobal(true, false);
                    blockInternetGlobally = sharedPreferences.getBoolean("GLOBAL_BLOCK_INTERNET", false);
                    for (Rule rule : rules) {
                        boolean blockInternet = sharedPreferences
                                .getBoolean("APP_BLOCK_INTERNET_"
                                        + rule.info.applicationInfo.uid, false);
                        if (!blockInternetGlobally && !blockInternet) {
                            if (applyToCustom) {
                                DatabaseHelper.getInstance(context).resetCustomChangeIfPresent(rule.info.applicationInfo.uid);
                                rule.app_level_protection = "ADVANCED";
                                updateRule(context, rule, true, rules);
                            } else {
                                if (!"CUSTOM".equals(rule.app_level_protection)) {
                                    DatabaseHelper.getInstance(context).resetCustomChangeIfPresent(rule.info.applicationInfo.uid);
                                    rule.app_level_protection = "ADVANCED";
                                    updateRule(context, rule, true, rules);
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Saves one rule and spreads its network settings to the apps named in its related list. The
     * per-package files keep only values that differ from the default: a flag equal to its
     * default, or apply and notify when true, removes the key, so an absent key means the default.
     * The app level is stored under APP_PROTECTION_LEVEL_<uid>, with null replaced by the rule's
     * default level.
     */
    private void updateRule(Context context, Rule newRule, boolean root, List<Rule> rules) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences prefs_wifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        SharedPreferences prefs_other = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        SharedPreferences prefs_apply = context.getSharedPreferences("apply", Context.MODE_PRIVATE);
        SharedPreferences prefs_screen_wifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        SharedPreferences prefs_screen_other = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        SharedPreferences prefs_roaming = context.getSharedPreferences("roaming", Context.MODE_PRIVATE);
        SharedPreferences prefs_notify = context.getSharedPreferences("notify", Context.MODE_PRIVATE);

        // Wi-Fi
        if (newRule.wifi_blocked == newRule.wifi_default)
            prefs_wifi.edit().remove(newRule.info.packageName).apply();
        else
            prefs_wifi.edit().putBoolean(newRule.info.packageName, newRule.wifi_blocked).apply();

        // Mobile
        if (newRule.other_blocked == newRule.other_default)
            prefs_other.edit().remove(newRule.info.packageName).apply();
        else
            prefs_other.edit().putBoolean(newRule.info.packageName, newRule.other_blocked).apply();

        // Apply
        if (newRule.apply)
            prefs_apply.edit().remove(newRule.info.packageName).apply();
        else
            prefs_apply.edit().putBoolean(newRule.info.packageName, newRule.apply).apply();

        // Screen Wi-Fi
        if (newRule.screen_wifi == newRule.screen_wifi_default)
            prefs_screen_wifi.edit().remove(newRule.info.packageName).apply();
        else
            prefs_screen_wifi.edit().putBoolean(newRule.info.packageName, newRule.screen_wifi).apply();

        // Screen mobile
        if (newRule.screen_other == newRule.screen_other_default)
            prefs_screen_other.edit().remove(newRule.info.packageName).apply();
        else
            prefs_screen_other.edit().putBoolean(newRule.info.packageName, newRule.screen_other).apply();

        // Roaming
        if (newRule.roaming == newRule.roaming_default)
            prefs_roaming.edit().remove(newRule.info.packageName).apply();
        else
            prefs_roaming.edit().putBoolean(newRule.info.packageName, newRule.roaming).apply();

        // Notify
        if (newRule.notify)
            prefs_notify.edit().remove(newRule.info.packageName).apply();
        else
            prefs_notify.edit().putBoolean(newRule.info.packageName, newRule.notify).apply();

        /** Custom Change */
        if (newRule.app_level_protection == null) {
            newRule.app_level_protection = newRule.app_level_protection_default;
        }
        prefs.edit().
                putString("APP_PROTECTION_LEVEL_" + newRule.info.applicationInfo.uid,
                        newRule.app_level_protection).apply();
        newRule.updateChanged(context);

        // Apply related changes
        List<Rule> listRelated = new ArrayList<>();
        // Related rules take the Wi-Fi, mobile, apply, screen, roaming and notify values, but
        // their app-level protection is not copied.
        for (String packageName : newRule.related) {
            for (Rule related : rules) {
                if (related.info.packageName.equals(packageName)) {
                    // Copy Wi-Fi, mobile, apply, screen, roaming Wi-Fi and notification settings
                    related.wifi_blocked = newRule.wifi_blocked;
                    related.other_blocked = newRule.other_blocked;
                    related.apply = newRule.apply;
                    related.screen_wifi = newRule.screen_wifi;
                    related.screen_other = newRule.screen_other;
                    related.roaming = newRule.roaming;
                    related.notify = newRule.notify;
                    listRelated.add(related);
                }
            }
        }

        // Update other changed controls cache only
        if (root)
            rules = new ArrayList<>(rules);
        // The root call works on a copy, so the caller's list, which handleMessage is iterating,
        // is not modified. Removing this rule and its related rules from the working list means
        // the recursive calls cannot find them again, so two apps that list each other are each
        // saved only once.
        rules.remove(newRule);
        for (Rule rule : listRelated)
            rules.remove(rule);
        // Related rules are saved as non-root calls, so none of them cancels a notification,
        // reloads the service or posts the event.
        for (Rule rule : listRelated)
            updateRule(context, rule, false, rules);

        // Only the outer call cancels the notification whose id is the app's uid, reloads the
        // blocker service and posts the event that makes this fragment reload. A global change
        // over N eligible apps therefore does all of this N times.
        if (root) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(newRule.info.applicationInfo.uid);
            // Apply rules
            BlockerService.reload("rule changed", context, "SecurityDetailActivity 685");
            EventBus.getDefault().post(new FragmentToActivityEvent("rulesUpdatedForManageSecurityTab"));
        }
    }

    /**
     * Linear layout manager that catches an IndexOutOfBoundsException thrown during a layout pass
     * and logs it instead of letting it crash the app. The rest of that pass is skipped.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {

        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

}
