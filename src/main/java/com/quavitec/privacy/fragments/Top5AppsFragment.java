/*
 * Drives a dashboard screen with two counter views and one bar chart that shows either stacked
 * tracker/attack counts for the top apps or a short per-day history. Two Handler subclasses bound
 * to the main looper carry the work: ChartDataSyncHandler reads the database on message 5 (apps)
 * or 6 (days), stores the rows in top5AppsList or last7DaysHistory, then posts a runnable that
 * builds the chart from that stored list. StatsDataSyncHandler reacts to message 8 by loading the
 * counters on an RxJava io thread and writing them to the text views on the main thread. Lifecycle
 * callbacks, the refresh button, a database change listener and a shared preference key all feed
 * these queues.
 */
package com.quavitec.privacy.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.eyalbira.loadingdots.LoadingDots;
import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.CategorizedSummaryActivity;
import com.quavitec.privacy.constants.FirewallConstants;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.ProtectionSummaryModel;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.views.BarChartCustomRenderer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as its own chart tap listener and shared preference listener; the handlers are created in
 * onViewCreated, so every callback that queues work relies on that having run first.
 */
public class Top5AppsFragment extends Fragment implements FragmentLifeCycle, OnChartValueSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Filled by setViewState with the counters from the stats path.
     */
    public TextView mTrackersCountView;
    public TextView mAttacksCountView;

    //Bar Graph
    public BarChart mProtectionSummaryChart;
    public TextView mProtectionSummaryTitleView;
    public ImageButton mRefreshGraphImageButton;
    public RelativeLayout mEmptyScreenRelativeLayout;
    public LoadingDots mLoadingDots;

    /**
     * Last tapped chart entry and its highlight, kept so onNothingSelected can repeat the last
     * selection.
     */
    public Entry entry;
    public Highlight highlight;

    /**
     * Replaced wholesale by message 5; read later by the posted chart runnable, the icon loader,
     * MyAxisValueFormatter and onValueSelected, so the bar index is the list index.
     */
    public List<ProtectionSummaryModel> top5AppsList = new ArrayList<>();
    /**
     * Replaced wholesale by message 6; bar x positions and the date labels index straight into
     * this list.
     */
    public List<ProtectionSummaryModel> last7DaysHistory = new ArrayList<>();

    /**
     * Chooses which chart message (5 or 6) every refresh path queues and which list
     * onValueSelected reads.
     */
    public boolean isTop5AppsGraphShown = true;

    /**
     * Only inflates the layout and caches the views that other methods reach later; styling and
     * data loading wait for onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.top_5_apps_fragment_layout, container, false);
        mLoadingDots = mView.findViewById(R.id.loadingDots);
        //Top 5 Apps Chart
        mProtectionSummaryChart = mView.findViewById(R.id.barChart_summary);
        mProtectionSummaryTitleView = mView.findViewById(R.id.text_protectionSummary);
        mRefreshGraphImageButton = mView.findViewById(R.id.imageButton_refresh);
        mEmptyScreenRelativeLayout = mView.findViewById(R.id.relativeLayout_emptyScreen);
        mTrackersCountView = mView.findViewById(R.id.text_trackersCount);
        mAttacksCountView = mView.findViewById(R.id.text_attacksCount);
        return mView;
    }

    /**
     * Applies the font to the text views and the chart's x axis, builds both handlers on the main
     * looper, sets the fixed chart options and queues the first load.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        Context mContext = requireContext();
        TextView mWarningMsg = view.findViewById(R.id.text_warningMsg);
        TextView mTrackersBlockedTextView = view.findViewById(R.id.text_trackersBlocked);
        TextView mAttacksTitleView = view.findViewById(R.id.text_attacksTitle);
        TextView mEmptyScreenTitleView = view.findViewById(R.id.text_emptyScreenTitle);
        TextView mEmptyScreenDesView = view.findViewById(R.id.text_emptyScreenDesc);
        TextView mTrackersTitleView = view.findViewById(R.id.text_trackersTitle);
        Typeface mRobotoRegularFont = ResourcesCompat.getFont(mContext, R.font.rubik_regular);
        mWarningMsg.setTypeface(mRobotoRegularFont);
        mTrackersCountView.setTypeface(mRobotoRegularFont);
        mTrackersTitleView.setTypeface(mRobotoRegularFont);
        mAttacksTitleView.setTypeface(mRobotoRegularFont);
        mAttacksCountView.setTypeface(mRobotoRegularFont);
        mEmptyScreenDesView.setTypeface(mRobotoRegularFont);
        mEmptyScreenTitleView.setTypeface(mRobotoRegularFont);
        mProtectionSummaryTitleView.setTypeface(mRobotoRegularFont);
        mTrackersBlockedTextView.setTypeface(mRobotoRegularFont);
        com.github.mikephil.charting.components.XAxis xAxis = mProtectionSummaryChart.getXAxis();
        xAxis.setTypeface(mRobotoRegularFont);
        xAxis.setTextSize(12f);
        xAxis.setTextColor(mContext.getResources().getColor(R.color.white, null));
        mWarningMsg.setText(getString(R.string.dashboard_header_title));
        // Both handlers must exist before onResume, the access listener or the refresh button can
        // queue work through them.
        statsDataSyncHandler = new StatsDataSyncHandler(Looper.getMainLooper());
        chartDataSyncHandler = new ChartDataSyncHandler(Looper.getMainLooper());
        PreferenceManager.getDefaultSharedPreferences(mContext);
        // Forced to true here, so the first branch below is the one taken on every view creation.
        isTop5AppsGraphShown = true;
        // The chart options must be in place before the queued message fills the chart with data.
        setDefaultGraphProperties(mContext);
        if (isTop5AppsGraphShown) {
            mLoadingDots.startAnimation();
            mLoadingDots.setVisibility(View.VISIBLE);
            // sendMessage only enqueues, so this load runs after onViewCreated returns and after
            // the chart is set to GONE below.
            chartDataSyncHandler.queue(5);
        } else {
            mLoadingDots.startAnimation();
            mLoadingDots.setVisibility(View.VISIBLE);
            if (isTop5AppsGraphShown) {
                mProtectionSummaryTitleView.setText(mContext.getResources().getText(R.string.dashboard_top5Apps_title));
                mProtectionSummaryChart.setDrawValueAboveBar(false);
                chartDataSyncHandler.queue(5);
            } else {
                mProtectionSummaryTitleView.setText(mContext.getResources().getText(R.string.dashboard_protection_summary));
                mProtectionSummaryChart.setDrawValueAboveBar(true);
                chartDataSyncHandler.queue(6);
            }
            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.INVISIBLE);
        }
        // Reloads whichever chart is current; queue always marks the message to show the loading
        // dots and animate the bars.
        mRefreshGraphImageButton.setOnClickListener(view1 -> {
            if (isTop5AppsGraphShown) {
                chartDataSyncHandler.queue(5);
            } else {
                chartDataSyncHandler.queue(6);
            }
        });
        // Keeps the chart hidden until showEmptyMessageIfNoData or onResumeFragment makes it
        // visible again.
        mProtectionSummaryChart.setVisibility(View.GONE);
    }


    /**
     * Registered in onStart and removed in onStop, so cache-clear notices are only acted on while
     * the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Drops the database listener and any pending chart and stats messages so nothing runs against
     * the fragment after destruction, then empties both data lists.
     */
    @Override
    public void onDestroy() {
        DatabaseHelper.getInstance(getContext()).removeAccessChangedListener(accessChangedListener);
        // Message codes match the switch cases: 5 for apps, 6 for history, 8 for counters.
        if (chartDataSyncHandler.hasMessages(5)) {
            chartDataSyncHandler.removeMessages(5);
        }
        if (chartDataSyncHandler.hasMessages(6)) {
            chartDataSyncHandler.removeMessages(6);
        }
        if (statsDataSyncHandler.hasMessages(8)) {
            statsDataSyncHandler.removeMessages(8);
        }
        top5AppsList.clear();
        last7DaysHistory.clear();
        super.onDestroy();
    }

    /**
     * Pairs with the registration in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /*----------------------DB*------------------*/
    public volatile StatsDataSyncHandler statsDataSyncHandler;
    /**
     * Volatile so the access listener lambda, which reads statsDataSyncHandler when it fires, sees
     * the instance created in onViewCreated.
     */
    public volatile ChartDataSyncHandler chartDataSyncHandler;
    /**
     * Each database access change only queues message 8, so the counters refresh while the chart
     * stays as it is.
     */
    public final DatabaseHelper.AccessChangedListener accessChangedListener = () -> statsDataSyncHandler.queue();

    /**
     * Labels axis positions with figures from top5AppsList: the value is cast to int and used as a
     * list index, and any index past the list end gets an empty label.
     */
    public class MyAxisValueFormatter implements IAxisValueFormatter {

        public MyAxisValueFormatter() {
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Truncates the float, so 2.9 reads row 2; a negative value would reach get() with a
            // negative index.
            int v = (int) value;
            if (v < top5AppsList.size()) {
                ProtectionSummaryModel statsModel = top5AppsList.get(v);
                return "" + statsModel.getTotalCount();
            }
            return "";
        }
    }

    /**
     * Adds the database listener, refreshes the counters right away and reloads the current chart.
     */
    @Override
    public void onResume() {
        super.onResume();
        DatabaseHelper.getInstance(getContext()).addAccessChangedListener(accessChangedListener);
        statsDataSyncHandler.queue();
        // calls addDataToGraph
        if (isTop5AppsGraphShown) {
            // Clears the old app rows before message 5 runs; until then the formatter and icon
            // code see an empty list.
            top5AppsList = new ArrayList<>();
            mLoadingDots.startAnimation();
            mLoadingDots.setVisibility(View.VISIBLE);
            chartDataSyncHandler.queue(5);
        } else {
            mLoadingDots.startAnimation();
            mLoadingDots.setVisibility(View.VISIBLE);
            chartDataSyncHandler.queue(6);
        }
    }


    /**
     * Waits 200 ms on a handler for the calling thread's looper, then shows the chart and queues a
     * reload; the getContext check skips the work if the fragment has been detached in the
     * meantime.
     */
    @Override
    public void onResumeFragment(Context context) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    mProtectionSummaryChart.setVisibility(View.VISIBLE);
                    mLoadingDots.startAnimation();
                    mLoadingDots.setVisibility(View.VISIBLE);
                    if (isTop5AppsGraphShown) {
                        chartDataSyncHandler.queue(5);
                    } else {
                        chartDataSyncHandler.queue(6);
                    }
                }
            }
        }, 200);

    }

    /**
     * Replays the last stored selection, so a tap the chart reports as a deselection still opens
     * the same detail screen; nothing happens before the first real selection.
     */
    @Override
    public void onNothingSelected() {
        if (entry == null) {
            return;
        }
        onValueSelected(entry, highlight);
    }

    /**
     * Uses the bar x position as a list index. In app mode it opens CategorizedSummaryActivity for
     * that app's UID; in history mode only the last bar (extra -1) and the second to last bar
     * (extra -2) open it, and other bars do nothing.
     */
    @Override
    public void onValueSelected(Entry entry, Highlight highlight) {
        // Bars are created at x = 0, 1, 2 … in list order, so the cast gives the row index;
        // padding bars past the list end fall through the size checks below.
        int uid = (int) entry.getX();
        this.entry = entry;
        this.highlight = highlight;
        if (isTop5AppsGraphShown) {
            // Returns before the highlight is cleared, so padding bars stay highlighted.
            if (top5AppsList == null || (uid >= top5AppsList.size())) {
                return;
            }
            Intent intent = new Intent(getContext(), CategorizedSummaryActivity.class);
            intent.putExtra("selectedAppUID", top5AppsList.get(uid).appUID);
            startActivity(intent);
        } else {
            if (last7DaysHistory == null || (uid >= last7DaysHistory.size())) {
                return;
            }
            // With five rows, x = 4 sends -1 and x = 3 sends -2; x = 0 to 2 start nothing.
            int lastIndex = last7DaysHistory.size();
            if (uid == (lastIndex - 1)) {
                Intent intent = new Intent(getContext(), CategorizedSummaryActivity.class);
                intent.putExtra("selectedAppUID", -1);
                startActivity(intent);
            } else if (uid == (lastIndex - 2)) {
                Intent intent = new Intent(getContext(), CategorizedSummaryActivity.class);
                intent.putExtra("selectedAppUID", -2);
                startActivity(intent);
            }
        }
        // Clears the highlight after navigating so the chart does not keep showing the tapped bar
        // as selected.
        mProtectionSummaryChart.highlightValues(null);
    }


    /**
     * Runs on the main looper passed in, so both cases query the database on the main thread. The
     * chart itself is then drawn in a runnable posted back onto this handler.
     */
    public final class ChartDataSyncHandler extends Handler {
        public ChartDataSyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message message) {
            // Drops messages that arrive after the fragment is removed, because the views and the
            // context are no longer usable.
            if (!isAdded())
                return;
            Context context = getContext();
            if (context == null) {
                return;
            }

            // Each case reads message.obj as a Boolean; queue always sets it to true.
            switch (message.what) {
                case 5:
                    startLoadingDots((boolean) message.obj);
                    List<ProtectionSummaryModel> statsModelList;
                    Cursor cursor = null;
                    try {
                        cursor = DatabaseHelper.getInstance(context).getTop5AppsForDashboard();
                        statsModelList = new ArrayList<>();
                        // A null cursor leaves the list empty and skips the empty-state update, so
                        // the previous visibility stays.
                        if (cursor != null) {
                            boolean isGraphEmpty = true;
                            // Posted, not run at once; if isGraphEmpty then posts true below, that
                            // post runs second, so the empty screen wins.
                            showEmptyMessageIfNoData(false);
                            int appUidColumnIndex = cursor.getColumnIndex("uid");
                            int appPackageColumnIndex = cursor.getColumnIndex("pkgname");
                            int blockCountColumnIndex = cursor.getColumnIndex("Total_Block_Count");
                            int trackersCountColumnIndex = cursor.getColumnIndex("Total_Trackers_Count");
                            while (cursor.moveToNext()) {
                                ProtectionSummaryModel model = new ProtectionSummaryModel();
                                model.appUID = cursor.getInt(appUidColumnIndex);
                                model.packageName = cursor.getString(appPackageColumnIndex);
                                model.applicationName = RedmorphUtils.getAppName(model.packageName, context);
                                model.totalTrackersCount = cursor.getInt(trackersCountColumnIndex);
                                model.totalAttacksCount = cursor.getInt(blockCountColumnIndex);
                                // Excluded packages are left out of the list, but the row still
                                // counts as data, so a result made only of excluded apps shows an
                                // empty chart instead of the empty screen.
                                if (!Arrays.asList(FirewallConstants.EXCLUDED_PACKAGES_HIDDEN_FROM_DASHBOARD).contains(model.packageName)) {
                                    statsModelList.add(model);
                                }
                                isGraphEmpty = false;
                            }
                            if (isGraphEmpty) {
                                showEmptyMessageIfNoData(true);
                            }
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                    // Published before addDataToTop5AppsGraph posts its runnable, which reads the
                    // field when it runs and not this local list.
                    top5AppsList = statsModelList;
                    addDataToTop5AppsGraph(context, (boolean) message.obj);
                    stopLoadingDots((boolean) message.obj);
                    break;

                case 6:
                    startLoadingDots((boolean) message.obj);
                    // Formats only the day of the month, so every row is keyed by a number from 1
                    // to 31 with no month or year.
                    DateFormat sdf = new SimpleDateFormat("d", Locale.getDefault());
                    cursor = null;
                    List<ProtectionSummaryModel> attackHistoryList = new ArrayList<>();
                    List<Integer> ids = new ArrayList<>();
                    try {
                        cursor = DatabaseHelper.getInstance(context).getCompleteAccessTableHistory();
                        // moveToNext is called once here to test for a first row; the do-while
                        // then handles that row before moving on.
                        if (cursor != null && cursor.moveToNext()) {
                            int trackersCountColumnIndex = cursor.getColumnIndex("trackers_count");
                            int blockCountColumnIndex = cursor.getColumnIndex("attacks_count");
                            int lastUpdTime = cursor.getColumnIndex("summary_for_date");
                            do {
                                ProtectionSummaryModel model = new ProtectionSummaryModel();
                                model.totalTrackersCount = cursor.getInt(trackersCountColumnIndex);
                                model.totalAttacksCount = cursor.getInt(blockCountColumnIndex);
                                // adding date from millis
                                String str_date = sdf.format(new Date(cursor.getLong(lastUpdTime)));
                                // A timestamp on the 14th gives "14" and then 14, which becomes
                                // model.date and the merge key.
                                int date = Integer.parseInt(str_date);
                                model.date = date;
                                // check for the date ID in the already present Date Id's list to incorporate multiple entries for same Date
                                if (!ids.contains(date)) {
                                    attackHistoryList.add(model);
                                    ids.add(date);
                                } else {
                                    // Rows with a day already seen are summed into the new model,
                                    // which takes the old slot. With (3 trackers, 1 attack) then
                                    // (2, 4) on day 14, the slot ends as (5, 5) and keeps its
                                    // position in the list.
                                    int count = attackHistoryList.size();
                                    // getting index for the ID already existing in the ID's list and modify db entry for same id
                                    for (int i = 0; i < count; i++) {
                                        ProtectionSummaryModel data = attackHistoryList.get(i);
                                        // compare each id in the list of Date ID's with current iD
                                        if (date == data.date) {
                                            // modify db entry for same  date
                                            model.totalAttacksCount += data.totalAttacksCount;
                                            model.totalTrackersCount += data.totalTrackersCount;
                                            attackHistoryList.set(i, model);
                                        }
                                    }
                                }
                            } while (cursor.moveToNext());
                        }
                        // creating a new list item to preserve today's count from live stats
                        Map<String, String> stats = new HashMap<>();
                        // Today's live counters come from RMHelper and are merged on top of any
                        // history row for today, so the last day reflects current totals.
                        RMHelper.fetchStats(stats, context);
                        ProtectionSummaryModel statsModel = new ProtectionSummaryModel();
                        String dbTrackersCount = stats.get("trackersCount");
                        String dbAttacksCount = stats.get("attacksCount");
                        // A missing key counts as "0"; Integer.valueOf still throws on a value
                        // that is not a number, and the exception leaves handleMessage after the
                        // finally block closes the cursor.
                        dbTrackersCount = (dbTrackersCount != null) ? dbTrackersCount : "0";
                        dbAttacksCount = (dbAttacksCount != null) ? dbAttacksCount : "0";
                        statsModel.totalTrackersCount = Integer.valueOf(dbTrackersCount);
                        statsModel.totalAttacksCount = Integer.valueOf(dbAttacksCount);
                        // Today's day of month is found with the same formatter, so it matches
                        // history rows from today.
                        long todayTime = Calendar.getInstance().getTimeInMillis();
                        String dbDateTime = sdf.format(new Date(todayTime));
                        int dbDateTimeInt = Integer.parseInt(dbDateTime);
                        statsModel.date = dbDateTimeInt;
                        // check for the today's date Id in the already present Date Id's list to incorporate
                        // multiple entries for same Date
                        // if current item date id is not already present then add it to the lastsevendayshistory list
                        // otherwise check with the previous entries and merge it
                        if (!ids.contains(dbDateTimeInt)) {
                            // A new day is appended at the end; after this block the list always
                            // holds at least today's entry.
                            attackHistoryList.add(statsModel);
                            ids.add(dbDateTimeInt);
                        } else {
                            // Same merge as for the cursor rows: live (10, 2) plus a stored today
                            // row of (4, 1) replaces that slot with (14, 3).
                            int count = attackHistoryList.size();
                            // getting index for the ID already existing in the ID's list and modify db entry for same id
                            for (int i = 0; i < count; i++) {
                                // compare each id in the list of Date ID's with current iD
                                ProtectionSummaryModel data = attackHistoryList.get(i);
                                if (dbDateTimeInt == data.date) {
                                    // modify db entry for same  date
                                    statsModel.totalAttacksCount += data.totalAttacksCount;
                                    statsModel.totalTrackersCount += data.totalTrackersCount;
                                    attackHistoryList.set(i, statsModel);
                                }
                            }
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                    // Published before drawing, because the posted chart runnable, the date
                    // formatter and onValueSelected all read last7DaysHistory.
                    last7DaysHistory = attackHistoryList;
                    if (last7DaysHistory.size() > 0) {
                        addDataToLast7DaysGraph(context, (boolean) message.obj);
                        showEmptyMessageIfNoData(false);
                    } else {
                        showEmptyMessageIfNoData(true);
                    }
                    stopLoadingDots((boolean) message.obj);
                    break;
            }

        }

        /**
         * Sends through the fragment's chartDataSyncHandler field with obj set to true, so queued
         * loads always show the loading dots and animate the chart.
         */
        public void queue(int operation) {
            Message message = chartDataSyncHandler.obtainMessage();
            message.what = operation;
            message.obj = true;
            chartDataSyncHandler.sendMessage(message);
        }
    }


    /**
     * Posted to the dots view so the change runs on the UI thread after the current message; a
     * false flag leaves the dots alone.
     */
    private void startLoadingDots(boolean loadingDotsIndicator) {
        if (loadingDotsIndicator) {
            mLoadingDots.post(() -> {
                mLoadingDots.startAnimation();
                mLoadingDots.setVisibility(View.VISIBLE);
            });
        }
    }

    private void stopLoadingDots(boolean loadingDotsIndicator) {
        if (loadingDotsIndicator) {
            mLoadingDots.post(() -> {
                mLoadingDots.stopAnimation();
                mLoadingDots.setVisibility(View.INVISIBLE);
            });
        }
    }

    /**
     * Swaps the chart and the empty screen in a posted runnable, so several calls during one
     * message take effect in call order.
     */
    private void showEmptyMessageIfNoData(boolean isEmptyScreenEnabled) {
        chartDataSyncHandler.post(() -> {
            if (isEmptyScreenEnabled) {
                mEmptyScreenRelativeLayout.setVisibility(View.VISIBLE);
                mProtectionSummaryChart.setVisibility(View.GONE);
            } else {
                mEmptyScreenRelativeLayout.setVisibility(View.GONE);
                mProtectionSummaryChart.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reads the font now, then builds and applies the chart data in a runnable posted to the
     * main-looper handler, which uses whatever top5AppsList holds when it runs.
     */
    private void addDataToTop5AppsGraph(Context context, boolean loadingDotsIndicator) {
        if (context == null) {
            return;
        }
        Typeface rubikRegularFont = ResourcesCompat.getFont(context, R.font.rubik_regular);
        // Each row becomes a stacked bar at x = i with trackers first and attacks second; the
        // colours, stack labels and the axis formatter all follow this order.
        chartDataSyncHandler.post(() -> {
            ArrayList<BarEntry> values = new ArrayList<>();
            int size = top5AppsList.size();
            for (int i = 0; i < size; i++) {
                ProtectionSummaryModel model = top5AppsList.get(i);
                values.add(new BarEntry(i, new float[]{(float) model.totalTrackersCount, (float) model.totalAttacksCount}));
            }
            // Pads to x = 5 inclusive: three rows add zero bars at x = 3, 4 and 5, giving six
            // positions, while five rows add none.
            if (size < 5) {
                for (int i = size; i <= 5; i++) {
                    values.add(new BarEntry(i, new float[]{0f, 0f}));
                }
            }
            BarDataSet set = new BarDataSet(values, "");
            set.setDrawIcons(false);
            // The two colours go to the two stack segments in order, trackers then attacks.
            set.setColors(getTop5AppsGraphColors());
            // Labels for the two stack segments, shown in the legend.
            set.setStackLabels(new String[]{"TRACKERS", "ATTEMPTS"});
            if (rubikRegularFont != null)
                set.setValueTypeface(rubikRegularFont);
            // Animation is tied to the loading flag, which queue always sets.
            if (loadingDotsIndicator)
                mProtectionSummaryChart.animateXY(750, 750, Easing.EasingOption.Linear, Easing.EasingOption.Linear);
            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set);
            BarData data = new BarData(dataSets);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                data.setValueTextColor(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
            }
            data.setValueTextSize(12f);
            // Icons are loaded only for the real rows (size), not for the zero padding bars.
            setAppIconsToGraphXAxis(context, size);
            mProtectionSummaryChart.setData(data);
            mProtectionSummaryChart.invalidate();
            mProtectionSummaryChart.setScaleEnabled(false);
            mProtectionSummaryChart.getAxisLeft().setDrawGridLines(true);
            mProtectionSummaryChart.getAxisRight().setDrawGridLines(true);
        });
    }


    /**
     * Index 0 colours the trackers segment and index 1 the attacks segment; the history chart also
     * uses this pair for its last two bars.
     */
    private int[] getTop5AppsGraphColors() {
        int[] colors = new int[2];
        colors[0] = Color.parseColor("#F2D6A0");
        colors[1] = Color.parseColor("#ED9C91");
        return colors;
    }

    /**
     * Colours for the older history bars, in the same trackers-then-attacks order.
     */
    private int[] getLast7DaysGraphColors() {
        int[] colors = new int[2];
        colors[0] = Color.parseColor("#c6c6c6");
        colors[1] = Color.parseColor("#b2b2b2");
        return colors;
    }

    /**
     * Loads one bitmap per listed app in bar order and gives the list to BarChartCustomRenderer,
     * then sets the x axis for the app view.
     */
    private void setAppIconsToGraphXAxis(Context context, int size) {
        if (context == null) {
            return;
        }
        Drawable icon;
        ArrayList<Bitmap> icons = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            ProtectionSummaryModel model = top5AppsList.get(i);
            try {
                // An app that is no longer installed throws NameNotFoundException and gets the
                // default icon, so the list stays aligned with the bars.
                icon = context.getPackageManager().getApplicationIcon(model.packageName);
                Bitmap b = RoundedDrawable.drawableToBitmap(icon);
                if (b == null) {
                    // Thrown on purpose so a null bitmap shares the default-icon path in the catch
                    // block.
                    throw new PackageManager.NameNotFoundException("bitmap not found. get default icon");
                }
                icons.add(b);
            } catch (PackageManager.NameNotFoundException e) {
                // Fallback bitmap from resources, so every app row still adds one entry.
                Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_system_def);
                icons.add(b);
            }
        }
        com.github.mikephil.charting.components.XAxis xAxis = mProtectionSummaryChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);
        // getXAxis returns the same axis object as above, so these settings replace the position
        // and label count just set: the axis ends up TOP_INSIDE with label count 10.
        com.github.mikephil.charting.components.XAxis topXAxis = mProtectionSummaryChart.getXAxis();
        topXAxis.setPosition(XAxis.XAxisPosition.TOP_INSIDE);
        topXAxis.setDrawAxisLine(false);
        topXAxis.setLabelCount(10);
        topXAxis.setGranularity(1.f);
        topXAxis.setDrawAxisLine(false);
        topXAxis.setCenterAxisLabels(false);
        topXAxis.setDrawGridLines(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            topXAxis.setTextColor(context.getResources().getColor(R.color.white, null));
        }
        // Replaces the date formatter the history view may have set, so the labels show figures
        // from top5AppsList.
        topXAxis.setValueFormatter(new MyAxisValueFormatter());
        mProtectionSummaryChart.setScaleEnabled(false);
        // Replaces any renderer left by the history view; the icon list is passed in bar order.
        mProtectionSummaryChart.setRenderer(new BarChartCustomRenderer(context,
                mProtectionSummaryChart, mProtectionSummaryChart.getAnimator(), mProtectionSummaryChart.getViewPortHandler(), icons));
        // The 20 is extra bottom offset below the bars.
        mProtectionSummaryChart.setExtraOffsets(0, 0, 0, 20f);
    }

    /**
     * Runs the counter query on an RxJava io thread and delivers the result on the main thread,
     * where onNext writes the two counter views.
     */
    private void statsDataSyncCall(Context mContext) {
        // fromCallable calls statsDataSyncInBackground once for each subscription.
        Observable.fromCallable(() -> statsDataSyncInBackground(mContext))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Map<String, Integer>>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Errors are only printed, so the counters keep their previous text.
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Map<String, Integer> data) {
                        updateBlockedAndAttemptCounters(data);
                    }
                });
    }

    /**
     * Runs on the io scheduler; the map is passed on unchanged.
     */
    private Map<String, Integer> statsDataSyncInBackground(Context context) {

        Map<String, Integer> counters = DatabaseHelper.getInstance(context).getDashboardCounter();
        return counters;
    }

    /**
     * Both keys must be present; if either is missing the two views show 0, and a null value for a
     * present key also counts as 0.
     */
    private void updateBlockedAndAttemptCounters(Map<String, Integer> data) {
        if (data.containsKey("trackers") && data.containsKey("attacks")) {
            Integer trackersCount = data.get("trackers");
            Integer attacksCount = data.get("attacks");

            setViewState(trackersCount != null ? trackersCount : 0, attacksCount != null ? attacksCount : 0);
        } else {
            setViewState(0, 0);
        }
    }

    /**
     * Values at or below zero are shown as "0", so -3 is shown as 0.
     */
    private void setViewState(int trackerBlockedCount, int attackAttemptCount) {
        if (trackerBlockedCount > 0) {
            mTrackersCountView.setText(String.valueOf(trackerBlockedCount));
        } else {
            mTrackersCountView.setText(String.valueOf(0));
        }
        if (attackAttemptCount > 0) {
            mAttacksCountView.setText(String.valueOf(attackAttemptCount));
        } else {
            mAttacksCountView.setText(String.valueOf(0));
        }
    }


    /**
     * Handles only what == 8 on the main looper; the actual query is handed to statsDataSyncCall,
     * which moves it to a background thread.
     */
    public final class StatsDataSyncHandler extends Handler {

        public StatsDataSyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {

            Context context = getContext();
            // Skipped when the fragment has no context, so a queued refresh after detaching does
            // nothing.
            if (msg.what == 8) {
                if (context != null) {
                    statsDataSyncCall(context);
                }
            }
        }

        /**
         * Sends through the fragment's field, not this, so it needs statsDataSyncHandler to be
         * set.
         */
        public void queue() {
            statsDataSyncHandler.sendEmptyMessage(8);
        }
    }

    /**
     * Formats stacked bar values by call order, not by entry: each even-numbered call stores the
     * value and returns "", and each odd-numbered call adds its value and returns it when above
     * zero.
     */
    public class MyBarValueFormatter implements IValueFormatter {

        public final Context mContext;
        public int toggle;
        public float totalVal;

        public MyBarValueFormatter(Context context) {
            mContext = context;
            toggle = 0;
            totalVal = 0;
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // With calls for 4 and then 7, the first returns "" (totalVal 4) and the second "7"
            // (totalVal 11); the state is shared by every value that passes through one instance.
            int i = toggle;
            if (i % 2 == 0) {
                toggle++;
                totalVal = value;
                return "";
            }
            toggle++;
            // totalVal is reset on the next even call, so it only sums the current pair.
            totalVal += value;
            if (value > 0) {
                return "" + (int) value;
            }
            return "";
        }
    }


    /**
     * Sets the chart options shared by both views: taps reach this fragment, zoom and drag are
     * off, the description is empty, both y axes are disabled and the legend sits bottom-left in a
     * row.
     */
    private void setDefaultGraphProperties(Context mContext) {

        mProtectionSummaryChart.setOnChartValueSelectedListener(this);
        // Value labels are drawn only while the number of visible entries stays below this limit.
        mProtectionSummaryChart.setMaxVisibleValueCount(16);
        // scaling can now only be done on x- and y-axis separately
        mProtectionSummaryChart.setPinchZoom(false);
        mProtectionSummaryChart.setDrawGridBackground(false);
        mProtectionSummaryChart.setDrawValueAboveBar(false);
        mProtectionSummaryChart.setDoubleTapToZoomEnabled(false);
        // Tapping any part of a stacked bar highlights the whole bar, so onValueSelected gets one
        // entry per bar.
        mProtectionSummaryChart.setHighlightFullBarEnabled(true);
        mProtectionSummaryChart.setHighlightPerDragEnabled(false);
        mProtectionSummaryChart.setDragEnabled(false);
        Description description = new Description();
        description.setText("");
        mProtectionSummaryChart.setDescription(description);

        // Both y axes are disabled here; the history view still sets their formatter and limits
        // later.
        YAxis leftYAxis = mProtectionSummaryChart.getAxisLeft();
        leftYAxis.setEnabled(false);

        YAxis rightYAxis = mProtectionSummaryChart.getAxisRight();
        rightYAxis.setEnabled(false);

        mProtectionSummaryChart.setFitBars(false);

        Legend l = mProtectionSummaryChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(16f);
        l.setTextSize(10f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            l.setTextColor(mContext.getResources().getColor(R.color.black, null));
        }
        l.setXEntrySpace(12f);
    }

    /**
     * Builds the history chart in a runnable posted to the main-looper handler; older days use the
     * grey colours and the last two rows use the top-app colours.
     */
    private void addDataToLast7DaysGraph(Context mContext, boolean loadingDotsIndicator) {
        if (mContext == null) {
            return;
        }
        Typeface typeface = ResourcesCompat.getFont(mContext, R.font.rubik_regular);
        chartDataSyncHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<BarEntry> values = new ArrayList<>();
                ArrayList<BarEntry> todayValues = new ArrayList<>();
                List<IBarDataSet> dataSets = new ArrayList<>();
                // Read when the runnable runs, so it sees the list published by message 6.
                int size = last7DaysHistory.size();
                for (int i = 0; i < size; i++) {
                    ProtectionSummaryModel model = last7DaysHistory.get(i);
                    BarEntry entry = new BarEntry(i, new float[]{(float) model.totalTrackersCount, (float) model.totalAttacksCount});
                    // display all days except the last two
                    if (i < size - 2) {
                        // Only rows before the last two go in the grey set: five rows put x = 0 to
                        // 2 here and x = 3 and 4 in todaySet.
                        values.add(entry);
                    }
                    // add the last two entries separately for different colors.
                    else {
                        todayValues.add(entry);
                    }
                }
                // With two rows or fewer the grey set is skipped and every row goes into todaySet.
                if (values.size() > 0) {
                    BarDataSet set = new BarDataSet(values, "");
                    set.setDrawIcons(false);
                    set.setColors(getLast7DaysGraphColors());
                    set.setStackLabels(new String[]{"TRACKERS", "ATTEMPTS"});
                    set.setValueTypeface(typeface);
                    set.setValueFormatter(new MyBarValueFormatter(mContext));
                    dataSets.add(set);
                }
                // Always added, even when empty, so the data always has at least one set.
                BarDataSet todaySet = new BarDataSet(todayValues, "");
                todaySet.setDrawIcons(false);
                todaySet.setColors(getTop5AppsGraphColors());
                todaySet.setStackLabels(new String[]{"TRACKERS", "ATTEMPTS"});
                todaySet.setValueTypeface(typeface);
                todaySet.setValueFormatter(new MyBarValueFormatter(mContext));
                dataSets.add(todaySet);
                // Pads to seven positions with zero bars, each in its own set: three rows add x =
                // 3, 4, 5 and 6.
                if (size < 7) {
                    for (int i = size; i < 7; i++) {
                        BarEntry entry = new BarEntry(i, new float[]{0f, 0f});
                        BarDataSet emptySet = new BarDataSet(Collections.singletonList(entry), "");
                        // Padding sets use colour -1 for both the bar and its value text, and an
                        // empty stack label.
                        emptySet.setColors(-1);
                        emptySet.setValueTextColor(-1);
                        emptySet.setStackLabels(new String[]{""});
                        dataSets.add(emptySet);
                        values.add(entry);
                    }
                }
                if (loadingDotsIndicator)
                    mProtectionSummaryChart.animateXY(500, 500, Easing.EasingOption.Linear, Easing.EasingOption.Linear);
                BarData data = new BarData(dataSets);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    data.setValueTextColor(mContext.getResources().getColor(R.color.black, null));
                }
                // Applies one shared formatter instance to every set, replacing the ones set per
                // set above, so the call-order toggle runs across all bars.
                data.setValueFormatter(new MyBarValueFormatter(mContext));
                data.setValueTextSize(12f);
                // size is the number of real rows, so the padding bars get empty date labels.
                setDateToSummaryGraphXAxis(mContext, size);
                mProtectionSummaryChart.setData(data);
                mProtectionSummaryChart.setScaleEnabled(false);
                mProtectionSummaryChart.getAxisLeft().setDrawGridLines(true);
                mProtectionSummaryChart.getAxisRight().setDrawGridLines(true);
            }
        });
    }

    /**
     * Labels each real bar with its day as an ordinal, sets both y axes to start at zero with up
     * to eight labels, and installs the plain history renderer.
     */
    private void setDateToSummaryGraphXAxis(Context context, int size) {
        if (context == null) {
            return;
        }
        // Uses the stored day number, not the bar value; positions at or past the list size or the
        // real row count get "".
        IAxisValueFormatter formatter = (value, axis) -> {
            int v = (int) value;
            int length = last7DaysHistory.size();
            // Checks v against size and against the current list length, since the list may have
            // been replaced since size was read.
            if (length > 0 && (v < length) && (v < size)) {
                int date = last7DaysHistory.get(v).date;
                // Suffix from the last digit, with the teens kept as "th": 1 → "1st", 11 → "11th",
                // 21 → "21st", 22 → "22nd", 13 → "13th", 30 → "30th".
                switch (date % 10) {
                    case 1:
                        return (11 == date) ? date + "th" : date + "st";
                    case 2:
                        return (12 == date) ? date + "th" : date + "nd";
                    case 3:
                        return (13 == date) ? date + "th" : date + "rd";
                    default:
                        return date + "th";
                }
            }
            return "";
        };
        com.github.mikephil.charting.components.XAxis xAxis = mProtectionSummaryChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);
        xAxis.setValueFormatter(formatter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            xAxis.setTextColor(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
        }
        // Both y axes label values through MyAxisValueFormatter, which treats the value as an
        // index into top5AppsList.
        MyAxisValueFormatter yAxisFormatter = new MyAxisValueFormatter();
        YAxis yAxis = mProtectionSummaryChart.getAxisLeft();
        yAxis.setLabelCount(8, false);
        yAxis.setForceLabels(false);
        yAxis.setValueFormatter(yAxisFormatter);
        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxis.setSpaceTop(25f);
        yAxis.setAxisMinimum(0f);

        YAxis rightYAxis = mProtectionSummaryChart.getAxisRight();
        rightYAxis.setDrawGridLines(false);
        rightYAxis.setLabelCount(8, false);
        rightYAxis.setForceLabels(false);
        rightYAxis.setValueFormatter(yAxisFormatter);
        rightYAxis.setSpaceTop(15f);
        rightYAxis.setAxisMinimum(0f);
        // Replaces the icon renderer from the app view with Last7DaysSummaryChartRenderer.
        mProtectionSummaryChart.setRenderer(
                new Last7DaysSummaryChartRenderer(mProtectionSummaryChart, mProtectionSummaryChart.getAnimator(), mProtectionSummaryChart.getViewPortHandler()));
    }

    /**
     * Adds no behaviour to BarChartRenderer; installing it drops the renderer that carried the app
     * icons.
     */
    public class Last7DaysSummaryChartRenderer extends BarChartRenderer {

        public Last7DaysSummaryChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
            super(chart, animator, viewPortHandler);
        }

    }

    /**
     * Reacts only to the "clearCacheIsCompleted" key (any letter case) by reloading the app chart
     * when that view is showing; other keys and the history view are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // equalsIgnoreCase on the literal also handles a null key without throwing.
        if ("clearCacheIsCompleted".equalsIgnoreCase(key)) {
            if (isTop5AppsGraphShown) {
                if (getContext() != null) {
                    chartDataSyncHandler.queue(5);
                }
            }
        }
    }
}
