/*
 * Shows the device's system-app rules in a swipe-to-refresh list, with one switch that marks every
 * system app as non-system or reverses that. Loading runs in an AsyncTask that clears the Rule
 * cache, fetches the system rules, and then creates or updates the adapter. A load starts on view
 * creation, on a swipe, on package add or remove broadcasts, on a change to the mark-all
 * preference, and on completion events from the firewall worker or the profile service. A user
 * toggle first needs a subscription, then passes through a confirmation dialog shaped by the
 * VIP/MAX data-saver status and the blocker, sentinel and internet-block preferences. A confirmed
 * change is sent to FirewallJobIntentService as a command string. Registrations come in pairs: the
 * package receiver in onResume/onPause, and EventBus plus the preference listener in
 * onStart/onStop.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryHomeActivity;
import com.quavitec.intelligent.privacy.sentinel.tasks.AppSentryServiceStatusTask;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.adapters.ManageSystemAppsAdapter;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.events.FirewallJobServiceToSystemAppsFragmentEvent;
import com.quavitec.privacy.events.FragmentToActivityEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.listeners.SystemAppsClickListener;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.services.FirewallJobIntentService;
import com.quavitec.privacy.utils.blanket.Utils;
import com.quavitec.privacy.utils.blanket.WordUtils;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is its own listener for preference changes, switch toggles and memory trims. The
 * adapter gets this instance as its SystemAppsClickListener so it can call refreshSystemApps.
 */
public class ManageSystemAppsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, ComponentCallbacks2, CompoundButton.OnCheckedChangeListener, FragmentLifeCycle, SystemAppsClickListener {

    /**
     * The message code that tells SystemAppsHandler to enqueue the unmark command. handleMessage
     * reacts to no other code.
     */
    public static final int UN_MONITOR_SYSTEM_APPS = 8140;
    public SwipeRefreshLayout swipeRefreshLayout;
    public TextView monitorSystemAppsTextView;
    public ManageSystemAppsAdapter manageSystemAppsAdapter;
    public SwitchCompat markAllSwitch;
    public RecyclerView recyclerView;
    /**
     * Created on the main looper in onViewCreated and null before that, so the turn-off
     * confirmation can only post to it once the view exists.
     */
    public volatile SystemAppsHandler systemAppsHandler;
    /**
     * Cached value of the MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM preference. It is re-read in
     * onViewCreated, onResume and onSharedPreferenceChanged.
     */
    public boolean isMarkAllAsNonSystemEnabled;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are only looked up here. Fonts, colours, the layout manager and the listeners are
        // set in onViewCreated and onResume.
        View view = inflater.inflate(R.layout.fragment_customized_system_apps, container, false);
        monitorSystemAppsTextView = view.findViewById(R.id.text_monitorSystemApps);
        markAllSwitch = view.findViewById(R.id.switch_monitorSystemApps);
        recyclerView = view.findViewById(R.id.recyclerView_systemApps);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefresh_systemApps);
        return view;
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread even when the event is posted from the main
     * thread, so this handler never runs inside the poster's call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FirewallJobServiceToSystemAppsFragmentEvent event) {
        if (!isAdded() || getContext() == null) {
            return;
        }
        final String message = event.message;
        // Only this message triggers a reload, and the match ignores case. The firewall worker
        // sends it after marking finishes, and the list then shows the new state.
        if ("markedAllSystemAsNonSystem".equalsIgnoreCase(message)) {
            onResumeFragment(requireContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        // Registered on every resume and unregistered in onPause. The system's package broadcasts
        // reach only a receiver registered with the context, not through LocalBroadcastManager.
        requireContext().registerReceiver(packageChangedReceiver, intentFilter);
        // The stored value is re-read on every resume. The switch is set with its listener
        // detached, so restoring the state is not taken as a user toggle that would open the
        // confirmation dialog.
        isMarkAllAsNonSystemEnabled = defaultPrefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
        markAllSwitch.setOnCheckedChangeListener(null);
        markAllSwitch.setChecked(isMarkAllAsNonSystemEnabled);
        markAllSwitch.setOnCheckedChangeListener(this);
        // Track colour depends on isChecked, so this call has to come after setChecked above.
        applyMonitorSwitchColors();
    }

    @Override
    public void onResumeFragment(Context context) {
        // Reload is delayed 500 ms on the calling thread's looper. isAdded and the context are
        // checked again inside because the fragment can detach during the delay.
        new Handler().postDelayed(() -> {
            if (isAdded()) {
                if (getContext() == null) {
                    return;
                }
                ManageSystemAppsFragment.this.loadSystemApps(getContext());
            }
        }, 500);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (isAdded()) {
            // Only the mark-all key matters here. The switch mirrors the stored value with its
            // listener detached, so no dialog opens, and the list reload is posted rather than run
            // inside this callback.
            if ("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM".equals(key)) {
                isMarkAllAsNonSystemEnabled = sharedPreferences.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
                if (isMarkAllAsNonSystemEnabled) {
                    markAllSwitch.setOnCheckedChangeListener(null);
                    markAllSwitch.setChecked(true);
                    markAllSwitch.setOnCheckedChangeListener(this);
                } else {
                    markAllSwitch.setOnCheckedChangeListener(null);
                    markAllSwitch.setChecked(false);
                    markAllSwitch.setOnCheckedChangeListener(this);
                }
                new Handler().post(() -> {
                    if (getContext() == null) {
                        return;
                    }
                    loadSystemApps(getContext());
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop. Bus events and preference changes that arrive
        // while the fragment is stopped are not delivered here.
        EventBus.getDefault().register(this);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registerReceiver in onResume. If a resume were skipped, this unregister
        // would throw because the receiver was never registered.
        requireContext().unregisterReceiver(packageChangedReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN and every higher level mean the UI is no longer visible. The
        // activity is told over the bus to move to the home tab.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            EventBus.getDefault().post(new FragmentToActivityEvent("gotohometabtoreleaseuires"));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Captured once. The swipe listener's lambdas below use this same context later.
        final Context CONTEXT = requireContext();

        final Typeface typeface = ResourcesCompat.getFont(CONTEXT, R.font.rubik_regular);
        monitorSystemAppsTextView.setTypeface(typeface);

        // Bound to the main looper, so its handleMessage can touch the switch, the adapter and the
        // spinner directly.
        systemAppsHandler = new SystemAppsHandler(Looper.getMainLooper());

        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
        isMarkAllAsNonSystemEnabled = defaultSharedPreferences.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);

        // Without a subscription the setting is switched off again
        if (getActivity() != null && !Utils.isDeviceSubscribed(CONTEXT)) {
            isMarkAllAsNonSystemEnabled = defaultSharedPreferences.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
            if (isMarkAllAsNonSystemEnabled) {
                defaultSharedPreferences.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();
                Toast.makeText(CONTEXT, "Please subscribe or enter activation code", Toast.LENGTH_SHORT).show();
                applyMonitorSwitchColors();
            }
            // No check-change listener is attached yet, because onResume attaches it, so forcing
            // the switch off here opens no dialog.
            markAllSwitch.setChecked(false);
        }

        // Fixed size means the RecyclerView does not re-measure itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(CONTEXT);
        recyclerView.setLayoutManager(linearLayoutManager);

        final TypedValue typedValue = new TypedValue();
        // The resolved colorPrimary in typedValue.data becomes the spinner's background colour
        // further down.
        CONTEXT.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.color_redmorph_cyan_primary_cool, null));
        swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(typedValue.data);
        // A swipe clears the Rule cache and posts the reload so it starts after this callback
        // returns. loadSystemApps clears the cache once more on its worker thread.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            Rule.clearCache(CONTEXT);
            swipeRefreshLayout.post(() -> loadSystemApps(CONTEXT));
        });

        // First load. Later loads come from swipes, broadcasts, preference changes and bus events.
        loadSystemApps(CONTEXT);
    }

    /**
     * Each call starts a new AsyncTask. With the default serial executor, overlapping calls run
     * one after another, and each result replaces the adapter's data in turn.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadSystemApps(Context mContext) {
        new AsyncTask<Object, Object, List<Rule>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The spinner shows and the switch is disabled until onPostExecute finishes, so
                // the switch can't be toggled while its list is being rebuilt.
                swipeRefreshLayout.setRefreshing(true);
                markAllSwitch.setEnabled(false);
            }

            @Override
            protected List<Rule> doInBackground(Object... objects) {
                // The cache is cleared so getSystemRules reads the current rule state and not a
                // list cached before the last marking.
                Rule.clearCache(mContext);
                return Rule.getSystemRules(mContext);
            }

            @Override
            protected void onPostExecute(List<Rule> rules) {
                super.onPostExecute(rules);

                // The adapter is created on the first result and then kept. Later loads pass new
                // rules through updateCursor, and notifyDataSetChanged runs in both cases.
                if (manageSystemAppsAdapter == null) {
                    manageSystemAppsAdapter = new ManageSystemAppsAdapter(mContext, rules, ManageSystemAppsFragment.this);
                    recyclerView.setAdapter(manageSystemAppsAdapter);
                } else {
                    manageSystemAppsAdapter.updateCursor(rules);
                }

                manageSystemAppsAdapter.notifyDataSetChanged();
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // Re-enabled only after the adapter holds the new rules.
                markAllSwitch.setEnabled(true);
            }
        }.execute();
    }

    /**
     * Fires for each package added or removed while the fragment is resumed.
     */
    public final BroadcastReceiver packageChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The reload is posted with the context the broadcast supplies, not the fragment's,
            // and runs after onReceive returns.
            new Handler().post(() -> ManageSystemAppsFragment.this.loadSystemApps(context));
        }
    };

    /**
     * Called from the adapter through SystemAppsClickListener. It reloads at once, without the 500
     * ms delay that onResumeFragment adds.
     */
    @Override
    public void refreshSystemApps(Context context) {
        loadSystemApps(context);
    }

    /**
     * isChecked true means the user is turning marking on, and false means turning it off. Each
     * branch builds its own dialog, and each dialog button leaves the switch in a defined state.
     */
    private void showAlertDialog(boolean isChecked) {
        if (!isAdded()) {
            return;
        }
        final Context CONTEXT = getContext();
        if (CONTEXT == null) {
            return;
        }
        final FragmentActivity ACTIVITY = getActivity();
        if (isChecked) {

            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
            // The three flags are read once when the dialog is built. The Proceed lambda uses
            // these captured values, except for a fresh read of sentinelEnabled.
            final boolean isBlockerSwitchEnabled = defaultSharedPreferences.getBoolean("blockerEnabled", false);
            final boolean isSentinelSwitchEnabled = defaultSharedPreferences.getBoolean("sentinelEnabled", false);
            final boolean isInternetBlocked = defaultSharedPreferences.getBoolean("GLOBAL_BLOCK_INTERNET", false);

            // Stays false when the settings query throws SQLException, and the dialog then falls
            // through to the normal turn-on flow.
            boolean _vip = false;

            try {
                final DataSaverDatabaseHelper dataSaverDatabaseHelper = DataSaverDatabaseHelper.getHelper(CONTEXT);
                final UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = (UserGlobalDataSaverSettingsEntity) dataSaverDatabaseHelper.getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();
                if (UserGlobalWhiteListSettingStatus.VIP.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                    _vip = true;
                }
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }

            final boolean VIP = _vip;

            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(CONTEXT);

            // In VIP mode turning on is refused. The dialog only informs, and OK sets the switch
            // back to off with its listener detached.
            if (VIP) {
                alertDialog.setTitle(getResources().getText(R.string.mark_all_non_system_title));
                alertDialog.setMessage(getResources().getText(R.string.to_preserve_vip_mode_operation_not_permitted));
                alertDialog.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    markAllSwitch.setOnCheckedChangeListener(null);
                    markAllSwitch.setChecked(false);
                    markAllSwitch.setOnCheckedChangeListener(ManageSystemAppsFragment.this);
                    dialogInterface.dismiss();
                });
                final AlertDialog dialog = alertDialog.create();
                dialog.show();
                final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE), positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                negativeButton.setTextColor(CONTEXT.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                positiveButton.setTextColor(CONTEXT.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                return;
            }
            // The sentinel message appears only when the blocker is on, the sentinel is off and
            // internet is blocked globally. Every other combination gets the standard mark-all
            // message.
            if (isBlockerSwitchEnabled && !isSentinelSwitchEnabled) {
                if (isInternetBlocked) {
                    alertDialog.setTitle(WordUtils.capitalizeFully(getString(R.string.mark_all_non_system_title)));
                    alertDialog.setMessage(R.string.message_enable_sentinel);
                } else {
                    alertDialog.setTitle(WordUtils.capitalizeFully(getString(R.string.mark_all_non_system_title)));
                    alertDialog.setMessage(R.string.mark_all_non_system_message);
                }
            } else {
                alertDialog.setTitle(WordUtils.capitalizeFully(getString(R.string.mark_all_non_system_title)));
                alertDialog.setMessage(R.string.mark_all_non_system_message);
            }

            alertDialog.setPositiveButton("Proceed", (dialogInterface, i) -> {
                if (ACTIVITY == null) {
                    return;
                }
                // The same three-flag condition as the message choice decides this. The user is
                // sent toward enabling the sentinel, or else the marking command is enqueued.
                if (isBlockerSwitchEnabled && !isSentinelSwitchEnabled && isInternetBlocked) {

                    // For subscribers, the service status is checked asynchronously. If all three
                    // statuses are true and sentinel is still off, the enable dialog opens. If any
                    // status is false, AppSentryHomeActivity opens with a slide transition.
                    if (Utils.isDeviceSubscribed(CONTEXT)) {
                        @SuppressLint("StaticFieldLeak")
                        final AppSentryServiceStatusTask appSentryServiceStatusTask = new AppSentryServiceStatusTask(CONTEXT, (firstStatus, secondStatus, thirdStatus) -> {
                            if (firstStatus && secondStatus && thirdStatus) {
                                if (!defaultSharedPreferences.getBoolean("sentinelEnabled", false)) {
                                    RMHelper.showDialogToEnableSentinel(CONTEXT, ACTIVITY, true);
                                }
                            } else {
                                final Intent appSentryActivityIntent = new Intent(ACTIVITY, AppSentryHomeActivity.class);
                                startActivity(appSentryActivityIntent);
                                ACTIVITY.overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                                return;
                            }
                        });
                        appSentryServiceStatusTask.execute();
                    } else {
                        final Intent trialEndedActivityIntent = new Intent(ACTIVITY, TrialEndedActivity.class);
                        trialEndedActivityIntent.putExtra("isTrialPeriodEnded", true);
                        startActivity(trialEndedActivityIntent);
                    }

                    // The switch goes back to off right away, without waiting for the status task.
                    // No marking command is enqueued on this path.
                    markAllSwitch.setOnCheckedChangeListener(null);
                    markAllSwitch.setChecked(false);
                    markAllSwitch.setOnCheckedChangeListener(ManageSystemAppsFragment.this);
                    dialogInterface.dismiss();
                } else {
                    // Marking happens in the worker. When the worker finishes, its
                    // markedAllSystemAsNonSystem event reloads the list through onMessageEvent.
                    if (manageSystemAppsAdapter != null) {
                        manageSystemAppsAdapter.notifyDataSetChanged();
                    }

                    applyMonitorSwitchColors();
                    dialogInterface.dismiss();

                    final Intent firewallWorkerIntent = new Intent(CONTEXT, FirewallJobIntentService.class);
                    // The worker receives the command as the enum constant's name string under the
                    // "command" extra.
                    firewallWorkerIntent.putExtra("command", FirewallWorkerCommand.markAllSystemAppsAsNonSystemAndTryYieldingMax.toString());
                    FirewallJobIntentService.enqueueWork(CONTEXT, firewallWorkerIntent);
                }
            });

            // Cancel reverts the switch to off with its listener detached, so reverting doesn't
            // reopen this dialog.
            alertDialog.setNegativeButton("Cancel", (dialog, which) -> {
                markAllSwitch.setOnCheckedChangeListener(null);
                markAllSwitch.setChecked(false);
                markAllSwitch.setOnCheckedChangeListener(ManageSystemAppsFragment.this);
                dialog.dismiss();
            });
            // Not cancelable, so back or an outside tap can't close the dialog while the switch is
            // left checked.
            alertDialog.setCancelable(false);

            final AlertDialog dialog = alertDialog.create();
            dialog.show();
            final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE), positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            negativeButton.setTextColor(CONTEXT.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
            positiveButton.setTextColor(CONTEXT.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));

        } else {
            if (!isAdded()) {
                return;
            }
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(CONTEXT);
            alertDialog.setTitle(getResources().getText(R.string.mark_all_non_system_title));
            alertDialog.setCancelable(false);
            // Both flags stay false if the query throws, and the plain turn-off flow then runs.
            boolean _max = false, _vip = false;
            try {
                final DataSaverDatabaseHelper dataSaverDatabaseHelper = DataSaverDatabaseHelper.getHelper(CONTEXT);
                final UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = (UserGlobalDataSaverSettingsEntity) dataSaverDatabaseHelper.getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();
                _max = UserGlobalWhiteListSettingStatus.MAX.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus());
                _vip = UserGlobalWhiteListSettingStatus.VIP.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus());
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CONTEXT);

            final boolean isMax = RMHelper.isMaxConditionsEnabled(CONTEXT, preferences);

            // Turning off is refused in MAX mode only when the stored status is MAX and RMHelper
            // also reports MAX conditions. VIP refuses on its status alone. In both refusals, OK
            // puts the switch back on.
            if (_max && isMax) {

                alertDialog.setTitle(getResources().getText(R.string.mark_all_non_system_title));
                alertDialog.setMessage(getResources().getText(R.string.to_preserve_max_mode_operation_not_permitted));

                alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    markAllSwitch.setOnCheckedChangeListener(null);
                    markAllSwitch.setChecked(true);
                    markAllSwitch.setOnCheckedChangeListener(ManageSystemAppsFragment.this);
                    dialog.dismiss();
                });
            } else if (_vip) {

                alertDialog.setTitle(getResources().getText(R.string.mark_all_non_system_title));
                alertDialog.setMessage(getResources().getText(R.string.to_preserve_vip_mode_operation_not_permitted));

                alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    markAllSwitch.setOnCheckedChangeListener(null);
                    markAllSwitch.setChecked(true);
                    markAllSwitch.setOnCheckedChangeListener(ManageSystemAppsFragment.this);
                    dialog.dismiss();
                });
            } else {
                alertDialog.setTitle(getResources().getText(R.string.mark_all_non_system_title));
                alertDialog.setMessage(getResources().getText(R.string.system_app_monitor_off));
                // The spinner starts as the dialog is built. Since OK is the only way out, it
                // stops in handleMessage after the queued message runs.
                swipeRefreshLayout.setRefreshing(true);
                alertDialog.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    // The unmark message is queued 150 ms later. handleMessage checks isAdded and
                    // the context before enqueueing the worker command.
                    systemAppsHandler.postDelayed(() -> systemAppsHandler.queue(UN_MONITOR_SYSTEM_APPS), 150);
                    dialogInterface.dismiss();
                });
            }
            final AlertDialog dialog = alertDialog.create();
            dialog.show();
            final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE), positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            negativeButton.setTextColor(CONTEXT.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
            positiveButton.setTextColor(CONTEXT.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
        }
    }

    /**
     * Thumb is always white. Track is red when checked and grey otherwise, so call this after
     * every programmatic state change.
     */
    private void applyMonitorSwitchColors() {
        final int sdk = Build.VERSION.SDK_INT;
        markAllSwitch.setThumbTintList(getResources().getColorStateList(R.color.white, null));
        markAllSwitch.setTrackTintList(markAllSwitch.isChecked() ? getResources().getColorStateList(R.color.color_redmorph_red_primary_warm, null) : getResources().getColorStateList(R.color.live_view_text_warm_grey, null));
    }

    /**
     * Runs only for user toggles, because every programmatic setChecked in this class detaches the
     * listener first.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (!isAdded()) {
            return;
        }
        // Without a subscription, the switch is forced off and the trial-ended screen opens. The
        // listener stays detached until the next onResume attaches it again.
        if (Utils.isDeviceSubscribed(getContext())) {
            showAlertDialog(isChecked);
        } else {
            markAllSwitch.setOnCheckedChangeListener(null);
            markAllSwitch.setChecked(false);
            final Intent trialEndedIntent = new Intent(getContext(), TrialEndedActivity.class);
            trialEndedIntent.putExtra("isTrialPeriodEnded", true);
            startActivity(trialEndedIntent);
        }
    }

    /**
     * Inner, non-static handler. It reaches the fragment's state through the enclosing instance
     * and runs on the looper passed to it.
     */
    public class SystemAppsHandler extends Handler {

        public SystemAppsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // A message can arrive after the fragment detaches, so it is dropped when the fragment
            // is not added or has no context.
            if (!isAdded()) {
                return;
            } else {
                if (getContext() == null) {
                    return;
                }
            }

            if (msg.what == UN_MONITOR_SYSTEM_APPS) {
                final Intent userGlobalMarkedStatusIntent = new Intent(requireContext(), FirewallJobIntentService.class);
                userGlobalMarkedStatusIntent.putExtra("command", FirewallWorkerCommand.unMarkAllSystemAppsAsNonSystem.toString());
                FirewallJobIntentService.enqueueWork(requireContext(), userGlobalMarkedStatusIntent);
                // Colours, list and spinner are updated right after enqueueing, before the worker
                // finishes.
                applyMonitorSwitchColors();
                if (manageSystemAppsAdapter != null) {
                    manageSystemAppsAdapter.notifyDataSetChanged();
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        }


        /**
         * Sends an empty message with the given what code. It is handled on this handler's looper.
         */
        public void queue(final int what) {
            sendEmptyMessage(what);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppProfileServiceToUIControllersEvent appProfileServiceToUIControllersEvent) {
        if (getContext() == null || !isAdded()) {
            return;
        }
        // A finished profile applies a new state, so the list reloads after the same 500 ms delay
        // that onResumeFragment uses.
        if ("applyingProfileCompleted".equals(appProfileServiceToUIControllersEvent.message)) {
            onResumeFragment(requireContext());
        }
    }
}
