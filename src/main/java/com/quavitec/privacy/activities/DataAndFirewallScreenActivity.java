/*
 * Shows a two-tab pager, with a data tab and a security tab, and keeps it tied to the blocking
 * service and to one database table. On create it registers an ORMLite observer on the global
 * data-saver settings DAO. Each change notification posts a message to HomeScreenHandler on the
 * main looper, which asks the attached data tab fragment to publish changes; onDestroy removes the
 * observer again. The service is started or stopped from the "blockerEnabled" preference, the VPN
 * permission result is written back to that preference, and four network preference keys trigger a
 * service reload. EventBus and preference listeners live only between onStart and onStop, and the
 * options menu offers share targets and a language settings shortcut.
 */
package com.quavitec.privacy.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.j256.ormlite.android.apptools.OrmLiteCursorLoader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryTerrainActivity;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;
import com.quavitec.privacy.R;
import com.quavitec.privacy.constants.FirewallConstants;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.fragments.DataTabFragment;
import com.quavitec.privacy.fragments.SecurityTabFragment;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the preference listener so that onSharedPreferenceChanged can forward network-related
 * key changes to BlockerService; it is registered only while the activity is started.
 */
public class DataAndFirewallScreenActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = DataAndFirewallScreenActivity.class.getSimpleName();
    /**
     * onActivityResult treats this request code as the VPN permission answer; results for any
     * other code go to the superclass.
     */
    public static final int REQUEST_VPN = 1;
    /**
     * onCreate checks only whether this extra is present and never reads its value; when present,
     * the service is left as it is.
     */
    public static final String EXTRA_APPROVE = "Approve";
    /**
     * The "what" value of messages queued by the database observer; handleMessage ignores any
     * other value.
     */
    public static final int UPDATE_HOME_FRAGMENT_MSG_ID =  9309;
    /**
     * Created in setUpHomeScreenViewPager during onCreate, so it already exists when onResume
     * calls it directly.
     */
    public PageChangeListener mPageChangeListener;

    public Typeface mRubikRegular;

    public ViewPager mHomeScreenViewPager;
    public TabLayout mHomeScreenTabLayout;
    /**
     * The same instance registered with the DAO in onCreate is the one onDestroy must unregister,
     * so it is kept in a field.
     */
    public OrmLiteCursorLoader<UserGlobalDataSaverSettingsEntity> changeObserver;
    /**
     * onChange reads this field, and it may run on whichever thread notifies the DAO; volatile
     * makes the main-thread write visible there.
     */
    public volatile HomeScreenHandler homeScreenHandler;

    /**
     * Set when the pager is built and replaced in instantiateItem when the fragment manager
     * returns an existing instance, so handler updates reach the fragment that is actually
     * attached.
     */
    public DataTabFragment dataTabFragment;
    /**
     * Starts true; a reboot event clears it while the dialog is up and the dialog's OK button sets
     * it back, so repeated events do not stack dialogs.
     */
    public boolean rebootHintOccurred = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it is in place before any view is
        // inflated.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_inner_home_screen);
        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
        // Bound to the main looper so that observer callbacks, whatever their thread, reach the
        // fragment on the UI thread.
        this.homeScreenHandler = new HomeScreenHandler(Looper.getMainLooper());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        try {
            DataSaverDatabaseHelper dbHelper = DataSaverDatabaseHelper.getHelper(getApplicationContext());

            Dao<UserGlobalDataSaverSettingsEntity, Integer> globalWhiteListSettingsDao = dbHelper.getUserGlobalDataSaverSettingsEntityDao();

            // A query over all rows with no filter; it is only used to construct the cursor loader
            // below.
            PreparedQuery<UserGlobalDataSaverSettingsEntity> prepareQueryForAllItems = globalWhiteListSettingsDao.queryBuilder().prepare();

            changeObserver = new OrmLiteCursorLoader<UserGlobalDataSaverSettingsEntity>(getApplicationContext(), globalWhiteListSettingsDao, prepareQueryForAllItems) {
                @Override
                public void onChange() {
                    try {
                        globalWhiteListSettingsDao.queryBuilder().queryForFirst();
                        // Every change notification queues its own message, whatever rows changed,
                        // so a burst of writes produces one UI update per write.
                        homeScreenHandler.queue(UPDATE_HOME_FRAGMENT_MSG_ID);
                    } catch (SQLException  e) {
                        e.printStackTrace();
                    }
                }
            };

            // Paired with unregisterObserver in onDestroy; if the DAO lookup throws, nothing is
            // registered and the screen works without live updates.
            globalWhiteListSettingsDao.registerObserver(changeObserver);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        boolean blockerEnabled = sharedPreferences.getBoolean("blockerEnabled", false);

        // Without the Approve extra, the service is brought in line with the stored flag; the
        // default is false, so on a fresh install the service is stopped.
        if (!getIntent().hasExtra(EXTRA_APPROVE)) {
            if (blockerEnabled) {
                BlockerService.start("UI", this, DataAndFirewallScreenActivity.class.getSimpleName()+" 269");
            }
            else {
                BlockerService.stop("UI", this, DataAndFirewallScreenActivity.class.getSimpleName()+" 271");
            }
        }

        mHomeScreenViewPager = findViewById(R.id.viewPager_homeScreen);
        mHomeScreenTabLayout = findViewById(R.id.tabLayout_homeScreen);

        mRubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);

        Toolbar settingsToolbar = findViewById(R.id.toolbar);

        // The title is built in code and installed as the action bar's custom view instead of
        // using the toolbar title.
        TextView mSettingsToolBarTitle = new TextView(getApplicationContext());

        RelativeLayout.LayoutParams mLayoutParamsWC = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mSettingsToolBarTitle.setLayoutParams(mLayoutParamsWC);
        mSettingsToolBarTitle.setText(getResources().getString(R.string.menu_title_app_settings));
        mSettingsToolBarTitle.setTextSize(18);
        mSettingsToolBarTitle.setTextColor(Color.parseColor("#FFFFFF"));
        mSettingsToolBarTitle.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular));
        setSupportActionBar(settingsToolbar);

        if (getSupportActionBar() != null) {
            // Setting the options to only DISPLAY_SHOW_CUSTOM clears the title and home flags, so
            // the up arrow has to be re-enabled after the custom view is set.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(mSettingsToolBarTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The up arrow takes the same path as the back key, which also opens HomeScreenActivity.
        settingsToolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Must run before onResume, because that method calls mPageChangeListener, which is
        // created here.
        setUpHomeScreenViewPager(getApplicationContext());

        Intent actionIntent = getIntent();

        if (actionIntent != null) {
            // Forwards to the dashboard with the paywall extra, clearing activities above it, and
            // finishes this screen so it is not left behind.
            if (actionIntent.getAction() != null && "GoToSentinelDashboard".equalsIgnoreCase(actionIntent.getAction())) {
                Intent toSentinelDashBoardIntent = new Intent(getApplicationContext(), AppSentryTerrainActivity.class);
                toSentinelDashBoardIntent.putExtra("paywall", "paywallCheckRequired");
                toSentinelDashBoardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(toSentinelDashBoardIntent);
                finish();
            }
            else if (actionIntent.getAction() != null && "goToYesterdaySummary".equalsIgnoreCase(actionIntent.getAction())) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(1100);
                Intent goToCategoriesSummaryPageIntent = new Intent(getApplicationContext(), CategorizedSummaryActivity.class);
                goToCategoriesSummaryPageIntent.putExtra("selectedAppUID", -2);
                startActivity(goToCategoriesSummaryPageIntent);
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            }
        }
    }

    /**
     * Runs on the looper passed in, which is the main looper here, so fragment calls in
     * handleMessage happen on the UI thread.
     */
    public final class HomeScreenHandler extends android.os.Handler {

        public HomeScreenHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Messages that arrive during teardown are dropped so the fragment is not updated
            // while the activity is finishing.
            if(isFinishing()){
                return;
            }
            if (msg.what == UPDATE_HOME_FRAGMENT_MSG_ID) {
                // Only an added fragment is updated; before attachment or after removal the
                // message is discarded.
                if (dataTabFragment != null && dataTabFragment.isAdded()) {
                    dataTabFragment.publishChanges(DataAndFirewallScreenActivity.this);
                }
            }
        }
        /**
         * Each call sends one empty message with the given id; there is no merging of duplicate
         * messages.
         */
        public void queue(int updationMessageId) {
            sendEmptyMessage(updationMessageId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // On every resume this forces the selection callback for page 0, whatever page is showing,
        // so the data tab's onResumeFragment runs even when no swipe happened.
        mPageChangeListener.onPageSelected(0);
        // getIntent still returns the launching intent, so these extra checks repeat on each
        // resume, not only on the first one.
        Intent intent = getIntent();
        Context applicationContext = getApplicationContext();
        if(intent!=null) {
            // Cancels notification 67954 when the screen was opened from that notification; the
            // paywall branch is then skipped.
            if (intent.getBooleanExtra("NewAppInstallNotification", false)) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.cancel(67954);
            } else if (intent.hasExtra("paywall")) {
                if("paywallCheckRequired".equals(intent.getStringExtra("paywall"))) {
                    String paywall = prefs.getString("devicePhase", "");
                    boolean isFreemium = DevicePhase.FREEMIUM.getKey().equals(paywall);
                    String paywallStatus = "Disabled";
                    boolean isPaywallEnabled = TextUtils.equals("Enabled", paywallStatus) ? true : false;
                    // The trial-ended screen opens only when the paywall flag is enabled and
                    // either a trial was activated or the stored phase equals the freemium key;
                    // this activity then finishes.
                    if(isPaywallEnabled && (prefs.getBoolean("isTrialPeriodActivated", false) || isFreemium)) {
                        Intent trialEndedIntent = new Intent(applicationContext, TrialEndedActivity.class);
                        trialEndedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trialEndedIntent.putExtra("MandatePaymentMethod", "Required");
                        startActivity(trialEndedIntent);
                        finish();
                    }
                }
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribers here use MAIN_ORDERED, so events posted while the activity is started are
        // queued to the main thread; events posted after onStop are not received.
        EventBus.getDefault().register(this);
        // Component callbacks are registered in onStart and removed in onStop, so each
        // stop and restart leaves a single registration.
        registerComponentCallbacks(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and removed in onStop, so preference changes made while the screen is
        // stopped trigger no reload from this class.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        unregisterComponentCallbacks(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // Looks up the DAO again and removes the observer registered in onCreate, so database
        // writes after destruction no longer queue handler messages.
        super.onDestroy();
        try {
            DataSaverDatabaseHelper dbHelper = DataSaverDatabaseHelper.getHelper(getApplicationContext());

            Dao<UserGlobalDataSaverSettingsEntity, Integer> globalWhiteListSettingsDao = dbHelper.getUserGlobalDataSaverSettingsEntityDao();

            globalWhiteListSettingsDao.unregisterObserver(changeObserver);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_VPN) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The flag becomes true only on RESULT_OK; a refused or cancelled prompt stores false.
            prefs.edit().putBoolean("blockerEnabled", resultCode == RESULT_OK).apply();
            if (resultCode == RESULT_OK) {
                // "blockerEnabled" is not among the keys onSharedPreferenceChanged reacts to, so
                // this explicit call is what starts the service after approval.
                BlockerService.start("prepared", DataAndFirewallScreenActivity.this, DataAndFirewallScreenActivity.class.getSimpleName()+" 853");
                String protectionLevel = prefs.getString("PROTECTION_LEVEL","");

                // A stored level is kept; only a missing or empty value becomes "STANDARD".
                if(protectionLevel == null || protectionLevel.isEmpty()) {
                    prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // HomeScreenActivity is started first, then super.onBackPressed finishes this activity.
        startActivity(new Intent(DataAndFirewallScreenActivity.this, HomeScreenActivity.class));
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Context context = getApplicationContext();
        SubMenu subMenuShareVia = menu.addSubMenu(getString(R.string.option_menu_title_share_via));
        Drawable shareViaIcon = this.getResources().getDrawable(R.drawable.baseline_share_white_24, null);
        // The submenu's own item is styled the same way as the share items added below.
        RMHelper.applyFontToMenuItem(context, subMenuShareVia.getItem());

        Drawable scaledShareViaIcon = RMHelper.scaleDrawable(context, shareViaIcon);
        scaledShareViaIcon.setColorFilter(this.getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN);

        subMenuShareVia.setIcon(scaledShareViaIcon);
        // Holds at most one activity per allowed package, in resolver order; when empty, the
        // submenu has no entries.
        final List<ActivityInfo> appsWithShareFunctionality = getAppsWithShareFunctionality();

        final int size = appsWithShareFunctionality.size();

        for (int i = 0; i < size; i++) {
            String packageName = appsWithShareFunctionality.get(i).packageName;
            String appName = RedmorphUtils.getAppName(appsWithShareFunctionality.get(i).packageName, getApplicationContext());
            Drawable appIcon = null;

            try {
                appIcon = RMHelper.scaleDrawable(context, getApplicationContext().getPackageManager().getApplicationIcon(packageName));

            } catch (PackageManager.NameNotFoundException notFoundException) {
                notFoundException.printStackTrace();
            }
            // Item id and order are both the list index i, which lets the click listener map an
            // item back to its package; for example, the third entry has id 2 and shares to list
            // element 2.
            MenuItem shareOnItem = subMenuShareVia.add(0, i, i, getString(R.string.option_menu_title_share_on)+" "+appName);
            // If the package could not be found, appIcon is still null and the item shows no icon.
            shareOnItem.setIcon(appIcon);
            RMHelper.applyFontToMenuItem(context,shareOnItem);
            shareOnItem.setOnMenuItemClickListener(item -> {

                // Guards the list lookup, because only ids below size were assigned by this loop.
                if (item.getItemId() < size) {
                    shareRedmorphWithPackage(appsWithShareFunctionality.get(item.getItemId()).packageName);
                }
                // Returning false leaves the click unconsumed, so it is also passed on to
                // onOptionsItemSelected.
                return false;
            });
        }

        MenuItem languageMenu = menu.add(getString(R.string.option_menu_title_language));
        Drawable languageIcon = this.getResources().getDrawable(R.drawable.baseline_language_white_24, null);
        RMHelper.applyFontToMenuItem(getApplicationContext(), languageMenu);
        Drawable scaledLanguageIcon = RMHelper.scaleDrawable(getApplicationContext(), languageIcon);
        scaledLanguageIcon.setColorFilter(this.getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN);
        languageMenu.setIcon(scaledLanguageIcon);

        languageMenu.setOnMenuItemClickListener(item -> {
            Intent mIntent = new Intent(Intent.ACTION_MAIN);
            // Opens the system language screen by explicit component name rather than through a
            // public settings action.
            mIntent.setClassName("com.android.settings", "com.android.settings.LanguageSettings");
            startActivity(mIntent);
            return false;
        });

        // Menu icons in the overflow are hidden by default; on the support MenuBuilder a
        // reflective call turns them on, and if any reflection step fails the exception is printed
        // and the menu is shown without icons.
        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod(
                        "setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // Returning true makes the menu display.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Of the eleven keys listed, only the four wifi and other-network keys reload the service,
        // each with its own reason string; the other seven keys fall through with no action here.
        if ("whitelist_wifi".equals(key) ||
                "screen_wifi".equals(key) ||
                "whitelist_other".equals(key) ||
                "screen_other".equals(key) ||
                "whitelist_roaming".equals(key) ||
                "show_user".equals(key) ||
                "show_system".equals(key) ||
                "show_nointernet".equals(key) ||
                "show_disabled".equals(key) ||
                "sort".equals(key) ||
                "imported".equals(key)) {
            if ("whitelist_wifi".equals(key))
                BlockerService.reload("changed whitelist_wifi", DataAndFirewallScreenActivity.this, DataAndFirewallScreenActivity.class.getSimpleName()+" 1065");
            else if ("screen_wifi".equals(key))
                BlockerService.reload("changed screen_wifi", DataAndFirewallScreenActivity.this, DataAndFirewallScreenActivity.class.getSimpleName()+" 1067");
            else if ("whitelist_other".equals(key))
                BlockerService.reload("changed whitelist_other", DataAndFirewallScreenActivity.this, DataAndFirewallScreenActivity.class.getSimpleName()+" 1069");
            else if ("screen_other".equals(key))
                BlockerService.reload("changed screen_other", DataAndFirewallScreenActivity.this, DataAndFirewallScreenActivity.class.getSimpleName()+" 1071");
        }
    }

    /**
     * A reboot event shows the dialog only while no earlier one is pending, then clears
     * "blockerEnabled" and "FIRST_LAUNCH"; the trial event checks expiry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ServiceToFragmentEvent event) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if ("rebootrequiredforvpn".equals(event.message)) {
            if(rebootHintOccurred) {
                rebootHintOccurred = false;
                showRebootDeviceDialog();
                prefs.edit().putBoolean("blockerEnabled", false).apply();
                prefs.edit().putBoolean("FIRST_LAUNCH", false).apply();
            }
        }
        else if("checkTrialExpiredShowPopUp".equals(event.message)){
            checkTrialExpiredToShowPopup(prefs);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppProfileServiceToUIControllersEvent event) {
        if(getApplicationContext()==null){
            return;
        }
        if("applyingProfileCompleted".equals(event.message)){

        }
        else if("applyingProfileStarted".equals(event.message)){

        }

    }
    private void showRebootDeviceDialog() {
        // Skips the dialog while the activity is finishing, because a dialog cannot be attached to
        // a closing window.
        if(!isFinishing()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(DataAndFirewallScreenActivity.this);
            AlertDialog dialog = builder.setView(R.layout.dialog_onboarding_completed).create();

            dialog.setCancelable(true);
            // The dialog is shown before its views are looked up, because its content is only in
            // place after show; requireNonNull turns a missing id into an immediate exception.
            dialog.show();

            TextView mOnBoardingCompletePageTitleText = dialog.findViewById(R.id.text_onBoardingCompletePageTitle);
            TextView mOnBoardingCompletePageDescriptionText = dialog.findViewById(R.id.text_onBoardingCompleteDesc);
            Button mOnBoardingCompletePageProceedButton = dialog.findViewById(R.id.button_proceed);

            Typeface tfMedium = ResourcesCompat.getFont(DataAndFirewallScreenActivity.this, R.font.rubik_medium);
            Typeface tfLight = ResourcesCompat.getFont(DataAndFirewallScreenActivity.this, R.font.rubik_light);

            Objects.requireNonNull(mOnBoardingCompletePageTitleText).setTypeface(tfMedium);
            Objects.requireNonNull(mOnBoardingCompletePageDescriptionText).setTypeface(tfLight);
            Objects.requireNonNull(mOnBoardingCompletePageProceedButton).setTypeface(tfMedium);

            mOnBoardingCompletePageProceedButton.setText(DataAndFirewallScreenActivity.this.getString(R.string.home_screen_text_ok));
            mOnBoardingCompletePageTitleText.setText(getResources().getString(R.string.reboot_dialog_title));
            mOnBoardingCompletePageDescriptionText.setText(getResources().getString(R.string.rm_msg_vpn_reboot_hint));
            // Only the OK button re-arms rebootHintOccurred, so the next reboot event can show the
            // dialog again.
            mOnBoardingCompletePageProceedButton.setOnClickListener(v -> {
                rebootHintOccurred = true;
                dialog.dismiss();
            });
        }
    }

    /**
     * Runs only for unsubscribed devices. "ACTIVATION_EXPIRED" is set before the phase test, so
     * the check passes at most once while that flag stays true. For example, the first event with
     * phase freemium and trial status expired (compared without case) opens TrialExpiredActivity
     * and clears "sentinelEnabled"; a later event does nothing. A first event in any other phase
     * also sets the flag and opens nothing.
     */
    private void checkTrialExpiredToShowPopup(SharedPreferences prefs) {
        if (!Utils.isDeviceSubscribed(getApplicationContext())) {
            String paywall = prefs.getString("devicePhase", "");
            String trialStatus = prefs.getString("trialStatus", "");
            if (!prefs.getBoolean("ACTIVATION_EXPIRED", false)) {
                prefs.edit().putBoolean("ACTIVATION_EXPIRED", true).apply();
                if (DevicePhase.FREEMIUM.getKey().equalsIgnoreCase(paywall) && TrialStatus.EXPIRED.toString().equalsIgnoreCase(trialStatus)) {
                    startActivity(new Intent(getApplicationContext(), TrialExpiredActivity.class));
                    //unsubscribe from sentinel if time expired already
                    if (prefs.getBoolean("sentinelEnabled", false)) {
                        //Disabled Sentinel
                        prefs.edit().putBoolean("sentinelEnabled", false).apply();
                    }
                }
            }
        }
    }

    private void cancelAppUpdateNotification() {
        NotificationManager updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        updateNotificationManager.cancel(67953);
        updateNotificationManager.cancel(111001);
    }

    private boolean getGPSStatus(Context context) {
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return service != null && service.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void applyGlobalLocationImageColor(Context applicationContext, ImageView imageView) {
        if (getGPSStatus(applicationContext)) {
            imageView.setImageResource(R.drawable.ic_map_marker_white_48dp);
        } else {
            imageView.setImageResource(R.drawable.ic_map_marker_off_white_48dp);
        }
    }

    /**
     * Builds the share targets from the resolver's text/plain ACTION_SEND matches. The text extra
     * plays no part in matching, only action and type do. Entries are kept only for allowlisted
     * packages, and duplicates are removed by package name, keeping the first activity found. For
     * example, an allowed app with two share activities yields one entry.
     */
    private List<ActivityInfo> getAppsWithShareFunctionality() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.quavitec.privacy.redmorph.gcf");
        List<ActivityInfo> result = new ArrayList<>();

        List<String> packagesAllowedToShare = Arrays.asList(FirewallConstants.PACKAGES_ALLOWED_TO_SHARE_YETI);
        List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : resolveInfos) {
            // Null entries are skipped, so a partial resolver result does not break the loop.
            if (resolveInfo != null) {
                if (packagesAllowedToShare.contains(resolveInfo.activityInfo.packageName)) {
                    boolean isPresent = false;
                    for (ActivityInfo activityInfo : result) {
                        if (activityInfo.packageName != null && activityInfo.packageName.equals(resolveInfo.activityInfo.packageName)) {
                            isPresent = true;
                            break;
                        }
                    }
                    if (!isPresent) {
                        result.add(resolveInfo.activityInfo);
                    }
                }
            }
        }
        return result;
    }

    /**
     * setPackage limits delivery to the chosen app; if it was removed after the menu was built,
     * the ActivityNotFoundException is only printed and nothing opens.
     */
    private void shareRedmorphWithPackage(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage(packageName);
            intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_text) + "\n" + "https://play.google.com/store/apps/details?id=com.quavitec.privacy.redmorph.gcf");
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
        }
    }

    private List<String> getSupportedThemes() {
        return new ArrayList<>(Arrays.asList(this.getResources().getStringArray(R.array.supported_themes)));
    }

    /**
     * Must run after setupWithViewPager, which rebuilds the tabs from the adapter; tabs 0 and 1
     * must exist, or requireNonNull throws.
     */
    private void setUpTabsWithIcons() {
        View dataTabRootLayout = LayoutInflater.from(this).inflate(R.layout.tab_selector_layout, null);
        TextView dataTabTitleTextView = dataTabRootLayout.findViewById(R.id.view_tabTitle);
        dataTabTitleTextView.setText(getResources().getString(R.string.data_tab));
        dataTabTitleTextView.setTypeface(mRubikRegular);
        dataTabTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speedometer_white_24dp, 0, 0);
        Objects.requireNonNull(mHomeScreenTabLayout.getTabAt(0)).setCustomView(dataTabTitleTextView);

        View securityTabRootLayout = LayoutInflater.from(this).inflate(R.layout.tab_selector_layout, null);
        TextView securityTabTitleTextView = securityTabRootLayout.findViewById(R.id.view_tabTitle);
        securityTabTitleTextView.setTypeface(mRubikRegular);
        securityTabTitleTextView.setText(getResources().getString(R.string.manage_security_tab));
        securityTabTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_manage_security, 0, 0);
        Objects.requireNonNull(mHomeScreenTabLayout.getTabAt(1)).setCustomView(securityTabTitleTextView);
    }

    /**
     * The order of addFragment calls fixes the tab positions, with data at 0 and security at 1;
     * setUpTabsWithIcons and onResume's forced page 0 rely on that order.
     */
    private void setUpHomeScreenViewPager(Context mContext) {
        HomeScreenPagerAdapter mHomeScreenPagerAdapter = new HomeScreenPagerAdapter(getSupportFragmentManager());
        dataTabFragment = new DataTabFragment();
        mHomeScreenPagerAdapter.addFragment(dataTabFragment, getResources().getString(R.string.data_tab));
        mHomeScreenPagerAdapter.addFragment(new SecurityTabFragment(), getResources().getString(R.string.manage_security_tab));

        mHomeScreenViewPager.setAdapter(mHomeScreenPagerAdapter);
        mPageChangeListener = new PageChangeListener(mHomeScreenPagerAdapter);
        mHomeScreenViewPager.setCurrentItem(0);
        // A limit of 2 covers both pages, so neither fragment is destroyed when the user swipes
        // between them.
        mHomeScreenViewPager.setOffscreenPageLimit(2);
        // The listener is added after setCurrentItem(0), so the initial page fires no selection
        // callback; onResume makes that call instead.
        mHomeScreenViewPager.addOnPageChangeListener(mPageChangeListener);
        mHomeScreenTabLayout.setupWithViewPager(mHomeScreenViewPager);

        setUpTabsWithIcons();
    }

    /**
     * Both lists are filled together by addFragment, so index i holds the fragment and title of
     * page i.
     */
    public class HomeScreenPagerAdapter extends FragmentPagerAdapter {
        public final ArrayList<Fragment> homeScreenFragments = new ArrayList<>();
        public final ArrayList<String> homeScreenFragmentsTitles = new ArrayList<>();

        public HomeScreenPagerAdapter(FragmentManager fm) {
            // With this behavior only the visible page is resumed; the other page stays at most
            // started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void addFragment(Fragment fragment, String title) {
            homeScreenFragments.add(fragment);
            homeScreenFragmentsTitles.add(title);
        }

        @Override
        public int getCount() {
            return homeScreenFragments.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return homeScreenFragments.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // After recreation the fragment manager returns its existing fragment instead of
            // calling getItem. The list entry and dataTabFragment are therefore repointed to the
            // instance that is actually attached, not the fresh one built in
            // setUpHomeScreenViewPager.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            homeScreenFragments.set(position, fragment);
            if (fragment instanceof DataTabFragment) {
                dataTabFragment = (DataTabFragment) fragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return homeScreenFragmentsTitles.get(position);
        }
    }

    /**
     * Forwards page selection to the selected fragment's onResumeFragment, so every fragment the
     * adapter holds must implement FragmentLifeCycle.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        public final HomeScreenPagerAdapter homeScreenPagerAdapter;

        public PageChangeListener(HomeScreenPagerAdapter homeScreenPagerAdapter) {
            this.homeScreenPagerAdapter = homeScreenPagerAdapter;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // The keyboard is hidden on every page change so that it does not stay open over the
            // new tab.
            RedmorphUtils.hideKeyboard(DataAndFirewallScreenActivity.this);

            // The cast throws ClassCastException for a page fragment that does not implement
            // FragmentLifeCycle; getItem returns the list entry that instantiateItem keeps
            // current.
            FragmentLifeCycle fragmentToHide = (FragmentLifeCycle) this.homeScreenPagerAdapter.getItem(position);
            fragmentToHide.onResumeFragment(DataAndFirewallScreenActivity.this);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }


    }

}
