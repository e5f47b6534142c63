/*
 * Lists up to five of the most recently used "green light" apps from a database cursor, newest
 * first, and lets the user star one. Rows are skipped when the app name resolves to "System" or
 * when the package is this app's own. Each remaining package is looked up in the app-category
 * table to flag system apps. onCreateView binds the views; onViewCreated sets the layout manager
 * and shows the loading dots with the list hidden; onResume starts GetApplicationsList, whose
 * onPostExecute binds or refreshes the adapter and swaps the dots for the list. Starring an app
 * stores it in default preferences, opens HomeScreenActivity, finishes the current activity and
 * reloads BlockerService.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eyalbira.loadingdots.LoadingDots;
import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appcategory.AppByOsCategory;
import com.quavitec.intelligent.privacy.sentinel.models.profile.GreenLightApp;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.adapters.RecentAppsAdapter;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.listeners.RecentAppsClickListener;
import com.quavitec.privacy.services.BlockerService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RecentAppsFragment extends Fragment implements RecentAppsClickListener {


    /**
     * Bound in onCreateView; onViewCreated sets its layout manager before any load result arrives.
     */
    public RecyclerView mApplicationsRecyclerView;

    /**
     * Outlives view recreation; onPostExecute reattaches it when the RecyclerView no longer holds
     * it.
     */
    public RecentAppsAdapter recentAppsAdapter;
    public LoadingDots mLoadingDots;

    /**
     * Does nothing when getActivity returns null. Otherwise the preference flag and the package
     * name are written before HomeScreenActivity is started.
     */
    @Override
    public void onStarAppSelected(GreenLightApp app) {
        Activity activity = getActivity();
        if (activity != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // Two separate editors, each applied asynchronously, so the two writes are not a
            // single atomic commit.
            sharedPreferences.edit().putBoolean("showGreenLightPopUpDialog", true).apply();
            sharedPreferences.edit().putString("greenLightedApp", app.getPackageName()).apply();
            startActivity(new Intent(activity, HomeScreenActivity.class));
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            // Passes a reason string and a caller tag made from the class name.
            BlockerService.reload("whitelisted app", activity, RecentAppsFragment.class.getSimpleName() + " 107");
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recent_apps_fragment_layout, container, false);
        mApplicationsRecyclerView = view.findViewById(R.id.recyclerView_appsList);
        mLoadingDots = view.findViewById(R.id.loadingDots);
        return view;
    }


    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        if (recentAppsAdapter != null) {
            recentAppsAdapter.getFilter().filter("");
        }
    }


    /** Layout manager that ignores inconsistency crashes raised while laying out children. */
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

    /**
     * Reads the apps on a worker thread, then binds them on the main thread, skipping the bind if
     * the fragment is no longer added.
     */
    @SuppressLint("StaticFieldLeak")
    public class GetApplicationsList extends AsyncTask<Void, Void, List<GreenLightApp>> {
        public final Context mContext;


        public GetApplicationsList(Context context) {
            mContext = context;
        }


        /**
         * Once the fragment is detached, cancels with interrupt and returns true; used only in
         * onPostExecute here.
         */
        private boolean isTaskCancelled() {
            if (!RecentAppsFragment.this.isAdded()) {
                cancel(true);
                return true;
            }
            return false;
        }


        @Override
        public List<GreenLightApp> doInBackground(Void... params) {
            List<GreenLightApp> greenLightApps;
            // LinkedHashSet keeps cursor order and drops entries that GreenLightApp's equals
            // treats as duplicates.
            Set<GreenLightApp> set = new LinkedHashSet<>();
            Cursor cursor = null;
            try {
                AppProfileDatabaseHelper helper = AppProfileDatabaseHelper.getHelper(mContext);
                Dao<AppByOsCategory, Integer> appByOsUserCategoryDao = helper.getAppByOsUserCategoryDao();
                cursor = DatabaseHelper.getInstance(mContext).getGreenLightApp();
                // The first moveToNext moves a fresh cursor to row one; an empty or null cursor
                // leaves the set empty.
                if (cursor != null && cursor.moveToNext()) {
                    // Column indices are looked up once, before the loop, and reused for every
                    // row.
                    int columnIndex = cursor.getColumnIndex("packageName");
                    int mCreatedDateIndex = cursor.getColumnIndex("createdDate");
                    do {
                        String packageName = cursor.getString(columnIndex);
                        long lastUsed = cursor.getLong(mCreatedDateIndex);
                        String appName = SentinelHelper.getAppName(packageName, mContext);
                        if (!TextUtils.equals(appName, "System") &&
                                !mContext.getPackageName().equals(packageName)) {
                            // One query per surviving row; isSystemApp is true only when a
                            // category row exists and its applied category is System.
                            AppByOsCategory appByOsUserCategory = appByOsUserCategoryDao.queryBuilder().where().eq("package_name", packageName).queryForFirst();
                            boolean isSystemApp = appByOsUserCategory != null && AppCategory.System.equals(appByOsUserCategory.getAppliedCategory());
                            set.add(new GreenLightApp(packageName, lastUsed, isSystemApp));
                        }
                    } while (cursor.moveToNext());
                }

            } catch (SQLiteException | SQLException e) {
                // Apps collected before the error are still sorted, trimmed and returned, so this
                // method never returns null.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            greenLightApps = new ArrayList<>(set);
            // Most recently used first, keep only the first five
            Collections.sort(greenLightApps, (app1, app2) -> app2.getLastTimeUsed().compareTo(app1.getLastTimeUsed()));
            final int size = greenLightApps.size();
            // With 8 apps, subList(5, 8).clear() removes indices 5 to 7, leaving the newest five.
            if (size > 5) {
                greenLightApps.subList(5, size).clear();
            }
            return greenLightApps;
        }


        @Override
        public void onPostExecute(List<GreenLightApp> greenLightApps) {
            // No null check is needed because doInBackground always returns a list, possibly
            // empty.
            super.onPostExecute(greenLightApps);
            if (isTaskCancelled()) {
                return;
            }

            // The first load creates the adapter with this fragment as the click listener; later
            // loads pass it the new list and reattach it if the view was recreated.
            if (recentAppsAdapter == null) {
                recentAppsAdapter = new RecentAppsAdapter(mContext, greenLightApps, RecentAppsFragment.this);
                mApplicationsRecyclerView.setAdapter(recentAppsAdapter);
            } else {
                recentAppsAdapter.updateCursor(greenLightApps);
                if (mApplicationsRecyclerView.getAdapter() != recentAppsAdapter) {
                    mApplicationsRecyclerView.setAdapter(recentAppsAdapter);
                }
            }
            mApplicationsRecyclerView.setClickable(true);
            mApplicationsRecyclerView.setEnabled(true);
            mApplicationsRecyclerView.setVisibility(View.VISIBLE);
            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.GONE);
            recentAppsAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // A new load runs on every resume; requireContext throws if the fragment is not attached.
        new GetApplicationsList(requireContext()).execute();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = requireContext();
        // A fresh layout manager is set on each view creation, before the adapter is attached in
        // onPostExecute.
        final RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(context);
        mApplicationsRecyclerView.setLayoutManager(layoutManager);
        // The loading dots animate and the list stays hidden and disabled until onPostExecute
        // reverses both.
        mLoadingDots.setVisibility(View.VISIBLE);
        mLoadingDots.startAnimation();
        if (mApplicationsRecyclerView != null) {
            mApplicationsRecyclerView.setClickable(false);
            mApplicationsRecyclerView.setEnabled(false);
            mApplicationsRecyclerView.setVisibility(View.GONE);
            mLoadingDots.startAnimation();
            mLoadingDots.setVisibility(View.VISIBLE);
        }
    }
}
