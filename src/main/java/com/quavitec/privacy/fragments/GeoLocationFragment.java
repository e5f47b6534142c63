/*
 * Shows the device's recorded connections grouped by country, either as a pie chart of per-country
 * percentages or as an expandable list of each country's records. Queries read the "access" table,
 * or "access_previous_day" when showTodaysData is false. They are narrowed by fragmentPosition (0,
 * 1 or 2, set by an ActivityToFragmentEvent) and by selectedPkgName from the app filter menu. Day
 * buttons, the chart/list toggle, the filter menu and events change these fields and then call
 * reloadUIComponents, which picks the chart or list path. A ServiceToFragmentEvent "SUCCESS"
 * reloads the view and the last-updated time, and events arrive only between onStart and onStop.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.eyalbira.loadingdots.LoadingDots;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.quavitec.intelligent.privacy.sentinel.events.ActivityToFragmentEvent;
import com.quavitec.privacy.R;
import com.quavitec.privacy.abstracts.OnGraphViewItemClickListener;
import com.quavitec.privacy.adapters.GeoLocationListAdapter;
import com.quavitec.privacy.adapters.RMAppBasedGraphFilterAdapter;
import com.quavitec.privacy.constants.FirewallConstants;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.GeoLocationListData;
import com.quavitec.privacy.models.containers.RMAppBasedGraphFilter;
import com.quavitec.privacy.services.GeoLocationService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifTextView;

public class GeoLocationFragment extends Fragment implements OnGraphViewItemClickListener {
    public final String TAG = "GeoLocationFragment";

    /**
     * Selects which connections are shown. Position 0 drives the stats row and the all-connections
     * list, 1 keeps list rows with block_flag 0, and 2 keeps list rows with block_flag 1. The
     * chart passes a different flag pair to the database for each position. Any other value
     * matches no chart switch case, so the chart path finds no cursor and shows the empty layout.
     */
    public int fragmentPosition = 0;


    public RadioRealButtonGroup mToggleViewTypeRadioGroup;
    public Button mYesterdayDataButton, mTodaysDataButton;
    public TextView mCountryText, mPercentageText, mAllowedConnectionsTitleView,
            mAllowedConnectionsValueView, mBlockedConnectionTitleView, mBlockedConnectionsValueView, mGeneratingReportView;
    public RelativeLayout mListViewLayout, mFilterMenuLayout, mGeneratingReportLayout, mGeolocationRootLayout, mRegenerateGraphLayout;
    public RelativeLayout placeHolderBackgroundPieChart, placeHolderBackgroundDataView;
    public ExpandableListView mConnectionsExpandableList;
    public PieChart mConnectionsPieChart;
    public ImageView mFilterImageView;
    public LoadingDots mLoadingView, mPleaseWaitLoadingDots;
    public TextView mEmptyTextView, mPleaseWaitGeneratingText;
    public LinearLayout  mStatsLinearLayout;
    /**
     * Loaded from resources in onViewCreated, before any helper that applies them runs.
     */
    public Typeface mRubikMedium, mRubikRegular;

    /**
     * Chooses the table for every query in the fragment: true reads "access" and false reads
     * "access_previous_day". Only updateToggleTypeButtonsUI sets it.
     */
    public boolean showTodaysData = true;
    /**
     * True routes reloadUIComponents to the pie chart and false to the expandable list; the radio
     * group listener sets it.
     */
    public boolean showGraphicalView = true;

    public RecyclerView mGraphFilterRecyclerView;
    /**
     * Null means the filter menu builds a new adapter from the next app list it loads. It is reset
     * on every day switch so the app list matches the chosen table. While it is non-null, the
     * existing adapter is reattached and newer lists are not used.
     */
    public RMAppBasedGraphFilterAdapter graphFilterAdapter = null;
    /**
     * The empty string stands for the all-apps state. Otherwise it holds a package name that is
     * passed to every geo query to limit rows to one app.
     */
    public String selectedPkgName = "";
    /**
     * Drawn as the center text of the pie chart.
     */
    public String selectedAppName;

    //Button for Generating Graph
    public Button mGenerateReport;
    public Button mReGenerateReportButton ;
    public GifTextView mGeneratingGraphGif ;
    public TextView mLastUpdatedTextTitle ;
    public TextView mLastUpdatedTextValue ;

    /**
     * Only inflates the layout and caches view references. Fonts, listeners and the first data
     * load happen in onViewCreated, which runs after this returns.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.fragment_geo_location, container, false);

        mToggleViewTypeRadioGroup = fragmentView.findViewById(R.id.radioButtonGrp_toggleView);
        mFilterImageView = fragmentView.findViewById(R.id.imageView_filter);
        mYesterdayDataButton = fragmentView.findViewById(R.id.button_yesterdayData);
        mTodaysDataButton = fragmentView.findViewById(R.id.button_todayData);
        mAllowedConnectionsTitleView = fragmentView.findViewById(R.id.text_allowedTitle);
        mAllowedConnectionsValueView = fragmentView.findViewById(R.id.text_allowedValue);
        mBlockedConnectionTitleView = fragmentView.findViewById(R.id.text_blockedTitle);
        mBlockedConnectionsValueView = fragmentView.findViewById(R.id.text_blockedValue);
        mConnectionsPieChart = fragmentView.findViewById(R.id.piechart_connections);

        TextView mTextViewSelectionTitle = fragmentView.findViewById(R.id.text_view_selection_title);
        mTextViewSelectionTitle.setTypeface(mRubikRegular);

        mStatsLinearLayout = fragmentView.findViewById(R.id.linearLayout_stats);
        mGeneratingReportLayout = fragmentView.findViewById(R.id.relativeLayout_fetchingData);
        placeHolderBackgroundPieChart = fragmentView.findViewById(R.id.placeHolderBackgroundPieChart);
        placeHolderBackgroundDataView = fragmentView.findViewById(R.id.placeHolderBackgroundDataView);
        mGeneratingReportView = fragmentView.findViewById(R.id.text_generatingReport);

        mListViewLayout = fragmentView.findViewById(R.id.relativeLayout_listView);
        mCountryText = fragmentView.findViewById(R.id.text_country);
        mPercentageText = fragmentView.findViewById(R.id.text_percentage);
        mConnectionsExpandableList = fragmentView.findViewById(R.id.expandableLV_connections);

        mGraphFilterRecyclerView = fragmentView.findViewById(R.id.recyclerView_graphFilter);
        mFilterMenuLayout = fragmentView.findViewById(R.id.relativeLayout_filterMenu);
        mGeolocationRootLayout = fragmentView.findViewById(R.id.relativeLayout_geoRootLayout);
        mLoadingView = fragmentView.findViewById(R.id.loadingDots);

        mGenerateReport = fragmentView.findViewById(R.id.button_generateReport);
        mRegenerateGraphLayout = fragmentView.findViewById(R.id.relativeLayout_lastUpdated);
        mLastUpdatedTextTitle = fragmentView.findViewById(R.id.text_updateTrackerDefinitionDesc);
        mLastUpdatedTextValue = fragmentView.findViewById(R.id.text_lastUpdatedTimeValue) ;
        mReGenerateReportButton = fragmentView.findViewById(R.id.button_regenerateGraph);

        mPleaseWaitGeneratingText = fragmentView.findViewById(R.id.text_updating);
        mPleaseWaitLoadingDots = fragmentView.findViewById(R.id.mUpdating);
        mEmptyTextView = fragmentView.findViewById(R.id.text_emptyView);

        mGeneratingGraphGif = fragmentView.findViewById(R.id.image_generatingReport) ;

        return fragmentView;
    }

    /**
     * Wires the listeners and runs the first load, and the order matters. The fonts are loaded
     * before applyDefaultValuesToUI because that helper applies mRubikMedium.
     * applyDefaultValuesToUI clicks the today button, so one load has already run by the time the
     * chart is hidden and configured below.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context mContext = requireContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        mRubikMedium = ResourcesCompat.getFont(mContext, R.font.rubik_medium);
        mRubikRegular = ResourcesCompat.getFont(mContext, R.font.rubik_regular);

        applyDefaultValuesToUI(mContext);

        selectedAppName = mContext.getResources().getString(R.string.all_apps);
        mEmptyTextView.setTypeface(mRubikRegular);
        // The chart is hidden before being configured. setDefaultPieChartProperties renders it
        // again and makes it visible only when the query returns rows; otherwise the empty layout
        // stays.
        mConnectionsPieChart.setVisibility(View.GONE);
        setDefaultPieChartProperties(getContext(), fragmentPosition);

        // The red tint is applied to the filter icon only on API 26 and later; older devices keep
        // the drawable's own colors.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            mFilterImageView.setColorFilter(new PorterDuffColorFilter(mContext.getResources()
                    .getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN));
        }

        mCountryText.setTypeface(mRubikRegular);
        mPercentageText.setTypeface(mRubikRegular);
        // Tapping the filter icon toggles the slide-in menu of apps.
        mFilterImageView.setOnClickListener(v-> {
            if(mFilterMenuLayout != null && mFilterMenuLayout.getVisibility() != View.VISIBLE){
                showFilterMenu(mContext);
            }else{
                hideFilterMenu(mContext);
            }
        });

        graphFilterAdapter = null;

        // Any touch on the root layout closes the filter menu. Returning false leaves the event
        // unconsumed, so normal touch handling still runs.
        mGeolocationRootLayout.setOnTouchListener((v, event) -> {
            hideFilterMenu(getContext());
            return false;
        });

        mConnectionsPieChart.setOnClickListener(v -> {
            hideFilterMenu(getContext());
        });

        // Functionality for Button : Generate Graph
        mGenerateReport.setOnClickListener(
           v-> {
                            // Starts the country lookup, or reports success at once when nothing
                            // needs it. It then swaps in the generating graphic and disables and
                            // dims the button so it cannot be pressed again while the report is
                            // built.
                            startGeolocationService(mContext);

                            mGeneratingGraphGif.setBackgroundResource(R.drawable.ic_generate_graph);
                            mGenerateReport.setEnabled(false);
                            mGenerateReport.setClickable(false);
                            mGenerateReport.setAlpha(0.5f);
                        }
         );

        mLastUpdatedTextTitle.setTypeface(mRubikRegular);
        mLastUpdatedTextValue.setTypeface(mRubikMedium);
        mReGenerateReportButton.setTypeface(mRubikRegular);
        // startGeolocationService writes this value in "hh:mm a" form. Before the first run, the
        // empty default leaves the value blank.
        String lastUpdated = preferences.getString("geolocation_last_updated_time", "");
        mLastUpdatedTextValue.setText(lastUpdated);
        //Functionality for Button : Regenerate Graph
        mReGenerateReportButton.setOnClickListener(
                v -> {
                    // Unlike the generate button, this one shows the please-wait text and dots
                    // until hideUpdatingLayout runs on a SUCCESS event.
                    startGeolocationService(mContext);
                    showUpdatingGraphLayout();
                }
        );

    }

    /**
     * Starts GeoLocationService for the selected day's table only when
     * getAccessByBlockFlagAndEmptyCountry returns at least one row. When it returns none, the
     * method stamps the current time into preferences and posts the SUCCESS event this fragment
     * subscribes to. That way the UI reload and the last-updated text follow one path either way.
     */
    private void startGeolocationService(Context context){

        String selectedTableToGetData = (showTodaysData? "access" : "access_previous_day");

        // Only the size of the returned list is used here.
        int count = DatabaseHelper.getInstance(context).getAccessByBlockFlagAndEmptyCountry(selectedTableToGetData, true,0).size();
        if(count > 0) {
            //Start the geolocation service for the selected table
            Intent geoLocIntent = new Intent(context, GeoLocationService.class);
            // The service receives the table name under the "table" extra.
            geoLocIntent.putExtra("table",selectedTableToGetData);
            context.startService(geoLocIntent);
        }else{

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Example: a press at 15:07 is stored as "03:07 PM" with the default locale's AM/PM
            // text. No date part is kept, so the value only shows the time of day.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            String currentDateAndTime = sdf.format(new Date());
            preferences.edit().putString("geolocation_last_updated_time", currentDateAndTime).apply();
            // Posted on the default EventBus. The MAIN_ORDERED subscriber below queues it for the
            // main thread rather than handling it inside this call.
            EventBus.getDefault().post(new ServiceToFragmentEvent("SUCCESS"));
        }
    }

    /**
     * Installs the view-type and day listeners and triggers the first load by clicking the today
     * button. Afterwards, the yesterday button is disabled when no previous-day table exists, so
     * that state outlives the click.
     */
    private void applyDefaultValuesToUI(Context mContext){

        Typeface rubikRegular = ResourcesCompat.getFont(mContext, R.font.rubik_regular);
        // Radio position 0 selects the list and 1 the chart. Each case flips showGraphicalView and
        // updates the placeholders through updateViewTypeToggleUI. Any other position keeps the
        // current mode, and every branch ends in a reload.
        mToggleViewTypeRadioGroup.setOnClickedButtonListener((button, position) -> {
            switch (position){
                case 0:
                    showGraphicalView = false;
                    updateViewTypeToggleUI(mContext, true);
                break;

                case 1:
                    showGraphicalView = true;
                    updateViewTypeToggleUI(mContext, false);
                break;

                default:
            }

            reloadUIComponents(mContext);
        });

        /* Delay the initialised action just to make button appear selected and allowedbutton as active */
        new Handler().postDelayed(() -> updateViewTypeToggleUI(mContext, false),100);


        // Both day buttons reset the app filter and drop the cached filter adapter, because the
        // app list depends on which table is read.
        mTodaysDataButton.setOnClickListener(v -> {
            graphFilterAdapter = null;
            selectedPkgName = "";
            selectedAppName = mContext.getResources().getString(R.string.all_apps);
            updateToggleTypeButtonsUI(0);
            reloadUIComponents(mContext);
        });

        mYesterdayDataButton.setOnClickListener(v -> {
            graphFilterAdapter = null;
            selectedPkgName = "";
            selectedAppName = mContext.getResources().getString(R.string.all_apps);
            updateToggleTypeButtonsUI(1);
            // Switching to yesterday starts the country lookup only if some previous-day rows lack
            // a country and the service's static running flag is false. The reload below runs
            // right away and shows whatever countries are already stored.
            int count = DatabaseHelper.getInstance(mContext).getAccessByBlockFlagAndEmptyCountry("access_previous_day", true, 0).size();
            if (count > 0) {
                if (!GeoLocationService.isServiceRunning) {
                    startGeolocationService(mContext);
                }
            }
            reloadUIComponents(mContext);
        });

        mTodaysDataButton.setTypeface(rubikRegular);
        mYesterdayDataButton.setTypeface(rubikRegular);

        // Perform initial loading with todays data btn
        mTodaysDataButton.performClick();

        // Disable Yesterdays data btn the prev day table in not present
        if(!DatabaseHelper.getInstance(mContext).isPreviousDayTableExists()){
            // Disabled, unclickable and dimmed to half opacity. showFilterMenu and hideFilterMenu
            // also change these flags, and hideFilterMenu re-derives them from the same table
            // check.
            mYesterdayDataButton.setClickable(false);
            mYesterdayDataButton.setEnabled(false);
            mYesterdayDataButton.setAlpha(0.5f);
        }

        mAllowedConnectionsTitleView.setTypeface(rubikRegular);
        mBlockedConnectionTitleView.setTypeface(rubikRegular);
        mAllowedConnectionsValueView.setTypeface(mRubikMedium);
        mBlockedConnectionsValueView.setTypeface(mRubikMedium);
        mGeneratingReportView.setTypeface(mRubikMedium);
    }

    /**
     * Configures the chart's look and touch behavior, renders the data for the given position and
     * starts a 1.4-second Y-axis animation. The chart library takes the hole and
     * transparent-circle radii as percentages of the chart radius. The 3-point gap between 58 and
     * 61 therefore draws a thin translucent ring around the hole.
     */
    private void setDefaultPieChartProperties(Context context, int position){

        mConnectionsPieChart.setUsePercentValues(true);
        mConnectionsPieChart.getDescription().setEnabled(false);
        mConnectionsPieChart.setExtraOffsets(5, 5, 5, 5);

        mConnectionsPieChart.setDragDecelerationFrictionCoef(0.55f);

        mConnectionsPieChart.setDrawHoleEnabled(true);
        // Resources.getColor(int, Theme) exists from API 23, so older devices keep the library's
        // default hole color.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mConnectionsPieChart.setHoleColor(context.getResources().getColor(R.color.geo_location_piechart_circle_bg, null));
        }
        mConnectionsPieChart.setTransparentCircleColor(Color.WHITE);
        mConnectionsPieChart.setRotationAngle(0);

        // enable rotation of the chart by touch
        mConnectionsPieChart.setRotationEnabled(true);
        mConnectionsPieChart.setHighlightPerTapEnabled(true);

        renderPieChartForConnections(context, position);

        // Runs after the render call has set the data, so the slices just loaded are the ones
        // animated.
        mConnectionsPieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        mConnectionsPieChart.setHoleRadius(58f);
        mConnectionsPieChart.setTransparentCircleRadius(61f);

        Legend legend = mConnectionsPieChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);
        legend.setDrawInside(false);
        // With the legend off, country names appear only as slice labels.
        legend.setEnabled(false);

    }


    /**
     * Counts rows per country from the position's cursor and turns each count into a percentage of
     * the separately queried total. Countries above 2 percent get their own slice, and the
     * remainder goes into an "Others" slice. It also counts rows with block_flag 1 for the footer.
     * Errors are caught below, and finally closes the cursor on every path, including the early
     * return for no rows.
     */
    private void renderPieChartForConnections(Context context, int position){

        Cursor cursor = null;

        try {
            // While the query runs, the list and generating panels are hidden and the loading dots
            // shown. The end of the try block hides the dots again and shows the chart.
            mListViewLayout.setVisibility(View.GONE);
            mGeneratingReportLayout.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(getContext());
            Map<String, Integer> geoStatsMap = new HashMap<>();

            String country;
            int countryCount;
            float percentage;
            // Declared float so that countryCount*100/totalConnectionCount below divides in
            // floating point: 1 row out of 3 gives 33.333 rather than the integer 33.
            float totalConnectionCount = 0;
            float blockedConnectionsCount = 0;
            int blockFlag;

            String selectedTableToGetData = (showTodaysData? "access" : "access_previous_day");

            // Each position passes its own boolean and integer to both queries. An unmatched
            // position leaves the cursor null, which leads to the empty layout.
            switch (position) {
                case 0:
                    cursor = dbHelper.getAccessGeoByBlockFlag(selectedTableToGetData, selectedPkgName, true, 0);
                    totalConnectionCount = dbHelper.getAccessGeoByBlockFlagCount(selectedTableToGetData, selectedPkgName,true, 0);
                break;

                case 1:
                    cursor = dbHelper.getAccessGeoByBlockFlag(selectedTableToGetData, selectedPkgName,false, 0);
                    totalConnectionCount = dbHelper.getAccessGeoByBlockFlagCount(selectedTableToGetData, selectedPkgName,false, 0);
                break;

                case 2:
                    cursor = dbHelper.getAccessGeoByBlockFlag(selectedTableToGetData, selectedPkgName, false, 1);
                    totalConnectionCount = dbHelper.getAccessGeoByBlockFlagCount(selectedTableToGetData, selectedPkgName,false, 1);
                break;

                default:
            }

            // moveToNext both checks for at least one row and positions on the first, which is why
            // the loop is a do-while that reads before advancing again.
            if(cursor != null && cursor.moveToNext()){

                int countryColumnIndex = cursor.getColumnIndex("country");
                int blockFlagColumnIndex = cursor.getColumnIndex("block_flag");

                do {
                    country = cursor.getString(countryColumnIndex);

                    // A country seen for the first time starts at 1 and each later row adds 1, so
                    // three rows for one country end at 3.
                    if(geoStatsMap.keySet().contains(country)){
                        Integer currentValue  = geoStatsMap.get(country);
                        geoStatsMap.put(country, (currentValue != null)? currentValue + 1 : 0);
                    }else{
                        geoStatsMap.put(country, 1);
                    }

                    // Also extract the number of connections that are blocked
                    blockFlag = cursor.getInt(blockFlagColumnIndex);
                    // The pre-increment inside the ternary adds one for each row whose block_flag
                    // is 1 and keeps the value otherwise.
                    blockedConnectionsCount = ((blockFlag == 1)? ++blockedConnectionsCount: blockedConnectionsCount);

                }while(cursor.moveToNext());

            }else{
                // With no rows, the empty layout chooses between the generate panel and the empty
                // text. The return skips all chart work, while finally still runs.
                showEmptyDataLayout(context);
                return;
            }

            PieDataSet dataSet;
            PieData data;
            mConnectionsPieChart.setUsePercentValues(true);

            ArrayList<PieEntry> countryName = new ArrayList<>();
            Set<String> countryListFromIPFetchList = geoStatsMap.keySet();
            float currentPercentageSum = 0;

            // The pattern "##.##" keeps at most two decimals and drops trailing zeros, so 12.5
            // prints as "12.5" and 42.857 as "42.86".
            DecimalFormat df = new DecimalFormat("##.##");
            for(String e: countryListFromIPFetchList) {
                countryCount = (geoStatsMap.get(e) != null) ? geoStatsMap.get(e) : 0;
                percentage = countryCount*100/ totalConnectionCount;
                String pieChartValues = df.format(percentage);
                // DecimalFormat uses the default locale's decimal separator. In locales that write
                // "42,86", the comma is replaced before parsing, because Float.valueOf throws on
                // that form.
                percentage = Float.valueOf(pieChartValues.replaceAll(",","."));

                // Slices at or below 2 percent and the "Unknown" country get no named slice and
                // end up inside "Others". Example: counts A=5, B=1 and Unknown=2 with a total of 8
                // give A 62.5 and B 12.5, so Others is 100 - 75 = 25.
                if(percentage > 2 && !"Unknown".equalsIgnoreCase(e)){
                    currentPercentageSum += percentage;
                    countryName.add(new PieEntry(
                            percentage,
                            e
                    ));
                }
            }
            // Others is only added when the named slices sum to less than 100. If every country is
            // named and the rounded values reach 100, no Others slice appears.
            if(currentPercentageSum < 100f){
                countryName.add(new PieEntry(100f - currentPercentageSum,"Others"));
            }

            dataSet = new PieDataSet(countryName, "Geolocation");
            dataSet.setSliceSpace(0.5f);
            dataSet.setSelectionShift(10f);

            dataSet.setColors(FirewallConstants.GEO_LOCATION_GRAPH_COLORS);

            // Customizations
            dataSet.setValueTextColor(Color.WHITE);
            dataSet.setValueLinePart1OffsetPercentage(80.f);
            dataSet.setValueLinePart1Length(0.2f);
            dataSet.setValueLinePart2Length(0.4f);
            // Country names are drawn outside the slices on the leader lines configured above, and
            // percentages inside.
            dataSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
            dataSet.setYValuePosition(PieDataSet.ValuePosition.INSIDE_SLICE);
            data = new PieData(dataSet);
            // With setUsePercentValues, the chart shows each entry's share of the entry total.
            // That share equals the value computed here whenever the entries add up to 100.
            data.setValueFormatter(new PercentFormatter());
            data.setValueTextSize(11f);
            data.setValueTextColor(Color.WHITE);
            mConnectionsPieChart.setData(data);
            mConnectionsPieChart.setEntryLabelColor(Color.WHITE);
            // Clears any slice highlighted before the new data was set.
            mConnectionsPieChart.highlightValues(null);

            mConnectionsPieChart.setDrawCenterText(true);
            mConnectionsPieChart.setCenterTextColor(Color.WHITE);
            mConnectionsPieChart.setCenterText(selectedAppName);
            mConnectionsPieChart.setCenterTextSize(15f);
            mConnectionsPieChart.setCenterTextTypeface(mRubikMedium);

            // Forces a redraw with the new data and center text.
            mConnectionsPieChart.invalidate();

            // Update the footer text only for the all-connections view
            if(position == 0 && totalConnectionCount > 0) {
                // Example: 10 connections with 3 blocked give 30 for blocked and 70 for allowed.
                // The total check above keeps this from dividing by zero.
                float blockedConnectionsPercentage = (blockedConnectionsCount * 100) / totalConnectionCount;
                mAllowedConnectionsValueView.setText(" "  + df.format((100 - blockedConnectionsPercentage)) + "%");
                mBlockedConnectionsValueView.setText(" " + df.format(blockedConnectionsPercentage) + "%");
            }

            mLoadingView.setVisibility(View.GONE);
            mConnectionsPieChart.setVisibility(View.VISIBLE);
            // The regenerate row appears only once a chart is drawn; showEmptyDataLayout hides it
            // again.
            mRegenerateGraphLayout.setVisibility(View.VISIBLE);
        }catch (Throwable ex) {
            // Rendering errors are ignored and leave the chart unchanged
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }


    /**
     * Builds the list view off the main thread. Rows for the selected day and app are grouped into
     * per-country lists for the current position, and the matching map becomes the adapter of the
     * expandable list. The query always uses the position-0 flags; positions 1 and 2 narrow the
     * rows in code by block_flag. fragmentPosition and selectedPkgName are read when the
     * background step runs, not when this method is called.
     */
    @SuppressLint("StaticFieldLeak")
    private void showAllowedAndBlockedList(Context mContext){

        mConnectionsPieChart.setVisibility(View.GONE);
        mGeneratingReportLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);

        new AsyncTask<Void, Void, Void>(){

            // Only the map for the current position gets filled; the other two stay empty.
            public Map<String, List<GeoLocationListData>> mAllConnectionsDataMap;
            public Map<String, List<GeoLocationListData>> mAllowedConnectionsDataMap;
            public Map<String, List<GeoLocationListData>> mBlockedConnectionsDataMap;


            // The maps are created on the main thread before doInBackground starts.
            @Override
            public void onPreExecute() {
                mAllConnectionsDataMap = new HashMap<>();
                mAllowedConnectionsDataMap = new HashMap<>();
                mBlockedConnectionsDataMap = new HashMap<>();
                super.onPreExecute();
            }

            @Override
            public Void doInBackground(Void... voids) {

                Cursor cursor = null;

                try {
                    String selectedTableToGetData = (showTodaysData? "access" : "access_previous_day");
                    cursor = DatabaseHelper.getInstance(mContext).getAccessGeoByBlockFlag(selectedTableToGetData,  selectedPkgName,true, 0);

                    if(cursor != null && cursor.moveToNext()){

                        GeoLocationListData geoLocationListData;
                        int countryColumnIndex = cursor.getColumnIndex("country");
                        int blockFlagColumnIndex = cursor.getColumnIndex("block_flag");
                        int packageNameColumnIndex = cursor.getColumnIndex("pkgname");
                        int DAddrColumnIndex = cursor.getColumnIndex("daddr");
                        int allowedColumnIndex = cursor.getColumnIndex("allowed");

                        do {
                            String country = cursor.getString(countryColumnIndex);
                            String packageName = cursor.getString(packageNameColumnIndex);
                            String DAddr = cursor.getString(DAddrColumnIndex);
                            int blockFlag = cursor.getInt(blockFlagColumnIndex);
                            int allowed = cursor.getInt(allowedColumnIndex);
                            long time = cursor.getLong(cursor.getColumnIndex("time"));
                            int uid = cursor.getInt(cursor.getColumnIndex("uid"));

                            List<GeoLocationListData> appStatsList;

                            // Each case appends a new record to the country's list, creating the
                            // list on that country's first row. Every record also carries an IP
                            // address from a separate getIPAddressFromQName lookup, so building
                            // the list costs one extra database call per row.
                            switch (fragmentPosition) {
                                case 0:
                                    if (mAllConnectionsDataMap.containsKey(country)) {
                                        appStatsList = mAllConnectionsDataMap.get(country);
                                        geoLocationListData = new GeoLocationListData();
                                        geoLocationListData.setPackageName(packageName);
                                        geoLocationListData.setDomain(DAddr);

                                        geoLocationListData.setBlockFlag(blockFlag);
                                        geoLocationListData.setAllowed(allowed);
                                        geoLocationListData.setIpAddress(DatabaseHelper
                                                .getInstance(mContext).getIPAddressFromQName(DAddr));
                                        geoLocationListData.setTime(time);
                                        geoLocationListData.setUid(uid);

                                        if (appStatsList != null) {
                                            appStatsList.add(geoLocationListData);
                                            mAllConnectionsDataMap.put(country, appStatsList);
                                        }
                                    } else {
                                        appStatsList = new ArrayList<>();
                                        geoLocationListData = new GeoLocationListData();
                                        geoLocationListData.setPackageName(packageName);
                                        geoLocationListData.setDomain(DAddr);
                                        geoLocationListData.setIpAddress(DatabaseHelper
                                                .getInstance(mContext).getIPAddressFromQName(DAddr));
                                        geoLocationListData.setBlockFlag(blockFlag);
                                        geoLocationListData.setAllowed(allowed);
                                        appStatsList.add(geoLocationListData);

                                        geoLocationListData.setTime(time);
                                        geoLocationListData.setUid(uid);

                                        mAllConnectionsDataMap.put(country, appStatsList);
                                    }
                                    break;

                                case 1:
                                    // Position 1 keeps only rows with block_flag 0.
                                    if (blockFlag == 0) {
                                        if (mAllowedConnectionsDataMap.containsKey(country)) {
                                            appStatsList = mAllowedConnectionsDataMap.get(country);
                                            geoLocationListData = new GeoLocationListData();
                                            geoLocationListData.setPackageName(packageName);
                                            geoLocationListData.setIpAddress(DatabaseHelper
                                                    .getInstance(mContext).getIPAddressFromQName(DAddr));
                                            geoLocationListData.setDomain(DAddr);
                                            geoLocationListData.setBlockFlag(blockFlag);
                                            geoLocationListData.setAllowed(allowed);

                                            geoLocationListData.setTime(time);
                                            geoLocationListData.setUid(uid);

                                            if (appStatsList != null) {
                                                appStatsList.add(geoLocationListData);
                                                mAllowedConnectionsDataMap.put(country, appStatsList);
                                            }
                                        } else {
                                            appStatsList = new ArrayList<>();
                                            geoLocationListData = new GeoLocationListData();
                                            geoLocationListData.setPackageName(packageName);
                                            geoLocationListData.setIpAddress(DatabaseHelper
                                                    .getInstance(mContext).getIPAddressFromQName(DAddr));
                                            geoLocationListData.setDomain(DAddr);

                                            geoLocationListData.setBlockFlag(blockFlag);
                                            geoLocationListData.setAllowed(allowed);
                                            appStatsList.add(geoLocationListData);

                                            geoLocationListData.setTime(time);
                                            geoLocationListData.setUid(uid);

                                            mAllowedConnectionsDataMap.put(country, appStatsList);
                                        }
                                    }
                                    break;

                                case 2:
                                    // Position 2 keeps only rows with block_flag 1.
                                    if (blockFlag == 1) {
                                        if (mBlockedConnectionsDataMap.containsKey(country)) {
                                            appStatsList = mBlockedConnectionsDataMap.get(country);
                                            geoLocationListData = new GeoLocationListData();
                                            geoLocationListData.setPackageName(packageName);
                                            geoLocationListData.setDomain(DAddr);
                                            geoLocationListData.setIpAddress(DatabaseHelper
                                                    .getInstance(mContext).getIPAddressFromQName(DAddr));
                                            geoLocationListData.setBlockFlag(blockFlag);
                                            geoLocationListData.setAllowed(allowed);

                                            geoLocationListData.setTime(time);
                                            geoLocationListData.setUid(uid);

                                            if (appStatsList != null) {
                                                appStatsList.add(geoLocationListData);
                                                mBlockedConnectionsDataMap.put(country, appStatsList);
                                            }
                                        } else {
                                            appStatsList = new ArrayList<>();
                                            geoLocationListData = new GeoLocationListData();
                                            geoLocationListData.setPackageName(packageName);
                                            geoLocationListData.setDomain(DAddr);
                                            geoLocationListData.setIpAddress(DatabaseHelper
                                                    .getInstance(mContext).getIPAddressFromQName(DAddr));
                                            geoLocationListData.setBlockFlag(blockFlag);
                                            geoLocationListData.setAllowed(allowed);
                                            appStatsList.add(geoLocationListData);

                                            geoLocationListData.setTime(time);
                                            geoLocationListData.setUid(uid);

                                            mBlockedConnectionsDataMap.put(country, appStatsList);
                                        }
                                    }
                                    break;

                                default:

                            }
                        } while (cursor.moveToNext());
                    }
                }finally {
                    if(cursor != null){
                        cursor.close();
                    }
                }

                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                // When the current position's map is empty, the panel choice mirrors
                // showEmptyDataLayout. The generate panel stays if the day's records query returns
                // a row; otherwise the empty text shows. Unlike that helper, it leaves the stats
                // row and the regenerate row as they are.
                if((fragmentPosition == 0 && mAllConnectionsDataMap.size() == 0) ||
                        (fragmentPosition == 1 && mAllowedConnectionsDataMap.size() == 0) ||
                        (fragmentPosition == 2 && mBlockedConnectionsDataMap.size() == 0)){

                    mGeneratingReportLayout.setVisibility(View.VISIBLE);
                    mConnectionsPieChart.setVisibility(View.GONE);
                    mListViewLayout.setVisibility(View.GONE);
                    mLoadingView.setVisibility(View.GONE);

                    if(showTodaysData) {
                        Cursor tempCursor = null;
                        try{
                            tempCursor = DatabaseHelper.getInstance(mContext)
                                    .getAccessCompleteRecordsWithReceivedCount();
                            if(tempCursor != null && tempCursor.moveToNext()){
                                mGeneratingReportLayout.setVisibility(View.VISIBLE);
                                mEmptyTextView.setVisibility(View.GONE);
                            }else{
                                mGeneratingReportLayout.setVisibility(View.INVISIBLE);
                                mEmptyTextView.setVisibility(View.VISIBLE);
                            }
                        }finally {
                            if(tempCursor != null){
                                tempCursor.close();
                            }
                        }

                    }else{
                        Cursor tempCursor = null;
                        try{
                            tempCursor = DatabaseHelper.getInstance(mContext).getAccessPDCompleteRecords();
                            if(tempCursor != null && tempCursor.moveToNext()){
                                mGeneratingReportLayout.setVisibility(View.VISIBLE);
                                mEmptyTextView.setVisibility(View.GONE);
                            }else{
                                mGeneratingReportLayout.setVisibility(View.INVISIBLE);
                                mEmptyTextView.setVisibility(View.VISIBLE);
                            }
                        }finally {
                            if(tempCursor != null){
                                tempCursor.close();
                            }
                        }
                    }

                    return;
                }

                // The adapter needs a live activity, so nothing is attached once the fragment has
                // left it.
                if(getActivity() == null || getActivity().isFinishing()|| !isAdded())
                    return;

                GeoLocationListAdapter listViewAdapter;
                // Each adapter also receives showTodaysData as it stands when the task finishes.
                switch (fragmentPosition) {
                    case 0:
                        listViewAdapter = new GeoLocationListAdapter(getActivity(), mAllConnectionsDataMap, showTodaysData);
                        mConnectionsExpandableList.setAdapter(listViewAdapter);
                        break;

                    case 1:
                        listViewAdapter = new GeoLocationListAdapter(getActivity(), mAllowedConnectionsDataMap, showTodaysData);
                        mConnectionsExpandableList.setAdapter(listViewAdapter);
                        break;

                    case 2:
                        listViewAdapter = new GeoLocationListAdapter(getActivity(), mBlockedConnectionsDataMap, showTodaysData);
                        mConnectionsExpandableList.setAdapter(listViewAdapter);
                        break;
                    default:

                }

                mGeneratingReportLayout.setVisibility(View.GONE);
                mListViewLayout.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);

                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Closes the filter menu and undoes what showFilterMenu disabled: the day buttons and
     * whichever of the list or chart is visible take taps again. It does nothing when the menu is
     * missing or already hidden, so the root touch, chart click, filter icon and item click can
     * all call it.
     */
    private void hideFilterMenu(Context context){

        if(mFilterMenuLayout != null && mFilterMenuLayout.getVisibility() == View.VISIBLE) {

            // Check whether previous day table exits if yes enable yesterdays button , disable if not
            if (DatabaseHelper.getInstance(context).isPreviousDayTableExists()) {
                mYesterdayDataButton.setClickable(true);
                mYesterdayDataButton.setEnabled(true);
                mYesterdayDataButton.setAlpha(1f);
            } else {
                mYesterdayDataButton.setClickable(false);
                mYesterdayDataButton.setEnabled(false);
                mYesterdayDataButton.setAlpha(0.5f);
            }

            // The today button's colors are unchanged here; only its enabled and clickable flags
            // are restored.
            mTodaysDataButton.setClickable(true);
            mTodaysDataButton.setEnabled(true);

            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
            mFilterMenuLayout.startAnimation(animation);

            if (mListViewLayout.getVisibility() == View.VISIBLE) {
                mConnectionsExpandableList.setClickable(true);
                mConnectionsExpandableList.setEnabled(true);
            } else if(mConnectionsPieChart.getVisibility() == View.VISIBLE) {
                mConnectionsPieChart.setClickable(true);
                mConnectionsPieChart.setEnabled(true);
                mConnectionsPieChart.setHighlightPerTapEnabled(true);
                mConnectionsPieChart.setFocusable(true);
            }

            mFilterMenuLayout.setVisibility(View.GONE);
       }

    }

    /**
     * Opens the menu only when it is not already visible. Both day buttons and the visible list or
     * chart stop taking input so taps reach the menu. The app list is reloaded from the selected
     * day's table every time the menu opens.
     */
    private void showFilterMenu(Context context){

        if(mFilterMenuLayout != null && mFilterMenuLayout.getVisibility() != View.VISIBLE) {

            mYesterdayDataButton.setEnabled(false);
            mYesterdayDataButton.setClickable(false);

            mTodaysDataButton.setClickable(false);
            mTodaysDataButton.setEnabled(false);

            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
            mFilterMenuLayout.startAnimation(animation);

            mFilterMenuLayout.setVisibility(View.VISIBLE);

            if (mListViewLayout.getVisibility() == View.VISIBLE) {
                mConnectionsExpandableList.setClickable(false);
                mConnectionsExpandableList.setEnabled(false);
            } else if(mConnectionsPieChart.getVisibility() == View.VISIBLE) {
                mConnectionsPieChart.setClickable(false);
                mConnectionsPieChart.setEnabled(false);
                mConnectionsPieChart.setHighlightPerTapEnabled(false);
                mConnectionsPieChart.setFocusable(false);
            }

            getAppsListToFilterByApps(context);
        }
    }

    /**
     * The single entry point for refreshing the content after any change to the day, position, app
     * filter or view type. It hides the empty text and shows the stats row only for position 0. It
     * then either configures and renders the chart or starts the background list build.
     */
    private void reloadUIComponents(Context mContext){

        mEmptyTextView.setVisibility(View.GONE);
        mStatsLinearLayout.setVisibility(fragmentPosition == 0 ? View.VISIBLE : View.GONE);

        if(showGraphicalView) {
            setDefaultPieChartProperties(mContext, fragmentPosition);
            renderPieChartForConnections(mContext, fragmentPosition);
        }else {
            showAllowedAndBlockedList(mContext);
        }
    }

    /**
     * Index 0 selects today and 1 selects yesterday. Each sets showTodaysData and swaps the red
     * and white colors so the chosen button is filled red; other indexes change nothing.
     */
    private void updateToggleTypeButtonsUI(int index){

        switch (index){
            case 0:
                showTodaysData = true;
                mTodaysDataButton.setBackgroundColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                mTodaysDataButton.setTextColor(getResources().getColor(R.color.white, null));

                mYesterdayDataButton.setBackgroundColor(getResources().getColor(R.color.white, null));
                mYesterdayDataButton.setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));

            break;

            case 1:
                showTodaysData = false;
                mYesterdayDataButton.setBackgroundColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                mYesterdayDataButton.setTextColor(getResources().getColor(R.color.white, null));

                mTodaysDataButton.setBackgroundColor(getResources().getColor(R.color.white, null));
                mTodaysDataButton.setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                break;

            default:
        }
    }

    /**
     * Looks up the two radio buttons from the fragment's view each time and does nothing when the
     * view is null. A true argument tints the graphical button red and shows the data-view
     * placeholder; false does the reverse.
     */
    private void updateViewTypeToggleUI(Context mContext, boolean isGraphicalSelected){

        View view = getView();
        if(view != null){
            RadioRealButton textualBtn, graphicalBtn;

            textualBtn = view.findViewById(R.id.radioBtn_textualRep);
            graphicalBtn = view.findViewById(R.id.radioBtn_graphicalRep);

            if(isGraphicalSelected) {
                // setDrawableTint is called only on API 23 and later because the colors come from
                // Resources.getColor(int, Theme).
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    graphicalBtn.setDrawableTint(mContext.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                    textualBtn.setDrawableTint(mContext.getResources().getColor(R.color.white, null));
                }

                placeHolderBackgroundPieChart.setVisibility(View.GONE);
                placeHolderBackgroundDataView.setVisibility(View.VISIBLE);
            }else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    graphicalBtn.setDrawableTint(mContext.getResources().getColor(R.color.white, null));
                    textualBtn.setDrawableTint(mContext.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                }
                placeHolderBackgroundPieChart.setVisibility(View.VISIBLE);
                placeHolderBackgroundDataView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the chart, list, stats row, loading dots and regenerate row, then picks what remains.
     * If the day's records query returns at least one row, the generate panel is shown. Otherwise
     * the panel is made invisible and the empty text shown; INVISIBLE, unlike GONE, keeps the
     * panel's space in the layout.
     */
    private void showEmptyDataLayout(Context mContext){

        mGeneratingReportLayout.setVisibility(View.VISIBLE);
        mRegenerateGraphLayout.setVisibility(View.INVISIBLE);
        mConnectionsPieChart.setVisibility(View.GONE);
        mListViewLayout.setVisibility(View.GONE);
        mStatsLinearLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);

        // Today uses getAccessCompleteRecordsWithReceivedCount and yesterday uses
        // getAccessPDCompleteRecords. Only whether a first row exists matters, and each cursor is
        // closed in finally.
        if(showTodaysData) {
            Cursor tempCursor = null;
            try{
                tempCursor = DatabaseHelper.getInstance(mContext).getAccessCompleteRecordsWithReceivedCount();
                if(tempCursor != null && tempCursor.moveToNext()){
                    mGeneratingReportLayout.setVisibility(View.VISIBLE);
                    mEmptyTextView.setVisibility(View.GONE);
                }else{
                    mGeneratingReportLayout.setVisibility(View.INVISIBLE);
                    mEmptyTextView.setVisibility(View.VISIBLE);
                }
            }finally {
                if(tempCursor != null){
                    tempCursor.close();
                }
            }

        }else{
            Cursor tempCursor = null;
            try{
                tempCursor = DatabaseHelper.getInstance(mContext).getAccessPDCompleteRecords();
                if(tempCursor != null && tempCursor.moveToNext()){
                    mGeneratingReportLayout.setVisibility(View.VISIBLE);
                    mEmptyTextView.setVisibility(View.GONE);
                }else{
                    mGeneratingReportLayout.setVisibility(View.INVISIBLE);
                    mEmptyTextView.setVisibility(View.VISIBLE);
                }
            }finally {
                if(tempCursor != null){
                    tempCursor.close();
                }
            }
        }
    }

    /**
     * MAIN_ORDERED queues the event on the main thread, so the view changes below run there even
     * when the event is posted from another thread. The poster is not blocked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ActivityToFragmentEvent event) {
        // The message text is compared ignoring case, and only this message changes the position.
        if("ShoFragmentWithPosition".equalsIgnoreCase(event.message)){

            fragmentPosition = event.position;

            if(fragmentPosition == 0){
                mStatsLinearLayout.setVisibility(View.VISIBLE);
            }else{
                mStatsLinearLayout.setVisibility(View.GONE);
            }

            reloadUIComponents(getContext());
        }
    }

    /**
     * Loads the filter choices in the background: an all-apps entry first, then each app found in
     * the selected day's table, sorted by name. Apps whose name resolves to "(System)", one
     * hard-coded package and disabled applications are left out. The result reaches the recycler
     * view only when no adapter is cached.
     */
    @SuppressLint("StaticFieldLeak")
    private void getAppsListToFilterByApps(Context mContext){
        new AsyncTask<Void, Void, List<RMAppBasedGraphFilter>>(){


            // Cancels the task once the fragment is detached or has no context. Both the
            // background and post-execute steps check it, so a menu opened just before leaving the
            // screen touches no views.
            private boolean isTaskCancelled(){
                if(!isAdded() || getContext() == null){
                    cancel(true);
                    return true;
                }

                return false;
            }

            @Override
            public List<RMAppBasedGraphFilter> doInBackground(Void... voids) {
                if(isTaskCancelled()){
                    return null;
                }

                List<RMAppBasedGraphFilter> graphFilterArrayList = new ArrayList<>();

                // The all-apps entry uses the same string as package and name. onItemClick
                // recognises it by the name and clears the package filter.
                graphFilterArrayList.add(new RMAppBasedGraphFilter(
                        mContext.getResources().getString(R.string.all_apps),
                        mContext.getResources().getString(R.string.all_apps)
                ));

                List<RMAppBasedGraphFilter> tempList = new ArrayList<>();

                Cursor cursor = null;

                String tableToGetDataFrom = (showTodaysData? "access" : "access_previous_day");

                try {
                    cursor = DatabaseHelper.getInstance(mContext)
                                            .getApplicationListFromAccessRecords(tableToGetDataFrom);
                    if(cursor != null && cursor.moveToNext()){
                        int pkgNameCol = cursor.getColumnIndex("pkgname");
                        do{
                            String pkgName = cursor.getString(pkgNameCol);
                            String appName = RedmorphUtils.getAppName(pkgName, mContext);

                            if(!appName.equalsIgnoreCase("(System)")
                                    && !pkgName.equalsIgnoreCase("com.quavitec.privacy.redmorph.gcf")
                                    && !RedmorphUtils.isDisabledApplication(pkgName,mContext)) {

                                tempList.add(new RMAppBasedGraphFilter(pkgName, appName));
                            }
                        }while (cursor.moveToNext());


                        // Sort the tempList alphabetically by applications name

                        Collections.sort(tempList, new Comparator<RMAppBasedGraphFilter>() {
                            @Override
                            public int compare(RMAppBasedGraphFilter o1, RMAppBasedGraphFilter o2) {
                                // Case-insensitive order puts "alpha" before "Beta"; a plain
                                // compareTo would reverse them because uppercase letters sort
                                // first.
                                return o1.applicationName.compareToIgnoreCase(o2.applicationName);
                            }
                        });

                        // Sorting only the temporary list keeps the all-apps entry at the top.
                        graphFilterArrayList.addAll(tempList);
                    }
                }finally {
                    if(cursor != null){
                        cursor.close();
                    }
                }

                return graphFilterArrayList;
            }

            @Override
            public void onPostExecute(List<RMAppBasedGraphFilter> rmAppBasedGraphFilters) {

                if(isTaskCancelled()){
                    return;
                }

                super.onPostExecute(rmAppBasedGraphFilters);
                // A new layout manager is created and set on every load.
                mGraphFilterRecyclerView.setHasFixedSize(true);
                LinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(mContext);
                mGraphFilterRecyclerView.setLayoutManager(linearLayoutManager);

                // The list from this run is used only when a new adapter is created. A cached
                // adapter is reattached as is, with the list it was built from.
                if(graphFilterAdapter == null) {
                    graphFilterAdapter = new RMAppBasedGraphFilterAdapter(mContext
                            , rmAppBasedGraphFilters
                            , GeoLocationFragment.this);

                    mGraphFilterRecyclerView.setAdapter(graphFilterAdapter);
                }else{
                    mGraphFilterRecyclerView.setAdapter(graphFilterAdapter);
                }

            }
        }.execute();
    }

    /**
     * Layout manager that swallows the IndexOutOfBoundsException RecyclerView can throw while laying out children.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {

        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        /**
         * Catches only IndexOutOfBoundsException, prints its stack trace and ends that layout
         * pass; any other exception still propagates.
         */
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
     * Replaces the last-updated text with the please-wait text and animated dots, and disables and
     * dims the regenerate button. hideUpdatingLayout reverses each of these.
     */
    private void showUpdatingGraphLayout(){
        mPleaseWaitGeneratingText.setVisibility(View.VISIBLE);

        mPleaseWaitLoadingDots.setVisibility(View.VISIBLE);
        mPleaseWaitLoadingDots.startAnimation();

        mLastUpdatedTextTitle.setVisibility(View.GONE);
        mLastUpdatedTextValue.setVisibility(View.GONE);
        mReGenerateReportButton.setEnabled(false);
        mReGenerateReportButton.setClickable(false);
        mReGenerateReportButton.setAlpha(0.5f);
    }

    /**
     * Reverses showUpdatingGraphLayout and rereads geolocation_last_updated_time from preferences,
     * so the latest stored time is shown.
     */
    private void hideUpdatingLayout(Context context){
        mPleaseWaitGeneratingText.setVisibility(View.GONE);
        mPleaseWaitLoadingDots.setVisibility(View.GONE);
        mReGenerateReportButton.setEnabled(true);
        mReGenerateReportButton.setClickable(true);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String lastUpdated = preferences.getString("geolocation_last_updated_time", "");
        mLastUpdatedTextValue.setText(lastUpdated);
        mLastUpdatedTextTitle.setVisibility(View.VISIBLE);
        mLastUpdatedTextValue.setVisibility(View.VISIBLE);
        mReGenerateReportButton.setAlpha(1f);
    }


    // Used to listen for Event from service while the geolocation requests are being fetched
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ServiceToFragmentEvent event) {
        // Both steps need a context, so the event is ignored when the fragment has none. The
        // reload runs before the updating layout is hidden.
        if("SUCCESS".equalsIgnoreCase(event.message)){
            if (getContext() != null) {
                reloadUIComponents(getContext());
                hideUpdatingLayout(getContext());
            }
        }
    }

    @Override
    public void onItemClick(int index) {
    }

    /**
     * Applies a choice from the filter menu. The all-apps entry, matched by name ignoring case,
     * clears selectedPkgName, and any other entry stores its package and name. The menu then
     * closes and the content reloads for the new filter.
     */
    @Override
    public void onItemClick(RMAppBasedGraphFilter selectedApplication) {

        Context mContext = getContext();
        if(mContext != null){

            if(mContext.getResources().getString(R.string.all_apps)
                    .equalsIgnoreCase(selectedApplication.applicationName)){

                selectedPkgName = "";
                selectedAppName = mContext.getResources().getString(R.string.all_apps);

            }else{
                selectedPkgName = selectedApplication.packageName;
                selectedAppName = selectedApplication.applicationName;
            }

            hideFilterMenu(mContext);
            reloadUIComponents(mContext);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }



}
