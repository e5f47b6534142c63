/*
 * Runs an onboarding scan animation: it reveals three status labels one after another, then loads
 * the app list into a carousel and walks through it, showing each app's risk level and the overall
 * progress, and finally replaces itself with AppProfileResultsFragment. The labels are chained,
 * because each label's slide-in end callback posts the next step, and the last one queues
 * PERFORM_APP_SCANS on AppScansHandler. handleMessage fills the carousel and starts a Timer whose
 * ticks call scanNextApp until mCurrentPosition reaches the list size. The risk level is computed
 * on the Timer thread, and the view updates are posted back with runOnUiThread. The same rules
 * list backs the adapter, the Timer checks and scanNextApp, so a scan index is also a carousel
 * position.
 */
package com.quavitec.privacy.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.resource.RMHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ApplyingAppProfilesAnimationFragment extends OnBoardingFragment {

    /**
     * Built in onViewCreated but attached to mApplicationsRV only in handleMessage, once the apps
     * are loaded; it lays items out horizontally and zooms them, with at most three visible.
     */
    public CarouselLayoutManager mCarouselLayoutManager;
    public RecyclerView mApplicationsRV;
    public TextView mScanningTitleView, mDeterminingAppPermissionsView, mDeterminingInternetSettingsView;
    public TextView mDeterminingProtectionLevelView, mScanningAppTitleView, mScanningAppRiskLvView;
    public LoadingDots mLoadingDots;
    public ImageView mAppPermissionRiskLevelImage;
    public TextView mAboutRiskLevelView;
    public RelativeLayout mScanningRelativeLayout;
    public ProgressBar mScanningProgress;
    /**
     * Created in onViewCreated on the main looper, so handleMessage and every view change it makes
     * run on the main thread; it is used only after the protection-level animation ends.
     */
    public volatile AppScansHandler profileHandler;
    /**
     * Message code checked in handleMessage; messages with any other what value do nothing.
     */
    public static final int PERFORM_APP_SCANS = 2045;
    /**
     * Index of the next app to scan. It is read and incremented only on the Timer thread. The
     * posted UI block works on its own copy of the index.
     */
    public int mCurrentPosition = 0;

    /**
     * Only inflates the layout and binds the views; fonts, listeners and the animation chain are
     * set up in onViewCreated, after every field here is assigned.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        // Apps are scanned one after the other only once the label animations are done.
        View rootView = inflater.inflate(R.layout.fragment_scanning_apps, container, false);
        mScanningTitleView = rootView.findViewById(R.id.text_scanningAppsTitle);
        mDeterminingAppPermissionsView = rootView.findViewById(R.id.text_determiningAppPermissions);
        mDeterminingInternetSettingsView = rootView.findViewById(R.id.text_determiningInternetSettings);
        mDeterminingProtectionLevelView = rootView.findViewById(R.id.text_determiningProtectionSettings);
        mScanningRelativeLayout = rootView.findViewById(R.id.relativeLayout_scanningApps);
        mApplicationsRV = rootView.findViewById(R.id.relativeLayout_appsList);
        mLoadingDots = rootView.findViewById(R.id.loadingDots);
        mScanningAppTitleView = rootView.findViewById(R.id.text_scanningAppTitle);
        mScanningAppRiskLvView = rootView.findViewById(R.id.text_scanningAppRiskLevel);
        mAppPermissionRiskLevelImage = rootView.findViewById(R.id.image_appPermission);
        mScanningProgress = rootView.findViewById(R.id.progress_scanning);
        mAboutRiskLevelView = rootView.findViewById(R.id.text_aboutRiskLevel);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // requireContext throws if the fragment is not attached; the context is captured by every
        // delayed lambda and listener below.
        Context context = requireContext();

        // Custom font for fragment title & description
        @SuppressWarnings("ResourceAsColor")
        Typeface face = ResourcesCompat.getFont(context, R.font.rubik_regular);
        Typeface face_medium = ResourcesCompat.getFont(context, R.font.rubik_medium);

        // Initialize the handler instance
        profileHandler = new AppScansHandler(Looper.getMainLooper()) ;

        // Apply custom fonts to fragment text
        mScanningTitleView.setTypeface(face_medium);
        mScanningAppTitleView.setTypeface(face);
        mScanningAppRiskLvView.setTypeface(face);
        mDeterminingAppPermissionsView.setTypeface(face);
        mDeterminingInternetSettingsView.setTypeface(face);
        mDeterminingProtectionLevelView.setTypeface(face);
        mAboutRiskLevelView.setTypeface(face);

        // The carousel stays hidden while the loading dots run; handleMessage shows it and stops
        // the dots once the adapter is set.
        mApplicationsRV.setVisibility(View.GONE);

        // The false argument keeps the items in normal, not reversed, order.
        mCarouselLayoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, false);
        mCarouselLayoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
        mCarouselLayoutManager.setMaxVisibleItems(3);

        mApplicationsRV.setHasFixedSize(true);
        mApplicationsRV.setClickable(false);
        // Returning true consumes every touch, so the user cannot scroll the carousel; only
        // smoothScrollToPosition in scanNextApp moves it.
        mApplicationsRV.setOnTouchListener((v, event) -> true);

        // Show label - "determining app permissions" after a short delay
        //noinspection AndroidLintHandlerLeak
        new Handler().postDelayed(() -> {

            // A null entry means no drawable on that side of the label, so it is skipped.
            for (Drawable drawable : mDeterminingAppPermissionsView.getCompoundDrawables()) {
                if (drawable != null) {
                    // set tint to the compound drawables for amazing color filter effect
                    drawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN));
                }
            }

            // setAnimation starts the slide-in on the next draw of the now-visible view, so the
            // listener set just after still receives onAnimationEnd.
            Animation slideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
            slideAnimation.setDuration(100);
            mDeterminingAppPermissionsView.setAnimation(slideAnimation);
            mDeterminingAppPermissionsView.setVisibility(View.VISIBLE);

            slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                  // Each step starts only when the one before has ended: 200 ms delay plus 100 ms
                  // here, then 200 + 1000 ms, then 200 + 1000 ms, about 2.7 s before the scan
                  // message is queued.
                  showInternetSettingsView(context);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        }, 200);

    }

    /**
     * Function to determine the device internet permissions
     */
     final void showInternetSettingsView(Context context) {

        //noinspection AndroidLintHandlerLeak3
        new Handler().postDelayed(() -> {

            // Same tinting as the permissions label, in the internet-allowed colour.
            for (Drawable drawable : mDeterminingInternetSettingsView.getCompoundDrawables()) {
                if (drawable != null) {
                    // set tint to the compound drawables for amazing color filter effect
                    drawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.internet_allowed_blue, null), PorterDuff.Mode.SRC_IN));
                }
            }

            Animation slideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
            // Slower than the first label (1000 ms instead of 100 ms).
            slideAnimation.setDuration(1000);
            mDeterminingInternetSettingsView.setAnimation(slideAnimation);
            mDeterminingInternetSettingsView.setVisibility(View.VISIBLE);

            slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Third step of the chain; it starts only after this label has finished
                    // sliding in.
                    determiningProtectionLevel(context);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        }, 200);
    }

    /**
     * Function to show protection level determining animation effect
     */
     final void determiningProtectionLevel(Context context) {

        //noinspection AndroidLintHandlerLeak3
        new Handler().postDelayed(() -> {

            // Tints the protection label's drawables before it slides in.
            for (Drawable drawable : mDeterminingProtectionLevelView.getCompoundDrawables()) {
                if (drawable != null) {
                    // set tint to the compound drawables for amazing color filter effect
                    drawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.advanced_protection_color, null), PorterDuff.Mode.SRC_IN));
                }
            }

            Animation slideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
            slideAnimation.setDuration(1000);
            mDeterminingProtectionLevelView.setAnimation(slideAnimation);
            mDeterminingProtectionLevelView.setVisibility(View.VISIBLE);

            slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                // queue posts a message rather than calling handleMessage directly, so the scan
                // setup runs later as its own main-thread message.
                @Override
                public void onAnimationEnd(Animation animation) {
                    // When all animation is done then scan apps and decide their permission in the background
                    profileHandler.queue(PERFORM_APP_SCANS);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        }, 200);

    }

    /**
     * Handler class that'll determine the risk level for each of the apps in the background
     */
    @SuppressWarnings("ALL")
    public final class AppScansHandler extends Handler {

        /**
         * Bound to the looper passed in; onViewCreated passes the main looper.
         */
        public AppScansHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {

            // getContext is null once the fragment is detached, and a queued message can still
            // arrive after that, so the method returns early instead of touching the views.
            Context context = getContext();

            if (context == null || !isAdded()) return;

            int threadID = msg.what;

            if (threadID == PERFORM_APP_SCANS) {

                // Fetch the list of apps to scan
                List<Rule> rules = Rule.getRules(false, context, false);
                // The adapter keeps a reference to this same list, which the TimerTask below also
                // reads, so positions match between the carousel and the scan index.
                final AppsListAdapter appsAdapter = new AppsListAdapter(context, rules);

                // The layout manager is attached only now, just before the adapter.
                mApplicationsRV.setLayoutManager(mCarouselLayoutManager);
                mApplicationsRV.setAdapter(appsAdapter);

                // Stop the loading animation effect once the apps have been loaded into recyclerview
                mLoadingDots.stopAnimation();
                mLoadingDots.setVisibility(View.GONE);

                // Show the apps list
                mApplicationsRV.setVisibility(View.VISIBLE);

                Animation slideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
                // Slide-in of the scanning panel; the per-app Timer starts only when it ends.
                slideAnimation.setDuration(50);
                mScanningRelativeLayout.setAnimation(slideAnimation);
                mScanningRelativeLayout.setVisibility(View.VISIBLE);

                slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // Scan one app after the other, until we reach the end
                        final Timer timer = new Timer();

                        // The TimerTask runs on the Timer's own thread: the first tick comes after
                        // 50 ms, then one every 55 ms, and tick k scans index k. With 40 apps, the
                        // tick at 50 + 55×40 = 2250 ms finds the index equal to 40, cancels and
                        // navigates. At a fixed rate, ticks delayed by a slow risk calculation
                        // fire back to back to catch up.
                        timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {

                                // Cancelling stops all further ticks once the fragment is
                                // detached.
                                if (!isAdded()) {
                                    timer.cancel();
                                    return;
                                }

                                // Also covers an empty list: with zero rules the first tick
                                // navigates at once and nothing is scanned.
                                if (mCurrentPosition >= rules.size()) {
                                    timer.cancel();
                                    goToAppProfileResultsFragment();
                                    return;
                                }

                                // context was captured from handleMessage, where it was checked to
                                // be non-null.
                                if (context == null || !isAdded()) return;

                                // The check above keeps the index below rules.size() here.
                                scanNextApp(context, rules);
                            }

                        }, 50, 55);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }

        }

        /**
         * Sends an empty message whose what is i; it is delivered to handleMessage on this
         * handler's looper.
         */
        public void queue(int i) {
            sendEmptyMessage(i);
        }
    }

    /**
     * Function to move to app profile results fragment from here
     */
    private void goToAppProfileResultsFragment() {
        // Called from the Timer thread after the last app. The transaction replaces
        // frame_container and is added to the back stack, and commitAllowingStateLoss commits even
        // after the activity's state was saved instead of throwing.
        final AppProfileResultsFragment appProfileResultsFragment = new AppProfileResultsFragment();

        // show the app profile results fragment
        if (activity != null)
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, appProfileResultsFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();

    }

    /**
     * Function to scan next app
     */
    private void scanNextApp(Context context, List<Rule> rules) {
        // Scan the app and determine the permission for the app
        final int position = mCurrentPosition++;
        // The post-increment takes the current index and advances it, so each tick scans a
        // different app; position is a local copy that the UI block below uses.
        final Rule rule = rules.get(position);
        // Computed on the calling thread; the switch below treats 1, 2 and 3 as low, medium and
        // high risk, and any other value as low.
        int appRiskLevel = RMHelper.calculateRiskLevelForApp(context, rule.info);
        // With no activity nothing is posted and the view update for this app is skipped.
        if (activity != null)
            activity.runOnUiThread(() -> {

                // The fade-out and the later fade-in both run for 200 ms, and the fade-in below is
                // set on the same two views.
                Animation slideAnimation2 = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                slideAnimation2.setDuration(200);
                mScanningAppRiskLvView.setAnimation(slideAnimation2);
                mScanningAppRiskLvView.setVisibility(View.INVISIBLE);
                mAppPermissionRiskLevelImage.setAnimation(slideAnimation2);
                mAppPermissionRiskLevelImage.setVisibility(View.INVISIBLE);

                // Brings the scanned app's icon to the centre of the carousel.
                mApplicationsRV.smoothScrollToPosition(position);
                // Scan the current app
                mScanningAppTitleView.setText(rule.name);

                // Null when the item at this position is not laid out yet; the switch is then
                // skipped, and the risk text and colours stay as they were for the previous app.
                @SuppressWarnings("ConstantConditions")
                AppsListViewHolder viewHolder = (AppsListViewHolder) mApplicationsRV.findViewHolderForAdapterPosition(position);
                // Tinting this drawable in place recolours the risk label's background.
                final Drawable background = mScanningAppRiskLvView.getBackground();

                if (viewHolder != null && viewHolder.appIconImageView != null) {
                    // 1 gives low, 2 medium, 3 high; every other value falls to the default, shown
                    // as low.
                    switch (appRiskLevel) {
                        case 1:
                            mScanningAppRiskLvView.setText(getResources().getString(R.string.low_risk));
                            background.setColorFilter(context.getResources().getColor(R.color.risk_low, null), PorterDuff.Mode.SRC_IN);
                            mAppPermissionRiskLevelImage.setColorFilter(context.getResources().getColor(R.color.risk_low, null), PorterDuff.Mode.SRC_IN);
                            break;
                        case 2:
                            mScanningAppRiskLvView.setText(getResources().getString(R.string.medium_risk));
                            background.setColorFilter(context.getResources().getColor(R.color.risk_medium, null), PorterDuff.Mode.SRC_IN);
                            mAppPermissionRiskLevelImage.setColorFilter(context.getResources().getColor(R.color.risk_medium, null), PorterDuff.Mode.SRC_IN);
                            break;
                        case 3:
                            mScanningAppRiskLvView.setText(context.getResources().getString(R.string.high_risk));
                            background.setColorFilter(context.getResources().getColor(R.color.risk_high, null), PorterDuff.Mode.SRC_IN);
                            mAppPermissionRiskLevelImage.setColorFilter(context.getResources().getColor(R.color.risk_high, null), PorterDuff.Mode.SRC_IN);
                            break;
                        default:
                            mScanningAppRiskLvView.setText(getResources().getString(R.string.low_risk));
                            background.setColorFilter(context.getResources().getColor(R.color.risk_low, null), PorterDuff.Mode.SRC_IN);
                            mAppPermissionRiskLevelImage.setColorFilter(context.getResources().getColor(R.color.risk_low, null), PorterDuff.Mode.SRC_IN);
                            break;
                    }

                }

                Animation slideAnimation3 = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                slideAnimation3.setDuration(200);
                mScanningAppRiskLvView.setAnimation(slideAnimation3);
                mScanningAppRiskLvView.setVisibility(View.VISIBLE);
                mAppPermissionRiskLevelImage.setAnimation(slideAnimation3);
                mAppPermissionRiskLevelImage.setVisibility(View.VISIBLE);

                // Counted before the progress is computed, so the value shows how many apps are
                // done.
                final int done = position + 1;

                // Set progress for the scan
                float progress = done * 100;
                // Example: after the 3rd of 8 apps, done is 3, so 300 / 8 = 37.5, which is cast
                // down to 37; the last app always gives 100.
                int progressInNumber = (int) (progress / ((float) rules.size()));
                // Animate the progress bar towards the new value
                ObjectAnimator animation = ObjectAnimator
                        .ofInt(mScanningProgress, "progress", progressInNumber);
                // With a single target value, the animator starts from the bar's current progress.
                // The 1200 ms run is longer than the 55 ms tick, so successive animations overlap
                // as the bar moves forward.
                animation.setDuration(1200); // in milliseconds
                animation.setInterpolator(new LinearInterpolator());
                animation.start();

            });
    }

    // Class providing the link between the adapter and views that are displayed by it,
    // also caches the child views for gaining more performance
    public final class AppsListViewHolder extends RecyclerView.ViewHolder {

        /**
         * The carousel cell's icon view; scanNextApp checks it for null before applying risk
         * colours.
         */
        public final ImageView appIconImageView;

        public AppsListViewHolder(@NonNull View itemView) {
            super(itemView);
            // Looked up once per holder, so binding does not search the view tree again.
            appIconImageView = itemView.findViewById(R.id.image_appIcon);
        }
    }

    // Simple adapter class helping to display apps in horizontal recyclerview list
    public final class AppsListAdapter extends RecyclerView.Adapter<AppsListViewHolder> {

        /**
         * Used for the package manager and for SentinelHelper while binding.
         */
        public final Context mContext;
        /**
         * Same list object as the one the scan Timer reads; its size is the item count.
         */
        public final List<Rule> mApplicationsList;

        public AppsListAdapter(Context c, List<Rule> rules) {
            mContext = c;
            mApplicationsList = rules;
        }

        @Override
        public int getItemCount() {
            return mApplicationsList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull AppsListViewHolder holder, int position) {
            // getApplicationIcon throws NameNotFoundException when the package is no longer
            // installed; the exception is only logged, and the holder keeps whatever icon it had.
            try {
                Rule rule = mApplicationsList.get(position);
                // Set the app icon
                if (rule.info.applicationInfo != null && rule.info.applicationInfo.icon != 0) {
                    // The icon is looked up by package name only when applicationInfo declares a
                    // non-zero icon resource.
                    Drawable icon = mContext.getPackageManager().getApplicationIcon(rule.info.packageName);
                    SentinelHelper.setImageDrawable(mContext, icon, holder.appIconImageView);
                } else {
                    // Passes null when the app has no icon resource.
                    SentinelHelper.setImageDrawable(mContext, null, holder.appIconImageView);
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }

        @Override
        public AppsListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated without attaching, as the RecyclerView adds the item view itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_scanning_app_custom_row, parent, false);
            return new AppsListViewHolder(itemView);
        }

    }

}
