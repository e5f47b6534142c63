/*
 * Lists the apps whose per-app settings the user has changed and lets the user reset all of them
 * from a menu item. onCreateView binds the views and enables the options menu. onViewCreated
 * styles the views, makes pull-to-refresh clear the Rule cache before reloading, and starts the
 * first load. getCustomAppSettingsList filters the rules on a background AsyncTask, then builds a
 * new adapter on the main thread and switches between the list and the empty screen. The reset
 * handler walks the same mCustomAppSettingsList field, removes each app's preference keys,
 * restores the default rule values and then empties the list.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.CustomizedAppSettingsAdapter;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class CustomizedAppSettingsFragment extends Fragment implements FragmentLifeCycle {

    // UI variables .
    public TextView mEmptyScreenDescView, mEmptyScreenTitleView;
    public RelativeLayout mEmptyScreenRelativeLayout;

    public RecyclerView mCustomAppSettingsRV;
    public LoadingDots mLoadingDots;
    public SwipeRefreshLayout mCustomAppSwipeRefresh;
    /**
     * Null until the first load finishes. After that each load replaces it with a new list, and
     * the reset handler reads it and clears it in place.
     */
    public List<Rule> mCustomAppSettingsList;
    /**
     * Null until the first load finishes, so the reset handler checks it before notifying.
     */
    public CustomizedAppSettingsAdapter mCustomizedAppSettingsAdapter;

    public CustomizedAppSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Has no body, so resuming through FragmentLifeCycle does not reload anything. Data is loaded
     * only when the view is created and on pull-to-refresh.
     */
    @Override
    public void onResumeFragment(Context context) {

    }


    @SuppressLint("StaticFieldLeak")
    private void getCustomAppSettingsList(Context mContext) {
        final List<Rule> loadedList = new ArrayList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        new AsyncTask<Void, Void, Void>() {
            // Read by the posted runnable, so the spinner is not turned back on if that runnable
            // runs after onPostExecute has already stopped it.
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
                List<Rule> rules = Rule.getRules(false, mContext,
                        false);
                for (final Rule rule : rules) {
                    // Keys are built from the app's uid. For uid 10123 the keys are
                    // "APP_PROTECTION_LEVEL_10123" and "APP_BLOCK_INTERNET_10123". Either key is
                    // enough, but ruleUpdatedByUser must also be true.
                    if (prefs.contains("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid)
                            || prefs.contains("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid)) {
                        if (rule.ruleUpdatedByUser) {
                            // Writes to a local list from the background thread. The field and
                            // the adapter only get it in onPostExecute, so the list is not shown
                            // while it is still filling.
                            loadedList.add(rule);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Show the apps with customized settings in the list .
                mCustomAppSettingsList = loadedList;
                // Each load builds a fresh adapter, layout manager and animator. A refresh
                // therefore replaces the whole list instead of updating the old adapter.
                mCustomizedAppSettingsAdapter = new CustomizedAppSettingsAdapter(mContext,
                        mCustomAppSettingsList);
                mCustomAppSettingsRV.setAdapter(mCustomizedAppSettingsAdapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                mCustomAppSettingsRV.setLayoutManager(layoutManager);
                mCustomAppSettingsRV.setItemAnimator(new DefaultItemAnimator());
                // Cleared before the spinner is stopped, so a pending start posted from
                // onPreExecute becomes a no-op.
                refreshing = false;
                mCustomAppSwipeRefresh.setRefreshing(false);

                // loadedList is never null at this point, so this test only checks for emptiness.
                // Zero matching rules shows the empty screen and hides the swipe layout.
                if (mCustomAppSettingsList != null && mCustomAppSettingsList.size() <= 0) {
                    showEmptyMessageIfNoData(true);
                } else {
                    showEmptyMessageIfNoData(false);
                }

                // The loading dots are only hidden and never shown again, so they appear only
                // before the first load completes.
                mLoadingDots.setVisibility(View.GONE);

            }
        }.execute();
    }


    /**
     * Switches between the empty screen and the list container. Exactly one of the two is visible
     * after each call.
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
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_customized_app_settings, container, false);

        mLoadingDots = fragmentView.findViewById(R.id.loadingDots);
        mCustomAppSwipeRefresh = fragmentView.findViewById(R.id.swipeRefresh_appsList);
        mCustomAppSettingsRV = fragmentView.findViewById(R.id.recyclerView_customAppSetting);
        mEmptyScreenRelativeLayout = fragmentView.findViewById(R.id.relativeLayout_emptyScreen);
        mEmptyScreenTitleView = fragmentView.findViewById(R.id.text_emptyScreenTitle);
        mEmptyScreenDescView = fragmentView.findViewById(R.id.text_emptyScreenDesc);

        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not invoked for this
        // fragment, and the reset item never appears.
        setHasOptionsMenu(true);


        return fragmentView;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // A new click listener is attached every time the menu is prepared, replacing the previous
        // one.
        MenuItem deleteItems = menu.findItem(R.id.menu_action_custom_reset);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // check if fragment is added to the context .
        if (isAdded() && getContext() != null) {
            // Reset all customized rules by deleting their records from sharedPreferences and
            // restoring the default rule values .
            if (deleteItems != null)
                deleteItems.setOnMenuItemClickListener(item -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getResources().getText(R.string.delete_custom_app_settings));
                    builder.setMessage(getResources().getText(R.string.delete_custom_app_settings_desc));
                    builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
                        // For each listed rule, the uid-keyed preferences are removed before the
                        // rule is rewritten, so later loads no longer match it.
                        if (mCustomAppSettingsList != null && mCustomAppSettingsList.size() > 0) {
                            for (int i = 0; i < mCustomAppSettingsList.size(); i++) {
                                Rule rule = mCustomAppSettingsList.get(i);
                                // The recent-level key is removed only when it exists. The other
                                // two keys are removed unconditionally.
                                if (prefs.contains("RECENT_APP_LEVEL_PROTECTION" + rule.info.applicationInfo.uid)) {
                                    prefs.edit().remove("RECENT_APP_LEVEL_PROTECTION" + rule.info.applicationInfo.uid).apply();
                                }
                                prefs.edit().remove("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid)
                                        .apply();
                                prefs.edit().remove("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid)
                                        .apply();
                                // These are the default values: both networks unblocked and both
                                // screen flags on. block_internet is derived as false && false,
                                // which is false.
                                rule.wifi_blocked = false;
                                rule.screen_wifi = true;
                                rule.other_blocked = false;
                                rule.screen_other = true;
                                rule.block_internet = rule.wifi_blocked && rule.other_blocked;
                                rule.ruleUpdatedByUser = false;
                                //  Set the intended rule to the app .
                                Rule.updateRule(getContext(), rule, true, mCustomAppSettingsList);
                                // Resets the database record for each rule on its own
                                // background-priority thread, one thread per rule, so the dialog
                                // callback does not wait on the database.
                                new Thread(() -> {
                                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                    DatabaseHelper.getInstance(getContext()).resetCustomChangeIfPresent(rule.info.applicationInfo.uid);

                                }).start();


                            }
                            // The list is cleared after the loop rather than element by element,
                            // so the index-based loop above sees every rule.
                            mCustomAppSettingsList.clear();
                        }
                        if (mCustomizedAppSettingsAdapter != null) {
                            // The adapter is null if the reset runs before the first load has
                            // finished.
                            mCustomizedAppSettingsAdapter.notifyDataSetChanged();
                        }
                        // The empty screen is shown after confirming, even if there was nothing to
                        // reset.
                        showEmptyMessageIfNoData(true);
                        dialog.dismiss();
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> {
                        // close the dialog
                        dialog.dismiss();

                    });
                    builder.create().show();
                    // Returning false does not consume the click, so normal menu handling such as
                    // onOptionsItemSelected still receives it.
                    return false;
                });

        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context mContext = requireContext();


        Typeface rubik_regular = ResourcesCompat.getFont(mContext, R.font.rubik_regular);
        mEmptyScreenDescView.setTypeface(rubik_regular);
        mEmptyScreenTitleView.setTypeface(rubik_regular);

        // Resolve the primary color used as the refresh indicator background
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, data holds the final colour value of colorPrimary. That
        // value becomes the spinner's background.
        mContext.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int color = typedValue.data;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCustomAppSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.color_redmorph_cyan_primary_cool, null));
        }
        mCustomAppSwipeRefresh.setProgressBackgroundColorSchemeColor(color);
        // The Rule cache is cleared before reloading so that getRules reads current data rather
        // than cached rules.
        mCustomAppSwipeRefresh.setOnRefreshListener(() -> {
            Rule.clearCache(mContext);
            getCustomAppSettingsList(mContext);

        });

        // Initial load. The swipe layout and views bound in onCreateView must already exist here.
        getCustomAppSettingsList(mContext);
    }

}
