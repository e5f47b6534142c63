/*
 * Lists the apps that have custom URL (destination address) settings, grouped by package name in
 * an expandable list, and lets the user reset all of them. getCustomURLSettingsList reads the
 * custom records through a database cursor on a background AsyncTask. It fills a TreeMap from
 * package name to that app's connection entries, then attaches a new adapter on the main thread.
 * Reloads happen on view creation, on pull-to-refresh, and on an EventBus "urlSettingsUpdated"
 * message, which is only received between onStart and onStop. lastPosition is shared by the
 * group-expand listener and the reload. A reload triggered by an event re-expands the group that
 * was last open. The reset handler walks the map, clears each URL's record and preference key, and
 * removes per-app and global keys once no records remain.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.CustomizedURLSettingsAdapter;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.AppConnectionsModel;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings("ALL")
public class CustomizedURLSettingsFragment extends Fragment implements FragmentLifeCycle {

    // UI variables .
    public TextView mEmptyScreenDescView, mEmptyScreenTitleView;
    public RelativeLayout mEmptyScreenRelativeLayout;

    public ExpandableListView mAppsExpandableList;
    public LoadingDots mLoadingDots;
    public SwipeRefreshLayout mCustomAppSwipeRefresh;
    /**
     * Replaced with a fresh map at the start of every background load and filled on that thread.
     * onPostExecute and the reset handler read it on the main thread.
     */
    public TreeMap<String, List<AppConnectionsModel>> categorisedAppsWithCustomURL;
    public CustomizedURLSettingsAdapter customizedURLSettingsAdapter;
    /**
     * Index of the group expanded most recently, kept up to date by the expand listener. Reloads
     * that are not the first one re-expand this group.
     */
    public int lastPosition = 0;
    public CustomizedURLSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Has no body, so resuming through FragmentLifeCycle triggers no reload.
     */
    @Override
    public void onResumeFragment(Context context) {

    }


    @SuppressLint("StaticFieldLeak")
    private void getCustomURLSettingsList(Context mContext, boolean isFirstTime) {
        PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("GLOBAL_BLOCK_INTERNET", false);
        new AsyncTask<Void, Void, Void>() {
            // Guards the spinner start posted in onPreExecute. If that runnable runs after the
            // load has finished, it does nothing.
            boolean refreshing = true;

            @Override
            protected void onPreExecute() {

                mCustomAppSwipeRefresh.post(() -> {
                    if (refreshing) {
                        mCustomAppSwipeRefresh.setRefreshing(true);
                    }
                });

            }

            @Override
            protected Void doInBackground(Void... arg0) {
                categorisedAppsWithCustomURL
                        = new TreeMap<>();
                Cursor appConnections = null;
                try {
                    appConnections = DatabaseHelper.getInstance(mContext).
                            getAccessCustomRecordsByDescTime(true, 0, 0);
                    // Rewinds to before the first row, so the while loop's moveToNext starts at
                    // row 0.
                    appConnections.moveToPosition(-1);
                    while (appConnections.moveToNext()) {
                        String pkgname = appConnections.getString(appConnections.getColumnIndex("pkgname"));
                        String daddr = appConnections.getString(appConnections.getColumnIndex("daddr"));
                        int allowed = appConnections.getInt(appConnections.getColumnIndex("allowed"));
                        // The uid is kept as a string in the model. The reset handler later parses
                        // it with Integer.parseInt, which throws NumberFormatException for a
                        // non-numeric value.
                        String uid = appConnections.getString(appConnections.getColumnIndex("uid"));

                        AppConnectionsModel appConnectionsModel = new AppConnectionsModel();
                        appConnectionsModel.daddr = daddr;
                        appConnectionsModel.allowed = allowed;
                        appConnectionsModel.uid = uid;

                        // Groups rows by package. For example, rows (pkgA, x), (pkgB, y), (pkgA,
                        // z) become pkgA → [x, z] and pkgB → [y]. Because TreeMap sorts its keys,
                        // pkgA becomes group 0. Entries within a group keep the cursor's row
                        // order.
                        if (categorisedAppsWithCustomURL.get(pkgname) == null) {
                            List<AppConnectionsModel> child = new ArrayList<>();
                            child.add(appConnectionsModel);
                            categorisedAppsWithCustomURL.put(pkgname, child);
                        } else {
                            List<AppConnectionsModel> child = categorisedAppsWithCustomURL.get(pkgname);
                            if (child != null) {
                                child.add(appConnectionsModel);
                                categorisedAppsWithCustomURL.put(pkgname, child);
                            }
                        }

                    }
                } finally {
                    // The cursor is closed in finally, so it is released even if reading a column
                    // throws.
                    if (appConnections != null)
                        appConnections.close();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Show the apps with customized URL settings in the expandable list .
                customizedURLSettingsAdapter = new CustomizedURLSettingsAdapter(mContext,
                        categorisedAppsWithCustomURL);
                // expandGroup calls the expand listener set in onViewCreated, which updates
                // lastPosition to the group just opened.
                mAppsExpandableList.setAdapter(customizedURLSettingsAdapter);
                // The first load and pull-to-refresh open group 0. Event reloads reopen
                // lastPosition only if it still exists. For example, lastPosition 3 with 2 groups
                // after a reload leaves every group collapsed.
                if(isFirstTime){
                    mAppsExpandableList.expandGroup(0);
                }else{
                    if(lastPosition < customizedURLSettingsAdapter.getGroupCount()) {
                        mAppsExpandableList.expandGroup(lastPosition);
                    }
                }

                refreshing = false;
                mCustomAppSwipeRefresh.setRefreshing(false);

                // The map is always assigned in doInBackground, so this test checks only for
                // emptiness. An empty map swaps in the empty screen.
                if (categorisedAppsWithCustomURL != null && categorisedAppsWithCustomURL.size() <= 0) {
                    showEmptyMessageIfNoData(true);
                } else {
                    showEmptyMessageIfNoData(false);
                }


                // Hidden after the first load and never shown again.
                mLoadingDots.setVisibility(View.GONE);

            }
        }.execute();
    }


    /**
     * Shows either the empty screen or the swipe layout, never both.
     */
    private void showEmptyMessageIfNoData(Boolean needToShow) {
        if (needToShow) {
            mEmptyScreenRelativeLayout.setVisibility(View.VISIBLE);
            mCustomAppSwipeRefresh.setVisibility(View.GONE);
        } else {
            mEmptyScreenRelativeLayout.setVisibility(View.GONE);
            mCustomAppSwipeRefresh.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_custom_settings, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_customized_url_settings, container, false);

        mLoadingDots = fragmentView.findViewById(R.id.loadingDots);
        mCustomAppSwipeRefresh = fragmentView.findViewById(R.id.swipeRefresh_appsList);
        mAppsExpandableList = fragmentView.findViewById(R.id.applicationsLV);
        mEmptyScreenRelativeLayout = fragmentView.findViewById(R.id.relativeLayout_emptyScreen);
        mEmptyScreenTitleView = fragmentView.findViewById(R.id.text_emptyScreenTitle);
        mEmptyScreenDescView = fragmentView.findViewById(R.id.text_emptyScreenDesc);

        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called, so the reset
        // item appears.
        setHasOptionsMenu(true);


        return fragmentView;
    }


    /**
     * MAIN_ORDERED queues delivery on the main thread. Only the message "urlSettingsUpdated",
     * compared case-insensitively, triggers a reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToFragmentEvent event) {
        if ("urlSettingsUpdated".equalsIgnoreCase(event.message)) {
            // Waits 100 ms, then reloads with isFirstTime false so the open group is kept. The
            // context is checked again because the fragment may detach during the delay.
            new Handler().postDelayed(()->{
                Context context = getContext();
                if (context != null) {
                    getCustomURLSettingsList(context, false);
                }
            },100);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem deleteItems = menu.findItem(R.id.menu_action_custom_reset);
        // A new click listener is attached each time the menu is prepared.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // check if fragment is added to the context .
        if (isAdded() && getContext() != null) {
            // Reset all customized URL settings by deleting their records from the database
            // and sharedPreferences .
            if (deleteItems != null)
                deleteItems.setOnMenuItemClickListener(item -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getResources().getText(R.string.delete_custom_url_settings));
                    builder.setMessage(getResources().getText(R.string.delete_custom_url_settings_desc));
                    builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
                        // Walks the sorted package keys by index and resets every URL entry under
                        // each package.
                        if (categorisedAppsWithCustomURL != null && categorisedAppsWithCustomURL.size() > 0) {
                            for (int i = 0; i < categorisedAppsWithCustomURL.size(); i++) {
                                String pkgName = categorisedAppsWithCustomURL.keySet().toArray()[i].toString();
                                List<AppConnectionsModel> appsList = categorisedAppsWithCustomURL.get(pkgName);
                                if (appsList != null && appsList.size() > 0) {
                                    for (int j = 0; j < appsList.size(); j++) {
                                        AppConnectionsModel appConnectionsModel = appsList.get(j);

                                        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext());
                                        // Resets the database record for this uid and address,
                                        // then removes the address-keyed "CUSTOM_URL_AVAILABLE"
                                        // preference.
                                        databaseHelper.resetCustomUrlChangeIfPresent(Integer.parseInt(appConnectionsModel.uid), appConnectionsModel.daddr);

                                        prefs.edit().remove("CUSTOM_URL_AVAILABLE" + appConnectionsModel.daddr)
                                                .apply();

                                        // Per-app keys are removed only once the uid has no custom
                                        // records left. For uid 10050 with two URLs, the count
                                        // after the first reset is not 0, so the keys stay. After
                                        // the second reset the count is 0, and
                                        // "APP_PROTECTION_LEVEL_10050" and
                                        // "CUSTOM_URL_AVAILABLE10050" are removed.
                                        if (databaseHelper.getAccessCustomRecordsForUID(appConnectionsModel.uid) == 0) {
                                            prefs.edit().remove("APP_PROTECTION_LEVEL_" + appConnectionsModel.uid)
                                                    .apply();
                                            prefs.edit().remove("CUSTOM_URL_AVAILABLE" + appConnectionsModel.uid)
                                                    .apply();
                                        }

                                        // Checked after each URL, so the global flag goes away as
                                        // soon as the table has no custom rows at all.
                                        Cursor appConnections = null;
                                        try {
                                            appConnections = databaseHelper.
                                                    getAccessCustomRecordsByDescTime(true, 0, 0);
                                            // This query runs again for every URL. The global flag
                                            // is removed once no custom record remains.
                                            if (appConnections != null && !appConnections.moveToNext()) {
                                                prefs.edit().remove("CUSTOM_URL_AVAILABLE")
                                                        .apply();
                                            }
                                        } finally {
                                            // Closed in finally so the cursor is released on every
                                            // pass through the loop.
                                            if (appConnections != null) {
                                                appConnections.close();
                                            }
                                        }
                                    }
                                }

                            }
                            // Cleared after the loop, so the index walk over the keys is not
                            // disturbed. The adapter is then notified if it exists.
                            categorisedAppsWithCustomURL.clear();
                            if (customizedURLSettingsAdapter != null) {
                                customizedURLSettingsAdapter.notifyDataSetChanged();
                            }
                        }
                        // The empty screen is shown after confirming, whether or not anything was
                        // reset.
                        showEmptyMessageIfNoData(true);
                        dialog.dismiss();
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> {
                        // close the dialog
                        dialog.dismiss();

                    });
                    builder.create().show();
                    // Returning false leaves the click unconsumed, so normal menu handling still
                    // runs.
                    return false;
                });

        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so events are not delivered while the fragment is
        // stopped. Pairing this with onStop prevents a second register, which EventBus rejects
        // with an exception.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context mContext = getContext();


        Typeface rubik_regular = ResourcesCompat.getFont(mContext, R.font.rubik_regular);
        mEmptyScreenDescView.setTypeface(rubik_regular);
        mEmptyScreenTitleView.setTypeface(rubik_regular);

        // Resolve the primary color used as the refresh indicator background
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, data holds the resolved colorPrimary value, which is used
        // for the spinner background below.
        mContext.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int color = typedValue.data;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCustomAppSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.color_redmorph_cyan_primary_cool, null));
        }
        mCustomAppSwipeRefresh.setProgressBackgroundColorSchemeColor(color);
        // Pull-to-refresh passes isFirstTime true, so group 0 opens instead of the last open
        // group.
        mCustomAppSwipeRefresh.setOnRefreshListener(() -> {
            Rule.clearCache(mContext);
            getCustomURLSettingsList(mContext, true);

        });

        // Keep only one group expanded at a time
        mAppsExpandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapses the previously expanded group so that only one stays open. For
                // example, with group 1 open, expanding group 3 collapses group 1 and sets
                // lastPosition to 3. Collapsing a group by hand leaves lastPosition unchanged.
                if (lastPosition != -1
                        && groupPosition != lastPosition) {
                    mAppsExpandableList.collapseGroup(lastPosition);
                }
                lastPosition = groupPosition;
            }
        });
        // Removes the default expand/collapse arrow drawn beside each group.
        mAppsExpandableList.setGroupIndicator(null);
        // Initial load with isFirstTime true, so group 0 opens once data arrives.
        getCustomURLSettingsList(mContext, true);
    }

}
