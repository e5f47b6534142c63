/*
 * Hosts a non-swipeable two-page pager whose first page is a parent fragment and second a child
 * fragment, driven by back and up navigation and by EventBus events. onCreate queues a handler
 * message, so the pager is built on the main looper after onCreate returns. PageChangeListener
 * then calls onResumeFragment on whichever fragment is selected. Navigation events switch pages
 * and ask that fragment to reload. Leaving from the first page checks the stored slot rows, may
 * enqueue a stop command for the firewall service, and then opens the home screen.
 */
package com.quavitec.privacy.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quavitec.intelligent.privacy.sentinel.pagers.ProgressiveViewPager;
import com.quavitec.privacy.R;
import com.quavitec.privacy.abstracts.VipFragmentLifeCycle;
import com.quavitec.privacy.enums.vip.VipFrame;
import com.quavitec.privacy.enums.vip.VipSlotStatus;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.events.VipNavigationEvent;
import com.quavitec.privacy.events.VipParentFragmentToVipChildFragmentEvent;
import com.quavitec.privacy.fragments.VipChildFragment;
import com.quavitec.privacy.fragments.VipParentFragment;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.models.datasaver.VipSelectedAppEntity;
import com.quavitec.privacy.services.FirewallJobIntentService;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.views.DepthPageTransformer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipAccessActivity extends AppCompatActivity {

    public static final String TAG = "Vip.Access";

    /**
     * Message code that VipHandler answers by building the pager.
     */
    public static final int INITIALIZE_VIEW_PAGER = 2319;

    /**
     * Created in onCreate before the setup message is queued. Event handlers also post to it so
     * that work runs after a page switch.
     */
    public volatile VipHandler vipActivityHandler;

    public ProgressiveViewPager progressiveViewPager;
    public TabLayout tabLayout;

    /**
     * Assigned in initializeViewPager. The back, up and event handlers use it and so depend on
     * that setup having run.
     */
    public PageChangeListener pageChangeListener;

    private void initializeViewPager() {

        // Page order matters: index 0 is the parent fragment and index 1 the child, and the back,
        // up and event handlers address pages by these indices.
        VipAccessPagerAdapter vipAccessPagerAdapter = new VipAccessPagerAdapter(getSupportFragmentManager());

        vipAccessPagerAdapter.addFragment(new VipParentFragment(),VipFrame.PARENT.toString());
        vipAccessPagerAdapter.addFragment(new VipChildFragment(),VipFrame.CHILD.toString());

        // Pages change only from code, through setCurrentItem or arrowScroll, never by user swipe.
        progressiveViewPager.setSwipeable(false);
        progressiveViewPager.setPageTransformer(true, new DepthPageTransformer());
        progressiveViewPager.setAdapter(vipAccessPagerAdapter);

        pageChangeListener = new PageChangeListener(vipAccessPagerAdapter);

        progressiveViewPager.setOffscreenPageLimit(2); // Default = 1
        progressiveViewPager.addOnPageChangeListener(pageChangeListener);
        // setupWithViewPager builds tabs from getPageTitle, and the strip is hidden straight
        // after. ViewPager reports no selection for its initial page, so the explicit
        // onPageSelected(0) resumes the parent fragment.
        tabLayout.setupWithViewPager(progressiveViewPager);

        // For onResume()
        pageChangeListener.onPageSelected(0);
        hideTabbedView();

    }

    private void hideTabbedView() {
        tabLayout.setVisibility(View.GONE);
    }

    /**
     * runOnUiThread runs the action at once when called on the UI thread, as both callers are, so
     * the check completes before the home screen is started. Rows with vipSlotId of 1 or more are
     * counted when their status is Not_Filled. A SQLException is only printed, and no stop command
     * is sent.
     */
    private void stopVipIfSlotsAreEmpty(Context context) {

        runOnUiThread(() -> {
            try {
                // Grab all Slots
                List<VipSelectedAppEntity> currentVipSlotInfo = DataSaverDatabaseHelper.getHelper(context)
                        .getVipSelectedAppEntityDao().queryBuilder().where().ge("vipSlotId",1).query();

                int numerOrVipSlotsNotFilled = 0;

                for(VipSelectedAppEntity vipSelectedAppEntity : currentVipSlotInfo) {
                    if(VipSlotStatus.Not_Filled.equals(vipSelectedAppEntity.getVipSlotStatus())) {
                        numerOrVipSlotsNotFilled++;
                    }
                }

                // Only an exact count of 6 sends stopVipMode. For example, six Not_Filled rows
                // enqueue the stop, while five Not_Filled rows plus one filled row do nothing.
                if(numerOrVipSlotsNotFilled == 6) {

                    // Stop VIP Mode
                    Intent intent = new Intent(context, FirewallJobIntentService.class);
                    intent.putExtra("command", FirewallWorkerCommand.stopVipMode.toString());
                    FirewallJobIntentService.enqueueWork(context, intent);

                }

            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }
        });

    }

    /**
     * On page 0 it runs the slot check and opens HomeScreenActivity with no transition animation.
     * On page 1 it returns to page 0 and stays. Any other index does nothing.
     */
    @Override
    public void onBackPressed() {

        final Context context = getApplicationContext();
        int currentPage = progressiveViewPager.getCurrentItem();

        if(currentPage == 0) {

            stopVipIfSlotsAreEmpty(context);

            startActivity(new Intent(VipAccessActivity.this, HomeScreenActivity.class));
            finish();
            overridePendingTransition(0, 0);

            super.onBackPressed();

        } else if (currentPage == 1) { // VIP Individual App View
            progressiveViewPager.setCurrentItem(0);
            // setCurrentItem notifies listeners only when the page actually changes, so this call
            // resumes the parent fragment in every case.
            pageChangeListener.onPageSelected(0);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        PreferenceUtils.applyAppTheme(VipAccessActivity.this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_access_layout);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // ActionBar Back Navigation
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Bound to the main looper, so queued setup runs on the main thread after onCreate has
        // returned.
        vipActivityHandler = new VipHandler(getMainLooper());

        progressiveViewPager = findViewById(R.id.viewPager_vip);
        tabLayout = findViewById(R.id.tabLayout_vip);

        vipActivityHandler.queue(INITIALIZE_VIEW_PAGER);

    }

    /**
     * MAIN_ORDERED delivers on the main thread through a queue, so even an event posted from the
     * main thread is handled after the poster's current work.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(VipParentFragmentToVipChildFragmentEvent event) {

        // Moves from page 0 to page 1. The child fragment receives the event in a later
        // main-thread message posted through the handler.
        progressiveViewPager.arrowScroll(View.FOCUS_RIGHT);

        // Give rendering interval
        vipActivityHandler.post(() -> ((VipFragmentLifeCycle)pageChangeListener.getVipAccessPagerAdapter().getItem(1)).onMessageFragment(this,event));

    }

    @Override
    public void onStart() {
        super.onStart();
        // Events reach this activity only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Uses the same page logic as onBackPressed but does not call super.onBackPressed. The
     * superclass result is returned on every path.
     */
    @Override
    public boolean onSupportNavigateUp() {

        final Context context = getApplicationContext();
        int currentPage = progressiveViewPager.getCurrentItem();

        if(currentPage == 0) {

            stopVipIfSlotsAreEmpty(context);

            startActivity(new Intent(VipAccessActivity.this, HomeScreenActivity.class));
            finish();
            overridePendingTransition(0, 0);

        } else if (currentPage == 1) { // VIP Individual App View
            progressiveViewPager.setCurrentItem(0);
            pageChangeListener.onPageSelected(0);
        }

        return super.onSupportNavigateUp();
    }

    /**
     * Switches to the requested page, resumes its fragment, then asks it to reload. The parent
     * refreshes its selected app slots and the child its available apps for this event. Any other
     * frame is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(VipNavigationEvent event) {

        switch(event.getVipFrame()) {
            case PARENT:
                progressiveViewPager.setCurrentItem(0);
                pageChangeListener.onPageSelected(0);
                ((VipFragmentLifeCycle)pageChangeListener.getVipAccessPagerAdapter().getItem(0)).refreshSelectedAppSlots(this);
                break;

            case CHILD:
                progressiveViewPager.setCurrentItem(1);
                pageChangeListener.onPageSelected(1);
                ((VipFragmentLifeCycle)pageChangeListener.getVipAccessPagerAdapter().getItem(1)).refreshAvailableApps(this, event);
                break;

            default:
        }

    }

    // Main-thread handler for deferred setup
    public final class VipHandler extends Handler {

        public VipHandler(Looper looper) {
            super(looper);
        }

        /**
         * Drops every message once the activity is finishing, so the pager is never built on a
         * closing screen. Only INITIALIZE_VIEW_PAGER triggers any action.
         */
        @Override
        public void handleMessage(@NonNull Message message) {

            // Should not trigger if Activity isn't running
            if(isFinishing()) return;

            if(message.what == INITIALIZE_VIEW_PAGER) {
                initializeViewPager();
            }

        }

        /**
         * Sends a message carrying only the code; messages are handled in order on the main
         * looper.
         */
        public void queue(int event) {
            this.sendEmptyMessage(event);
        }

    }

    // ViewPager - Page change listener
    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        public final VipAccessPagerAdapter vipAccessPagerAdapter;

        public PageChangeListener(VipAccessPagerAdapter vipAccessPagerAdapter) {
            this.vipAccessPagerAdapter = vipAccessPagerAdapter;
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {
            // NO-OP
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // NO-OP
        }

        /**
         * Called by the pager and directly by this activity. It hides the keyboard, then resumes
         * the fragment at the position, which must implement VipFragmentLifeCycle or the cast
         * throws.
         */
        @Override
        public void onPageSelected(int position) {

            // No issues with these Fragments, since kept alive
            RedmorphUtils.hideKeyboard(VipAccessActivity.this);

            ((VipFragmentLifeCycle)vipAccessPagerAdapter.getItem(position)).onResumeFragment(VipAccessActivity.this);


        }

        public VipAccessPagerAdapter getVipAccessPagerAdapter() {
            return vipAccessPagerAdapter;
        }

    }

    // ViewPager - Adapter
    public class VipAccessPagerAdapter extends FragmentPagerAdapter {

        public final ArrayList<Fragment> vipAccessFragments = new ArrayList<>();
        public final ArrayList<String> vipAccessFragmentsTitles = new ArrayList<>();

        public VipAccessPagerAdapter(FragmentManager fragmentManager) {
            // With this behavior only the current page's fragment reaches the resumed state and
            // the other stays started. Page-level resume work reaches the fragments through
            // onResumeFragment from the listener.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Fragments and titles are added in pairs so one index addresses both lists. getCount
         * follows the fragment list.
         */
        public void addFragment(Fragment fragment, String title) {
            vipAccessFragments.add(fragment);
            vipAccessFragmentsTitles.add(title);
        }

        @Override
        public int getCount() {
            return vipAccessFragments.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return vipAccessFragments.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // After recreation the superclass returns the fragment restored by the FragmentManager
            // instead of calling getItem. Storing it back keeps getItem returning the live
            // instance that the listener and event handlers call.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            vipAccessFragments.set(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return vipAccessFragmentsTitles.get(position);
        }
    }

}
