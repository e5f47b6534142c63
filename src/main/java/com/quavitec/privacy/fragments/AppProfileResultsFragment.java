/*
 * Onboarding screen that shows the outcome of applying an app profile as four counts: apps with
 * internet blocked, apps allowed background internet, apps left with foreground-only internet, and
 * blocked overlays. While the profile service works, EventBus events update the description with
 * the package being processed and a loading animation stays visible. When the results-ready event
 * arrives, the counts are recomputed from firewall rules, data saver preferences and overlay
 * records and stored in one AppProfileApplyResults row. That row is read back and shown, and a
 * chain of delayed posts then fades in the four sections one by one. The last step attaches the
 * proceed button's click handler. Events are received only between onStart and onStop.
 */
package com.quavitec.privacy.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.events.AppProfileServiceProfileProcessedEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileApplyResults;
import com.quavitec.privacy.R;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifImageButton;

/**
 * Views are bound in onCreateView and styled in onViewCreated. The event handlers and the delayed
 * show chain use them afterwards, so they assume the view exists whenever an event is handled.
 */
public class AppProfileResultsFragment extends OnBoardingFragment {
    public TextView mPermissionsPageTitleView;
    public TextView mBlockInternetAppsCountView;
    public TextView mAllowedBackgroundInternetCountView;
    public TextView mAllowedForegroundInternetCountView;
    public TextView mBlockedOverlaysCountView;
    public TextView mBlockInternetTitleView;
    public TextView mAllowedBackgroundInternetTitleView;
    public TextView mAllowedForegroundInternetTitleView;
    public TextView mBlockedOverlaysTitleView;
    public LinearLayout blockInternetLayout;
    public LinearLayout allowBackgroundLayout;
    public LinearLayout allowForegroundLayout;
    public LinearLayout blockedOverlaysLayout;
    public Button mProceedBtn;
    public GifImageButton loadingGifImage;
    public TextView mTextPermissionDescription;

    /**
     * Last counts read back from the stored results row. They start at 0, so onViewCreated shows
     * zeros until the results event has been handled at least once; a view recreated later shows
     * the stored values again.
     */
    public int blockedInternetAppsCount = 0;
    public int backgroundInternetAllowedAppsCount = 0;
    public int foregroundInternetAllowedAppsCount = 0;
    public int overlaysBlockedAppsCount = 0;

    @Nullable
    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.app_profile_results_layout, container, false);

        mPermissionsPageTitleView = view.findViewById(R.id.text_scanAppsResultsTitle);
        mBlockInternetAppsCountView = view.findViewById(R.id.text_BlockInternetAppsCount);
        mAllowedBackgroundInternetCountView = view.findViewById(R.id.text_AllowedBackgroundInternetCount);
        mAllowedForegroundInternetCountView = view.findViewById(R.id.text_AllowedForegroundInternetCount);
        mBlockedOverlaysCountView = view.findViewById(R.id.text_BlockedOverlaysCount);
        mBlockInternetTitleView = view.findViewById(R.id.text_BlockInternetTitleView);
        mAllowedBackgroundInternetTitleView = view.findViewById(R.id.text_AllowedBackgroundInternetTitleView);
        mAllowedForegroundInternetTitleView = view.findViewById(R.id.text_AllowedForegroundInternetTitleView);
        mBlockedOverlaysTitleView = view.findViewById(R.id.text_BlockedOverlaysTitleView);
        blockInternetLayout = view.findViewById(R.id.blockInternetLayout);
        allowBackgroundLayout = view.findViewById(R.id.allowBackgroundLayout);
        allowForegroundLayout = view.findViewById(R.id.allowForegroundLayout);
        blockedOverlaysLayout = view.findViewById(R.id.blockedOverlaysLayout);
        mProceedBtn = view.findViewById(R.id.button_proceed);
        loadingGifImage = view.findViewById(R.id.loadingGifImage);
        mTextPermissionDescription = (TextView) view.findViewById(R.id.text_permissionsDesc);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // requireContext throws IllegalStateException if the fragment is not attached, which
        // cannot happen while its view is being created.
        Context context = requireContext();
        Typeface typefaceRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
        Typeface typefaceMedium = ResourcesCompat.getFont(context, R.font.rubik_medium);
        mTextPermissionDescription.setTypeface(typefaceRegular);
        mPermissionsPageTitleView.setTypeface(typefaceMedium);
        mBlockInternetTitleView.setTypeface(typefaceRegular);
        mAllowedBackgroundInternetTitleView.setTypeface(typefaceRegular);
        mAllowedForegroundInternetTitleView.setTypeface(typefaceRegular);
        mBlockedOverlaysTitleView.setTypeface(typefaceRegular);
        mProceedBtn.setTypeface(typefaceRegular);
        // The button stays dimmed and has no click handler here; showBlockedOverlaysLayout
        // restores full opacity and sets the handler once every section has appeared.
        mProceedBtn.setAlpha(0.2f);
        mBlockInternetAppsCountView.setTypeface(typefaceMedium);
        mAllowedBackgroundInternetCountView.setTypeface(typefaceMedium);
        mAllowedForegroundInternetCountView.setTypeface(typefaceMedium);
        mBlockedOverlaysCountView.setTypeface(typefaceMedium);
        mBlockInternetAppsCountView.setText(String.valueOf(blockedInternetAppsCount));
        mAllowedBackgroundInternetCountView.setText(String.valueOf(backgroundInternetAllowedAppsCount));
        mAllowedForegroundInternetCountView.setText(String.valueOf(foregroundInternetAllowedAppsCount));
        mBlockedOverlaysCountView.setText(String.valueOf(overlaysBlockedAppsCount));

        // Each count badge background gets a solid colour tint (SRC_IN keeps the drawable's shape
        // and replaces its colour): red for blocked internet, medium risk for background allowed,
        // low risk for foreground allowed, blue for blocked overlays.
        mBlockInternetAppsCountView.getBackground().setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN) );
        mAllowedBackgroundInternetCountView.getBackground().setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.medium_risk_color, null), PorterDuff.Mode.SRC_IN) );
        mAllowedForegroundInternetCountView.getBackground().setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.risk_low, null), PorterDuff.Mode.SRC_IN) );
        mBlockedOverlaysCountView.getBackground().setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.internet_allowed_blue, null), PorterDuff.Mode.SRC_IN) );

        // The loading animation is visible from the start and is hidden only in the delayed post
        // after the results event.
        loadingGifImage.setFocusable(true);
        loadingGifImage.setVisibility(View.VISIBLE);
        // The processing description is formatted with an empty package name until the first
        // nextProfilePackageBeingProcessed event fills it in.
        mTextPermissionDescription.setText(String.format(getResources().getString(R.string.app_permissions_risk_dec_before), ""));

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * First step of the reveal chain. After 500 ms, and only if the fragment is still visible, it
     * fades in the blocked-internet section and schedules the next step. Each step's delay counts
     * from when the previous runnable ran, so sections appear about 500, 1000, 1500 and 2000 ms
     * after this call. If isVisible is false at any step, the later steps are never scheduled.
     */
    private void showBlockInternetLayout(Context context) {
        // Dims the button again in case it was already fully opaque, so it looks inactive while
        // the sections are still being revealed.
        mProceedBtn.setAlpha(0.2f);
        // new Handler() binds to the calling thread's looper, which is the main thread here
        // because the caller runs from a MAIN_ORDERED subscriber's post.
        new Handler().postDelayed(() -> {
            if(isVisible()) {
                // Start the fade-in animation.
                Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                fadeInAnimation.setDuration(250);
                blockInternetLayout.startAnimation(fadeInAnimation);
                blockInternetLayout.setVisibility(View.VISIBLE);
                // The next step is scheduled before the icon tint below runs, so its 500 ms delay
                // starts from this moment.
                showAllowBackgroundLayout(context);

                // getCompoundDrawables returns four slots (start/left, top, end/right, bottom),
                // and unused slots are null, hence the null check before tinting.
                for(Drawable drawable: mBlockInternetTitleView.getCompoundDrawables()) {
                    if(drawable != null) {
                        drawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN) );
                    }
                }
            }
        }, 500);
    }

    /**
     * Second step: reveals the background-internet section 500 ms after the first and tints its
     * title icons with the medium risk colour.
     */
    private void showAllowBackgroundLayout(Context context) {
        mProceedBtn.setAlpha(0.2f);
        new Handler().postDelayed(() -> {
            if(isVisible()) {
                // Start the fade-in animation.
                Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                fadeInAnimation.setDuration(250);
                allowBackgroundLayout.startAnimation(fadeInAnimation);
                allowBackgroundLayout.setVisibility(View.VISIBLE);
                showAllowForegroundLayout(context);

                for(Drawable drawable: mAllowedBackgroundInternetTitleView.getCompoundDrawables()) {
                    if(drawable != null) {
                        drawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.medium_risk_color, null), PorterDuff.Mode.SRC_IN) );
                    }
                }
            }
        }, 500);
    }

    /**
     * Third step: reveals the foreground-internet section and tints its title icons with the low
     * risk colour. It leaves the button's alpha alone because the earlier steps already dimmed it.
     */
    private void showAllowForegroundLayout(Context context) {
        new Handler().postDelayed(() -> {
            if(isVisible()) {
                // Start the fade-in animation.
                Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                fadeInAnimation.setDuration(250);
                allowForegroundLayout.startAnimation(fadeInAnimation);
                allowForegroundLayout.setVisibility(View.VISIBLE);
                showBlockedOverlaysLayout(context);

                for(Drawable drawable: mAllowedForegroundInternetTitleView.getCompoundDrawables()) {
                    if(drawable != null) {
                        drawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.risk_low, null), PorterDuff.Mode.SRC_IN) );
                    }
                }
            }
        }, 500);
    }

    /**
     * Final step: reveals the overlays section and makes the proceed button usable. The click
     * handler is attached only here, so the button does nothing until the whole sequence has run.
     */
    private void showBlockedOverlaysLayout(Context context) {
        new Handler().postDelayed(() -> {
            if(isVisible()) {
                // Start the fade-in animation.
                Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                fadeInAnimation.setDuration(250);
                blockedOverlaysLayout.startAnimation(fadeInAnimation);
                blockedOverlaysLayout.setVisibility(View.VISIBLE);
                mProceedBtn.setAlpha(1);
                mProceedBtn.setCompoundDrawableTintMode(PorterDuff.Mode.DARKEN);
                mProceedBtn.setTextColor(getResources().getColor(R.color.black, null));
                // activity comes from OnBoardingFragment; a null or finishing activity is skipped
                // so no transaction is started on it. The replacement is added to the back stack,
                // so Back returns to this screen. commitAllowingStateLoss lets the commit go
                // through even after the activity state was saved, at the cost of the transaction
                // possibly not being restored.
                mProceedBtn.setOnClickListener( v -> {
                    if(activity != null && !activity.isFinishing()) {
                        ApplyingProtectionFragment fragment = new ApplyingProtectionFragment();
                        activity
                                .getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.frame_container, fragment)
                                .addToBackStack(null)
                                .commitAllowingStateLoss();
                    }
                });

                for(Drawable drawable: mBlockedOverlaysTitleView.getCompoundDrawables()) {
                    if(drawable != null) {
                        drawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.risk_low, null), PorterDuff.Mode.SRC_IN) );
                    }
                }
            }
        }, 500);
    }

    /**
     * MAIN_ORDERED delivers on the main thread but always through the queue, so the posting thread
     * never runs UI code inline. isAdded stops getResources from being called on a detached
     * fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent (AppProfileServiceProfileProcessedEvent messageEvent) {
        // Any other messageKey on this event type is ignored.
        if("nextProfilePackageBeingProcessed".equals(messageEvent.messageKey) && isAdded()) {
            mTextPermissionDescription.setText(String.format(getResources().getString(R.string.app_permissions_risk_dec_before), messageEvent.messageValue));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent (AppProfileServiceToUIControllersEvent messageEvent) {
        // Only the applyingProfileResultsReady message is handled. The attachment and context
        // checks ensure requireContext below cannot throw.
        if("applyingProfileResultsReady".equals(messageEvent.message) && isAdded() && getContext() != null) {
            Context applicationContext = requireContext();
            try {
                // The data comes from three separate database helpers: overlay records from the
                // app sentry database, per-package preferences from the data saver database, and
                // the single results row from the app profile database.
                Dao<OverlayControlCenter, Integer> overlaysFirewallDao = AppSentryDatabaseHelper.getHelper(applicationContext).getOverlayControlCenterDao();
                Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao = DataSaverDatabaseHelper.getHelper(applicationContext).getUserDataSaverPreferencesEntityDao();
                Dao<AppProfileApplyResults, Integer> appProfileApplyResultsDao = AppProfileDatabaseHelper.getHelper(applicationContext).getAppProfileApplyResultsDao();
                List<Rule> rules = Rule.getRules(false, applicationContext, false);

                int blockedInternetAppsCount = 0;
                int backgroundInternetAllowedAppsCount = 0;
                int foregroundInternetAllowedAppsCount = 0;
                int overlaysBlockedAppsCount = 0;
                int nonSystemRulesCount = 0;

                // Rules flagged as system are skipped entirely, so they count towards none of the
                // three internet totals, including nonSystemRulesCount.
                for (Rule rule : rules) {
                    // If app has "System" flag, we ignore it.
                    if(!rule.system) {
                        nonSystemRulesCount++;
                        // If app has "block_internet" flag, it means it has internet blocked.
                        if(rule.block_internet) {
                            blockedInternetAppsCount++;
                        }

                        // One query runs per non-system rule, blocked or not, though the result is
                        // only used for unblocked apps. queryForFirst returns null when the
                        // package has no preference row.
                        UserDataSaverPreferencesEntity userDataSaverPreferencesEntity = userDataSaverPreferencesEntityDao.queryBuilder().where()
                                .eq(
                                        "packageName",
                                        rule.info.packageName).queryForFirst();
                        // Apps with internet allowed that are whitelisted in the data saver
                        // count as having background internet allowed.
                        if(!rule.block_internet){
                            if(userDataSaverPreferencesEntity != null) {
                                // Only the two whitelisted statuses count. An unblocked app with
                                // any other status, or with no row, ends up in the foreground
                                // total through the subtraction below.
                                if(Arrays.asList(UserDataSaverRuleStatus.WHITELISTED_BY_APP, UserDataSaverRuleStatus.WHITELISTED_BY_USER).contains(userDataSaverPreferencesEntity.getUserDataSaverRuleStatus())) {
                                    backgroundInternetAllowedAppsCount++;
                                }
                            }
                        }
                    }
                }
                // These are counts of overlay records, not of distinct packages. Records in either
                // the QUARANTINED or BLOCKED outcome are summed.
                List<OverlayControlCenter> quarantinedOverlays = overlaysFirewallDao.queryBuilder().where().eq("outcome", Outcome.QUARANTINED).query();
                List<OverlayControlCenter> blockedOverlays = overlaysFirewallDao.queryBuilder().where().eq("outcome", Outcome.BLOCKED).query();

                // Whatever is neither blocked nor counted as background-allowed lands here. System
                // rules are excluded, as in the loop above. For example, 20 non-system rules
                // with 5 blocked and 3 whitelisted gives 20 - 5 - 3 = 12.
                foregroundInternetAllowedAppsCount = nonSystemRulesCount - blockedInternetAppsCount - backgroundInternetAllowedAppsCount;
                overlaysBlockedAppsCount = blockedOverlays.size() + quarantinedOverlays.size();

                // The results table is treated as holding one row: the first row is taken with no
                // filter and either created or overwritten.
                AppProfileApplyResults appProfileApplyResults = appProfileApplyResultsDao.queryBuilder().queryForFirst();
                // By some reason the row does not exist, so we create it here.
                if(appProfileApplyResults == null) {
                    // New rows get the created-by and created-date fields; existing rows keep
                    // those and get the updated-by and updated-date fields instead.
                    appProfileApplyResults = new AppProfileApplyResults();
                    appProfileApplyResults.setBlockedInternetAppsCount(blockedInternetAppsCount);
                    appProfileApplyResults.setBackgroundInternetAllowedAppsCount(backgroundInternetAllowedAppsCount);
                    appProfileApplyResults.setForegroundInternetAllowedAppsCount(foregroundInternetAllowedAppsCount);
                    appProfileApplyResults.setOverlaysBlockedAppsCount(overlaysBlockedAppsCount);
                    appProfileApplyResults.setCreatedBy(ProfileUser.System);
                    appProfileApplyResults.setCreatedDate(Calendar.getInstance().getTime());
                    appProfileApplyResultsDao.create(appProfileApplyResults);
                }
                else {
                    appProfileApplyResults.setBlockedInternetAppsCount(blockedInternetAppsCount);
                    appProfileApplyResults.setBackgroundInternetAllowedAppsCount(backgroundInternetAllowedAppsCount);
                    appProfileApplyResults.setForegroundInternetAllowedAppsCount(foregroundInternetAllowedAppsCount);
                    appProfileApplyResults.setOverlaysBlockedAppsCount(overlaysBlockedAppsCount);
                    appProfileApplyResults.setUpdatedBy(ProfileUser.System);
                    appProfileApplyResults.setUpdatedDate(Calendar.getInstance().getTime());
                    appProfileApplyResultsDao.update(appProfileApplyResults);
                }
            } catch (SQLException onCreateException) {
                onCreateException.printStackTrace();
            }

            try {
                // The counts are read back from the stored row rather than taken from the locals
                // above, so the screen shows exactly what was persisted.
                AppProfileApplyResults appProfileApplyResults =
                        AppProfileDatabaseHelper.getHelper(applicationContext)
                                .getAppProfileApplyResultsDao().queryBuilder()
                                .queryForFirst();
                this.blockedInternetAppsCount = appProfileApplyResults.getBlockedInternetAppsCount();
                this.backgroundInternetAllowedAppsCount = appProfileApplyResults.getBackgroundInternetAllowedAppsCount();
                this.foregroundInternetAllowedAppsCount = appProfileApplyResults.getForegroundInternetAllowedAppsCount();
                this.overlaysBlockedAppsCount = appProfileApplyResults.getOverlaysBlockedAppsCount();

                mBlockInternetAppsCountView.setText(String.valueOf(this.blockedInternetAppsCount));
                mAllowedBackgroundInternetCountView.setText(String.valueOf(this.backgroundInternetAllowedAppsCount));
                mAllowedForegroundInternetCountView.setText(String.valueOf(this.foregroundInternetAllowedAppsCount));
                mBlockedOverlaysCountView.setText(String.valueOf(this.overlaysBlockedAppsCount));

                // After 100 ms the loading animation is hidden, the description switches to its
                // finished text and the four-step reveal begins.
                new Handler().postDelayed(() -> {
                    loadingGifImage.setVisibility(View.GONE);
                    mTextPermissionDescription.setText(R.string.app_permissions_risk_dec_after);
                    showBlockInternetLayout(applicationContext);
                }, 100);

            } catch (SQLException onCreateException) {
                onCreateException.printStackTrace();
            }
        }
    }

    /**
     * The subscribers are not marked sticky, so a results event posted while the fragment is
     * stopped is never seen and the screen keeps its loading state until another such event
     * arrives.
     */
    @Override
    public void onStart () {
        // register to listen for event messages
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop () {
        // super.onStop runs before unregistering, so events can still reach the handlers while the
        // fragment finishes stopping.
        super.onStop();
        // unregister when the fragment stops, so we don't get event messages when we
        // aren't active
        EventBus.getDefault().unregister(this);
    }
}
