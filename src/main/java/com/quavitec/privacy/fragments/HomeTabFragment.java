/*
 * Shows the stored global data saver mode as a radio choice with a description. A user's pick is
 * checked against VIP mode, subscription and firewall state, then queued on
 * FirewallJobIntentService as a FirewallWorkerCommand. The mode is read from the data saver table
 * first and the "userSelectedDataSaverMode" preference second, and updateHomeTabView redraws from
 * that read with the radio listener detached. After a pick, the buttons stay disabled and the
 * progress bar shows until an EventBus refresh arrives or hideProgressBar is called. EventBus
 * subscriptions last from onStart to onStop, and an "applyProfileWithAnim" event opens
 * ApplyProfileWithAnimationActivity with the reset command.
 */
package com.quavitec.privacy.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.events.ActivityToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.PreferenceUtils;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.ApplyProfileWithAnimationActivity;
import com.quavitec.privacy.activities.ChecklistActivity;
import com.quavitec.privacy.activities.HomeHelpActivity;
import com.quavitec.privacy.activities.Top5AppsActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.activities.VipAccessActivity;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.events.FirewallServiceToUIControllersEvent;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.services.FirewallJobIntentService;
import com.quavitec.privacy.utils.blanket.Utils;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home dashboard, page 0 of HomeScreenActivity: the global data saver mode (OFF / ESSENTIAL / MAX),
 * the entry to VIP mode and links to the top 5 apps, the checklist and the home help.
 */
public class HomeTabFragment extends Fragment implements FragmentLifeCycle {

    public static final String TAG = HomeTabFragment.class.getSimpleName();

    /**
     * Bound in onCreateView and null before it, which updateHomeTabView and the progress methods
     * check.
     */
    public RadioGroup mDataSaverModeRadioGroup;
    public RadioButton mOffModeRadioButton, mEssentialModeRadioButton, mMaxModeRadioButton;
    public TextView mDataSaverModeDescView;
    public TextView mVipStatusView;
    public ProgressBar mApplyingChangeProgressBar;

    /**
     * Kept in a field so that updateHomeTabView can detach it while it sets the checked mode, and
     * only a user's tap reaches onDataSaverModeSelected.
     */
    public final RadioGroup.OnCheckedChangeListener mDataSaverModeListener = (group, checkedId) -> {
        // Guards against a change arriving after the fragment was detached.
        final Context context = getContext();
        if (context == null || !isAdded()) {
            return;
        }
        // A checkedId of -1 from a cleared group matches no branch, so nothing is sent.
        if (checkedId == R.id.radioBtn_homeModeOff) {
            onDataSaverModeSelected(context, UserGlobalWhiteListSettingStatus.OFF);
        } else if (checkedId == R.id.radioBtn_homeModeEssential) {
            onDataSaverModeSelected(context, UserGlobalWhiteListSettingStatus.ESSENTIAL);
        } else if (checkedId == R.id.radioBtn_homeModeMax) {
            onDataSaverModeSelected(context, UserGlobalWhiteListSettingStatus.MAX);
        }
    };

    /**
     * The system needs a public no-argument constructor to recreate the fragment.
     */
    public HomeTabFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_tab_layout, container, false);
        mDataSaverModeRadioGroup = view.findViewById(R.id.radioGroup_homeDataSaverMode);
        mOffModeRadioButton = view.findViewById(R.id.radioBtn_homeModeOff);
        mEssentialModeRadioButton = view.findViewById(R.id.radioBtn_homeModeEssential);
        mMaxModeRadioButton = view.findViewById(R.id.radioBtn_homeModeMax);
        mDataSaverModeDescView = view.findViewById(R.id.text_homeDataSaverModeDesc);
        mVipStatusView = view.findViewById(R.id.text_homeVipStatus);
        mApplyingChangeProgressBar = view.findViewById(R.id.progress_homeApplyingChange);
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view exists here, so the fragment is attached and requireContext does not throw.
        final Context context = requireContext();

        Typeface titleTypeface = ResourcesCompat.getFont(context, R.font.rubik_regular);
        Typeface contentTypeface = ResourcesCompat.getFont(context, R.font.rubik_light);
        ((TextView) view.findViewById(R.id.text_homeDataSaverTitle)).setTypeface(titleTypeface);
        ((TextView) view.findViewById(R.id.text_homeVipTitle)).setTypeface(titleTypeface);
        mOffModeRadioButton.setTypeface(titleTypeface);
        mEssentialModeRadioButton.setTypeface(titleTypeface);
        mMaxModeRadioButton.setTypeface(titleTypeface);
        mDataSaverModeDescView.setTypeface(contentTypeface);
        mVipStatusView.setTypeface(contentTypeface);
        TextView top5AppsView = view.findViewById(R.id.text_homeTop5Apps);
        TextView checklistView = view.findViewById(R.id.text_homeChecklist);
        top5AppsView.setTypeface(titleTypeface);
        checklistView.setTypeface(titleTypeface);

        view.findViewById(R.id.relativeLayout_homeVipAccess).setOnClickListener(v -> openVipAccess(context));
        top5AppsView.setOnClickListener(v -> startActivity(new Intent(context, Top5AppsActivity.class)));
        checklistView.setOnClickListener(v -> startActivity(new Intent(context, ChecklistActivity.class)));

        // A new view always starts without the indicator, even if a mode change was queued before
        // the view was recreated.
        mApplyingChangeProgressBar.setVisibility(View.GONE);
        updateHomeTabView();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // Same help entry (id 512) as the Data and Security tabs; removed first so a rebuilt menu
        // does not show it twice.
        if (menu.findItem(512) != null) {
            menu.removeItem(512);
        }
        // Order 4 sets its place among the host's menu items.
        MenuItem menuItemInfo = menu.add(Menu.NONE, 512, 4, getString(R.string.option_menu_help_i));
        Drawable drawable = getResources().getDrawable(R.drawable.ic_info_black_24dp, null);
        RMHelper.applyFontToMenuItem(context, menuItemInfo);
        drawable = RMHelper.scaleDrawable(context, drawable);
        // Tinted with the current theme's accent, so it matches the radio buttons.
        drawable.setColorFilter(ContextCompat.getColor(context, getThemeAccentColor(context)), PorterDuff.Mode.SRC_IN);
        menuItemInfo.setIcon(drawable);
        // Returning false leaves the click unconsumed, so normal menu handling still runs after
        // the help screen starts.
        menuItemInfo.setOnMenuItemClickListener(item -> {
            startActivity(new Intent(context, HomeHelpActivity.class));
            return false;
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribed only while started. Events posted while stopped are lost, and onResume
        // redraws from storage to make up for that.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The mode may have been changed by another screen while this page was not shown.
        updateHomeTabView();
    }

    @Override
    public void onResumeFragment(Context context) {
        // Called through FragmentLifeCycle, which can happen when the page is not attached, hence
        // the guard.
        if (context != null && isAdded()) {
            updateHomeTabView();
        }
    }

    /**
     * Reads the global data saver mode again and redraws the home views. Main thread only. Does
     * nothing before the view exists.
     */
    public void updateHomeTabView() {
        final Context context = getContext();
        if (context == null || mDataSaverModeRadioGroup == null) {
            return;
        }
        // Read fresh on every redraw, with a database query on the main thread.
        final UserGlobalWhiteListSettingStatus currentMode = getCurrentDataSaverMode(context);

        // The tints are set on each redraw, so a theme change shows without recreating the view.
        ColorStateList accentColor = ColorStateList.valueOf(ContextCompat.getColor(context, getThemeAccentColor(context)));
        CompoundButtonCompat.setButtonTintList(mOffModeRadioButton, accentColor);
        CompoundButtonCompat.setButtonTintList(mEssentialModeRadioButton, accentColor);
        CompoundButtonCompat.setButtonTintList(mMaxModeRadioButton, accentColor);
        mApplyingChangeProgressBar.setIndeterminateTintList(accentColor);

        // The listener is detached so that showing the stored mode does not send a command.
        mDataSaverModeRadioGroup.setOnCheckedChangeListener(null);
        // With the constants on the left, the comparisons do not fail when no mode is stored.
        if (UserGlobalWhiteListSettingStatus.OFF.equals(currentMode)) {
            mDataSaverModeRadioGroup.check(R.id.radioBtn_homeModeOff);
            mDataSaverModeDescView.setText(R.string.home_tab_mode_off_desc);
        } else if (UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(currentMode)) {
            mDataSaverModeRadioGroup.check(R.id.radioBtn_homeModeEssential);
            mDataSaverModeDescView.setText(R.string.home_tab_mode_essential_desc);
        } else if (UserGlobalWhiteListSettingStatus.MAX.equals(currentMode)) {
            mDataSaverModeRadioGroup.check(R.id.radioBtn_homeModeMax);
            mDataSaverModeDescView.setText(R.string.home_tab_mode_max_desc);
        } else if (UserGlobalWhiteListSettingStatus.VIP.equals(currentMode)) {
            // VIP is none of the three choices, so no button is checked and the VIP text explains
            // the state.
            mDataSaverModeRadioGroup.clearCheck();
            mDataSaverModeDescView.setText(R.string.home_tab_mode_vip_desc);
        } else {
            mDataSaverModeRadioGroup.clearCheck();
            mDataSaverModeDescView.setText("");
        }
        mDataSaverModeRadioGroup.setOnCheckedChangeListener(mDataSaverModeListener);

        mVipStatusView.setText(UserGlobalWhiteListSettingStatus.VIP.equals(currentMode)
                ? R.string.home_tab_vip_on_desc : R.string.home_tab_vip_off_desc);
    }

    /**
     * Hides the "applying change" indicator and lets the user pick a mode again.
     */
    public void hideProgressBar() {
        // Returns early when called before the view exists.
        if (mApplyingChangeProgressBar == null) {
            return;
        }
        mApplyingChangeProgressBar.setVisibility(View.GONE);
        // Re-enables the buttons that showProgressBar disabled.
        setModeButtonsEnabled(true);
    }

    private void showProgressBar() {
        if (mApplyingChangeProgressBar == null) {
            return;
        }
        mApplyingChangeProgressBar.setVisibility(View.VISIBLE);
        // The buttons, not the group, are disabled, so no second pick can be made while a command
        // is pending.
        setModeButtonsEnabled(false);
    }

    private void setModeButtonsEnabled(boolean enabled) {
        mOffModeRadioButton.setEnabled(enabled);
        mEssentialModeRadioButton.setEnabled(enabled);
        mMaxModeRadioButton.setEnabled(enabled);
    }

    /**
     * The stored global mode: the data saver table first, then the "userSelectedDataSaverMode"
     * preference. Null when neither holds a known mode.
     */
    private UserGlobalWhiteListSettingStatus getCurrentDataSaverMode(Context context) {
        try {
            // Takes the first row of the settings table. An empty table gives null and falls
            // through to the preference.
            UserGlobalDataSaverSettingsEntity settings = DataSaverDatabaseHelper.getHelper(context)
                    .getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();
            if (settings != null && settings.getUserGlobalWhiteListSettingStatus() != null) {
                return settings.getUserGlobalWhiteListSettingStatus();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        String label = PreferenceManager.getDefaultSharedPreferences(context).getString("userSelectedDataSaverMode", "");
        // The result is whatever findByLabel maps the stored label to; a stored null gives null.
        return label == null ? null : UserGlobalWhiteListSettingStatus.findByLabel(label);
    }

    /**
     * Refusals revert the radio group instead of throwing. An accepted pick locks the buttons,
     * queues one FirewallJobIntentService command and records the pick.
     */
    private void onDataSaverModeSelected(Context context, UserGlobalWhiteListSettingStatus selectedMode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        UserGlobalWhiteListSettingStatus currentMode = getCurrentDataSaverMode(context);
        // Picking the stored mode again queues nothing and writes nothing.
        if (selectedMode.equals(currentMode)) {
            return;
        }
        // Like the Data tab: while VIP mode runs, the other modes cannot be chosen; VIP is left
        // from the VIP screen, which then restores the previous mode.
        if (UserGlobalWhiteListSettingStatus.VIP.equals(currentMode)) {
            revertModeSelection();
            showInfoDialog(context, R.string.vip_mode_is_on_title, R.string.to_preserve_vip_mode_operation_not_permitted);
            return;
        }
        final FirewallWorkerCommand command;
        // Only OFF, ESSENTIAL and MAX arrive from the listener, and OFF takes the default branch.
        switch (selectedMode) {
            case MAX:
                // MAX turns on block all internet and marks all system apps, both of which are
                // subscription features on the Data tab and the system apps screen.
                if (!Utils.isDeviceSubscribed(context)) {
                    // Reverted before leaving, so the radio group shows the stored mode when the
                    // user returns.
                    revertModeSelection();
                    Intent intent = new Intent(context, TrialEndedActivity.class);
                    intent.putExtra("isTrialPeriodEnded", true);
                    startActivity(intent);
                    return;
                }
                // MAX only holds (and is only undone by the service) while the firewall is on.
                if (!preferences.getBoolean("blockerEnabled", false)) {
                    revertModeSelection();
                    showInfoDialog(context, R.string.firewall_off_title, R.string.firewall_off_message);
                    return;
                }
                command = FirewallWorkerCommand.homeTabTransitionToMaxMode;
                break;
            case ESSENTIAL:
                command = FirewallWorkerCommand.homeTabTransitionToEssentialMode;
                break;
            default:
                command = FirewallWorkerCommand.homeTabTransitionToOffMode;
                break;
        }
        // The progress indicator stays until the data saver table changes (HomeScreenActivity
        // then calls hideProgressBar) or the service asks the tabs to refresh.
        showProgressBar();
        mDataSaverModeDescView.setText(R.string.home_tab_applying_mode_change);
        Intent intent = new Intent(context, FirewallJobIntentService.class);
        intent.putExtra("command", command.toString());
        FirewallJobIntentService.enqueueWork(context, intent);
        // Written after queueing. While the table still holds a mode, getCurrentDataSaverMode
        // keeps returning it. For example, a stored ESSENTIAL with this preference now MAX still
        // reads ESSENTIAL until the table changes.
        preferences.edit().putString("userSelectedDataSaverMode", selectedMode.toString()).apply();
    }

    /**
     * Shows the stored mode again after a refused tap. Posted, so the radio group is not changed
     * from inside its own checked-change callback.
     */
    private void revertModeSelection() {
        mDataSaverModeRadioGroup.post(this::updateHomeTabView);
    }

    private void openVipAccess(Context context) {
        // stopVipMode restores "previousNonVipMode", so the mode in force before VIP is kept here.
        UserGlobalWhiteListSettingStatus currentMode = getCurrentDataSaverMode(context);
        // Saved only when leaving a non-VIP mode, so opening the VIP screen again while VIP runs
        // keeps the first saved mode.
        if (currentMode != null && !UserGlobalWhiteListSettingStatus.VIP.equals(currentMode)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("previousNonVipMode", currentMode.toString()).apply();
        }
        startActivity(new Intent(context, VipAccessActivity.class));
    }

    private void showInfoDialog(Context context, int titleId, int messageId) {
        // No dialog once the fragment is detached, since the fragment's getResources needs it
        // attached.
        if (!isAdded()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(getResources().getText(titleId))
                .setMessage(getResources().getText(messageId))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    private int getThemeAccentColor(Context context) {
        // Maps the theme preference to an accent colour resource; any theme other than Warm or
        // Cool uses the warm red.
        switch (PreferenceUtils.getCurrentThemePreference(context)) {
            case Warm:
                return R.color.color_redmorph_red_primary_warm;
            case Cool:
                return R.color.color_redmorph_cyan_primary_cool;
            default:
                return R.color.color_redmorph_red_primary_warm;
        }
    }

    /**
     * MAIN_ORDERED always queues delivery on the main thread, so handlers never run inside the
     * poster's own call, even when it posts from the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ActivityToFragmentEvent event) {
        final Context context = getContext();
        if (context == null || !isAdded()) {
            return;
        }
        // Posted by the drawer's "scan now" dialog, whose text says user changes are reset.
        if ("applyProfileWithAnim".equals(event.message)) {
            Intent intent = new Intent(context, ApplyProfileWithAnimationActivity.class);
            // Resets user changes, unlike the activity's own applyProfile fallback.
            intent.putExtra("command", AppProfileWorkerCommand.resetAndApplyProfileDiscardUserChanges.toString());
            startActivity(intent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FirewallServiceToUIControllersEvent event) {
        // Case is ignored for this message only. The mode is redrawn and the buttons unlocked,
        // which ends any pending change.
        if (getContext() != null && isAdded() && "refreshTabsIfAlive".equalsIgnoreCase(event.message)) {
            updateHomeTabView();
            hideProgressBar();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppProfileServiceToUIControllersEvent event) {
        // The view is redrawn from storage; the progress indicator and buttons are left as they
        // are.
        if (getContext() != null && isAdded() && "applyingProfileCompleted".equals(event.message)) {
            updateHomeTabView();
        }
    }
}
