/*
 * Shows the blocked connections of one app, or of all apps for today or for earlier stats, grouped
 * by tracker category. For a single app it also lets the user change the app's protection level
 * and internet blocking. The Intent extra selectedAppUID picks the scope: -1 (the default) and -2
 * read records for every app, and any other value reads only that UID's records and also loads its
 * blocking Rule. Each onStart runs GetCategorizedTrackersList, which reads the connection rows off
 * the UI thread, sorts the blocked domains into a TreeMap by the categories of the application's
 * TrackerLibrary, and hands the map to CategorizedSummaryAdapter. For a single app, fetchRules
 * finds the matching Rule once and wires the settings controls through applyAppSettingsUI. Every
 * later change writes SharedPreferences and DatabaseHelper, calls Rule.updateRule and reloads the
 * rules through fetchUpdatedRules to repaint the shield, internet and risk icons.
 */
package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.eyalbira.loadingdots.LoadingDots;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.CategorizedSummaryAdapter;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.AppConnectionsModel;
import com.quavitec.privacy.models.containers.DomainCategory;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.Utils;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * Keeps every view reference in a public field filled in onCreate; the background task and the
 * listeners read these fields directly, so they are only usable after setContentView.
 */
public class CategorizedSummaryActivity extends AppCompatActivity
{

  /**
   * Shown by showEmptyMessageIfNoData when the chosen query returns no rows, hidden when it
   * returns at least one.
   */
  public RelativeLayout mEmptyScreenRelativeLayout;
  /**
   * Made visible only for a single-app scope, and hidden again by fetchRules when no Rule matches
   * the UID.
   */
  public RelativeLayout mAppSettingsRelativeLayout;
  /**
   * Holds the level radio group; this panel and mProtectionLevelRelativeLayout are swapped with
   * fades on a shield tap and after each level pick.
   */
  public RelativeLayout mProtectionLevelRadioGroupRelativeLayout;
  public RelativeLayout mProtectionLevelRelativeLayout;

  /**
   * Its three buttons are positions 0, 1 and 2 for NO, STANDARD and ADVANCED, the numbering shared
   * by changeProtectionLevel and applyProtectionLevelRadioGroupColors.
   */
  public RadioRealButtonGroup mProtectionLevelRadioGroup;

  // Stats Section Title
  public TextView mBlockedTextTitle;
  public TextView mTrackersTextTitle;
  public TextView mAttacksTextTitle;


  public TextView mProtectionLevelTitleView;

  public ExpandableListView mCategoriesELV;
  public LoadingDots mLoadingDots;
  public ImageView mProtectionLevelImageView;
  public ImageView mGlobalBlockInternetImage;
  public ImageView mPermissionAndRiskLevelImage;

  public View mProtectionLevelDividerView;

  public CoordinatorLayout mCoordinatorLayout;

  /**
   * Every Rule from the last Rule.getRules call; the whole list is passed back to Rule.updateRule
   * on each change.
   */
  public List<Rule> mRulesList;
  /**
   * The Rule whose UID equals mSelectedAppUID; null until fetchRules finds it, and never set in
   * the two all-app scopes.
   */
  public Rule mSelectedAppRule;

  /**
   * -1 (default) means today's stats for all apps, -2 means earlier stats, and any other value is
   * the app's UID.
   */
  public int mSelectedAppUID = -1;

  /**
   * Category name mapped to its blocked domains, sorted by name; each GetCategorizedTrackersList
   * run replaces it and its onPostExecute reads it.
   */
  public TreeMap<String, List<AppConnectionsModel>> categorisedConnections;

  @Override public void onCreate(Bundle savedInstanceState)
  {
    // Runs PreferenceUtils.applyAppTheme before super.onCreate and setContentView, so whatever it
    // sets on the activity is in place before the layout is inflated.
    PreferenceUtils.applyAppTheme(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_categorized_summary);
    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // Turn on strict mode only for debugging
    if (StringUtils.equalsIgnoreCase("release", "developer")) {
      StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
      StrictMode.setVmPolicy(
        new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog()
          .build());
    }

    mBlockedTextTitle = findViewById(R.id.text_blockedTitle);
    mTrackersTextTitle = findViewById(R.id.text_trackersTitle);
    mAttacksTextTitle = findViewById(R.id.text_attacksTitle);

    mCategoriesELV = findViewById(R.id.expandableLV_categories);

    mLoadingDots = findViewById(R.id.loadingDots);

    mAppSettingsRelativeLayout = findViewById(R.id.relativeLayout_appSettings);
    mProtectionLevelRadioGroupRelativeLayout = findViewById(R.id.relativeLayout_segmentedButton);
    mProtectionLevelRadioGroup = findViewById(R.id.radioGroup_protectionLevel);
    mProtectionLevelRelativeLayout = findViewById(R.id.relativeLayout_protectionLevel);
    mEmptyScreenRelativeLayout = findViewById(R.id.relativeLayout_emptyScreen);
    mProtectionLevelTitleView = findViewById(R.id.text_globalProtection);
    mProtectionLevelImageView = findViewById(R.id.image_globalProtection);
    mGlobalBlockInternetImage = findViewById(R.id.image_globalBlockInternet);
    mPermissionAndRiskLevelImage = findViewById(R.id.image_riskLevel);
    mProtectionLevelDividerView = findViewById(R.id.view_protectionLevelDivider);

    mCoordinatorLayout = findViewById(R.id.coordinatorLayout_CategorisedScreen);

    // With no extras the UID stays -1; if extras exist but lack the key, getInt returns 0, and 0
    // is then treated as an app UID.
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      mSelectedAppUID = bundle.getInt("selectedAppUID");
    }

    Toolbar mToolbar = findViewById(R.id.toolbar);
    setSupportActionBar(mToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // -2 and -1 are scope markers, not UIDs. Any other value shows the app settings panel and
    // takes the first of the names returned for that UID as the title.
    if (mSelectedAppUID == -2) {
      setTitle(getResources().getString(R.string.rm_previous_stats));
    } else if (mSelectedAppUID == -1) {
      setTitle(getResources().getString(R.string.rm_today_stats));
    } else {
      mAppSettingsRelativeLayout.setVisibility(View.VISIBLE);
      setTitle(Util.getApplicationNames(mSelectedAppUID, getApplicationContext()).get(0));
    }

    // Rules are only needed for a single app; fetchRules loads them asynchronously, so
    // mSelectedAppRule is still null when onCreate returns.
    if (mSelectedAppUID != -2 && mSelectedAppUID != -1 )
      fetchRules(getApplicationContext());
  }

  @Override public void onStart()
  {
    super.onStart();
    Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
    this.mBlockedTextTitle.setTypeface(typeface);
    this.mTrackersTextTitle.setTypeface(typeface);
    this.mAttacksTextTitle.setTypeface(typeface);

    // A fresh task starts on every onStart, so coming back to the screen rebuilds the map and
    // replaces the adapter; the dots stay until that task's onPostExecute hides them.
    mLoadingDots.setVisibility(View.VISIBLE);
    mLoadingDots.startAnimation();
    new GetCategorizedTrackersList(getApplicationContext()).execute();
  }

  @Override public boolean onSupportNavigateUp()
  {
    // Up just finishes this activity, returning to whatever screen started it.
    finish();
    return super.onSupportNavigateUp();
  }

  /**
   * Async task class which runs on background thread
   */
  @SuppressLint("StaticFieldLeak")
  public class GetCategorizedTrackersList extends AsyncTask<Void, Void, Void> {
    /**
     * Holds the column index of block_count, not a count; it is set once the first row has been
     * found.
     */
    public int colBlockCount;
    /**
     * Totals from the second pass over the cursor: how many rows had a positive block_count, and
     * the sum of those counts.
     */
    public int blockedDomainCount = 0;
    public int blockedAttemptsCount = 0;
    public Context mContext;


    public GetCategorizedTrackersList(Context context)
    {
      this.mContext = context;
    }


    @Override public void onPreExecute() { super.onPreExecute(); }

    /**
     * Works in two phases. First it copies every cursor row into a SparseArray and closes the
     * cursor, then it groups the rows that have blocked attempts by category. It returns null on
     * every path; the result travels through categorisedConnections.
     */
    @Override public Void doInBackground(Void... voids)
    {
      /*
      Sorted Treemap comprising of categories as keys and the AppConnectionModel ArrayList containing all the
      domains that belong to the particular category as values
       */
      categorisedConnections = new TreeMap<String, List<AppConnectionsModel>>();
      // get the Tracker Library from Application class
      TrackerLibrary trackerLibrary = ((UltimatePrivacyApplication) this.mContext.getApplicationContext()).getTrackerLibrary();
      // get the cursor from the database containing the connections data
      Cursor cursor = null;

      // Declared outside the try so the grouping after the finally block can still read the copied
      // rows.
      SparseArray<AppConnectionsModel> mConnectionsListSparseArray;
      try {
        // Both negative markers read records for every app; any other value restricts the rows to
        // the selected UID.
        if (mSelectedAppUID == -2)
          cursor = DatabaseHelper.getInstance(mContext).getAccessPDCompleteRecords();
        else if (mSelectedAppUID == -1)
          cursor = DatabaseHelper.getInstance(mContext).getAccessCompleteRecordsWithReceivedCount();
        else
          cursor = DatabaseHelper.getInstance(mContext).getAccessRecordsForUID(mSelectedAppUID);

        // The connections keyed by their position in the cursor
        mConnectionsListSparseArray = new SparseArray<>();
        // moveToNext both tests for an empty result and puts the cursor on the first row, which
        // the do-while below reads before advancing. A null or empty cursor shows the empty screen
        // instead.
        if (cursor != null && cursor.moveToNext()) {
          showEmptyMessageIfNoData(false);
          // Column indexes are looked up once by name, so every one of the three queries must
          // return daddr, time, allowed, uid and block_count.
          int daddrIndex = cursor.getColumnIndex("daddr");
          int timeIndex = cursor.getColumnIndex("time");
          int allowedIndex = cursor.getColumnIndex("allowed");
          int uidIndex = cursor.getColumnIndex("uid");
          colBlockCount = cursor.getColumnIndex("block_count");

          do {
            AppConnectionsModel appConnectionsModel = new AppConnectionsModel();
            appConnectionsModel.daddr = cursor.getString(daddrIndex);
            appConnectionsModel.time = cursor.getLong(timeIndex);
            appConnectionsModel.allowed = cursor.getInt(allowedIndex);
            appConnectionsModel.uid = cursor.getString(uidIndex);
            // A zero or negative block_count becomes 0 attempts, and the grouping loop later skips
            // such rows.
            if (cursor.getInt(colBlockCount) > 0)
              appConnectionsModel.attemptsBlocked = cursor.getInt(colBlockCount);
            else
              appConnectionsModel.attemptsBlocked = 0;
            // Keys are cursor positions, which start at 0 and rise by one per row, so the grouping
            // loop can fetch row i with get(i) for every i below size().
            mConnectionsListSparseArray.put(cursor.getPosition(), appConnectionsModel);
          } while (cursor.moveToNext());

          // Rewinds to before the first row, so the while loop below visits every row, the first
          // one included.
          cursor.moveToPosition(-1);
          while (cursor.moveToNext()) {
            // Example: rows with block_count 3, 0 and 2 give blockedAttemptsCount 5 and
            // blockedDomainCount 2.
            if (cursor.getInt(colBlockCount) > 0) {
              blockedAttemptsCount += cursor.getInt(colBlockCount);
              blockedDomainCount++;
            }
          }
        } else {
          showEmptyMessageIfNoData(true);
        }

      } finally {
        // The cursor is closed even when reading a row throws; the exception still leaves
        // doInBackground.
        if (cursor != null)
          cursor.close();
      }

      // Without a tracker library or its category array no grouping is done, and onPostExecute
      // receives an empty map.
      if (trackerLibrary != null && trackerLibrary.category != null) {

        // Arrays.asList wraps the category array for indexed access without copying it.
        List<DomainCategory> domainCategoryList = Arrays.asList(trackerLibrary.category);
        int domainCategoryListSize = domainCategoryList.size();
        int connectionListSize = mConnectionsListSparseArray.size();


        /*
        If the map already contains the category, the tracker is merged into its list, else a new list is inserted.
        Trackers that match no category go under "Uncategorized Trackers".
         */

        AppConnectionsModel trackerDomain;
        /*
        Iterating over each of the trackers
         */
        for (int i = 0; i < connectionListSize; i++) {
          // Rows without blocked attempts are skipped, so the map only ever lists blocked domains.
          trackerDomain = mConnectionsListSparseArray.get(i);
          // Saves the tracker(domain) from the sparse array to the object trackerDomain
          if ( trackerDomain.attemptsBlocked == 0 ) continue;

          String currentTrackerDomain = trackerDomain.daddr; // extracting the tracker domain name
          // The first category in library order whose domain list has an entry contained in daddr
          // wins, and the search stops there.
          boolean trackerIsCategorized = false;
          String category = "";

          //Search for the trackerDomain in the tracker library


          for (int j = 0; j < domainCategoryListSize; j++) {
            // A null category entry or a null domain array makes doInBackground return at once;
            // rows not yet reached stay out of the map, while those already grouped are still
            // shown.
            DomainCategory domainCategory = domainCategoryList.get(j);
            if (domainCategory == null)
              return null;
            String[] categoryDomainsArray = domainCategory.categoryDomainList;
            if (categoryDomainsArray == null)
              return null;
            String categoryName = domainCategory.categoryName;
            List<String> categoryDomainList = Arrays.asList(categoryDomainsArray);
            int categoryDomainListSize = categoryDomainList.size();
            for (int k = 0; k < categoryDomainListSize; k++) {
              // Matching is a case-sensitive substring test, so a daddr of ads.example.net matches
              // a library entry example.net.
              if (currentTrackerDomain.contains(categoryDomainList.get(k))) {
                trackerIsCategorized = true;
                category = categoryName; // getting the category that inherently matches with the domain in hand
                break;
              }
            }
            if (trackerIsCategorized)
              break;
          }
          if (trackerIsCategorized) {
            // if the category is not null
            if (category != null && category.length() > 0) {
              // get the corresponding object from the connectionList from the category specified
              if (categorisedConnections.get(category) != null) {
                /*
                Assign the converted list to a local category specific variable connectionModelList
                 */
                List<AppConnectionsModel> connectionModelList = categorisedConnections.get(category);

                if (connectionModelList != null) {
                  // traverse the entire list
                  int k = 0;
                  int connectionModelListSize = connectionModelList.size();
                  boolean containsCurrentTracker = false;
                  // loop till each and every connectionModelList entity is compared

                  while ( k < connectionModelListSize) {

                    // trackerDomain => From the sparse array chosen value and
                    // connectionModelList.get(k).daddr => domain present inside the connectionList for a particular category
                    // tracker already present in the List<AppConnectionModel> connectionModelList which was extracted from the treeMap
                    if (currentTrackerDomain.equalsIgnoreCase(connectionModelList.get(k).daddr)) {
                      // A repeat of the same domain, ignoring case, is merged: urlCount rises by
                      // one and the blocked attempts are added, so an entry at 3 meeting a row
                      // with 2 ends at 5.
                      AppConnectionsModel existingDomain = connectionModelList.get(k);
                      // increase the count of that particular domain name
                      existingDomain.urlCount++;
                      // increase the attemptsBlocked count of the tracker already present in the list
                      existingDomain.attemptsBlocked+=trackerDomain.attemptsBlocked;
                      // remove that particular object from the list
                      connectionModelList.remove(k);
                      containsCurrentTracker = true;
                      // and add it in to the list again at the end.
                      connectionModelList.add(existingDomain);
                      // The scan stops right after the list was changed, so the shifted indexes
                      // are never read.
                      break;
                    }
                    k++;
                  }
                  // add the tracker if it was not already in the list

                  if (!containsCurrentTracker)
                    connectionModelList.add(mConnectionsListSparseArray.get(i));
                  // replace the category with the updated one(already present)
                  categorisedConnections.put(category, connectionModelList);
                }

              } else {
                // if the particular category is not present in the map, add the tracker that belongs to that particular category
                List<AppConnectionsModel> connectionModelList = new ArrayList<AppConnectionsModel>();
                // The first domain seen for a category starts that category's list.
                connectionModelList.add(mConnectionsListSparseArray.get(i));
                categorisedConnections.put(category, connectionModelList);
              }
            }
          } else {
            /*
              The code below is extracting out the arraylist of domains which fall under the uncategorized trackers

             */
            if (categorisedConnections.get("Uncategorized Trackers") != null) {
              List<AppConnectionsModel> connectionModelList = categorisedConnections.get("Uncategorized Trackers");
              if (connectionModelList != null) {
                int size = connectionModelList.size();
                int j = 0;
                boolean containsCurrentTracker = false;
                while ( j < size) {
                  if (currentTrackerDomain.equalsIgnoreCase(connectionModelList.get(j).daddr)) {
                    AppConnectionsModel existingDomain = connectionModelList.get(j);
                    existingDomain.urlCount++;
                    existingDomain.attemptsBlocked+=trackerDomain.attemptsBlocked;
                    connectionModelList.remove(j);
                    containsCurrentTracker = true;
                    connectionModelList.add(existingDomain);
                    break;
                  }
                  j++;
                }
                if (!containsCurrentTracker)
                  connectionModelList.add(mConnectionsListSparseArray.get(i));
                categorisedConnections.put("Uncategorized Trackers", connectionModelList);
              }
            }
            else {
              List<AppConnectionsModel> uCategoryDomains = new ArrayList<AppConnectionsModel>();
              uCategoryDomains.add(mConnectionsListSparseArray.get(i));
              categorisedConnections.put("Uncategorized Trackers", uCategoryDomains);
            }
          }
        }
      }
      // The return value is unused; onPostExecute reads the shared map instead.
      return null;
    }


    /**
     * Runs on the UI thread. It builds a new adapter over the finished map, replacing any adapter
     * from an earlier start, then hides the loading dots; an empty cursor gives an empty map.
     */
    @Override public void onPostExecute(Void voids)
    {
      CategorizedSummaryAdapter adapter =
        new CategorizedSummaryAdapter(mContext, categorisedConnections);
      mCategoriesELV.setAdapter(adapter);
      mLoadingDots.setVisibility(View.GONE);

      super.onPostExecute(voids);
    }
  }

  /**
   * Called only from fetchRules once mSelectedAppRule is non-null. It paints the current shield,
   * internet and risk icons and installs four click listeners, which all dereference
   * mSelectedAppRule.
   */
  private void applyAppSettingsUI(Context context)
  {
    SharedPreferences sharedPreferences =
      PreferenceManager.getDefaultSharedPreferences(context);

    setDefaultProtectionLevelValues(context);
    applyGlobalBlockInternetImageColor(context);
    applyAppRiskLevel(context);

    // Tapping the shield swaps panels: the level summary fades out and it and the two icons stop
    // taking clicks, and 500 ms later the radio group fades in preselected at the app's current
    // level.
    mProtectionLevelImageView.setOnClickListener((View view) -> {
      Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
      animation.setDuration(500);
      mProtectionLevelRelativeLayout.setAnimation(animation);
      mProtectionLevelRelativeLayout.setVisibility(View.INVISIBLE);
      mProtectionLevelRelativeLayout.setClickable(false);
      mGlobalBlockInternetImage.setClickable(false);
      mPermissionAndRiskLevelImage.setClickable(false);
      new Handler().postDelayed(() -> {
        Animation animation1 = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        animation1.setDuration(500);
        mProtectionLevelRadioGroup.setAnimation(animation1);
        mProtectionLevelRadioGroupRelativeLayout.setVisibility(View.VISIBLE);
        mProtectionLevelRadioGroup.setClickable(true);
        // app_level_protection must not be null here, because switching on a null String throws
        // NullPointerException.
        applyProtectionLevelRadioGroupColors(context, mSelectedAppRule.app_level_protection);
      }, 500);
    });


    mProtectionLevelRadioGroup.setOnClickedButtonListener(
      (RadioRealButton radioRealButton, int i) -> {
        // With the blocker enabled the pick is applied at once, but position 2 also needs a
        // subscription; without one TrialEndedActivity opens and nothing is written. The rules are
        // reloaded in every case to repaint the icons.
        if (sharedPreferences.getBoolean("blockerEnabled", false)) {
          if (i == 2) {
            if (!Utils.isDeviceSubscribed(getApplicationContext())) {
              Intent intent = new Intent(context, TrialEndedActivity.class);
              intent.putExtra("isTrialPeriodEnded", true);
              startActivity(intent);
            } else {
              changeProtectionLevel(i, context);
            }
          } else {
            changeProtectionLevel(i, context);
          }
          fetchUpdatedRules(context);
        } else {
          // No dialog is built when the activity is finishing; returning here also skips the hide
          // call at the end of the listener.
          if (isFinishing()) {
            return;
          }
          // The alert asks the user to enable the blocker; the level pick is only applied if they
          // confirm.
          MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
          builder.setView(R.layout.dialog_onboarding_completed);
          final Dialog dialog = builder.create();
          dialog.setCancelable(true);
          builder.setTitle(R.string.overlay_protection_view_title);
          builder.setMessage(R.string.blocker_alert_dialog_message);
          // Confirming first saves blockerEnabled as true, then runs the same subscription check
          // and level change as the enabled path.
          builder.setPositiveButton(android.R.string.ok, (dialog1, which) -> {
            sharedPreferences.edit().putBoolean("blockerEnabled", true).apply();
            if (i == 2) {
              if (!Utils.isDeviceSubscribed(getApplicationContext())) {
                Intent intent = new Intent(context, TrialEndedActivity.class);
                intent.putExtra("isTrialPeriodEnded", true);
                startActivity(intent);
              } else {
                changeProtectionLevel(i, context);
              }
            } else {
              changeProtectionLevel(i, context);
            }
            fetchUpdatedRules(context);
            dialog1.cancel();
          });
          builder.setNegativeButton(android.R.string.cancel, (dialog1, which) -> {
            // Cancelling waits 200 ms, moves the selector back to position 0 with animation, and
            // 100 ms after that hides the radio group.
            new Handler().postDelayed(() -> {
              mProtectionLevelRadioGroup.setPosition(0, true);
              new Handler().postDelayed(new Runnable() {
                @Override public void run()
                {
                  hideProtectionLevelRadioGroup(context);
                }
              }, 100);
            }, 200);
            dialog1.cancel();
          });
          AlertDialog alert = builder.create();
          alert.show();
          // Made non-cancelable after show, so back presses and outside taps don't dismiss it and
          // the user must pick OK or Cancel.
          alert.setCancelable(false);
          // AlertDialog.getButton only returns the buttons once the dialog has been shown, which
          // is why their colors are set after show().
          Button alertPositiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
          Button alertNegativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
          alertPositiveButton.setTextColor(
            context.getResources().getColor(R.color.button_color, null));
          alertNegativeButton.setTextColor(
            context.getResources().getColor(R.color.button_color, null));
        }
        // Runs after every click whichever branch was taken, so the summary panel comes back even
        // while the dialog is still open.
        hideProtectionLevelRadioGroup(context);
      });

    // Needs a subscription, or TrialEndedActivity opens. While the preference
    // GLOBAL_BLOCK_INTERNET is on, a Snackbar asks for it to be turned off and nothing changes.
    mGlobalBlockInternetImage.setOnClickListener((View view) -> {
      if (Utils.isDeviceSubscribed(context)) {
        SharedPreferences sharedPreferencesWifi =
          context.getSharedPreferences("user_wifi", 0);
        SharedPreferences sharedPreferencesOther =
          context.getSharedPreferences("user_other", 0);
        boolean globalBlockInternet = sharedPreferences.getBoolean("GLOBAL_BLOCK_INTERNET", false);
        if (globalBlockInternet) {
          Snackbar.make(mCoordinatorLayout,
            getResources().getString(R.string.disable_global_block_internet),
            Snackbar.LENGTH_LONG).show();
        } else {
          // Wi-Fi and other-network blocking are toggled together: if either is on, all three
          // flags are cleared, otherwise all three are set. For example, wifi_blocked true with
          // other_blocked false turns both off.
          if (mSelectedAppRule.wifi_blocked || mSelectedAppRule.other_blocked) {
            mSelectedAppRule.wifi_blocked = false;
            mSelectedAppRule.other_blocked = false;
            mSelectedAppRule.block_internet = false;
            // The per-app flag in the default preferences, APP_BLOCK_INTERNET_ plus the UID, is
            // removed rather than set to false, while user_wifi and user_other store an explicit
            // boolean keyed by package name.
            sharedPreferences.edit().remove("APP_BLOCK_INTERNET_" + mSelectedAppRule.info.applicationInfo.uid).apply();
            sharedPreferencesWifi.edit().putBoolean(mSelectedAppRule.info.packageName, false).apply();
            sharedPreferencesOther.edit().putBoolean(mSelectedAppRule.info.packageName, false).apply();
          } else {
            mSelectedAppRule.wifi_blocked = true;
            mSelectedAppRule.other_blocked = true;
            mSelectedAppRule.block_internet = true;
            sharedPreferences.edit()
              .putBoolean("APP_BLOCK_INTERNET_" + mSelectedAppRule.info.applicationInfo.uid,
                true)
              .apply();
            sharedPreferencesWifi.edit()
              .putBoolean(mSelectedAppRule.info.packageName, true)
              .apply();
            sharedPreferencesOther.edit()
              .putBoolean(mSelectedAppRule.info.packageName, true)
              .apply();
          }
          // The Rule is changed in memory first, then saved with Rule.updateRule, and the reload
          // repaints the icons from the fresh rules.
          Rule.updateRule(context,mSelectedAppRule, true, mRulesList);
          fetchUpdatedRules(context);
        }
      } else {
        Intent intent = new Intent(context, TrialEndedActivity.class);
        intent.putExtra("isTrialPeriodEnded", true);
        startActivity(intent);
      }
    });

    // The risk icon opens the permissions screen for the app's package name.
    mPermissionAndRiskLevelImage.setOnClickListener((view) -> {
      Intent intent = new Intent(context, AppPermissionsActivity.class);
      intent.putExtra("packageName", mSelectedAppRule.info.packageName);
      startActivity(intent);
    });
  }

  /**
   * Shows ic_internet_off in grey when the app is blocked on Wi-Fi or other networks and
   * ic_internet in blue otherwise; does nothing before the rule has loaded.
   */
  private void applyGlobalBlockInternetImageColor(Context context)
  {
    if (mSelectedAppRule == null) {
      return;
    }
    if (mSelectedAppRule.wifi_blocked || mSelectedAppRule.other_blocked) {
      mGlobalBlockInternetImage.setImageResource(R.drawable.ic_internet_off);
      // Both branches pick the same color and differ only in which Resources.getColor overload is
      // used, chosen by SDK level.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
        mGlobalBlockInternetImage.setColorFilter(
          context.getResources().getColor(R.color.internet_not_allowed_grey, null));
      } else {
        mGlobalBlockInternetImage.setColorFilter(
          context.getResources().getColor(R.color.internet_not_allowed_grey));
      }
    } else {
      mGlobalBlockInternetImage.setImageResource(R.drawable.ic_internet);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
        mGlobalBlockInternetImage.setColorFilter(
          context.getResources().getColor(R.color.internet_allowed_blue, null));
      } else {
        mGlobalBlockInternetImage.setColorFilter(
          context.getResources().getColor(R.color.internet_allowed_blue));
      }
    }
  }

  /**
   * Maps app_risk_level 0 to 4 onto five tint colors, from super_safe to highest; any other value,
   * negatives included, gets the level 0 color.
   */
  private void applyAppRiskLevel(Context context)
  {
    if (mSelectedAppRule == null) {
      return;
    }
    switch (mSelectedAppRule.app_risk_level) {
      case 0:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
          mPermissionAndRiskLevelImage.setColorFilter(
            context.getResources().getColor(R.color.super_safe_risk_color, null));
        } else {
          mPermissionAndRiskLevelImage.setColorFilter(
            context.getResources().getColor(R.color.super_safe_risk_color));
        }
        break;
      case 1:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
          mPermissionAndRiskLevelImage.setColorFilter(
            context.getResources().getColor(R.color.low_risk_color, null));
        } else {
          mPermissionAndRiskLevelImage.setColorFilter(
            context.getResources().getColor(R.color.low_risk_color));
        }
        break;
      case 2:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
          mPermissionAndRiskLevelImage.setColorFilter(
            context.getResources().getColor(R.color.medium_risk_color, null));
        } else {
          mPermissionAndRiskLevelImage.setColorFilter(
            context.getResources().getColor(R.color.medium_risk_color));
        }
        break;
      case 3:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
          mPermissionAndRiskLevelImage.setColorFilter(
            context.getResources().getColor(R.color.high_risk_color, null));
        } else {
          mPermissionAndRiskLevelImage.setColorFilter(
            context.getResources().getColor(R.color.high_risk_color));
        }
        break;
      case 4:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
          mPermissionAndRiskLevelImage.setColorFilter(
            context.getResources().getColor(R.color.highest_risk_color, null));
        } else {
          mPermissionAndRiskLevelImage.setColorFilter(
            context.getResources().getColor(R.color.highest_risk_color));
        }
        break;
      default:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
          mPermissionAndRiskLevelImage.setColorFilter(
            context.getResources().getColor(R.color.super_safe_risk_color, null));
        } else {
          mPermissionAndRiskLevelImage.setColorFilter(
            context.getResources().getColor(R.color.super_safe_risk_color));
        }
    }
  }

  /**
   * The reverse of the shield tap. It only acts while the radio group is visible: it fades the
   * group out, and 500 ms later brings the summary panel back and makes it and the two icons
   * clickable again. On a hidden group it does nothing, so it can run after every radio click.
   */
  final void hideProtectionLevelRadioGroup(Context context)
  {
    if (mProtectionLevelRadioGroupRelativeLayout != null &&
        mProtectionLevelRelativeLayout != null &&
        context != null &&
        mProtectionLevelRadioGroupRelativeLayout.getVisibility() == View.VISIBLE) {
      Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
      animation.setDuration(500);
      mProtectionLevelRadioGroupRelativeLayout.setAnimation(animation);
      mProtectionLevelRadioGroup.setClickable(false);
      mProtectionLevelRadioGroupRelativeLayout.setVisibility(View.GONE);
      new Handler().postDelayed(new Runnable() {
        @Override public void run()
        {
          Animation animation1 = AnimationUtils.loadAnimation(context, R.anim.fade_in);
          animation1.setDuration(500);
          mProtectionLevelRelativeLayout.setAnimation(animation1);
          mProtectionLevelRelativeLayout.setVisibility(View.VISIBLE);
          mProtectionLevelRelativeLayout.setClickable(true);
          mGlobalBlockInternetImage.setClickable(true);
          mPermissionAndRiskLevelImage.setClickable(true);
        }
      }, 500);
    }
  }

  /**
   * Moves the selector to the button for the given level, colors the selector by level, and paints
   * that button's text white and the other two in warm red. protectionLevel must not be null, and
   * a value outside the four cases leaves the group untouched.
   */
  private void applyProtectionLevelRadioGroupColors(Context context, String protectionLevel)
  {
    SharedPreferences sharedPreferences =
      PreferenceManager.getDefaultSharedPreferences(context);
    switch (protectionLevel) {
      case "NO":
        mProtectionLevelRadioGroup.setPosition(0, true);
        mProtectionLevelRadioGroup.setSelectorColor(
          getResources().getColor(R.color.no_protection_color, null));
        mProtectionLevelRadioGroup.getButtons()
          .get(0)
          .setTextColor(getResources().getColor(R.color.white, null));
        mProtectionLevelRadioGroup.getButtons()
          .get(1)
          .setTextColor(
            getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
        mProtectionLevelRadioGroup.getButtons()
          .get(2)
          .setTextColor(
            getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
        break;
      case "STANDARD":
        mProtectionLevelRadioGroup.setPosition(1, true);
        mProtectionLevelRadioGroup.setSelectorColor(
          getResources().getColor(R.color.standard_protection_color, null));
        mProtectionLevelRadioGroup.getButtons()
          .get(0)
          .setTextColor(
            getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
        mProtectionLevelRadioGroup.getButtons()
          .get(1)
          .setTextColor(getResources().getColor(R.color.white, null));
        mProtectionLevelRadioGroup.getButtons()
          .get(2)
          .setTextColor(
            getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
        break;
      case "ADVANCED":
        mProtectionLevelRadioGroup.setPosition(2, true);
        mProtectionLevelRadioGroup.setSelectorColor(
          getResources().getColor(R.color.advanced_protection_color, null));
        mProtectionLevelRadioGroup.getButtons()
          .get(0)
          .setTextColor(
            getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
        mProtectionLevelRadioGroup.getButtons()
          .get(1)
          .setTextColor(
            getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
        mProtectionLevelRadioGroup.getButtons()
          .get(2)
          .setTextColor(getResources().getColor(R.color.white, null));
        break;
      case "CUSTOM":
        // CUSTOM has no button of its own, so the group shows the effective level. That is the
        // per-app recent pick saved by changeProtectionLevel, else the global PROTECTION_LEVEL,
        // else STANDARD; for example, no recent pick with a global ADVANCED selects position 2.
        final String recentProtectionLevel =
          sharedPreferences.getString("RECENT_APP_LEVEL_PROTECTION" + mSelectedAppUID, "");
        String currentProtectionLevel = sharedPreferences.getString("PROTECTION_LEVEL", "STANDARD");
        if (!TextUtils.isEmpty(recentProtectionLevel)) {
          currentProtectionLevel = recentProtectionLevel;
        }
        if (currentProtectionLevel != null) {
          switch (currentProtectionLevel) {
            case "NO":
              mProtectionLevelRadioGroup.setPosition(0, true);
              mProtectionLevelRadioGroup.setSelectorColor(
                getResources().getColor(R.color.no_protection_color, null));
              mProtectionLevelRadioGroup.getButtons()
                .get(0)
                .setTextColor(getResources().getColor(R.color.white, null));
              mProtectionLevelRadioGroup.getButtons()
                .get(1)
                .setTextColor(
                  getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
              mProtectionLevelRadioGroup.getButtons()
                .get(2)
                .setTextColor(getResources().getColor(
                  R.color.color_redmorph_red_primary_warm, null));
              break;
            case "STANDARD":
              mProtectionLevelRadioGroup.setPosition(1, true);
              mProtectionLevelRadioGroup.setSelectorColor(
                getResources().getColor(R.color.standard_protection_color, null));
              mProtectionLevelRadioGroup.getButtons()
                .get(0)
                .setTextColor(getResources().getColor(
                  R.color.color_redmorph_red_primary_warm, null));
              mProtectionLevelRadioGroup.getButtons()
                .get(1)
                .setTextColor(getResources().getColor(R.color.white, null));
              mProtectionLevelRadioGroup.getButtons()
                .get(2)
                .setTextColor(
                  getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
              break;
            case "ADVANCED":
              mProtectionLevelRadioGroup.setPosition(2, true);
              mProtectionLevelRadioGroup.setSelectorColor(
                getResources().getColor(R.color.advanced_protection_color, null));
              mProtectionLevelRadioGroup.getButtons()
                .get(0)
                .setTextColor(
                  getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
              mProtectionLevelRadioGroup.getButtons()
                .get(1)
                .setTextColor(
                  getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
              mProtectionLevelRadioGroup.getButtons()
                .get(2)
                .setTextColor(getResources().getColor(R.color.white, null));
              break;
          }
        }
        break;
    }
  }

  /**
   * Paints the level summary: the shield tint and the divider color, plus the radio group when it
   * is visible. Without the rule and its package info it returns without changing anything.
   */
  private void setDefaultProtectionLevelValues(Context context)
  {
    if (mSelectedAppRule == null || mSelectedAppRule.info == null ||
        mSelectedAppRule.info.applicationInfo == null) {
      return;
    }
    SharedPreferences sharedPreferences =
      PreferenceManager.getDefaultSharedPreferences(context);
    // Blocked internet overrides the saved level: the shield and divider turn grey, and the radio
    // group is set to NO whether or not it is visible.
    if (mSelectedAppRule.wifi_blocked || mSelectedAppRule.other_blocked) {
      applyProtectionLevelRadioGroupColors(context, "NO");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
        mProtectionLevelImageView.setImageResource(R.drawable.ic_shield_black_24dp);
        mProtectionLevelImageView.setColorFilter(
          context.getResources().getColor(R.color.internet_not_allowed_grey, null));
        mProtectionLevelDividerView.setBackgroundColor(
          getResources().getColor(R.color.internet_not_allowed_grey, null));
      } else {
        mProtectionLevelImageView.setImageResource(R.drawable.ic_shield_black_24dp);
        mProtectionLevelImageView.setColorFilter(
          context.getResources().getColor(R.color.internet_not_allowed_grey));
        mProtectionLevelDividerView.setBackgroundColor(
          getResources().getColor(R.color.internet_not_allowed_grey));
      }
    } else {
      // For a plain level the shield image is tinted in the level color; app_level_protection must
      // not be null for this switch.
      switch (mSelectedAppRule.app_level_protection) {
        case "NO":
          if (mProtectionLevelRadioGroupRelativeLayout.getVisibility() ==
              View.VISIBLE) {
            applyProtectionLevelRadioGroupColors(context, "NO");
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            mProtectionLevelImageView.setImageResource(R.drawable.ic_shield_black_24dp);
            mProtectionLevelImageView.setColorFilter(
              context.getResources().getColor(R.color.no_protection_color, null));
            mProtectionLevelDividerView.setBackgroundColor(
              getResources().getColor(R.color.no_protection_color, null));
          } else {
            mProtectionLevelImageView.setImageResource(R.drawable.ic_shield_black_24dp);
            mProtectionLevelImageView.setColorFilter(
              context.getResources().getColor(R.color.no_protection_color));
            mProtectionLevelDividerView.setBackgroundColor(
              getResources().getColor(R.color.no_protection_color));
          }
          break;
        case "STANDARD":
          if (mProtectionLevelRadioGroupRelativeLayout.getVisibility() ==
              View.VISIBLE) {
            applyProtectionLevelRadioGroupColors(context, "STANDARD");
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            mProtectionLevelImageView.setImageResource(R.drawable.ic_shield_black_24dp);
            mProtectionLevelImageView.setColorFilter(
              context.getResources().getColor(R.color.standard_protection_color, null));
            mProtectionLevelDividerView.setBackgroundColor(
              getResources().getColor(R.color.standard_protection_color, null));
          } else {
            mProtectionLevelImageView.setImageResource(R.drawable.ic_shield_black_24dp);
            mProtectionLevelImageView.setColorFilter(
              context.getResources().getColor(R.color.standard_protection_color));
            mProtectionLevelDividerView.setBackgroundColor(
              getResources().getColor(R.color.standard_protection_color));
          }
          break;
        case "ADVANCED":
          if (mProtectionLevelRadioGroupRelativeLayout.getVisibility() ==
              View.VISIBLE) {
            applyProtectionLevelRadioGroupColors(context, "ADVANCED");
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            mProtectionLevelImageView.setImageResource(R.drawable.ic_shield_black_24dp);
            mProtectionLevelImageView.setColorFilter(
              context.getResources().getColor(R.color.advanced_protection_color, null));
            mProtectionLevelDividerView.setBackgroundColor(
              getResources().getColor(R.color.advanced_protection_color, null));
          } else {
            mProtectionLevelImageView.setImageResource(R.drawable.ic_shield_black_24dp);
            mProtectionLevelImageView.setColorFilter(
              context.getResources().getColor(R.color.advanced_protection_color));
            mProtectionLevelDividerView.setBackgroundColor(
              getResources().getColor(R.color.advanced_protection_color));
          }
          break;
        // For CUSTOM the effective level is resolved as in applyProtectionLevelRadioGroupColors,
        // the tint is cleared and a separate custom icon per level is shown, with the divider
        // still in the level color.
        case "CUSTOM":
          String recentProtectionLevel =
            sharedPreferences.getString("RECENT_APP_LEVEL_PROTECTION" + mSelectedAppUID, "");
          String currentProtectionLevel = sharedPreferences.getString("PROTECTION_LEVEL", "STANDARD");
          if (!TextUtils.isEmpty(recentProtectionLevel)) {
            currentProtectionLevel = recentProtectionLevel;
          }
          // recentProtectionLevel is reused to hold the effective level, so the switch never sees
          // null; an unknown level only clears the tint and leaves the icon as it was.
          recentProtectionLevel = currentProtectionLevel != null ? currentProtectionLevel : "";
          mProtectionLevelImageView.clearColorFilter();
          switch (recentProtectionLevel) {
            case "NO":
              if (mProtectionLevelRadioGroupRelativeLayout.getVisibility() ==
                  View.VISIBLE) {
                applyProtectionLevelRadioGroupColors(context, "NO");
              }
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                mProtectionLevelImageView.setImageResource(R.drawable.ic_custom_none);
                mProtectionLevelDividerView.setBackgroundColor(
                  getResources().getColor(R.color.no_protection_color, null));
              } else {
                mProtectionLevelImageView.setImageResource(R.drawable.ic_custom_none);
                mProtectionLevelDividerView.setBackgroundColor(
                  getResources().getColor(R.color.no_protection_color));
              }
              break;
            case "STANDARD":
              if (mProtectionLevelRadioGroupRelativeLayout.getVisibility() ==
                  View.VISIBLE) {
                applyProtectionLevelRadioGroupColors(context, "STANDARD");
              }
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                mProtectionLevelImageView.setImageResource(R.drawable.ic_custom_standard);
                mProtectionLevelDividerView.setBackgroundColor(
                  getResources().getColor(R.color.standard_protection_color,null));
              } else {
                mProtectionLevelImageView.setImageResource(R.drawable.ic_custom_standard);
                mProtectionLevelDividerView.setBackgroundColor(
                  getResources().getColor(R.color.standard_protection_color));
              }
              break;
            case "ADVANCED":
              if (mProtectionLevelRadioGroupRelativeLayout.getVisibility() ==
                  View.VISIBLE) {
                applyProtectionLevelRadioGroupColors(context, "ADVANCED");
              }
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                mProtectionLevelImageView.setImageResource(R.drawable.ic_custom_advance);
                mProtectionLevelDividerView.setBackgroundColor(
                  getResources().getColor(R.color.advanced_protection_color, null));
                // Returning here ends the method just as the break below would, since nothing
                // follows the switch.
                return;
              }
              mProtectionLevelImageView.setImageResource(R.drawable.ic_custom_advance);
              mProtectionLevelDividerView.setBackgroundColor(
                getResources().getColor(R.color.advanced_protection_color));
              break;
          }
      }
    }
  }

  /**
   * Titles the panel with the app's first name, then loads all rules off the UI thread. Back on
   * the UI thread it keeps the list and the Rule whose UID matches; a match installs the settings
   * UI, and no match hides the settings panel that onCreate showed. A null result returns with
   * nothing changed.
   */
  @SuppressLint("StaticFieldLeak") private void fetchRules(Context mContext)
  {
    mProtectionLevelTitleView.setText(Util.getApplicationNames(mSelectedAppUID, getApplicationContext()).get(0));

    new AsyncTask<Void, Void, List<Rule>>() {

      @Override public void onPreExecute()
      {

        super.onPreExecute();

      }

      @Override public List<Rule> doInBackground(Void... voids)
      {
        return Rule.getRules(false, mContext,false);
      }

      @Override public void onPostExecute(List<Rule> appList)
      {
        if (appList == null) {
          return;
        }
        mRulesList = appList;
        for (Rule appInfo : mRulesList) {
          // The first rule with the selected UID wins.
          if (appInfo.info.applicationInfo.uid == mSelectedAppUID) {
            mSelectedAppRule = appInfo;
            break;
          }
        }
        if (mSelectedAppRule != null) {
          applyAppSettingsUI(mContext);
        } else {
          mAppSettingsRelativeLayout.setVisibility(View.GONE);
        }
        super.onPostExecute(appList);

      }
    }.execute();

  }

  /**
   * Reloads the rules after a change and repaints only the shield, risk and internet icons from
   * the fresh Rule. Listeners are not reinstalled; they read the mSelectedAppRule field, so they
   * use the new object. If no rule matches, the previous mSelectedAppRule stays in place.
   */
  @SuppressLint("StaticFieldLeak") private void fetchUpdatedRules(Context mContext)
  {

    new AsyncTask<Void, Void, List<Rule>>() {

      @Override public void onPreExecute()
      {

        super.onPreExecute();

      }

      @Override public List<Rule> doInBackground(Void... voids)
      {
        return Rule.getRules(false, mContext, false);
      }

      @Override public void onPostExecute(List<Rule> appList)
      {
        if (appList == null) {
          return;
        }
        mRulesList = appList;
        for (Rule appInfo : mRulesList) {
          if (appInfo.info.applicationInfo.uid == mSelectedAppUID) {
            mSelectedAppRule = appInfo;
            setDefaultProtectionLevelValues(mContext);
            applyAppRiskLevel(mContext);
            applyGlobalBlockInternetImageColor(mContext);
            break;
          }
        }
        super.onPostExecute(appList);

      }
    }.execute();

  }

  /**
   * Turns a button position into a level name and stores it in one of three ways, then writes the
   * matching protection to DatabaseHelper for the app's UID and saves the Rule. It writes nothing
   * while the rule is not loaded.
   */
  private void changeProtectionLevel(int position, Context mContext)
  {
    SharedPreferences sharedPreferences =
      PreferenceManager.getDefaultSharedPreferences(mContext);
    if (mSelectedAppRule == null) {
      return;
    }
    // Position 0 and any other unexpected position give NO, 1 gives STANDARD and 2 gives ADVANCED.
    String recentProtectionLevel = "NO";
    switch (position) {
      case 1:
        recentProtectionLevel = "STANDARD";
        break;
      case 2:
        recentProtectionLevel = "ADVANCED";
        break;
    }
    // A blank global level counts as STANDARD when compared with the pick.
    String currentProtectionLevel = sharedPreferences.getString("PROTECTION_LEVEL", "STANDARD");
    if (currentProtectionLevel == null || currentProtectionLevel.trim().length() == 0) {
      currentProtectionLevel = "STANDARD";
    }
    // A CUSTOM app keeps CUSTOM and only records the pick as its recent choice under the app's
    // UID, the same key the display methods read through mSelectedAppUID.
    if ("CUSTOM".equals(mSelectedAppRule.app_level_protection)) {
      sharedPreferences.edit()
        .putString("RECENT_APP_LEVEL_PROTECTION" + mSelectedAppRule.info.applicationInfo.uid, recentProtectionLevel)
        .apply();
    } else if (currentProtectionLevel.equalsIgnoreCase(recentProtectionLevel)) {
      // Picking the global level drops the per-app override so the app follows PROTECTION_LEVEL;
      // for example, a global STANDARD with position 1 removes APP_PROTECTION_LEVEL_ plus the UID.
      sharedPreferences.edit()
        .remove("APP_PROTECTION_LEVEL_" + mSelectedAppRule.info.applicationInfo.uid)
        .apply();
    } else {
      // Any other pick is stored as a per-app override and copied into the Rule; for example, a
      // global STANDARD with position 2 stores ADVANCED.
      sharedPreferences.edit()
        .putString("APP_PROTECTION_LEVEL_" + mSelectedAppRule.info.applicationInfo.uid,
          recentProtectionLevel)
        .apply();
      mSelectedAppRule.app_level_protection = recentProtectionLevel;
    }

    // The database write uses the raw position and runs after every branch above, CUSTOM included.
    switch (position) {
      case 0:
        DatabaseHelper.getInstance(mContext).setNoProtection(mSelectedAppRule.info.applicationInfo.uid);
        break;
      case 1:
        DatabaseHelper.getInstance(mContext).setStandardProtection(mSelectedAppRule.info.applicationInfo.uid);
        break;
      case 2:
        DatabaseHelper.getInstance(mContext).setAdvancedProtection(mSelectedAppRule.info.applicationInfo.uid, true);
    }
    // updateRule receives the whole mRulesList along with the changed Rule.
    Rule.updateRule(mContext, mSelectedAppRule, true, mRulesList);
  }

  private void showEmptyMessageIfNoData(boolean show)
  {
    // Called from doInBackground, so the visibility change is posted to the UI thread, the only
    // thread allowed to touch views.
    runOnUiThread(new Runnable() {
      @Override public void run()
      {
        if (show) {
          mEmptyScreenRelativeLayout.setVisibility(View.VISIBLE);
        } else {
          mEmptyScreenRelativeLayout.setVisibility(View.GONE);
        }
      }
    });
  }
}
