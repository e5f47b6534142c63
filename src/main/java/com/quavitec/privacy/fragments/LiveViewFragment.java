/*
 * Loads network access records from DatabaseHelper on an io thread and shows them as a list, and a
 * radio toggle switches to a graph that draws each app with the addresses it contacted. The graph
 * is built as JSON by getAccessRecordsForGraph and is filtered either by an app choice or by a
 * time window. A slide-in settings panel holds those filters plus reset and refresh actions.
 * Refresh requests come from the database change listener, preference changes, EventBus events and
 * resumes, and most of them go through LiveViewSyncHandler on the main looper. The database
 * listener is added in onViewCreated and removed in graph mode and in onDestroy, while the
 * preference and EventBus registrations are paired in onStart and onStop.
 */
package com.quavitec.privacy.fragments;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.abstracts.OnGraphViewItemClickListener;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.adapters.LiveViewAdapter;
import com.quavitec.privacy.adapters.RMAppBasedGraphFilterAdapter;
import com.quavitec.privacy.adapters.RMTimeBasedGraphFilterAdapter;
import com.quavitec.privacy.events.FragmentToActivityEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.LiveViewModel;
import com.quavitec.privacy.models.containers.RMAppBasedGraphFilter;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.Utils;
import com.quavitec.privacy.views.SpyderwebGraphView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements FragmentLifeCycle for onResumeFragment, the preference listener for the cache-clear
 * signal, ComponentCallbacks2 for onTrimMemory, and OnGraphViewItemClickListener for both filter
 * lists, which call back into the two onItemClick overloads.
 */
public class LiveViewFragment extends Fragment implements FragmentLifeCycle, SharedPreferences.OnSharedPreferenceChangeListener, ComponentCallbacks2, OnGraphViewItemClickListener {

    public static final String TAG = LiveViewFragment.class.getSimpleName();
    /**
     * Message code for the green-light dialog task, handled by LiveViewSyncHandler next to its own
     * TASK_UPDATE_ADAPTERS value of 7, so the two codes must stay distinct.
     */
    public static final int TASK_SHOW_GREEN_LIGHT_POP_UP = 1837;
    public RecyclerView mLiveViewList;
    public LoadingDots mLoadingDots;
    public RelativeLayout mNoSpyderwebDataLayout, mNoLiveViewDataLayout, mRootRelativeLayout;
    public SpyderwebGraphView mSpyderwebGraphView;
    public RadioRealButtonGroup mToggleLiveViewRadioBtnGrp;
    public LiveViewAdapter mLiveViewAdapter;
    public TextView mFilterByAppsTitleView, mFilterByDurationTitleView, mResetDataTitleView, mRefreshDataTitleView,
            mGraphFilterTitleView;

    public RecyclerView mGraphFilterRecyclerView;
    public ImageButton mBackImageButton;
    public MenuItem mFilter;
    //  Filter graph based on time, by default 1 hour
    public int mFilterGraphBasedOnTime = 1;
    //  Filter graph based on apps, by default filtered by apps
    public boolean mIsGraphFilteredByApps = true;
    /**
     * Holds one of the three label strings (recent 5, top 5, all apps) or a real package name, and
     * getAccessRecordsForGraph compares it case-insensitively against the labels to choose a
     * query. Any value that matches no label is treated as a package name.
     */
    public String mShowSpyderWebForPackage = "";
    public ScrollView mGraphFilterScrollView, mGraphFilterSettingsScrollView;
    /**
     * Both filter adapters are built once and reused. Setting a field back to null is the only way
     * a later load puts new data into the list.
     */
    public RMAppBasedGraphFilterAdapter graphFilterAdapter = null;
    public RMTimeBasedGraphFilterAdapter rmTimeBasedGraphFilterAdapter = null;

    /**
     * Created in onViewCreated on the main looper. Every queued task therefore runs on the UI
     * thread, whichever thread posted it.
     */
    public volatile LiveViewSyncHandler liveViewSyncHandler;

    /**
     * Called by DatabaseHelper whenever access records change. Posting through the handler moves
     * the reload onto the main looper, and the isVisible check drops refreshes while the fragment
     * is hidden.
     */
    public final DatabaseHelper.AccessChangedListener accessChangedListener = new DatabaseHelper.AccessChangedListener() {
        @Override
        public void onChanged() {
            // Refresh the live view list
            if (LiveViewFragment.this.isVisible())
                liveViewSyncHandler.queue(LiveViewSyncHandler.TASK_UPDATE_ADAPTERS);
        }
    };
    public int coachMarkScreenCounter = 0;
    /**
     * Written by getAccessRecordsForGraph and read right afterwards by showSpyderweb to choose
     * between the graph and its empty-state layout.
     */
    public boolean mAreSpyderwebNodesEmpty = false;

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_liveview, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // The filter action stays hidden in the textual mode and is made visible only by
        // changeLiveViewToggle. Its click toggles the settings panel, and returning false leaves
        // the event to the default menu handling as well.
        mFilter = menu.findItem(R.id.menu_action_filter);
        if (mFilter != null) {
            mFilter.setVisible(false);
            mFilter.setOnMenuItemClickListener(menuItem -> {
                showStatsAndSettings();
                return false;
            });
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_liveview, container, false);
        mLiveViewList = view.findViewById(R.id.customList_liveView);
        mLoadingDots = view.findViewById(R.id.loadingDots);
        mRootRelativeLayout = view.findViewById(R.id.relativeLayout_rootLayout);
        mToggleLiveViewRadioBtnGrp = view.findViewById(R.id.radioButtonGrp_toggleLiveView);
        mNoSpyderwebDataLayout = view.findViewById(R.id.relativeLayout_SpyderwebEmptyState);
        mSpyderwebGraphView = view.findViewById(R.id.spyderwebGraphView);
        mNoLiveViewDataLayout = view.findViewById(R.id.relativeLayout_emptyScreen);
        mFilterByAppsTitleView = view.findViewById(R.id.text_filterByAppsTitle);
        mFilterByDurationTitleView = view.findViewById(R.id.text_filterByDurationTitle);
        mResetDataTitleView = view.findViewById(R.id.text_resetData);
        mRefreshDataTitleView = view.findViewById(R.id.text_refreshData);
        mGraphFilterRecyclerView = view.findViewById(R.id.recyclerView_graphFilter);
        mGraphFilterTitleView = view.findViewById(R.id.text_graphFilterTitle);
        mBackImageButton = view.findViewById(R.id.imageButton_back);
        mGraphFilterScrollView = view.findViewById(R.id.scrollView_graph_filter);
        mGraphFilterSettingsScrollView = view.findViewById(R.id.scrollView_filterMenu);
        // Without this call onCreateOptionsMenu and onPrepareOptionsMenu would never run, so
        // mFilter would stay null and every null check on it would skip its work.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        final Context context = requireContext();

        // Must exist before any refresh is queued: the database listener registered a few lines
        // below and onResume both call into it.
        liveViewSyncHandler = new LiveViewSyncHandler(android.os.Looper.getMainLooper());

        TextView liveViewTitle = view.findViewById(R.id.text_liveView_selection_title);
        TextView filtersTitle = view.findViewById(R.id.text_graphFilters);
        TextView graphDisplayTitle = view.findViewById(R.id.text_graphDisplaySection);
        TextView emptyScreenTitle = view.findViewById(R.id.text_emptyScreenTitle);
        TextView emptyScreenDesc = view.findViewById(R.id.text_emptyScreenDesc);

        Typeface titleTypeFace = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
        Typeface contentTypeFace = ResourcesCompat.getFont(requireContext(), R.font.rubik_light);

        liveViewTitle.setTypeface(titleTypeFace);
        emptyScreenTitle.setTypeface(titleTypeFace);
        emptyScreenDesc.setTypeface(contentTypeFace);
        filtersTitle.setTypeface(titleTypeFace);
        mFilterByAppsTitleView.setTypeface(titleTypeFace);
        mFilterByDurationTitleView.setTypeface(titleTypeFace);
        graphDisplayTitle.setTypeface(titleTypeFace);
        mResetDataTitleView.setTypeface(titleTypeFace);
        mRefreshDataTitleView.setTypeface(titleTypeFace);
        mGraphFilterTitleView.setTypeface(titleTypeFace);

        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // First registration of the change listener. Switching to graph mode removes it and
        // switching back adds it again.
        DatabaseHelper.getInstance(getContext()).addAccessChangedListener(accessChangedListener);

        applyToggleBtnColorFilters(context, view);

        //  Set the default apps to filter by apps
        mShowSpyderWebForPackage = getResources().getString(R.string.recent_5_apps);
        // The isAdded guard stops requireActivity from throwing when a click arrives after the
        // fragment has been detached.
        mResetDataTitleView.setOnClickListener(v -> {
            if (!isAdded()) {
                return;
            }
            AlertDialog dlg = new AlertDialog.Builder(requireActivity())
                    .setTitle("Are you sure?")
                    .setMessage("Clicking OK will reset the statistics")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // Dropping the cached app adapter makes the next "filter by apps" build a
                        // fresh list, so apps whose records were just cleared disappear from it.
                        // The graph is then redrawn from the now-emptied table.
                        graphFilterAdapter = null;
                        clearAccessRecords(context);
                        dialog.dismiss();
                        hideGraphSettings(context);
                        showSpyderweb(context);
                        // Removed only when the key exists, so the reset also drops this flag.
                        if (defaultPrefs.contains("CUSTOM_URL_AVAILABLE")) {
                            defaultPrefs.edit().remove("CUSTOM_URL_AVAILABLE").apply();
                        }
                    })
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .create();
            dlg.show();
        });
        mRefreshDataTitleView.setOnClickListener(v -> {
            hideGraphSettings(context);
            showSpyderweb(context);
        });

        // Position 0 is the textual list and position 1 is the graph. The graph opens only for
        // subscribed devices, and other devices are sent to TrialEndedActivity with
        // isTrialPeriodEnded set to true.
        mToggleLiveViewRadioBtnGrp.setOnClickedButtonListener((button, position) -> {
            switch (position) {
                case 0:
                    //Textual live view
                    if (mFilter != null)
                        mFilter.setVisible(false);
                    mLiveViewList.setVisibility(View.VISIBLE);
                    mNoSpyderwebDataLayout.setVisibility(View.GONE);
                    mSpyderwebGraphView.setVisibility(View.GONE);
                    // Re-registers the listener that changeLiveViewToggle removed, and then
                    // reloads once so the list catches up on changes made while the graph was
                    // shown.
                    DatabaseHelper.getInstance(context).addAccessChangedListener(accessChangedListener);
                    liveViewEventsCall(getActivity());
                    if (getView() != null) {
                        RadioRealButton graphicalRadioBtn = getView().findViewById(R.id.radioBtn_graphicalRep);
                        RadioRealButton textualRadioBtn = getView().findViewById(R.id.radioBtn_textualRep);
                        // The tints mirror applyToggleBtnColorFilters: the inactive graph icon
                        // gets the red tint and the active textual icon gets white.
                        // changeLiveViewToggle swaps them.
                        graphicalRadioBtn.setDrawableTint(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                        textualRadioBtn.setDrawableTint(context.getResources().getColor(R.color.white, null));
                    }
                    break;
                case 1:
                    //Spyderweb view
                    if (Utils.isDeviceSubscribed(context)) {
                        changeLiveViewToggle(context);
                    } else {
                        Intent spyderWebTrialBottomSheetViewIntent = new Intent(context, TrialEndedActivity.class);
                        spyderWebTrialBottomSheetViewIntent.putExtra("isTrialPeriodEnded", true);
                        startActivity(spyderWebTrialBottomSheetViewIntent);
                    }
                    break;
            }
        });
        // The loading dots stay up until updateLiveViewEvents receives the first query result and
        // hides them.
        mLoadingDots.setVisibility(View.VISIBLE);
        liveViewEventsCall(getActivity());
        mLiveViewList.setVisibility(View.VISIBLE);

        //  Refresh adapters
        graphFilterAdapter = null;
        rmTimeBasedGraphFilterAdapter = null;

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sets the initial tints for the textual mode selected when the view is created.
     */
    private void applyToggleBtnColorFilters(Context context, View containerView) {
        RadioRealButton textualRadioBtn, graphicalRadioBtn;
        textualRadioBtn = containerView.findViewById(R.id.radioBtn_textualRep);
        graphicalRadioBtn = containerView.findViewById(R.id.radioBtn_graphicalRep);
        graphicalRadioBtn.setDrawableTint(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
        textualRadioBtn.setDrawableTint(context.getResources().getColor(R.color.white, null));
    }

    /**
     * Switches to app mode for the picked entry, which can be one of the three preset labels or a
     * real package. The time value is set to -1, and app mode never reads it.
     */
    @Override
    public void onItemClick(RMAppBasedGraphFilter filter) {
        String printText = "Filter graph by the application " + filter.packageName;
        mIsGraphFilteredByApps = true;
        mFilterGraphBasedOnTime = -1;
        mShowSpyderWebForPackage = filter.packageName;
        Animation slideOutRight = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
        mGraphFilterScrollView.startAnimation(slideOutRight);
        mGraphFilterScrollView.setVisibility(View.GONE);
        hideGraphSettings(getContext());
        showSpyderweb(getContext());
    }

    /**
     * Switches to time mode. The minutes value from the time adapter is passed unchanged to
     * getAccessOrderedRecordsForTimeInterval, and the package choice is kept for a later return to
     * app mode.
     */
    @Override
    public void onItemClick(int minutes) {
        String printText = "Filter graph by the duration " + minutes;
        mIsGraphFilteredByApps = false;
        mFilterGraphBasedOnTime = minutes;
        Animation slideOutRight = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
        mGraphFilterScrollView.startAnimation(slideOutRight);
        mGraphFilterScrollView.setVisibility(View.GONE);
        hideGraphSettings(getContext());
        showSpyderweb(getContext());
    }

    /**
     * A no-op when the panel is missing or already hidden, so every caller may call it freely. It
     * restores full opacity of the root layout, which showGraphSettings dims to 0.8.
     */
    private void hideGraphSettings(Context context) {
        if (mGraphFilterSettingsScrollView == null) {
            return;
        }
        if (mGraphFilterSettingsScrollView.getVisibility() != View.VISIBLE) {
            return;
        }
        mRootRelativeLayout.setAlpha(1);
        View graphFilterContainer = getView().findViewById(R.id.relativeLayout_filterMenu);
        Animation slideOutRightAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
        // The scroll view is made invisible at once while the outer container slides out.
        mGraphFilterSettingsScrollView.setVisibility(View.INVISIBLE);
        graphFilterContainer.startAnimation(slideOutRightAnim);
        graphFilterContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the panel only when it is not already visible, and sets the two filter-title click
     * handlers each time it opens. The back-button handler at the end is set on every call.
     */
    private void showGraphSettings(Context context) {
        if (mGraphFilterSettingsScrollView != null && mGraphFilterSettingsScrollView.getVisibility() != View.VISIBLE) {
            mRootRelativeLayout.setAlpha((float) 0.8);
            mGraphFilterSettingsScrollView.setVisibility(View.VISIBLE);
            // The 50 ms post runs the scroll after the panel has been laid out, so the panel
            // always opens at its top.
            mGraphFilterSettingsScrollView.postDelayed(() -> mGraphFilterSettingsScrollView.smoothScrollTo(0, 0), 50);
            View graphFilterContainer = getView().findViewById(R.id.relativeLayout_filterMenu);
            Animation slideInLeftAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
            graphFilterContainer.startAnimation(slideInLeftAnim);
            graphFilterContainer.setVisibility(View.VISIBLE);
            mFilterByAppsTitleView.setOnClickListener(view -> {
                mGraphFilterTitleView.setText(context.getResources().getString(R.string.graph_filter_title_byApps));
                Animation slideInLeftFilterAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
                mGraphFilterScrollView.startAnimation(slideInLeftFilterAnim);
                mGraphFilterScrollView.setVisibility(View.VISIBLE);
                getAppsListToFilterByApps(context);
            });
            mFilterByDurationTitleView.setOnClickListener(view -> {
                mGraphFilterTitleView.setText(context.getResources().getString(R.string.graph_filter_title_byDuration));
                Animation slideInLeftFilterAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
                mGraphFilterScrollView.startAnimation(slideInLeftFilterAnim);
                mGraphFilterScrollView.setVisibility(View.VISIBLE);
                // Exactly two entries, one hour and two hours. The adapter turns them into the
                // minutes passed to onItemClick(int).
                List<String> durations = new ArrayList<>();
                durations.add(getResources().getString(R.string.filter_1_hour));
                durations.add(getResources().getString(R.string.filter_2_hours));
                mGraphFilterRecyclerView.setHasFixedSize(true);

                // Each opening gets a fresh layout manager while the time adapter is kept, so the
                // list keeps the first durations list it was built with.
                RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(context);
                mGraphFilterRecyclerView.setLayoutManager(layoutManager);
                if (rmTimeBasedGraphFilterAdapter == null) {
                    rmTimeBasedGraphFilterAdapter = new RMTimeBasedGraphFilterAdapter(context, durations, this);
                }
                mGraphFilterRecyclerView.setAdapter(rmTimeBasedGraphFilterAdapter);
            });
        }
        // Slides the filter list out, then starts another background load of the app list. That
        // load does nothing visible while graphFilterAdapter is still cached.
        mBackImageButton.setOnClickListener(view -> {
            Animation slideOutRightAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
            mGraphFilterScrollView.startAnimation(slideOutRightAnim);
            mGraphFilterScrollView.setVisibility(View.GONE);
            getAppsListToFilterByApps(context);
        });
    }

    /**
     * Runs loadAppsListInBackground on the io scheduler and delivers the result on the main
     * thread. Errors are only printed, and in that case the list keeps whatever it showed before.
     */
    private void getAppsListToFilterByApps(Context mContext) {
        Observable<List<RMAppBasedGraphFilter>> applicationsList = Observable.fromCallable(() -> loadAppsListInBackground(mContext))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        applicationsList.subscribe(new Observer<List<RMAppBasedGraphFilter>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(List<RMAppBasedGraphFilter> rmAppBasedGraphFilters) {
                updateAppsListUi(mContext, rmAppBasedGraphFilters);
            }
        });
    }

    private void updateAppsListUi(Context context, List<RMAppBasedGraphFilter> appsListToFilterBy) {
        mGraphFilterRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(context);
        mGraphFilterRecyclerView.setLayoutManager(layoutManager);
        // A list that arrives while the adapter exists is ignored, and only a null field makes the
        // new list take effect.
        if (graphFilterAdapter == null) {
            graphFilterAdapter = new RMAppBasedGraphFilterAdapter(context, appsListToFilterBy, this);
        }
        mGraphFilterRecyclerView.setAdapter(graphFilterAdapter);

    }

    /**
     * Always returns the three preset entries first, each using its label as both package and
     * name. The apps found in the access table follow, leaving out entries named "(System)", this
     * app's own companion package and disabled apps. Those apps are sorted by name ignoring case,
     * so Zoom, alpha, Beta become alpha, Beta, Zoom. The cursor is closed in finally, even if a
     * row lookup throws.
     */
    private List<RMAppBasedGraphFilter> loadAppsListInBackground(Context mContext) {
        List<RMAppBasedGraphFilter> defaultFilters = new ArrayList<>();
        RMAppBasedGraphFilter recentFromTopApps = new RMAppBasedGraphFilter(getResources().getString(R.string.recent_5_apps), getResources().getString(R.string.recent_5_apps));
        RMAppBasedGraphFilter topFiveApps = new RMAppBasedGraphFilter(getResources().getString(R.string.top_5_apps), getResources().getString(R.string.top_5_apps));
        RMAppBasedGraphFilter allApps = new RMAppBasedGraphFilter(getResources().getString(R.string.all_apps), getResources().getString(R.string.all_apps));
        defaultFilters.add(recentFromTopApps);
        defaultFilters.add(topFiveApps);
        defaultFilters.add(allApps);
        Cursor appsListCursor = null;
        List<RMAppBasedGraphFilter> appsList = new ArrayList<>();
        try {
            appsListCursor = DatabaseHelper.getInstance(mContext).getApplicationListFromAccessRecords("access");
            int packageNameIndex = appsListCursor.getColumnIndex("pkgname");
            // Resets the cursor to before the first row, so the moveToNext loop starts at row 0
            // whatever position the cursor was returned at.
            appsListCursor.moveToPosition(-1);
            while (appsListCursor.moveToNext()) {
                String packageName = appsListCursor.getString(packageNameIndex);
                String appName = RedmorphUtils.getAppName(packageName, mContext);
                //	Don't add system, own or disabled apps
                if (!appName.equalsIgnoreCase("(System)") && !packageName.equalsIgnoreCase("com.quavitec.privacy.redmorph.gcf")
                        && !RedmorphUtils.isDisabledApplication(packageName, mContext)) {
                    RMAppBasedGraphFilter appObject = new RMAppBasedGraphFilter(packageName, appName);
                    appsList.add(appObject);
                }
            }
            //  Sort the apps name based on the alphabetical order of application names
            Collections.sort(appsList, (firstApp, secondApp) -> firstApp.applicationName.compareToIgnoreCase(secondApp.applicationName));
            defaultFilters.addAll(appsList);
        } finally {
            if (appsListCursor != null) {
                appsListCursor.close();
            }
        }
        return defaultFilters;
    }

    /**
     * Toggles the panel by its current visibility. It is driven by the filter menu item, which is
     * visible only in graph mode.
     */
    private void showStatsAndSettings() {
        final ScrollView statsAndFiltersContainer = mGraphFilterSettingsScrollView;
        if (statsAndFiltersContainer.getVisibility() == View.VISIBLE) {
            hideGraphSettings(getContext());
        } else {
            showGraphSettings(getContext());
        }
    }

    /**
     * Does nothing when the fragment is not added or the activity is missing or finishing.
     * Otherwise it reads the records on the io scheduler and hands them to updateLiveViewEvents on
     * the main thread.
     */
    private void liveViewEventsCall(final FragmentActivity activity) {
        if (!isAdded()) {
            return;
        }
        if (activity != null && !activity.isFinishing()) {
            Observable<List<LiveViewModel>> liveViewEvents = Observable.fromCallable(() -> getLiveViewEventsObject(activity))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            liveViewEvents.subscribe(new Observer<List<LiveViewModel>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onNext(List<LiveViewModel> liveViewModels) {
                    updateLiveViewEvents(activity, liveViewModels);
                }
            });
        }
    }

    /**
     * Maps each row, in cursor order, to a LiveViewModel with the allowed, daddr, time and uid
     * columns. A null cursor gives an empty list, which the UI shows as the empty screen.
     */
    private List<LiveViewModel> getLiveViewEventsObject(final Context context) {
        List<LiveViewModel> liveViewObjectList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance(context).getAccessByDescTime();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    LiveViewModel liveViewObject = new LiveViewModel();
                    liveViewObject.setAllowed(cursor.getInt(cursor.getColumnIndex("allowed")));
                    liveViewObject.setDaddr(cursor.getString(cursor.getColumnIndex("daddr")));
                    liveViewObject.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                    liveViewObject.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
                    liveViewObjectList.add(liveViewObject);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return liveViewObjectList;
    }

    /**
     * Hides the loading dots on every result. An empty list shows the empty-screen layout. The
     * first non-empty result creates the adapter and layout manager, and later results are pushed
     * into that same adapter.
     */
    private void updateLiveViewEvents(FragmentActivity activity, List<LiveViewModel> liveViewEvents) {
        mLoadingDots.setVisibility(View.GONE);
        if (liveViewEvents.size() == 0) {
            hideViewState();
        } else {
            if (mLiveViewAdapter == null) {
                mLiveViewAdapter = new LiveViewAdapter(activity, liveViewEvents);
                RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(activity);
                mLiveViewList.setLayoutManager(layoutManager);
                mLiveViewList.setAdapter(mLiveViewAdapter);
            } else {
                mLiveViewAdapter.updateLiveViewObjects(liveViewEvents);
            }
            if (liveViewEvents.size() > 0) {
                showViewState();
            } else {
                hideViewState();
            }
        }
    }

    private void showViewState() {
        mLiveViewList.setVisibility(View.VISIBLE);
        mNoLiveViewDataLayout.setVisibility(View.GONE);
    }

    /**
     * The false argument is passed through unchanged to DatabaseHelper.clearAccess.
     */
    private void clearAccessRecords(final Context context) {
        DatabaseHelper.getInstance(context).clearAccess(false);
    }

    //  Builds the app names and their contacted addresses for the spyderweb graph
    private JSONObject getAccessRecordsForGraph(Context context) {
        // Each query is capped at 50 rows. Consecutive rows of one package form a group, and a
        // package change stores the previous group with its app name and starts a new one. For
        // example, rows A:x, A:y, B:z give the names [A, B] and the groups [[x, y], [z]]. Blocked
        // rows are stored with a "Blocked-" prefix.
        List<String> domains = new ArrayList<>();
        List<String> appNames = new ArrayList<>();
        List<String> currentAppAddresses = new ArrayList<>();
        List<List<String>> appAddressGroups = new ArrayList<>();
        List<String> appAddresses = new ArrayList<>();
        JSONObject graphData = new JSONObject();
        Cursor accessCursor = null;
        String previousPackage = null;
        String currentPackage = null;
        String lastAppName = null;
        try {
            if (mIsGraphFilteredByApps) {
                // App mode compares the selection with the three preset labels first, and any
                // other value is queried as a package name. Time mode ignores the package
                // selection.
                if (mShowSpyderWebForPackage.equalsIgnoreCase(getResources().getString(R.string.top_5_apps))) {
                    accessCursor = DatabaseHelper.getInstance(context).getAccessOrderedRecordsForTop5Apps(50);
                } else if (mShowSpyderWebForPackage.equalsIgnoreCase(getResources().getString(R.string.recent_5_apps))) {
                    accessCursor = DatabaseHelper.getInstance(context).getAccessOrderedRecordsForRecent5Apps(50);
                } else if (mShowSpyderWebForPackage.equalsIgnoreCase(getResources().getString(R.string.all_apps))) {
                    accessCursor = DatabaseHelper.getInstance(context).getAccessOrderedRecords(50);
                } else {
                    accessCursor = DatabaseHelper.getInstance(context).getAccessOrderedRecordsForPackage(50, mShowSpyderWebForPackage);
                }
            } else {
                accessCursor = DatabaseHelper.getInstance(context).getAccessOrderedRecordsForTimeInterval(50, mFilterGraphBasedOnTime);
            }
            int packageNameIndex = accessCursor.getColumnIndex("pkgname");
            int destinationIndex = accessCursor.getColumnIndex("daddr");
            int blockIndex = accessCursor.getColumnIndex("block");
            // Rewinds to before the first row so the moveToNext loop reads every row.
            accessCursor.moveToPosition(-1);
            while (accessCursor.moveToNext()) {
                currentPackage = accessCursor.getString(packageNameIndex);
                //  Skip system traffic
                if ("system.system".equalsIgnoreCase(currentPackage)) {
                    continue;
                }
                if (previousPackage == null) {
                    previousPackage = currentPackage;
                } else if (!previousPackage.equals(currentPackage)) {
                    //  A new app starts, store the addresses of the previous one
                    appAddressGroups.add(appAddresses);
                    appAddresses = new ArrayList<>();
                    // currentAppAddresses is cleared in place because it ends up as the final
                    // group added after the loop. The earlier groups use their own fresh
                    // appAddresses lists.
                    currentAppAddresses.clear();
                    lastAppName = RedmorphUtils.getAppName(previousPackage, context);
                    appNames.add(lastAppName);
                    // domains is reset for each app, so after the loop its size tells whether the
                    // last app contributed any address.
                    domains.clear();
                    previousPackage = currentPackage;
                }
                // The check runs before each add, so a group can hold up to 51 addresses, and rows
                // past that are read but dropped.
                if (currentAppAddresses.size() <= 50) {
                    boolean isBlocked = accessCursor.getInt(blockIndex) == 1;
                    String address;
                    if (isBlocked) {
                        address = "Blocked-" + accessCursor.getString(destinationIndex);
                    } else {
                        address = accessCursor.getString(destinationIndex);
                    }
                    appAddresses.add(address);
                    currentAppAddresses.add(address);
                    String domain = RedmorphUtils.getDomain(address);
                    if (!domains.contains(domain)) {
                        domains.add(domain);
                    }
                }
            }
        } finally {
            if (accessCursor != null) {
                accessCursor.close();
            }
        }
        // After the loop the last app's group has not been stored yet; this adds it, even when
        // system rows came after it.
        // It is skipped when no domain was collected, so an empty or all-system cursor yields
        // empty arrays.
        if (domains.size() > 0) {
            appNames.add(RedmorphUtils.getAppName(previousPackage, context));
            appAddressGroups.add(currentAppAddresses);
        }
        try {
            graphData.put("domainList", new JSONArray(appNames));
            graphData.put("totalThirdPartyDomainList", new JSONArray(appAddressGroups));
            // True when no app group was produced. showSpyderweb reads this flag right after the
            // call, so the flag belongs to the most recent build only.
            mAreSpyderwebNodesEmpty = appNames.size() == 0 || appAddressGroups.size() == 0;
            return graphData;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void hideViewState() {
        mLiveViewList.setVisibility(View.GONE);
        mNoLiveViewDataLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Enters graph mode. It shows the filter action, hides the textual list and its empty state,
     * stops database-driven list refreshes, swaps the button tints and draws the graph for the
     * current filter.
     */
    private void changeLiveViewToggle(Context context) {
        if (mFilter != null)
            mFilter.setVisible(true);
        mLiveViewList.setVisibility(View.INVISIBLE);
        mNoLiveViewDataLayout.setVisibility(View.GONE);
        // Leaving the textual list stops database-change refreshes; switching back registers this
        // listener again and reloads once through liveViewEventsCall.
        DatabaseHelper.getInstance(context).removeAccessChangedListener(accessChangedListener);

        if (getView() != null) {
            RadioRealButton graphicalRadioBtn = getView().findViewById(R.id.radioBtn_graphicalRep);
            RadioRealButton textualRadioBtn = getView().findViewById(R.id.radioBtn_textualRep);
            graphicalRadioBtn.setDrawableTint(context.getResources().getColor(R.color.white, null));
            textualRadioBtn.setDrawableTint(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
        }
        showSpyderweb(context);
    }

    //  Shows the graph of the current filter, or its empty state when it has no nodes
    private void showSpyderweb(Context context) {
        // The query runs on the calling thread, which is the UI thread for every caller here. A
        // null result from a JSON failure counts as empty and shows the empty-state layout.
        JSONObject graphData = getAccessRecordsForGraph(context);
        boolean empty = graphData == null || mAreSpyderwebNodesEmpty;
        mSpyderwebGraphView.setGraphData(graphData);
        mSpyderwebGraphView.setVisibility(empty ? View.GONE : View.VISIBLE);
        mNoSpyderwebDataLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onViewCreated. Pending list refreshes are dropped so none
        // run against a destroyed fragment.
        DatabaseHelper.getInstance(getContext()).removeAccessChangedListener(accessChangedListener);

        if (liveViewSyncHandler.hasMessages(LiveViewSyncHandler.TASK_UPDATE_ADAPTERS))
            liveViewSyncHandler.removeMessages(LiveViewSyncHandler.TASK_UPDATE_ADAPTERS);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Posts to this thread's looper. After 100 ms the toggle is set back to its first
        // (textual) button without animation.
        Handler selectSpyderwebRadioBtnHandler = new Handler();
        selectSpyderwebRadioBtnHandler.postDelayed(() -> {
            mToggleLiveViewRadioBtnGrp.setPosition(0, false);
        }, 100);
        // The flag only queues the dialog task. Both keys are removed only after the dialog is
        // shown, so a flag set without an app name keeps the task queued on every resume.
        if (defaultPrefs.contains("showGreenLightPopUpDialog"))
            liveViewSyncHandler.queue(TASK_SHOW_GREEN_LIGHT_POP_UP);

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = requireContext();
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        defaultPrefs.registerOnSharedPreferenceChangeListener(this);
        // EventBus needs the @Subscribe method on this class. Registration is undone in onStop, so
        // events arrive only between start and stop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // mFilter is visible only in graph mode, so the open settings panel is closed only when
        // leaving from the graph.
        if (mFilter != null && mFilter.isVisible()) {
            hideGraphSettings(requireContext());
        }

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        defaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Context context = getContext();
        // Only the cache-clear key reacts, and only while the fragment is attached with a context.
        if (("clearCacheIsCompleted").equals(key) && isAdded() && context != null) {
            onResumeFragment(context);
        }
    }

    @Override
    public void onResumeFragment(Context context) {
        // After a 200 ms delay it rechecks that the fragment is still added, then closes the
        // settings panel and queues a list reload.
        Handler h = new Handler();
        h.postDelayed(() -> {
            if (context != null && isAdded()) {
                hideGraphSettings(context);
                liveViewSyncHandler.queue(LiveViewSyncHandler.TASK_UPDATE_ADAPTERS);
            }
        }, 200);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(@NonNull AdapterToFragmentEvent event) {
        // Either message reloads the textual list directly, without going through the handler.
        // MAIN_ORDERED delivers it on the main thread in posting order.
        if (("urlSettingsUpdated").equalsIgnoreCase(event.message) || "AdapterUpdatedEvent".equalsIgnoreCase(event.message)) {
            final Context context = getContext();
            if (context != null) {
                liveViewEventsCall(getActivity());
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN and all higher levels post the event asking the activity to switch
        // to the home tab.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            EventBus.getDefault().post(new FragmentToActivityEvent("gotohometabtoreleaseuires"));
        }
    }

    /**
     * Serialises refresh and dialog work on the main looper. Each message is dropped when the
     * fragment is not added or has no context at the moment it is handled.
     */
    public final class LiveViewSyncHandler extends Handler {
        static final int TASK_UPDATE_ADAPTERS = 7;

        public LiveViewSyncHandler(Looper looper) {
            super(looper);
        }

        private void updateAdapter() {
            final Context context = getContext();
            if (context != null && isAdded()) {
                liveViewEventsCall(getActivity());
            }
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (!isAdded()) {
                return;
            }
            final Context context = getContext();
            if (context == null) {
                return;
            }
            final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            switch (msg.what) {
                case TASK_UPDATE_ADAPTERS:
                    updateAdapter();
                    break;
                case TASK_SHOW_GREEN_LIGHT_POP_UP:
                    final Activity activity = getActivity();
                    if (activity != null) {
                        // The dialog needs a non-empty stored package. Without one the task
                        // returns early and leaves both preference keys in place.
                        if (!defaultPrefs.contains("greenLightedApp")) {
                            return;
                        }
                        String greenLightedPackageName = defaultPrefs.getString("greenLightedApp", "");
                        if (TextUtils.isEmpty(greenLightedPackageName)) return;
                        final PackageManager packageManager = activity.getPackageManager();

                        View providedLayout = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.partial_green_light_confirm_layout, null, false);
                        ImageView appIcon = providedLayout.findViewById(R.id.image_starAppIcon);
                        try {
                            final PackageInfo packageInfo = packageManager.getPackageInfo(greenLightedPackageName, PackageManager.GET_PERMISSIONS);
                            // An app without icon info gets a null drawable passed to
                            // SentinelHelper. A lookup failure is only printed, and the dialog is
                            // still shown with the icon left unset.
                            if ((packageInfo.applicationInfo == null) || (packageInfo.applicationInfo.icon == 0)) {
                                SentinelHelper.setImageDrawable(activity, null, appIcon);
                            } else {
                                try {
                                    final Drawable icon;
                                    icon = activity.getPackageManager().getApplicationIcon(packageInfo.packageName);
                                    SentinelHelper.setImageDrawable(activity, icon, appIcon);
                                } catch (PackageManager.NameNotFoundException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        AlertDialog greenlightDialog = new MaterialAlertDialogBuilder(activity)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setView(providedLayout)
                                .create();
                        greenlightDialog.show();
                        // Both keys are removed right after showing, so the dialog appears once
                        // for each stored app.
                        defaultPrefs.edit().remove("greenLightedApp").apply();
                        defaultPrefs.edit().remove("showGreenLightPopUpDialog").apply();
                    }
                    break;
            }
        }

        /**
         * Sends through the fragment's handler field. The task runs later on the main looper,
         * never synchronously inside the caller.
         */
        public void queue(int task) {
            liveViewSyncHandler.sendEmptyMessage(task);
        }
    }

    /**
     * Used by all three lists in the fragment.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                // An IndexOutOfBoundsException during a layout pass is printed and that pass is
                // skipped, so the app does not crash.
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }
}
