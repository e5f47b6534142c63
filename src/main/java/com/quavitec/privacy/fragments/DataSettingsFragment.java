/*
 * Lets the user choose whether background sync may run on Wi-Fi and on mobile data, stored as the
 * ALLOW_BACKGROUND_SYNC_IN_WIFI and ALLOW_BACKGROUND_SYNC_IN_MOBILE booleans in the default
 * SharedPreferences. DataSettingsHandler fills and wires the checkboxes whenever it receives
 * INITIALIZE_DATA_SETTINGS_VIEW. That message is posted on the main looper by onResume and by
 * every change to either key. The fragment listens for preference changes only between onStart and
 * onStop, and each change to either key also starts a one-time background sync job through
 * RMHelper. onViewCreated creates the handler, which must exist before the first onResume or
 * preference change.
 */
package com.quavitec.privacy.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.privacy.R;
import com.quavitec.privacy.enums.workers.FirewallBackgroundSync;
import com.quavitec.privacy.helpers.resource.RMHelper;

public class DataSettingsFragment extends Fragment implements FragmentLifeCycle, android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    
    /**
     * The only message code handleMessage acts on, and the one onDestroy removes from the queue.
     */
    public static final int INITIALIZE_DATA_SETTINGS_VIEW = 8400;
    
    public CheckBox checkbox_allowBackgroundSyncInWifi;
    
    public CheckBox checkbox_allowBackgroundSyncInMobile;
    
    public TextView text_allowBackgroundSync;
    
    public TextView text_resetToDefaultsLabel;
    
    public Button button_reset_background_sync;
    
    /**
     * Bound to the main looper, so handleMessage updates the views on the UI thread.
     */
    public volatile DataSettingsHandler dataSettingsHandler;
    
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View settingsLayout = inflater.inflate(R.layout.data_settings_layout, container, false);
        
        text_allowBackgroundSync = settingsLayout.findViewById(R.id.text_allowBackgroundSync);
        checkbox_allowBackgroundSyncInWifi = settingsLayout.findViewById(R.id.checkbox_allowBackgroundSyncInWifi);
        checkbox_allowBackgroundSyncInMobile = settingsLayout.findViewById(R.id.checkbox_allowBackgroundSyncInMobile);
        text_resetToDefaultsLabel = settingsLayout.findViewById(R.id.text_resetToDefaultsLabel);
        button_reset_background_sync = settingsLayout.findViewById(R.id.button_reset_background_sync);
        
        return settingsLayout;
    }
    
    @Override
    public void onDestroy() {
        // Drops any refresh still queued so that none runs after the fragment is destroyed.
        // handleMessage also returns early once the fragment is detached.
        if (dataSettingsHandler != null && dataSettingsHandler.hasMessages(INITIALIZE_DATA_SETTINGS_VIEW)) {
            dataSettingsHandler.removeMessages(INITIALIZE_DATA_SETTINGS_VIEW);
        }
        super.onDestroy();
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        
        super.onViewCreated(view, savedInstanceState);
        
        // A new handler is made for each view, to drive the views found in onCreateView.
        dataSettingsHandler = new DataSettingsHandler(Looper.getMainLooper());
        
        // Only the two labels and the button get this font; the checkboxes keep their layout
        // styling.
        Typeface fontForText = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
        
        text_allowBackgroundSync.setTypeface(fontForText);
        text_resetToDefaultsLabel.setTypeface(fontForText);
        button_reset_background_sync.setTypeface(fontForText);
    }
    
    @Override
    public void onResumeFragment(Context context) {
    
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the checkboxes each time the fragment resumes, which picks up values changed
        // while the fragment was stopped and its preference listener was unregistered.
        dataSettingsHandler.queue(INITIALIZE_DATA_SETTINGS_VIEW);
    }
    
    public final class DataSettingsHandler extends Handler {
        
        public DataSettingsHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(@NonNull Message msg) {
            
            final Context mContext = getContext();
            
            if(mContext == null || !isAdded())
            {
                // prevent further execution once the fragment is detached.
                return;
            }
            
            // The same default SharedPreferences that onStart registers on, so the writes below
            // reach onSharedPreferenceChanged.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    
            if (msg.what == INITIALIZE_DATA_SETTINGS_VIEW) {
                
                // An unset key reads as true for Wi-Fi here and as false for mobile below, the
                // same values the reset dialog writes.
                boolean allowBackgroundSyncInWifi = sharedPreferences.getBoolean("ALLOW_BACKGROUND_SYNC_IN_WIFI", true);
                // The old listener is removed before setChecked so that setting the stored value
                // does not call it. Otherwise it would write the preference back, notify
                // onSharedPreferenceChanged and queue this message again.
                checkbox_allowBackgroundSyncInWifi.setOnCheckedChangeListener(null);
                checkbox_allowBackgroundSyncInWifi.setChecked(allowBackgroundSyncInWifi);
    
                boolean allowBackgroundSyncInMobile = sharedPreferences.getBoolean("ALLOW_BACKGROUND_SYNC_IN_MOBILE", false);
                checkbox_allowBackgroundSyncInMobile.setOnCheckedChangeListener(null);
                checkbox_allowBackgroundSyncInMobile.setChecked(allowBackgroundSyncInMobile);
                
                // Both listeners store the new checked state. For example, checking mobile writes
                // true, onSharedPreferenceChanged queues this message, and the rerun sets the box
                // to true with its listener cleared, so the cycle ends after one pass. Every run
                // of this message replaces these listeners.
                checkbox_allowBackgroundSyncInWifi.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        sharedPreferences.edit().putBoolean("ALLOW_BACKGROUND_SYNC_IN_WIFI", true).apply();
                    } else {
                        sharedPreferences.edit().putBoolean("ALLOW_BACKGROUND_SYNC_IN_WIFI", false).apply();
                    }
                });
    
                checkbox_allowBackgroundSyncInMobile.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        sharedPreferences.edit().putBoolean("ALLOW_BACKGROUND_SYNC_IN_MOBILE", true).apply();
                    } else {
                        sharedPreferences.edit().putBoolean("ALLOW_BACKGROUND_SYNC_IN_MOBILE", false).apply();
                    }
                });
                
                // Also replaced on every run. The dialog is built with the context read at the top
                // of handleMessage.
                button_reset_background_sync.setOnClickListener(view -> {
                    if(!isAdded())
                    {
                        return;
                    }
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mContext);
                    builder.setTitle(getResources().getText(R.string.reset_background_confirmation_title));
                    builder.setMessage(getResources().getText(R.string.reset_background_confirmation_desc));
                    builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        // Writes the same defaults the getBoolean calls above use. Each write that
                        // changes a value fires onSharedPreferenceChanged separately, so one reset
                        // can queue up to two refreshes and two sync jobs.
                        sharedPreferences.edit().putBoolean("ALLOW_BACKGROUND_SYNC_IN_WIFI", true).apply();
                        sharedPreferences.edit().putBoolean("ALLOW_BACKGROUND_SYNC_IN_MOBILE", false).apply();
                        dialog.dismiss();
                    });
    
                    builder.setNegativeButton(android.R.string.no, (dialog, which) ->
                            // Do nothing
                            dialog.dismiss());
    
                    androidx.appcompat.app.AlertDialog alert = builder.create();
                    alert.show();
                });
            }
        }
        
        public void queue(int message) {
            sendEmptyMessage(message);
        }
        
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Paired with onStart, so preference changes are handled only while the fragment is
        // started.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key) {
        // Only the two sync keys react; any other key in the default preferences is ignored.
        switch (key) {
            case "ALLOW_BACKGROUND_SYNC_IN_WIFI":
            case "ALLOW_BACKGROUND_SYNC_IN_MOBILE":
                // Refreshes the checkboxes so that a change made elsewhere, such as through the
                // reset dialog, shows at once.
                dataSettingsHandler.queue(INITIALIZE_DATA_SETTINGS_VIEW);
                /* update changes to work manager */
                RMHelper.runOneTimeBackgroundSyncJobOnWorker(FirewallBackgroundSync.performSystemBackgroundSyncAsPerUserPreferences, requireContext());
                break;
            default:
                break;
        }
    }
}
