/*
 * Drives a dashboard fragment that shows blocked tracker and attempt counters and one stacked bar
 * chart: either per-day history or a per-app top list, chosen by isTop5AppsGraphShown. Lifecycle
 * callbacks and the refresh button post messages to ChartDataSyncHandler on the main looper. Its
 * handleMessage reads database cursors into ProtectionSummaryModel lists, stores them in the
 * fragment's list fields and posts chart building that reads those same fields again.
 * StatsDataSyncHandler, queued on resume and on database access changes, loads the counters on an
 * io thread and writes them to the two count views on the main thread. Formatters and the
 * selection listener read the shared lists by bar index, so the lists must keep the order the
 * chart was built from. Both handlers are created in onViewCreated and must exist before any queue
 * call.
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
import com.github.mikephil.charting.data.ChartData;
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
 * The fragment owns the views and the data lists and is its own chart selection listener and
 * preference listener; onResumeFragment adds a delayed reload on top of onResume.
 */
public class Last7DaysAppsFragment extends Fragment implements FragmentLifeCycle, OnChartValueSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Rows for the per-app chart in bar order; the handler replaces the list wholesale, and
     * onValueSelected, setAppIconsToGraphXAxis and MyAxisValueFormatter read it by bar index.
     */
    public List<ProtectionSummaryModel> top5AppsList;
    /**
     * Holds one model per distinct day of month in cursor order, followed by today's counters
     * unless that day was already present; index i is bar x i in the history chart.
     */
    public List<ProtectionSummaryModel> last7DaysHistory;
    /**
     * Selects which chart every reload path queues; in this code it is only ever assigned false,
     * here and in onViewCreated.
     */
    public boolean isTop5AppsGraphShown = false;
    public ImageButton mRefreshGraphImageButton;
    /**
     * Holds the last selected entry and highlight so that onNothingSelected can replay the
     * selection.
     */
    public Entry entry;
    public Highlight highlight;
    public LoadingDots mLoadingDots;
    public TextView mTrackersCountView;
    public TextView mAttacksCountView;
    public TextView mProtectionSummaryTitleView;
    public BarChart mProtectionSummaryChart;
    public RelativeLayout mEmptyScreenRelativeLayout;

    /**
     * Both lists start empty, so readers never see null before the first load.
     */
    public Last7DaysAppsFragment() {
        super();
        top5AppsList = new ArrayList<>();
        last7DaysHistory = new ArrayList<>();
    }

    /**
     * Created in onViewCreated on the main looper; it is volatile because runnables and callbacks
     * read it.
     */
    public volatile ChartDataSyncHandler chartDataSyncHandler;
    /**
     * Loads chart data from the database when a message arrives and hands it to the graph
     * builders. Because it runs on the main looper, the queries and cursor reads happen on the UI
     * thread. msg.obj carries a Boolean that gates the loading dots and the chart animation.
     */
    public final class ChartDataSyncHandler extends Handler {
        /**
         * These are the what codes for the two loads; onDestroy removes pending messages of both.
         */
        public static final int MSG_FOR_PROTECTION_SUMMARY = 5;
        public static final int MSG_FOR_LAST_7_DAYS_HISTORY = 6;

        public ChartDataSyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // A message can outlive the fragment's attachment, so it is skipped once the fragment
            // is detached or has no context, because views and resources are needed below.
            if (!isAdded())
                return;
            final Context context = getContext();
            if (context == null)
                return;
            Cursor cursor = null;
            switch (msg.what) {
                // Per-app path: fills model_ from the top-apps cursor, then swaps it into
                // top5AppsList.
                case MSG_FOR_PROTECTION_SUMMARY:
                    startLoadingDots((Boolean) msg.obj);
                    try {
                        cursor = DatabaseHelper.getInstance(context).getTop5AppsForDashboard();
                        List<ProtectionSummaryModel> model_ = new ArrayList<>();
                        if (cursor != null) {
                            // The empty message is hidden first and shown below only if the cursor
                            // had zero rows; both calls post to this handler, so they run after
                            // this message, in that order.
                            showEmptyMessageIfNoData(false);
                            // Stays true only while no row has been read. Rows dropped by the
                            // exclusion filter still clear it, so a cursor whose every row is
                            // excluded gives an empty chart rather than the empty message.
                            boolean val = true;
                            // Column indexes are looked up once, before the loop, rather than for
                            // each row.
                            int uidColumnIndex = cursor.getColumnIndex("uid");
                            int packageNameColumnIndex = cursor.getColumnIndex("pkgname");
                            int totalTimesBlockedColumnIndex = cursor.getColumnIndex("Total_Block_Count");
                            int totalTrackersCountColumnIndex = cursor.getColumnIndex("Total_Trackers_Count");
                            while (cursor.moveToNext()) {
                                val = false;
                                ProtectionSummaryModel model = new ProtectionSummaryModel();
                                model.appUID = cursor.getInt(uidColumnIndex);
                                model.packageName = cursor.getString(packageNameColumnIndex);
                                model.applicationName = RedmorphUtils.getAppName(model.packageName, context);
                                model.totalTrackersCount = cursor.getInt(totalTrackersCountColumnIndex);
                                model.totalAttacksCount = cursor.getInt(totalTimesBlockedColumnIndex);
                                // Excluded packages are dropped, so the list can hold fewer
                                // entries than the cursor had rows.
                                if (!Arrays.asList(FirewallConstants.EXCLUDED_PACKAGES_HIDDEN_FROM_DASHBOARD).contains(model.packageName))
                                    model_.add(model);
                            }
                            if (val) {
                                showEmptyMessageIfNoData(true);
                            }
                        }
                        // Assigned even when the cursor was null, which gives an empty list; the
                        // graph builder then pads it with zero bars.
                        top5AppsList = model_;
                        addDataToTop5AppsGraph(context, (Boolean) msg.obj);
                        stopLoadingDots((Boolean) msg.obj);
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                    break;
                // History path: collapses access-table rows into one model per day of month,
                // merges in today's live counters, then draws the history graph.
                case MSG_FOR_LAST_7_DAYS_HISTORY:
                    startLoadingDots((Boolean) msg.obj);
                    // Pattern "d" yields the day of month without padding, so the parsed key is an
                    // int from 1 to 31.
                    DateFormat dateFormat = new SimpleDateFormat("d", Locale.getDefault());
                    List<ProtectionSummaryModel> tempList = new ArrayList<>();
                    // Parallel list of the day keys already present in tempList, used for the
                    // contains check.
                    List<Integer> tempDateList = new ArrayList<>();
                    try {
                        cursor = DatabaseHelper.getInstance(context).getCompleteAccessTableHistory();
                        // moveToNext positions on the first row, and the do-while reads that row
                        // before advancing, so no row is skipped; a null or empty cursor leaves
                        // tempList empty.
                        if (cursor != null && cursor.moveToNext()) {
                            int trackersCountIndex = cursor.getColumnIndex("trackers_count");
                            int attacksCountIndex = cursor.getColumnIndex("attacks_count");
                            int summaryForDateIndex = cursor.getColumnIndex("summary_for_date");
                            do {
                                // create model per row in table
                                ProtectionSummaryModel model = new ProtectionSummaryModel();
                                model.totalTrackersCount = cursor.getInt(trackersCountIndex);
                                model.totalAttacksCount = cursor.getInt(attacksCountIndex);
                                // The stored long is treated as epoch milliseconds and formatted
                                // in the default time zone, so a timestamp that falls on the 9th
                                // gives key 9.
                                int date = Integer.parseInt(dateFormat.format(new Date(cursor.getLong(summaryForDateIndex))));
                                model.date = date;
                                // if is date already exists, so aggregate counts but don't add
                                if (!tempDateList.contains(date)) {
                                    tempList.add(model);
                                    tempDateList.add(date);
                                } else {
                                    // For a duplicate day, the stored model's counts are added
                                    // into the new model, which then takes the old slot, so the
                                    // day keeps its first position. Example: day-5 rows with 3 and
                                    // then 2 trackers leave one day-5 model with 5 trackers.
                                    int tempListSize = tempList.size();
                                    for (int i = 0; i < tempListSize; i++) {
                                        // if date matches, then sumup counts of previous and current model in list
                                        ProtectionSummaryModel important_model = tempList.get(i);
                                        if (date == important_model.date) {
                                            model.totalAttacksCount += important_model.totalAttacksCount;
                                            model.totalTrackersCount += important_model.totalTrackersCount;
                                            // now update .. replace existing one
                                            tempList.set(i, model);
                                        }
                                    }
                                }
                            } while (cursor.moveToNext());
                        }
                        // addition of today's summary in last 7 days history
                        Map<String, String> map = new HashMap<>();
                        // Today's counts come from this map rather than from the access table; a
                        // missing key is read as "0".
                        RMHelper.fetchStats(map, context);
                        ProtectionSummaryModel model = new ProtectionSummaryModel();
                        String trackerCount = map.get("trackersCount");
                        String attackCount = map.get("attacksCount");
                        model.totalTrackersCount = Integer.valueOf(trackerCount == null ? "0" : trackerCount);
                        model.totalAttacksCount = Integer.valueOf(attackCount == null ? "0" : attackCount);
                        // Today's key uses the same "d" format, so it merges with any row already
                        // stored under today's day number and otherwise lands last in tempList.
                        int date = Integer.parseInt(dateFormat.format(new Date(Calendar.getInstance().getTimeInMillis())));
                        model.date = date;
                        // if is date already exists, so aggregate counts but don't add
                        if (!tempDateList.contains(date)) {
                            tempList.add(model);
                            tempDateList.add(date);
                        } else {
                            // Same merge as in the loop above: the counts are summed into today's
                            // model, which replaces the stored one in place.
                            int tempListSize = tempList.size();
                            for (int i = 0; i < tempListSize; i++) {
                                // if date matches, then sumup counts of previous and current model in list
                                ProtectionSummaryModel important_model = tempList.get(i);
                                if (date == important_model.date) {
                                    model.totalAttacksCount += important_model.totalAttacksCount;
                                    model.totalTrackersCount += important_model.totalTrackersCount;
                                    // now update .. replace existing one
                                    tempList.set(i, model);
                                }
                            }
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                    // Published only after the cursor is closed; the posted graph runnable reads
                    // this field, not tempList.
                    last7DaysHistory = tempList;
                    if (last7DaysHistory.size() > 0) {
                        addDataToLast7DaysGraph(context, (Boolean) msg.obj);
                        showEmptyMessageIfNoData(false);
                    } else {
                        showEmptyMessageIfNoData(true);
                    }
                    // The stop is posted to the dots view, so it runs after the start that was
                    // posted at the top of this case.
                    stopLoadingDots((Boolean) msg.obj);
                    break;
            }
        }

        /**
         * Sends msg_id with obj set to true, so handleMessage shows the loading dots and animates
         * the chart; every chart message in this fragment is sent through this method.
         */
        public void queue(int msg_id) {
            Message message_object = chartDataSyncHandler.obtainMessage();
            message_object.what = msg_id;
            message_object.obj = true;
            chartDataSyncHandler.sendMessage(message_object);
        }
    }

    /**
     * Created in onViewCreated beside the chart handler; onResume and accessChangedListener queue
     * through it.
     */
    public volatile StatsDataSyncHandler statsDataSyncHandler;
    /**
     * Runs on the main looper but only starts statsDataSyncCall, which moves the database read to
     * an io thread.
     */
    public final class StatsDataSyncHandler extends Handler {
        public static final int MSG_FOR_STATS_DATA_SYNC = 8;

        public StatsDataSyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            final Context context = getContext();
            // Messages with any other what code, or those arriving after the fragment lost its
            // context, are ignored.
            if (msg.what == MSG_FOR_STATS_DATA_SYNC && context != null) {
                statsDataSyncCall(context);
            }
        }

        public void queue() {
            statsDataSyncHandler.sendEmptyMessage(MSG_FOR_STATS_DATA_SYNC);
        }
    }

    /**
     * Registered in onResume and removed in onDestroy; each database access change queues a
     * counter refresh.
     */
    public final DatabaseHelper.AccessChangedListener accessChangedListener = new DatabaseHelper.AccessChangedListener() {
        @Override
        public void onChanged() {
            statsDataSyncHandler.queue();
        }
    };

    @Override
    public void onResumeFragment(Context context) {
        // The no-argument Handler binds to the calling thread's looper and runs the reload 200 ms
        // later, skipping it if the fragment has lost its context by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    // The chart is made visible here because onViewCreated left it GONE.
                    mProtectionSummaryChart.setVisibility(View.VISIBLE);
                    mLoadingDots.startAnimation();
                    mLoadingDots.setVisibility(View.VISIBLE);
                    if (isTop5AppsGraphShown) {
                        chartDataSyncHandler.queue(ChartDataSyncHandler.MSG_FOR_PROTECTION_SUMMARY);
                    } else {
                        chartDataSyncHandler.queue(ChartDataSyncHandler.MSG_FOR_LAST_7_DAYS_HISTORY);
                    }
                }
            }
        }, 200);
    }

    /**
     * Runs on the io scheduler; the returned map is read for the "trackers" and "attacks" keys.
     */
    private Map<String, Integer> statsDataSyncInBackground(Context context) {
        return DatabaseHelper.getInstance(context).getDashboardCounter();
    }

    private void statsDataSyncCall(Context context) {
        // fromCallable does the read on an io thread, and observeOn delivers onNext on the main
        // thread, where the views can be touched. Errors are only printed, which leaves the
        // counters unchanged.
        Observable.fromCallable(() -> statsDataSyncInBackground(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Map<String, Integer>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Map<String, Integer> map) {
                        updateBlockedAndAttemptCounters(map);
                    }
                });
    }

    private void updateBlockedAndAttemptCounters(Map<String, Integer> map) {
        // Both keys must be present for their values to be used: a missing key resets both
        // counters, and a null value counts as 0.
        if (map.containsKey("trackers") && map.containsKey("attacks")) {
            Integer trackers = map.get("trackers");
            Integer attacks = map.get("attacks");
            setViewState(trackers != null ? trackers : 0, attacks != null ? attacks : 0);
        } else {
            setViewState(0, 0);
        }
    }

    /**
     * Posting to the dots view runs the change after the current UI work; false skips it, which is
     * how the handler honors msg.obj.
     */
    private void startLoadingDots(boolean val) {
        if (val) {
            mLoadingDots.post(new Runnable() {
                @Override
                public void run() {
                    mLoadingDots.startAnimation();
                    mLoadingDots.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * This is the counterpart of startLoadingDots and uses the same gate; the dots become
     * INVISIBLE rather than GONE, so the layout keeps their space.
     */
    private void stopLoadingDots(boolean val) {
        if (val) {
            mLoadingDots.post(new Runnable() {
                @Override
                public void run() {
                    mLoadingDots.stopAnimation();
                    mLoadingDots.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Posted to the chart handler so it runs after the current message finishes; true swaps the
     * chart for the empty-screen layout, and false does the reverse.
     */
    private void showEmptyMessageIfNoData(boolean val) {
        chartDataSyncHandler.post(new Runnable() {
            @Override
            public void run() {
                if (val) {
                    mEmptyScreenRelativeLayout.setVisibility(View.VISIBLE);
                    mProtectionSummaryChart.setVisibility(View.GONE);
                } else {
                    mEmptyScreenRelativeLayout.setVisibility(View.GONE);
                    mProtectionSummaryChart.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are looked up once here and cached in fields that the handlers, posted runnables
        // and formatters read later.
        final View view = inflater.inflate(R.layout.last_7_days_apps_fragment_layout, container, false);

        mLoadingDots = view.findViewById(R.id.loadingDots);
        mProtectionSummaryChart = view.findViewById(R.id.barChart_summary);
        mProtectionSummaryTitleView = view.findViewById(R.id.text_protectionSummary);
        mRefreshGraphImageButton = view.findViewById(R.id.imageButton_refresh);
        mEmptyScreenRelativeLayout = view.findViewById(R.id.relativeLayout_emptyScreen);

        mTrackersCountView = view.findViewById(R.id.text_trackersCount);
        mAttacksCountView = view.findViewById(R.id.text_attacksCount);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);
        // Enables vector drawables from resources in compat widgets for the whole process.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        final Context context = requireContext();
        final TextView trackersTitleView = view.findViewById(R.id.text_trackersTitle);
        final TextView attacksTitleView = view.findViewById(R.id.text_attacksTitle);
        final TextView trackersBlockedView = view.findViewById(R.id.text_trackersBlocked);
        final TextView emptyScreenDescView = view.findViewById(R.id.text_emptyScreenDesc);
        final TextView emptyScreenTitleView = view.findViewById(R.id.text_emptyScreenTitle);
        final TextView warningMsgView = view.findViewById(R.id.text_warningMsg);

        // A single font instance is shared by the labels, the x axis and the chart values.
        Typeface defaultTypeface = ResourcesCompat.getFont(context, R.font.rubik_regular);

        warningMsgView.setTypeface(defaultTypeface);
        mTrackersCountView.setTypeface(defaultTypeface);
        trackersTitleView.setTypeface(defaultTypeface);
        attacksTitleView.setTypeface(defaultTypeface);
        mAttacksCountView.setTypeface(defaultTypeface);
        emptyScreenDescView.setTypeface(defaultTypeface);
        emptyScreenTitleView.setTypeface(defaultTypeface);
        mProtectionSummaryTitleView.setTypeface(defaultTypeface);
        trackersBlockedView.setTypeface(defaultTypeface);

        XAxis xAxis = mProtectionSummaryChart.getXAxis();
        xAxis.setTypeface(defaultTypeface);
        xAxis.setTextSize(12f);
        int xAxisTextColor = context.getResources().getColor(R.color.white, null);
        xAxis.setTextColor(xAxisTextColor);

        warningMsgView.setText(getString(R.string.dashboard_header_title));

        // Both handlers must exist before any queue call, whether below, in onResume or in the
        // refresh listener.
        statsDataSyncHandler = new StatsDataSyncHandler(Looper.getMainLooper());
        chartDataSyncHandler = new ChartDataSyncHandler(Looper.getMainLooper());

        // Forced to false, so this method always goes down the history path below.
        isTop5AppsGraphShown = false;
        setDefaultGraphProperties(context);

        if (isTop5AppsGraphShown) {
            mLoadingDots.startAnimation();
            mLoadingDots.setVisibility(View.VISIBLE);
            chartDataSyncHandler.queue(ChartDataSyncHandler.MSG_FOR_PROTECTION_SUMMARY);
        } else {
            // The message is handled later on the main looper, so these dots are stopped again
            // below before it runs; handleMessage then restarts them because queue sets obj to
            // true.
            mLoadingDots.startAnimation();
            mLoadingDots.setVisibility(View.VISIBLE);
            if (isTop5AppsGraphShown) {
                mProtectionSummaryTitleView.setText(context.getResources().getText(R.string.dashboard_top5Apps_title));
                mProtectionSummaryChart.setDrawValueAboveBar(false);
                chartDataSyncHandler.queue(ChartDataSyncHandler.MSG_FOR_PROTECTION_SUMMARY);
            } else {
                mProtectionSummaryTitleView.setText(context.getResources().getText(R.string.dashboard_protection_summary));
                // The history chart draws values above the bars, while setDefaultGraphProperties
                // leaves them inside.
                mProtectionSummaryChart.setDrawValueAboveBar(true);
                chartDataSyncHandler.queue(ChartDataSyncHandler.MSG_FOR_LAST_7_DAYS_HISTORY);
            }
            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.INVISIBLE);
        }

        // Refresh reloads whichever chart isTop5AppsGraphShown selects, with animation, since
        // queue always passes true.
        mRefreshGraphImageButton.setOnClickListener(view12 -> {
            if (isTop5AppsGraphShown) {
                chartDataSyncHandler.queue(ChartDataSyncHandler.MSG_FOR_PROTECTION_SUMMARY);
            } else {
                chartDataSyncHandler.queue(ChartDataSyncHandler.MSG_FOR_LAST_7_DAYS_HISTORY);
            }
        });

        // The chart stays hidden until a load finishes; showEmptyMessageIfNoData(false) or
        // onResumeFragment makes it visible again.
        mProtectionSummaryChart.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so the preference listener is active only while the fragment is
        // started.
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts listening for database changes, refreshes the counters immediately, then reloads
        // the current chart.
        DatabaseHelper.getInstance(getContext()).addAccessChangedListener(accessChangedListener);
        statsDataSyncHandler.queue();

        if (isTop5AppsGraphShown) {
            // The per-app list is emptied before the reload, so no stale entries are read by index
            // while the new data loads.
            top5AppsList = new ArrayList<>();
            mLoadingDots.startAnimation();
            mLoadingDots.setVisibility(View.VISIBLE);
            chartDataSyncHandler.queue(ChartDataSyncHandler.MSG_FOR_PROTECTION_SUMMARY);
        } else {
            mLoadingDots.startAnimation();
            mLoadingDots.setVisibility(View.VISIBLE);
            chartDataSyncHandler.queue(ChartDataSyncHandler.MSG_FOR_LAST_7_DAYS_HISTORY);
        }
    }

    @Override
    public void onDestroy() {
        // freeing listener
        DatabaseHelper.getInstance(getContext()).removeAccessChangedListener(accessChangedListener);
        // Pending chart and stats messages are removed so that none is handled after destruction;
        // a message that is already running is not affected.
        if (chartDataSyncHandler.hasMessages(ChartDataSyncHandler.MSG_FOR_PROTECTION_SUMMARY))
            chartDataSyncHandler.removeMessages(ChartDataSyncHandler.MSG_FOR_PROTECTION_SUMMARY);
        if (chartDataSyncHandler.hasMessages(ChartDataSyncHandler.MSG_FOR_LAST_7_DAYS_HISTORY))
            chartDataSyncHandler.removeMessages(ChartDataSyncHandler.MSG_FOR_LAST_7_DAYS_HISTORY);
        if (statsDataSyncHandler.hasMessages(StatsDataSyncHandler.MSG_FOR_STATS_DATA_SYNC))
            statsDataSyncHandler.removeMessages(StatsDataSyncHandler.MSG_FOR_STATS_DATA_SYNC);
        // removing added data anyhow!
        top5AppsList.clear();
        // Both lists are emptied in place, so formatters that still reference them return empty
        // labels.
        last7DaysHistory.clear();
        super.onDestroy();
    }

    /**
     * Sets the chart options shared by both graphs: no zoom, drag or description, full-bar
     * highlights, hidden y axes and a bottom-left horizontal legend. Per-graph axes and renderers
     * are set later by the builders.
     */
    private void setDefaultGraphProperties(Context context) {
        mProtectionSummaryChart.setOnChartValueSelectedListener(this);
        // When more than 16 values are on screen, the chart library stops drawing value labels.
        mProtectionSummaryChart.setMaxVisibleValueCount(16);
        mProtectionSummaryChart.setPinchZoom(false);
        mProtectionSummaryChart.setDrawGridBackground(false);
        mProtectionSummaryChart.setDrawValueAboveBar(false);
        mProtectionSummaryChart.setDoubleTapToZoomEnabled(false);
        mProtectionSummaryChart.setHighlightFullBarEnabled(true);
        mProtectionSummaryChart.setHighlightPerDragEnabled(false);
        mProtectionSummaryChart.setDragEnabled(false);

        // no description text
        Description description = new Description();
        description.setText("");
        mProtectionSummaryChart.setDescription(description);

        // Both y axes are disabled, so no y labels or axis lines are drawn.
        mProtectionSummaryChart.getAxisLeft().setEnabled(false);
        mProtectionSummaryChart.getAxisRight().setEnabled(false);
        mProtectionSummaryChart.setFitBars(false);

        Legend legend = mProtectionSummaryChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setForm(Legend.LegendForm.SQUARE);
        legend.setFormSize(16f);
        legend.setTextSize(10f);
        int legendTextColor = context.getResources().getColor(R.color.black, null);
        legend.setTextColor(legendTextColor);
        legend.setXEntrySpace(12f);
    }

    // Shows the blocked trackers and attempts counts
    private void setViewState(int trackersCount, int attacksCount) {
        // Zero or negative counts show as "0"; for example, -3 displays "0".
        if (trackersCount > 0) {
            mTrackersCountView.setText(String.valueOf(trackersCount));
        } else {
            mTrackersCountView.setText(String.valueOf(0));
        }
        if (attacksCount > 0) {
            mAttacksCountView.setText(String.valueOf(attacksCount));
        } else {
            mAttacksCountView.setText(String.valueOf(0));
        }
    }

    /**
     * Builds the history chart from last7DaysHistory inside a runnable posted to the chart
     * handler, so it runs after the current message and reads whatever list is stored by then.
     */
    private void addDataToLast7DaysGraph(Context context, boolean animate) {
        if (context == null) {
            return;
        }

        final Typeface typeface = ResourcesCompat.getFont(context, R.font.rubik_regular);

        chartDataSyncHandler.post(new Runnable() {
            @Override
            public void run() {

                ArrayList<BarEntry> trackerAttackMerged_values = new ArrayList<>();
                ArrayList<BarEntry> trackerAttackToday_values = new ArrayList<>();

                List<IBarDataSet> dataSets = new ArrayList<>();
                final int lsize = last7DaysHistory.size();
                // Bar x equals the list index, which onValueSelected and the date formatter rely
                // on; each bar stacks trackers first, then attempts.
                for (int i = 0; i < lsize; i++) {
                    final ProtectionSummaryModel model = last7DaysHistory.get(i);
                    // bar chart data entry
                    BarEntry entry = new BarEntry(i, new float[]{model.totalTrackersCount, model.totalAttacksCount});
                    // the last two entries (yesterday and today) go to their own list
                    if (i < (lsize - 2))
                        trackerAttackMerged_values.add(entry);
                    else
                        trackerAttackToday_values.add(entry);
                }

                // Example: with 7 days, x 0 to 4 go to the grey set and x 5 and 6 to the colored
                // one; with 1 or 2 days every entry is colored and this grey set is skipped.
                if (trackerAttackMerged_values.size() > 0) {
                    // create datasets
                    BarDataSet set1 = new BarDataSet(trackerAttackMerged_values, "");
                    set1.setDrawIcons(false);
                    set1.setColors(getLast7DaysGraphColors());
                    String[] stackLabels = {"TRACKERS", "ATTEMPTS"};
                    set1.setStackLabels(stackLabels);
                    set1.setValueTypeface(typeface);
                    set1.setValueFormatter(new MyBarValueFormatter(context));

                    dataSets.add(set1);
                }

                // different bar chart values for yesterday and today, to show them different way than others
                BarDataSet set2 = new BarDataSet(trackerAttackToday_values, "");
                set2.setDrawIcons(false);
                set2.setColors(getTop5AppsGraphColors());
                String[] stackLabels = {"TRACKERS", "ATTEMPTS"};
                set2.setStackLabels(stackLabels);
                set2.setValueTypeface(typeface);
                set2.setValueFormatter(new MyBarValueFormatter(context));

                dataSets.add(set2);

                // Example: with 4 days, x 0 and 1 are grey, x 2 and 3 are colored, and three white
                // zero-height placeholder sets fill x 4 to 6, so fewer than 7 days still fill 7
                // slots.
                if (lsize < 7) {
                    // we want to give space for all the days of week
                    // from beginning (there may be chances that sometimes, there is no data for any initial date(s) of week
                    // missing entries
                    for (int z = lsize; z < 7; z++) {
                        BarEntry missingEntry;
                        missingEntry = new BarEntry(z, new float[]{0, 0});
                        BarDataSet contentSet = new BarDataSet(Collections.singletonList(missingEntry), "");
                        contentSet.setColors(Color.WHITE);
                        contentSet.setValueTextColor(Color.WHITE);
                        contentSet.setStackLabels(new String[]{""});
                        dataSets.add(contentSet);
                        trackerAttackMerged_values.add(missingEntry);
                    }
                }

                // The animation is started before setData and plays when the data below is drawn.
                if (animate) {
                    mProtectionSummaryChart.animateXY(500, 500, Easing.EasingOption.Linear, Easing.EasingOption.Linear);
                }

                ChartData<IBarDataSet> data = new BarData(dataSets);
                // bar value text color
                data.setValueTextColor(context.getResources().getColor(R.color.black, null));
                // A fresh formatter with its own toggle is given here; MyBarValueFormatter
                // explains how alternating calls choose the label.
                data.setValueFormatter(new MyBarValueFormatter(context));
                data.setValueTextSize(12f);
                // to set the date labels of the x axis
                setDateToSummaryGraphXAxis(context, lsize);
                mProtectionSummaryChart.setData(data);
                mProtectionSummaryChart.setScaleEnabled(false);

                mProtectionSummaryChart.getAxisLeft().setDrawGridLines(true);
                mProtectionSummaryChart.getAxisRight().setDrawGridLines(true);
            }
        });
    }

    //When no value is selected from chart, it is called
    @Override
    public void onNothingSelected() {
        // Tapping outside any bar replays the last selection, which starts the same summary screen
        // again.
        if (entry != null) {
            onValueSelected(entry, highlight);
        }
    }

    /**
     * Two colors, one per stack value: trackers, then attempts.
     */
    private int[] getLast7DaysGraphColors() {
        // colors for last 7 days graph bar chart
        return new int[]{Color.parseColor("#c6c6c6"), Color.parseColor("#b2b2b2")};
    }

    private int[] getTop5AppsGraphColors() {
        // colors for top 5 apps graph bar chart
        return new int[]{Color.parseColor("#F2D6A0"), Color.parseColor("#ED9C91")};
    }

    /**
     * Builds the per-app chart from top5AppsList in a runnable posted to the chart handler, so it
     * uses the list that is stored by the time it runs.
     */
    private void addDataToTop5AppsGraph(Context context, boolean animate) {
        if (context == null) {
            return;
        }

        final Typeface typeface = ResourcesCompat.getFont(context, R.font.rubik_regular);

        chartDataSyncHandler.post(() -> {
            ArrayList<BarEntry> values = new ArrayList<>();
            int size = top5AppsList.size();
            for (int i = 0; i < size; i++) {
                final ProtectionSummaryModel model = top5AppsList.get(i);
                values.add(new BarEntry(i, new float[]{model.totalTrackersCount, model.totalAttacksCount}));
            }

            // Fewer than 5 apps are padded with zero bars from size through x 5 inclusive. For
            // example, 3 apps add x 3, 4 and 5, giving 6 bars, and an empty list gives x 0 to 5.
            if (size < 5) {
                for (int z = size; z <= 5; z++) {
                    BarEntry missingEntry;
                    missingEntry = new BarEntry(z, new float[]{0, 0});
                    values.add(missingEntry);
                }
            }

            // create a dataset and give it a type
            BarDataSet set1 = new BarDataSet(values, "");
            set1.setDrawIcons(false);
            set1.setColors(getTop5AppsGraphColors());
            String[] stackLabels = {"TRACKERS", "ATTEMPTS"};
            set1.setStackLabels(stackLabels);
            // getFont can return null, in which case the chart keeps its default value typeface.
            if (typeface != null)
                set1.setValueTypeface(typeface);

            if (animate) {
                mProtectionSummaryChart.animateXY(750, 750, Easing.EasingOption.Linear, Easing.EasingOption.Linear);
            }

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            ChartData<IBarDataSet> data = new BarData(dataSets);
            final int value_text_color = context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null);
            data.setValueTextColor(value_text_color);
            data.setValueTextSize(12f);

            // to set the app icons of the x axis
            setAppIconsToGraphXAxis(context, size);

            // setAppIconsToGraphXAxis runs just before this, so the icon renderer and axis are in
            // place when setData and invalidate redraw.
            mProtectionSummaryChart.setData(data);
            mProtectionSummaryChart.invalidate();
            mProtectionSummaryChart.setScaleEnabled(false);

            mProtectionSummaryChart.getAxisLeft().setDrawGridLines(true);
            mProtectionSummaryChart.getAxisRight().setDrawGridLines(true);
        });
    }

    /**
     * Value formatter that blanks every other call and prints the remaining calls as whole
     * numbers. The alternation is kept per instance, so which value gets a label depends on call
     * order, not on the entry or data set.
     */
    public class MyBarValueFormatter implements IValueFormatter {
        public final Context mContext;
        /**
         * Counts calls; an even value means the next call returns a blank.
         */
        public int toggle;
        /**
         * Holds the first value of a pair plus the second.
         */
        public float totalVal;

        public MyBarValueFormatter(Context context) {
            mContext = context;
            toggle = 0;
            totalVal = 0.f;
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return appendCount(value);
        }

        // every second call gets the label, the other one stays empty
        private String appendCount(float value) {
            // Example: calls with 4 and then 7 return "" and "7" and leave totalVal at 11; a call
            // with 7.9 would print "7", because the cast truncates.
            String value_str = "";
            if (toggle % 2 == 0) {
                // do nothing!
                toggle += 1;
                this.totalVal = value;
            } else {
                toggle += 1;
                this.totalVal += value;
                // Zero and negative second values stay blank, so zero-height segments get no
                // label.
                if (value > 0) {
                    value_str = ""
                            + (int) value;
                }
            }
            return value_str;
        }
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // The tapped bar's x is its index in the list the chart was built from.
        int posInBarChart = (int) e.getX();
        entry = e;
        highlight = h;

        if (isTop5AppsGraphShown) {
            if (top5AppsList == null)
                return;
            // An x past the end of the list is a padding bar, so the tap is ignored.
            if (posInBarChart >= top5AppsList.size())
                return;
            final Intent in = new Intent(getContext(), CategorizedSummaryActivity.class);
            // Opens the per-app summary for the tapped app's uid.
            in.putExtra("selectedAppUID", top5AppsList.get(posInBarChart).appUID);
            startActivity(in);
        } else {
            if (last7DaysHistory == null)
                return;
            if (posInBarChart >= last7DaysHistory.size())
                return;
            int last7DaysHistorySize = last7DaysHistory.size();
            // Only the two newest entries open the summary: -1 for the last one and -2 for the one
            // before, while older days do nothing. Example: with 7 days, x 6 sends -1 and x 5
            // sends -2.
            if (posInBarChart == last7DaysHistorySize - 1) {
                final Intent today_in = new Intent(getContext(), CategorizedSummaryActivity.class);
                today_in.putExtra("selectedAppUID", -1);
                startActivity(today_in);
            } else if (posInBarChart == (last7DaysHistorySize - 2)) {
                final Intent yesterday_in = new Intent(getContext(), CategorizedSummaryActivity.class);
                yesterday_in.putExtra("selectedAppUID", -2);
                startActivity(yesterday_in);
            }
        }

        // Clears the highlight so that the tapped bar does not stay selected.
        mProtectionSummaryChart.highlightValues(null);
    }

    /**
     * Collects one icon per app in bar order, then installs the icon renderer and the x-axis
     * settings for the per-app chart.
     */
    private void setAppIconsToGraphXAxis(final Context context, final int size) {
        if (context == null)
            return;
        ArrayList<Bitmap> app_icon_list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            ProtectionSummaryModel model = top5AppsList.get(i);
            try {
                Drawable appIcon = context.getPackageManager().getApplicationIcon(model.packageName);
                Bitmap bitmap = RoundedDrawable.drawableToBitmap(appIcon);
                if (bitmap == null) {
                    // A null bitmap is turned into NameNotFoundException so that it takes the same
                    // default-icon path as a missing package.
                    throw new PackageManager.NameNotFoundException("bitmap not found. get default icon");
                } else {
                    // add icon to list
                    app_icon_list.add(bitmap);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Every index gets a bitmap, so the icon list keeps the same length and order as
                // the first size apps.
                app_icon_list.add(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_system_def));
            }
        }
        XAxis xAxis = mProtectionSummaryChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);
        MyAxisValueFormatter top5AppsFormatter = new MyAxisValueFormatter();
        // Settings made from here on override the earlier position, label count and grid lines on
        // the same axis object, so the labels end up inside the top of the chart.
        xAxis = mProtectionSummaryChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.TOP_INSIDE);
        xAxis.setDrawAxisLine(false);
        xAxis.setLabelCount(10);
        xAxis.setGranularity(1f);
        xAxis.setDrawAxisLine(false);
        xAxis.setCenterAxisLabels(false);
        xAxis.setDrawGridLines(false);
        final int textColor = context.getResources().getColor(R.color.white, null);
        xAxis.setTextColor(textColor);
        // Labels show each app's total count, read from top5AppsList by x.
        xAxis.setValueFormatter(top5AppsFormatter);
        mProtectionSummaryChart.setScaleEnabled(false);
        // Replaces whatever renderer the history chart installed and hands it the icon list.
        mProtectionSummaryChart.setRenderer(new BarChartCustomRenderer(context, mProtectionSummaryChart, mProtectionSummaryChart.getAnimator(),
                mProtectionSummaryChart.getViewPortHandler(), app_icon_list));
        // Adds extra offset at the bottom of the chart only; the other three sides get none.
        mProtectionSummaryChart.setExtraOffsets(0, 0, 0, 20);
    }

    /**
     * Adds nothing to BarChartRenderer; installing it replaces the icon renderer when the history
     * chart is drawn.
     */
    public class Last7DaysSummaryChartRenderer extends BarChartRenderer {

        public Last7DaysSummaryChartRenderer(BarDataProvider chart, ChartAnimator animator,
                                             ViewPortHandler viewPortHandler) {
            super(chart, animator, viewPortHandler);
        }
    }

    public class MyAxisValueFormatter implements IAxisValueFormatter {

        // translate the axis value into the total count of the top app at that index
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // An x past the end of the list, such as a padding bar, gets no label.
            final int x = (int) value;
            if (x >= top5AppsList.size())
                return "";

            final ProtectionSummaryModel model = top5AppsList.get(x);
            return "" + model.getTotalCount();
        }
    }

    /**
     * Installs the day labels on the x axis, the y-axis settings and the plain renderer for the
     * history chart.
     */
    private void setDateToSummaryGraphXAxis(final Context context, final int size) {
        if (context == null) {
            return;
        }
        // translating the last7DaysHistory index value to the day of month with its ordinal suffix
        IAxisValueFormatter xAxisValueFormatter = new IAxisValueFormatter() {
            public String getFormattedValue(float value, AxisBase axis) {
                int index = (int) value;
                int lsize = last7DaysHistory.size();
                // size is fixed when the formatter is made, while the list is read live, so an
                // index must fall inside both; placeholder slots past the data get "".
                if (lsize > 0 && index < lsize && index < size) {
                    final ProtectionSummaryModel model = last7DaysHistory.get(index);
                    final int day = model.date;
                    // Examples: 1 gives "1st", 11 gives "11th", 21 gives "21st", 22 gives "22nd",
                    // 13 gives "13th" and 30 gives "30th".
                    switch (day % 10) {
                        case 1:
                            return 11 == day ? (day + "th") : (day + "st");
                        case 2:
                            return 12 == day ? (day + "th") : (day + "nd");
                        case 3:
                            return 13 == day ? (day + "th") : (day + "rd");
                        default:
                            return day + "th";
                    }
                } else {
                    return "";
                }
            }
        };

        XAxis xAxis = mProtectionSummaryChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);
        xAxis.setValueFormatter(xAxisValueFormatter);
        final int textColor = context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null);
        xAxis.setTextColor(textColor);

        // Both y axes share this formatter, which uses a y value cast to int as an index into
        // top5AppsList and returns "" past its end.
        final MyAxisValueFormatter countFormatter = new MyAxisValueFormatter();

        YAxis yLeft = mProtectionSummaryChart.getAxisLeft();
        yLeft.setLabelCount(8);
        yLeft.setForceLabels(false);
        yLeft.setValueFormatter(countFormatter);
        yLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yLeft.setSpaceTop(25f);
        // Both axes start at 0, with 25 percent headroom above the tallest bar on the left axis
        // and 15 percent on the right.
        yLeft.setAxisMinimum(0f);

        YAxis yRight = mProtectionSummaryChart.getAxisRight();
        yRight.setDrawGridLines(false);
        yRight.setLabelCount(8);
        yRight.setForceLabels(false);
        yRight.setValueFormatter(countFormatter);
        yRight.setSpaceTop(15f);
        yRight.setAxisMinimum(0f);
        // Replaces any icon renderer left by the per-app chart before setData runs in the caller.
        mProtectionSummaryChart.setRenderer(new Last7DaysSummaryChartRenderer(mProtectionSummaryChart, mProtectionSummaryChart.getAnimator(),
                mProtectionSummaryChart.getViewPortHandler()));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is compared case-insensitively, and only the per-app chart is reloaded, only
        // while it is shown and the fragment has a context.
        if ("clearCacheIsCompleted".equalsIgnoreCase(key)) {
            if (isTop5AppsGraphShown && getContext() != null) {
                chartDataSyncHandler.queue(ChartDataSyncHandler.MSG_FOR_PROTECTION_SUMMARY);
            }
        }
    }
}
