/*
 * Shows an app's recorded network connections as an expandable list, with one group per tracker
 * category plus a group for allowed connections. Each time the screen becomes visible, onStart
 * starts a background task. That task reads rows from DatabaseHelper, splits them into blocked and
 * allowed, and matches each blocked address against the tracker library's domain lists. The sorted
 * result then goes to SelectedAppConnectionsAdapter on the UI thread. EventBus is registered in
 * onResume and unregistered in onStop, and an "AdapterUpdatedEvent" arriving in between starts the
 * same reload. The group-expand listener keeps at most one group open and remembers it in
 * lastPosition, so a reload reopens that group.
 */
package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.SelectedAppConnectionsAdapter;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.AppConnectionsModel;
import com.quavitec.privacy.models.containers.DomainCategory;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppConnectionsActivity extends AppCompatActivity {

    /**
     * Selects the query in fetchAppConnections: -2 and -1 each read a whole-table record set, and
     * any other value reads records for that uid only. It is replaced from the intent extras,
     * where a missing key yields 0 because Bundle.getInt defaults to 0.
     */
    public int mSelectedAppUID = -1;
    public ExpandableListView mAppConnectionsListView;
    /**
     * Maps group title to its connections and is rebuilt from empty on every load. TreeMap keeps
     * titles in ascending string order, so the adapter's group positions follow that order.
     */
    public TreeMap<String, List<AppConnectionsModel>> categorisedAppConnections;
    public RelativeLayout mEmptyScreenRelativeLayout;
    public String packageName;
    public LoadingDots mLoadingDots;
    /**
     * Index of the group that is currently expanded, written by the expand listener and reopened
     * after each load. For example, expanding group 2 while group 0 is open collapses 0 and sets
     * this to 2, and the next reload expands group 2 again.
     */
    public int lastPosition = 0;

    /**
     * Loads and groups the connections off the UI thread, then installs a new adapter. Calls may
     * overlap, and each call first replaces categorisedAppConnections with an empty map.
     */
    @SuppressLint("StaticFieldLeak")
    private void fetchAppConnections(final Context mContext, final int expandedGroup) {

        new AsyncTask<Void, Void, Void>() {

            // Column positions are looked up once from the first row and reused for every later
            // row.
            public int colAllowed;
            public int colTime;
            public int colUid;
            public int colDaddr;
            public int colBlockCount;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before doInBackground, so the loading dots show for the
                // whole query.
                mLoadingDots.setVisibility(View.VISIBLE);
                mLoadingDots.startAnimation();
            }

            @Override
            public Void doInBackground(Void... voids) {

                categorisedAppConnections = new TreeMap<>();
                Cursor cursor = null;

                try {

                    // -2 and -1 are sentinel values that choose an all-records query, and -1 is
                    // also the field's default.
                    if (mSelectedAppUID == -2) {
                        cursor = DatabaseHelper.getInstance(mContext).getAccessPDCompleteRecords();
                    } else if (mSelectedAppUID == -1) {
                        cursor = DatabaseHelper.getInstance(mContext).getAccessCompleteRecordsWithReceivedCount();
                    } else {
                        cursor = DatabaseHelper.getInstance(mContext).getAccessRecordsForUID(mSelectedAppUID);
                    }
                    // Keys are assigned as the current size (0, 1, 2 …), so each SparseArray acts
                    // as an indexed list and the loops below can read get(i) for i below size().
                    SparseArray<AppConnectionsModel> mBlockedApps = new SparseArray<>();
                    SparseArray<AppConnectionsModel> mAllowedApps = new SparseArray<>();

                    // On a fresh cursor, moveToNext lands on the first row, so a false result
                    // means the query returned nothing.
                    if (cursor != null && cursor.moveToNext()) {

                        colDaddr = cursor.getColumnIndex("daddr");
                        colTime = cursor.getColumnIndex("time");
                        colAllowed = cursor.getColumnIndex("allowed");
                        colUid = cursor.getColumnIndex("uid");
                        colBlockCount = cursor.getColumnIndex("block_count");

                        do {

                            AppConnectionsModel mAppConnectionsModel = new AppConnectionsModel();
                            mAppConnectionsModel.daddr = cursor.getString(colDaddr);
                            mAppConnectionsModel.time = cursor.getLong(colTime);
                            mAppConnectionsModel.allowed = cursor.getInt(colAllowed);
                            mAppConnectionsModel.uid = cursor.getString(colUid);
                            int blockCount = cursor.getInt(colBlockCount);
                            // Only a positive block_count counts as blocked, so rows with 0 go to
                            // the allowed set.
                            if (blockCount > 0) {
                                mBlockedApps.put(mBlockedApps.size(), mAppConnectionsModel);
                            } else {
                                mAllowedApps.put(mAllowedApps.size(), mAppConnectionsModel);
                            }

                        } while (cursor.moveToNext());
                    } else {
                        // This runs on the background thread, so the helper posts its view changes
                        // to the UI thread. The map stays empty and onPostExecute leaves this
                        // empty screen in place.
                        showEmptyMessageIfNoData();
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                    // Without a tracker library or its category array, no groups are built at all,
                    // allowed ones included. onPostExecute then keeps whatever list was shown
                    // before.
                    TrackerLibrary trackerLibrary = ((UltimatePrivacyApplication) mContext.getApplicationContext()).getTrackerLibrary();
                    if (trackerLibrary != null && trackerLibrary.category != null) {

                        List<DomainCategory> categoryList = Arrays.asList(trackerLibrary.category);
                        final int categoryCount = categoryList.size();

                        final int blockedAppsCount = mBlockedApps.size();

                        // Each blocked connection goes to the first category, in library order,
                        // that has a domain contained in its address. catgName holds the name of
                        // the last category scanned and is used only when a match was found.
                        for (int i = 0; i < blockedAppsCount; i++) {

                            boolean matchFound = false;
                            final AppConnectionsModel mAppConnectionsModel = mBlockedApps.get(i);
                            final String destAddr = mAppConnectionsModel.daddr;
                            String catgName = "";
                            for (int j = 0; j < categoryCount; j++) {

                                DomainCategory domainCategory = categoryList.get(j);
                                catgName = domainCategory.categoryName;
                                List domainList = Arrays.asList(domainCategory.categoryDomainList);
                                int domainCount = domainList.size();
                                for (int k = 0; k < domainCount; k++) {
                                    String domain = (String) domainList.get(k);
                                    // The match is a case-sensitive substring test, so a domain
                                    // "example.net" matches an address "ads.example.net".
                                    if (destAddr.contains(domain)) {
                                        matchFound = true;
                                        break;
                                    }
                                }
                                if (matchFound) {
                                    break;
                                }
                            }
                            if (matchFound) {
                                // A matched category whose name is null or empty drops the
                                // connection; it is not placed in the uncategorized group.
                                if (catgName != null && catgName.length() > 0) {
                                    if (categorisedAppConnections.get(catgName) == null) {
                                        List<AppConnectionsModel> categorisedAppList = new ArrayList<>();
                                        categorisedAppList.add(mBlockedApps.get(i));
                                        categorisedAppConnections.put(catgName, categorisedAppList);
                                    } else {
                                        List<AppConnectionsModel> existingList = categorisedAppConnections.get(catgName);
                                        int consolidatedList = existingList.size();
                                        boolean entryFound = false;
                                        // Duplicates are merged by case-insensitive address: the
                                        // existing entry gains 1 in urlCount and the new row's
                                        // attemptsBlocked, and moves to the end. For example, the
                                        // list [a, b] plus another a becomes [b, a] with
                                        // a.urlCount raised by 1.
                                        for (int j = 0; j < consolidatedList; j++) {
                                            if (destAddr.equalsIgnoreCase(existingList.get(j).daddr)) {
                                                entryFound = true;
                                                AppConnectionsModel entry = existingList.get(j);
                                                entry.urlCount += 1;
                                                entry.attemptsBlocked += mAppConnectionsModel.attemptsBlocked;
                                                existingList.remove(j);
                                                existingList.add(entry);
                                                break;
                                            }
                                        }
                                        if (!entryFound) {
                                            existingList.add(mBlockedApps.get(i));
                                        }
                                        categorisedAppConnections.put(catgName, existingList);
                                    }
                                }
                            } else {
                                // Blocked addresses that match no library domain are collected
                                // here, with the same merging rule as the category groups.
                                String category = "Uncategorized Trackers";
                                if (categorisedAppConnections.get(category) == null) {
                                    List<AppConnectionsModel> categorisedAppList = new ArrayList<>();
                                    categorisedAppList.add(mBlockedApps.get(i));
                                    categorisedAppConnections.put(category, categorisedAppList);
                                } else {
                                    List<AppConnectionsModel> existingList = categorisedAppConnections.get(category);
                                    int consolidatedList = existingList.size();
                                    boolean entryFound = false;
                                    for (int k = 0; k < consolidatedList; k++) {
                                        if (destAddr.equalsIgnoreCase(existingList.get(k).daddr)) {
                                            entryFound = true;
                                            AppConnectionsModel entry = existingList.get(k);
                                            entry.urlCount += 1;
                                            entry.attemptsBlocked += mAppConnectionsModel.attemptsBlocked;
                                            existingList.remove(k);
                                            existingList.add(entry);
                                            break;
                                        }
                                    }
                                    if (!entryFound) {
                                        existingList.add(mBlockedApps.get(i));
                                    }
                                    categorisedAppConnections.put(category, existingList);
                                }
                            }
                        }

                        // Allowed rows are not merged by address; each is appended to "Connections
                        // Allowed" in cursor order.
                        final int mAllowedAppCount = mAllowedApps.size();
                        if (mAllowedAppCount > 0) {
                            for (int allowedCount = 0; allowedCount < mAllowedAppCount; allowedCount++) {
                                if (categorisedAppConnections.get("Connections Allowed") == null) {
                                    List<AppConnectionsModel> connectionList = new ArrayList<>();
                                    connectionList.add(mAllowedApps.get(allowedCount));
                                    categorisedAppConnections.put("Connections Allowed", connectionList);
                                } else {
                                    List<AppConnectionsModel> existingList = categorisedAppConnections.get("Connections Allowed");
                                    existingList.add(mAllowedApps.get(allowedCount));
                                    categorisedAppConnections.put("Connections Allowed", existingList);
                                }
                            }
                        }
                    }

                } finally {
                    // The finally block closes the cursor even when a query or read throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // An empty map leaves the current adapter and visibility unchanged. Every
                // successful load builds a new adapter, which drops any previous expansion state.
                if (categorisedAppConnections != null && categorisedAppConnections.size() > 0) {
                    SelectedAppConnectionsAdapter selectedAppConnectionsAdapter = new SelectedAppConnectionsAdapter(mContext,
                            categorisedAppConnections);
                    mAppConnectionsListView.setAdapter(selectedAppConnectionsAdapter);
                    mAppConnectionsListView.setVisibility(View.VISIBLE);
                    mEmptyScreenRelativeLayout.setVisibility(View.GONE);
                    // Expanding here triggers the group-expand listener, which keeps lastPosition
                    // as this same index.
                    mAppConnectionsListView.expandGroup(lastPosition);
                }
                // The dots stop whether or not any groups were produced.
                mLoadingDots.stopAnimation();
                mLoadingDots.setVisibility(View.INVISIBLE);
            }

        }.execute();
    }

    /**
     * Switches to the empty-screen layout. The switch is posted to the UI thread, so it is safe to
     * call from doInBackground.
     */
    private void showEmptyMessageIfNoData() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAppConnectionsListView.setVisibility(View.GONE);
                mEmptyScreenRelativeLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView, so the inflated layout is
        // drawn with it.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_app_connections);

        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
        mLoadingDots = findViewById(R.id.loadingDots);
        mAppConnectionsListView = findViewById(R.id.listView_appConnections);
        TextView emptyScreenTitleTV = findViewById(R.id.text_emptyScreenTitle);
        TextView emptyScreenDescTV = findViewById(R.id.text_emptyScreenDesc);
        mEmptyScreenRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_emptyScreen);

        ImageView backButtonIV = findViewById(R.id.backButton);
        TextView headerTextTV = findViewById(R.id.headerTextTV);
        ImageView settingsImageView = findViewById(R.id.image_appSettings);

        final Resources resource = getResources();
        headerTextTV.setText(resource.getString(R.string.security_connection_text));

        headerTextTV.setText(resource.getString(R.string.security_connection_text));
        Typeface mediumFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface regularFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        Typeface lightFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);
        headerTextTV.setTypeface(mediumFont);
        emptyScreenTitleTV.setTypeface(regularFont);
        emptyScreenDescTV.setTypeface(lightFont);

        // Without extras the defaults stay in place: uid -1, the all-records query with received
        // counts, and a null packageName.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mSelectedAppUID = extras.getInt("selectedAppUID");
            packageName = extras.getString("packageName");
        }

        backButtonIV.setOnClickListener(v -> onBackPressed());

        // Opens the system app-details settings page for packageName. FLAG_ACTIVITY_NEW_TASK
        // starts it in its own task.
        settingsImageView.setOnClickListener(view -> {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + packageName);
            i.setData(uri);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        });
        // Gives accordion behaviour: opening one group collapses the one recorded in lastPosition,
        // then records the new one.
        mAppConnectionsListView.setOnGroupExpandListener(groupPosition -> {
            if (lastPosition != -1
                    && groupPosition != lastPosition) {
                mAppConnectionsListView.collapseGroup(lastPosition);
            }
            lastPosition = groupPosition;
        });
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so the reload is started from the UI thread
     * even when the event is posted elsewhere.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToFragmentEvent event) {
        // Only the "AdapterUpdatedEvent" message triggers a reload. The expanded group stays
        // whatever lastPosition holds.
        if (event != null && "AdapterUpdatedEvent".equals(event.message)) {
            fetchAppConnections(this, event.expandedGroup);
        }
    }

    @Override
    public void onResume() {
        // onResume can run several times before onStop, so the isRegistered check avoids
        // registering this subscriber twice.
        super.onResume();
        EventBus mBus = EventBus.getDefault();
        if (!mBus.isRegistered(this)) {
            mBus.register(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading in onStart refreshes the data each time the activity returns to view, using
        // the application context for the database and the tracker library.
        fetchAppConnections(getApplicationContext(), 0);
    }

    @Override
    public void onStop() {
        // Unregistering here stops events from starting loads while the activity is hidden. It
        // pairs with the registration in onResume.
        super.onStop();
        EventBus mBus = EventBus.getDefault();
        if (mBus.isRegistered(this)) {
            mBus.unregister(this);
        }
    }
}
