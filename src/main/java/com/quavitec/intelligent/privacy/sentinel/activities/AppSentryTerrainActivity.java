/*
 * Shows a two-tab dashboard under a custom toolbar title, with a control-center fragment and a
 * live-events fragment, plus a stats strip that counts overlay records by outcome. The counts are
 * loaded on the main looper by StatsDataSyncHandler. onStart and two EventBus messages queue a
 * load message, handleMessage runs one query per outcome through the database helper, and
 * setViewState posts the text updates. onStart registers with EventBus, and onStop unregisters and
 * drops pending loads, so events refresh the stats only while the activity is started. The reset
 * menu item clears both event tables, zeroes a timestamp in the stored JSON settings, and
 * broadcasts reset events to the live view and the service.
 */
package com.quavitec.intelligent.privacy.sentinel.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.events.ActivityToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.fragments.AppSentryLiveFragment;
import com.quavitec.intelligent.privacy.sentinel.fragments.AppSentryTerrainFragment;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.AppSentrySettings;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.PreferenceUtils;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelUtils;

import java.sql.SQLException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the pager, the stats strip and the reset and settings menu actions; every field below is
 * assigned in onCreate before any other lifecycle method uses it.
 */
public class AppSentryTerrainActivity extends AppCompatActivity {

  public static final String TAG = "AppSentry.Dashboard";
  public TextView tvQuarantinedCount;
  public TextView tvTrustedCount;
  public TextView tvIsolatedCount;
  public Typeface mRubikRegular;
  public TabLayout mHomeScreenTabLayout;
  public ViewPager mHomeScreenViewPager;

  public LinearLayout mStatsLinearLayout;
  /**
   * Created in onCreate, then used by onStart, onStop and onMessageEvent, so it must exist before
   * onStart runs.
   */
  public volatile StatsDataSyncHandler statsDataSyncHandler;
  /**
   * Fetched in onCreate and fetched again in handleMessage if it is found null there.
   */
  public AppSentryDatabaseHelper helper;

  /**
   * Must run after setupWithViewPager, because tabs 0 and 1 exist only once TabLayout has built
   * them from the adapter's two pages; with fewer pages getTabAt returns null and setCustomView
   * throws. Only the inner TextView, not the inflated root, becomes each tab's custom view.
   */
  private void createTabsWithIcons() {

    View tabItem0 = LayoutInflater.from(this).inflate(R.layout.tab_home_screen, null);
    TextView tabTitle0 = (TextView) tabItem0.findViewById(R.id.view_tabTitle);
    tabTitle0.setTypeface(mRubikRegular);
    tabTitle0.setText(getResources().getString(R.string.sentry_control_center_tab));
    tabTitle0.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_sentinel_control, 0, 0);
    mHomeScreenTabLayout.getTabAt(0).setCustomView(tabTitle0);

    View tabItem1 = LayoutInflater.from(this).inflate(R.layout.tab_home_screen, null);
    TextView tabTitle1 = (TextView) tabItem1.findViewById(R.id.view_tabTitle);
    tabTitle1.setTypeface(mRubikRegular);
    tabTitle1.setText(getResources().getString(R.string.sentry_live_events));
    tabTitle1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_live_view_textual_rep, 0, 0);
    mHomeScreenTabLayout.getTabAt(1).setCustomView(tabTitle1);
  }

  /**
   * Does nothing for an activity that is finishing, so no dialog is built for a closing window;
   * Cancel also does nothing.
   */
  private void resetSentinelData(final Context mContext) {
    if (this.isFinishing()) {
      return;
    }
      AlertDialog.Builder builder = new AlertDialog.Builder(AppSentryTerrainActivity.this);
      builder
          .setTitle(this.getResources().getText(R.string.reset_sentry_data_confirm_text))
          .setCancelable(true)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The no-argument Handler uses the looper of the calling thread, which is the main
              // thread inside onClick, so the deletes run on the main thread after the click
              // callback returns.
              Handler mHandler = new Handler();
              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  try {
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(AppSentryTerrainActivity.this);
                    DeleteBuilder<OverlayControlCenter, Integer> deleteBuilder =
                            AppSentryDatabaseHelper.getHelper(mContext).getOverlayControlCenterDao().deleteBuilder();
                    // Add a WHERE clause to filter records that should be deleted
                    deleteBuilder.where().gt("id", 0);
                    // Execute the delete operation
                    deleteBuilder.delete();

                    DeleteBuilder<OffenderUILoopEvents, Integer> deleteOffenderBuilder =
                            AppSentryDatabaseHelper.getHelper(mContext).getOffenderUILoopEventsDao().deleteBuilder();
                    // Add a WHERE clause to filter records that should be deleted
                    deleteOffenderBuilder.where().gt("id", 0);
                    // Execute the delete operation
                    deleteOffenderBuilder.delete();

                    // Only fields marked @Expose are read and written, so fields of
                    // AppSentrySettings without that mark are not carried through this
                    // read-modify-write of the stored JSON.
                    GsonBuilder builder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
                    Gson gson = builder.create();

                    String settingsAsString = SP.getString("settings", "");

                    AppSentrySettings settings = new AppSentrySettings();

                    // A missing or blank "settings" value keeps the default AppSentrySettings,
                    // which is then saved with the timestamp zeroed; the null check below covers
                    // fromJson returning null.
                    if (settingsAsString != null && settingsAsString.trim().length() > 0)
                      settings = gson.fromJson(settingsAsString, AppSentrySettings.class);

                    if (settings != null) {
                      settings.setSuspectedAppUpdateTimestamp(0L);
                      String serializedSettings = gson.toJson(settings);
                      SP.edit().putString("settings", serializedSettings).apply();
                    }

                    // Post a message to tell the fragment to reset the sentinel live view
                    EventBus.getDefault().post(new ActivityToFragmentEvent("ResetSentinelLiveView", 0));

                    SentinelService.removeForeground(mContext, "AppSentryTerrainActivity 291");

                  } catch (SQLException throwables) {
                    throwables.printStackTrace();
                  }

                  // Post an event to the event bus to reset the overlay states
                  EventBus.getDefault().post(new AdapterToServiceEvent("resetOverlayStates", ""));
                }
              });
            }
          })
          .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          })
          .create()
          .show();
  }

  /**
   * The adapter must be set before setupWithViewPager and createTabsWithIcons, which read its
   * pages. onPageSelected(0) is called by hand because the listener is attached afterwards and
   * never sees the first page being shown. At that moment getItem(0) still returns the fragment
   * created here.
   */
  private void setUpHomeScreenViewPager() {
    AppSentryTabsAdapter appSentryTabsAdapter = new AppSentryTabsAdapter(getSupportFragmentManager());
    appSentryTabsAdapter.addFragment(new AppSentryTerrainFragment(), getResources().getString(R.string.sentry_control_center_tab));
    appSentryTabsAdapter.addFragment(new AppSentryLiveFragment(), getResources().getString(R.string.sentry_live_events));

    mHomeScreenViewPager.setAdapter(appSentryTabsAdapter);

    PageChangeListener onPageChangeListener = new PageChangeListener(appSentryTabsAdapter);
    onPageChangeListener.onPageSelected(0);
    mHomeScreenViewPager.addOnPageChangeListener(onPageChangeListener);
    mHomeScreenTabLayout.setupWithViewPager(mHomeScreenViewPager);

    createTabsWithIcons();
  }

  /**
   * Posting defers the text changes to a later turn of the main looper, even when called from
   * handleMessage, which already runs there. For example, counts 3, 1 and 5 show as the quarantine
   * label plus " 3", the isolate label plus " 1" and the trust label plus " 5". The blocked count
   * is the second argument and appears in the isolated view.
   */
  @SuppressWarnings("ConstantConditions")
  @SuppressLint("SetTextI18n")
  private void setViewState(final long quarantinedActiveCount, final long blockedActiveCount, final long trustedActiveCount) {
    this.statsDataSyncHandler.post(() -> {
      this.tvQuarantinedCount.setText(getResources().getString(R.string.text_quarantine) + " " + quarantinedActiveCount);
      this.tvTrustedCount.setText(getResources().getString(R.string.text_trust) + " " + trustedActiveCount);
      this.tvIsolatedCount.setText(getResources().getString(R.string.text_isolate) + " " + blockedActiveCount);
    });
  }

  /**
   * Changes visibility only when the layout exists and is not already VISIBLE.
   */
  private void showStatsLayout() {
    if (mStatsLinearLayout != null && mStatsLinearLayout.getVisibility() != View.VISIBLE)
      mStatsLinearLayout.setVisibility(View.VISIBLE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    // The theme is applied before super.onCreate and setContentView so that views inflate with it.
    PreferenceUtils.applyAppTheme(this);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_app_sentry_manage_apps_parent);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // The title is built in code and shown through DISPLAY_SHOW_CUSTOM. setDisplayOptions replaces
    // every display flag, so home-as-up has to be enabled after it or the up arrow would be
    // cleared.
    TextView titleTextView = new TextView(getApplicationContext());
    titleTextView.setLayoutParams(lp);
    titleTextView.setText(getResources().getString(R.string.title_activity_app_sentry));
    titleTextView.setTextSize(18);
    titleTextView.setTextColor(Color.parseColor("#FFFFFF"));
      titleTextView.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular));
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      getSupportActionBar().setCustomView(titleTextView);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Get an instance of the helper
    helper = AppSentryDatabaseHelper.getHelper(getApplicationContext());

    // Bound to the main looper, so the stats queries in handleMessage and the view updates both
    // run on the UI thread.
    this.statsDataSyncHandler = new StatsDataSyncHandler(Looper.getMainLooper());

    final Context context = getApplicationContext();

    {
      mHomeScreenViewPager = (ViewPager) findViewById(R.id.viewPager_manageApps);
      mHomeScreenTabLayout = (TabLayout) findViewById(R.id.tabLayout_manageApps);

      mStatsLinearLayout = (LinearLayout)
          this.findViewById(R.id.linearLayout_root);

      tvQuarantinedCount = (TextView) findViewById(R.id.text_quarantineText);
      tvTrustedCount = (TextView) findViewById(R.id.text_trustedText);
      tvIsolatedCount = (TextView) findViewById(R.id.text_IsolatedCount);

      mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
      tvQuarantinedCount.setTypeface(mRubikRegular);
      tvTrustedCount.setTypeface(mRubikRegular);
      tvIsolatedCount.setTypeface(mRubikRegular);

      ImageView iconQuarantine = (ImageView) findViewById(R.id.image_quarantine);
      ImageView iconTrust = (ImageView) findViewById(R.id.image_trust);
      ImageView iconIsolate = (ImageView) findViewById(R.id.image_isolate);

      int sdk = android.os.Build.VERSION.SDK_INT;

      iconQuarantine.setColorFilter(context.getResources().getColor(R.color.white, null));
      iconTrust.setColorFilter(context.getResources().getColor(R.color.white, null));
      iconIsolate.setColorFilter(context.getResources().getColor(R.color.white, null));
    }

    // Runs last because it uses the pager, tab layout, font and stats layout found above.
    setUpHomeScreenViewPager();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_app_sentry_terrain, menu);
    return true;
  }

  /**
   * MAIN_ORDERED delivers on the main thread and always queues, even when posted from the main
   * thread. Both recognised messages trigger the same reload and any other message is ignored.
   * Each event sends its own load message, so a burst of events runs the queries once per event.
   */
  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onMessageEvent(AdapterToServiceEvent event) {
    if ("csStopPrecludingOffenderProcesses".equals(event.message)) {
      this.statsDataSyncHandler.queue();
    } else if ("updateSentinelStats".equals(event.message)) {
      this.statsDataSyncHandler.queue();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.menu_action_settings) {
      Intent sentrySettingsIntent = new Intent(getApplicationContext(), AppSentrySettingsActivity.class);
      startActivity(sentrySettingsIntent);
      overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    } else if (id == R.id.menu_action_reset) {
      // After showing the dialog, control still falls through to the superclass handler.
      resetSentinelData(this);
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {

    super.onResume();

    Intent callingIntent = getIntent();
    // Checked on every resume against the intent that launched the activity; the check applies
    // only when the "paywall" extra equals "paywallCheckRequired", and it reads the device phase
    // and trial flag from default preferences.
    if (callingIntent.hasExtra("paywall")) {
      String paywallCheck = callingIntent.getStringExtra("paywall");
      if ("paywallCheckRequired".equals(paywallCheck)) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        String devicePhaseStr = SP.getString("devicePhase", "");
        boolean isFreemium = DevicePhase.FREEMIUM.getKey().equals(devicePhaseStr);
        boolean isTempAccessGranted = SP.getBoolean("isTrialPeriodActivated", false);
        if (TextUtils.equals("Enabled", "Disabled") && (isTempAccessGranted || isFreemium)) {
          Intent subscriptionIntent = new Intent();
          // Targets an activity by class-name string in this package, starts it with NEW_TASK and
          // CLEAR_TOP, then finishes this activity.
          subscriptionIntent.setComponent(new ComponentName(getPackageName(), "com.quavitec.privacy.activities.TrialEndedActivity"));
          subscriptionIntent.putExtra("MandatePaymentMethod", "Required");
          subscriptionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(subscriptionIntent);
          finish();
        }
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Registering here and queuing an immediate load refreshes the counts each time the activity
    // becomes visible.
    EventBus.getDefault().register(this);

    this.statsDataSyncHandler.queue();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Removing pending loads stops queries from starting after the activity stops; a load already
    // running is not interrupted. Unregistering afterwards stops new events from queuing more
    // loads.
    if (this.statsDataSyncHandler.hasMessages(StatsDataSyncHandler.MSG_LOAD_APP_SENTRY_STATS)) {
      this.statsDataSyncHandler.removeMessages(StatsDataSyncHandler.MSG_LOAD_APP_SENTRY_STATS);
    }
    EventBus.getDefault().unregister(this);
  }

  @Override
  public boolean onSupportNavigateUp() {
    // The activity is finished before the superclass handles navigation.
    finish();
    return super.onSupportNavigateUp();
  }

  /**
   * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's fragment reaches RESUMED.
   * The two lists are parallel: index i of the titles belongs to fragment i, and addFragment keeps
   * them aligned.
   */
  public class AppSentryTabsAdapter extends FragmentPagerAdapter {

    public final ArrayList<Fragment> homeScreenFragments = new ArrayList<>();
    public final ArrayList<String> homeScreenFragmentsTitles = new ArrayList<>();

    public AppSentryTabsAdapter(FragmentManager fragmentManager) {
      super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addFragment(Fragment fragment, String tabTitle) {
      homeScreenFragments.add(fragment);
      homeScreenFragmentsTitles.add(tabTitle);
    }

    @Override
    public int getCount() {
      return homeScreenFragments.size();
    }

    @Override
    public Fragment getItem(int pos) {
      return homeScreenFragments.get(pos);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
      // The superclass may return a fragment the FragmentManager already holds (for example after
      // recreation) instead of calling getItem. Writing it back keeps getItem(position) pointing
      // at the fragment actually shown, which the page listener then resumes.
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      homeScreenFragments.set(position, fragment);
      return fragment;
    }

    @Override
    public CharSequence getPageTitle(int pos) {
      return homeScreenFragmentsTitles.get(pos);
    }

  }

  public class PageChangeListener implements ViewPager.OnPageChangeListener {

    public final AppSentryTabsAdapter appSentryTabsAdapter;
    public int fromPosition;

    public PageChangeListener(AppSentryTabsAdapter appSentryTabsAdapter) {
      this.appSentryTabsAdapter = appSentryTabsAdapter;
    }

    @Override
    public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
      this.fromPosition = i;
    }

    @Override
    public void onPageSelected(int selected) {
      SentinelUtils.hideKeyboard(AppSentryTerrainActivity.this);
      if (mStatsLinearLayout != null) {
        if (mStatsLinearLayout.getVisibility() != View.VISIBLE)
          showStatsLayout();
      }

      // Each page fragment must implement FragmentLifeCycle, or this cast throws
      // ClassCastException; onResumeFragment is called on every selection, including the manual
      // call for page 0.
      FragmentLifeCycle resumingFragment = (FragmentLifeCycle)
          this.appSentryTabsAdapter.getItem(selected);
      resumingFragment.onResumeFragment(AppSentryTerrainActivity.this);

    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }
  }

  /**
   * Serialises stats reloads on the looper it was given; each load message runs three outcome
   * queries and then posts the result to the views.
   */
  public final class StatsDataSyncHandler extends Handler {

    /**
     * The single message code, sent by queue and removed in onStop.
     */
    private static final int MSG_LOAD_APP_SENTRY_STATS = 8;

    public StatsDataSyncHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {

      Context context = getApplicationContext();
      if (msg.what == MSG_LOAD_APP_SENTRY_STATS) {

        // Restores the helper if it is missing, so the DAO call below has a helper to use.
        if (helper == null)
          helper = AppSentryDatabaseHelper.getHelper(context);

        try {

          // Each count fetches every matching row and takes the list size; for example, three rows
          // with outcome QUARANTINED give a list of three and a count of 3.
          Dao<OverlayControlCenter, Integer> overlayControlCenterDao = helper.getOverlayControlCenterDao();

          // Count entries with the QUARANTINED outcome
          long quarantinedActiveCount = overlayControlCenterDao.queryBuilder()
              .where()
              .eq("outcome", Outcome.QUARANTINED)
              .query()
              .size();

          // Count entries with the BLOCKED outcome
          long isolatedCount = overlayControlCenterDao.queryBuilder()
              .where()
              .eq("outcome", Outcome.BLOCKED)
              .query()
              .size();

          // Count entries with the ALLOWED outcome
          long trustedCount = overlayControlCenterDao.queryBuilder()
              .where()
              .eq("outcome", Outcome.ALLOWED)
              .query()
              .size();

          setViewState(quarantinedActiveCount, isolatedCount, trustedCount);
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * Sends through the activity's field, which refers to this same handler once onCreate has
     * assigned it.
     */
    public void queue() {
      AppSentryTerrainActivity.this
          .statsDataSyncHandler
          .sendEmptyMessage(MSG_LOAD_APP_SENTRY_STATS);
    }
  }
}
