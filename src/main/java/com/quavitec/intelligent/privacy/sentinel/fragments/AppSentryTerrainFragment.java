package com.quavitec.intelligent.privacy.sentinel.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.adapters.AppSentryTerrainAdapter;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.events.ActivityToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelConstants;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Control center tab of App Sentry: every app with a stored citizenship (trusted, quarantined or
 * isolated), with search, uninstall and a link to change the citizenship. Reloads go through
 * TerrainHandler with message code SentinelConstants.UPDATE_SENTRY_TERRAIN.
 */
public class AppSentryTerrainFragment extends Fragment implements FragmentLifeCycle {
    public static final String TAG = "Terrain.Fragment";
    public RecyclerView recyclerView;
    public LoadingDots mLoadingDots;
    public TextView mEmptyTextView;
    public AppSentryTerrainAdapter mAppSentryTerrainAdapter;
    public TerrainHandler terrainHandler;
    public SearchView mSearchView;
    /**
     * Current search text, re-applied after each reload.
     */
    public String mSearchText = "";

    public AppSentryTerrainFragment() {
    }

    /**
     * Called by the host when this tab is selected; the list is reloaded.
     */
    @Override
    public void onResumeFragment(Context context) {
        reload();
    }

    /** Queues a reload of the list once the view (and its handler) exists. */
    private void reload() {
        if (terrainHandler != null) {
            terrainHandler.queue(SentinelConstants.UPDATE_SENTRY_TERRAIN);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_sentry_terrain, container, false);
        recyclerView = view.findViewById(R.id.recyclerView_sentryTerrain);
        mLoadingDots = view.findViewById(R.id.loadingDots);
        mEmptyTextView = view.findViewById(R.id.text_emptyView);

        // The search item of the host's menu belongs to this tab
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        terrainHandler = new TerrainHandler(Looper.getMainLooper());

        Typeface rubikRegular = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
        mEmptyTextView.setTypeface(rubikRegular);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts activities from its context without FLAG_ACTIVITY_NEW_TASK, so it
        // gets the activity rather than the application context.
        mAppSentryTerrainAdapter = new AppSentryTerrainAdapter(requireActivity(), new ArrayList<>());
        recyclerView.setAdapter(mAppSentryTerrainAdapter);

        terrainHandler.queue(SentinelConstants.UPDATE_SENTRY_TERRAIN);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Changes made while stopped (for example on the citizenship screen) are picked up here.
        reload();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the row whose citizenship was just changed from the same rule instance.
        if (mAppSentryTerrainAdapter != null) {
            mAppSentryTerrainAdapter.notifyRuleChanged();
        }
    }

    @Override
    public void onPause() {
        if (terrainHandler != null && terrainHandler.hasMessages(SentinelConstants.UPDATE_SENTRY_TERRAIN)) {
            terrainHandler.removeMessages(SentinelConstants.UPDATE_SENTRY_TERRAIN);
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.menu_action_search);
        if (searchItem != null) {
            searchItem.setVisible(true);
            View actionView = searchItem.getActionView();
            if (actionView instanceof SearchView) {
                mSearchView = (SearchView) actionView;
                mSearchView.setQueryHint(getString(R.string.sentry_terrain_search_hint));
                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        filterApps(query);
                        if (getActivity() != null) {
                            SentinelUtils.hideKeyboard(getActivity());
                        }
                        mSearchView.clearFocus();
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        filterApps(newText);
                        return true;
                    }
                });
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    private void filterApps(String text) {
        mSearchText = text == null ? "" : text;
        if (mAppSentryTerrainAdapter != null) {
            mAppSentryTerrainAdapter.getFilter().filter(mSearchText);
        }
    }

    /**
     * MAIN_ORDERED: handled on the main thread after the poster returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToFragmentEvent event) {
        if (SentinelConstants.APP_SENTRY_PACKAGE_ADDED_OR_REMOVED_EVENT.equals(event.message)) {
            reload();
        } else if (SentinelConstants.APP_SENTRY_UNINSTALL_OFFENDER_INITIATED_EVENT.equals(event.message)) {
            uninstallApp(event.packageName);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToServiceEvent event) {
        if (SentinelConstants.APP_SENTINEL_UPDATE_STATS.equals(event.message)) {
            reload();
        }
    }

    /** The dashboard's reset emptied the sentinel tables: the list is reloaded. */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ActivityToFragmentEvent event) {
        if (SentinelConstants.RESET_SENTINEL_LIVE_VIEW.equals(event.message)) {
            reload();
        }
    }

    /**
     * Opens the system uninstall dialog for the package; the package-removed broadcast then
     * leads to a reload.
     */
    private void uninstallApp(String packageName) {
        if (TextUtils.isEmpty(packageName) || getActivity() == null) {
            return;
        }
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        try {
            startActivity(uninstallIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the control center rows on the main looper and shows either the list or the empty
     * view.
     */
    public class TerrainHandler extends Handler {

        public TerrainHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (!isAdded() || msg.what != SentinelConstants.UPDATE_SENTRY_TERRAIN) {
                return;
            }
            Context context = getContext();
            if (context == null || recyclerView == null) {
                return;
            }
            mLoadingDots.setVisibility(View.VISIBLE);
            mLoadingDots.startAnimation();

            List<OverlayControlCenter> sentryRules = new ArrayList<>();
            try {
                List<Outcome> shownOutcomes = Outcome.allOutcomes();
                for (OverlayControlCenter rule : AppSentryDatabaseHelper.getHelper(context)
                        .getOverlayControlCenterDao().queryBuilder().orderBy("applicationName", true).query()) {
                    if (shownOutcomes.contains(rule.getOutcome())) {
                        sentryRules.add(rule);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // The adapter's updateCursor only marks a range changed, so the whole list is
            // refreshed here because its size may have changed.
            mAppSentryTerrainAdapter.updateCursor(sentryRules);
            mAppSentryTerrainAdapter.notifyDataSetChanged();
            if (!TextUtils.isEmpty(mSearchText)) {
                mAppSentryTerrainAdapter.getFilter().filter(mSearchText);
            }

            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.GONE);
            if (sentryRules.isEmpty()) {
                recyclerView.setVisibility(View.INVISIBLE);
                mEmptyTextView.setVisibility(View.VISIBLE);
            } else {
                mEmptyTextView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }

        public void queue(int what) {
            if (!hasMessages(what)) {
                sendEmptyMessage(what);
            }
        }
    }
}
