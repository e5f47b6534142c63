/*
 * Shows the stored offender UI-loop events in a list, newest first, and reloads it whenever a
 * refresh is requested. onViewCreated builds the list once and creates LiveHandler on the main
 * looper. After that, every reload goes through LiveHandler.queue(10), which onStart, onResume and
 * the two EventBus subscribers call. Each message 10 posts a loading state, queries the
 * OffenderUILoopEvents table again, and posts a second Runnable that fills the adapter or shows
 * the empty text. The views, the adapter and liveHandler are fields shared between the fragment
 * callbacks and the handler's Runnables, and all of them run on the main thread.
 */
package com.quavitec.intelligent.privacy.sentinel.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eyalbira.loadingdots.LoadingDots;
import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.adapters.AppSentryLiveAdapter;
import com.quavitec.intelligent.privacy.sentinel.events.ActivityToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppSentryLiveFragment extends Fragment implements FragmentLifeCycle {
    public static final String TAG = "Live.Fragment";
    public AppSentryDatabaseHelper mDatabaseHelper;
    public TextView mEmptyTextView;
    public AppSentryLiveAdapter mAppSentryLiveAdapter;
    public RecyclerView recyclerView;
    public LoadingDots mLoadingDots;
    /**
     * Null until onViewCreated creates it, which is why every caller checks it first; each new
     * view creates a new handler.
     */
    public LiveHandler liveHandler;


    /**
     * Kept public and argument-free because the framework recreates fragments through this
     * constructor.
     */
    public AppSentryLiveFragment() {
    }

    /**
     * onResume of the fragment will be called when fragment comes to foreground
     */
    @Override
    public void onResumeFragment(Context mContext) {
    }

    /**
     * Called because onCreateView sets setHasOptionsMenu(true); it hides the search action while
     * this fragment's menu is shown.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.findItem(R.id.menu_action_search);
        item.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_app_sentry_live, container, false);

        //initialize the root layout
        recyclerView = view.findViewById(R.id.recyclerView_liveEvents);
        mLoadingDots = view.findViewById(R.id.loadingDots);
        mEmptyTextView = view.findViewById(R.id.text_emptyView);
        // Kept in a field for the first load in onViewCreated; LiveHandler fetches its own helper
        // on each reload.
        mDatabaseHelper = AppSentryDatabaseHelper.getHelper(getContext());

        // Enable the options menu
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * MAIN_ORDERED delivers on the main thread and always queues the call, so the poster never
     * runs this inline; only the updateSentinelStats message triggers a reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToServiceEvent event) {
        if ("updateSentinelStats".equals(event.message)) {
            // update stats
            if (liveHandler != null)
                liveHandler.queue(10);
        }
    }

    @Override
    public void onPause() {
        // Drops refresh messages still waiting, so no query starts while paused; Runnables already
        // posted by handleMessage stay, since removeMessages(10) only matches messages with that
        // what code.
        if (liveHandler != null && liveHandler.hasMessages(10))
            liveHandler.removeMessages(10);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        //refresh the live events
        if (liveHandler != null)
            liveHandler.queue(10);
        // Exists only once a load has found events, because the adapter is created only on a
        // non-empty result.
        if (mAppSentryLiveAdapter != null)
            mAppSentryLiveAdapter.updateCursor();
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the first start, onViewCreated has already queued a reload, and onResume queues
        // another; each message 10 runs its own full query.
        if (liveHandler != null)
            liveHandler.queue(10);
        // Paired with the unregister in onStop, so both subscribers receive events only between
        // start and stop; registering an already registered object makes EventBus throw.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built here, after the view exists, because its Runnables touch recyclerView and the
        // other views; on the main looper its database queries also run on the main thread.
        liveHandler = new LiveHandler(Looper.getMainLooper());
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);

        Typeface rubikMedium = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
        TextView mOffenderLabel = view.findViewById(R.id.text_OffenderTitle);
        TextView mTargetLabel = view.findViewById(R.id.text_TargetTitle);
        TextView mStatusLabel = view.findViewById(R.id.text_Status);

        mOffenderLabel.setTypeface(rubikMedium);
        mTargetLabel.setTypeface(rubikMedium);
        mStatusLabel.setTypeface(rubikMedium);
        mEmptyTextView.setTypeface(rubikMedium);


        // get the live events, newest first
        List<OffenderUILoopEvents> uiLoopEvents = null;
        try {
            Dao<OffenderUILoopEvents, Integer> offenderUILoopEventsDao = mDatabaseHelper.getOffenderUILoopEventsDao();
            if (offenderUILoopEventsDao != null) {
                uiLoopEvents = offenderUILoopEventsDao.queryBuilder()
                        .orderBy("time", false).query();
            }

            // With zero rows no adapter is built here; the empty text is shown instead, and a
            // later reload builds the adapter.
            if (uiLoopEvents != null && uiLoopEvents.size() > 0) {

                // hide the empty view
                mEmptyTextView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                // update adapter with the data
                mAppSentryLiveAdapter = new AppSentryLiveAdapter(getContext(), uiLoopEvents);
                // set the adapter to the recycler view
                recyclerView.setAdapter(mAppSentryLiveAdapter);

            } else {
                // show the empty view
                recyclerView.setVisibility(View.INVISIBLE);
                mEmptyTextView.setVisibility(View.VISIBLE);
            }
        } catch (SQLException throwables) {
            // On a query failure neither visibility is changed here; the reload queued below runs
            // the query again.
            throwables.printStackTrace();
        }
// update stats
        if (liveHandler != null)
            liveHandler.queue(10);

    }

    /**
     * Reloads the list on the main looper. Message code 10 is the only one it acts on, and queue
     * is how the fragment and its subscribers ask for a reload.
     */
    public class LiveHandler extends Handler {

        public LiveHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Skips the reload once the fragment is no longer attached, when getContext() would
            // return null and the views may be gone.
            if (!isAdded()) {
                return;
            }

            if (msg.what == 10) {
                // Both Runnables posted in this method join the main queue behind the current
                // message, so they run in order only after the query below has finished.
                if (liveHandler != null)
                    liveHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (recyclerView != null) {
                                recyclerView.setClickable(false);
                                recyclerView.setEnabled(false);
                            }
                            mLoadingDots.setVisibility(View.VISIBLE);
                            mLoadingDots.startAnimation();
                        }
                    });


                // get the live events, newest first
                AppSentryDatabaseHelper mBackgroundDatabaseHelper = AppSentryDatabaseHelper.getHelper(getContext());
                // Filled with addAll rather than reassigned, because the Runnable posted later
                // captures this variable and it must stay effectively final.
                List<OffenderUILoopEvents> uiLoopEvents = new ArrayList<>();
                try {
                    Dao<OffenderUILoopEvents, Integer> offenderUILoopEventsDao = null;
                    if (mBackgroundDatabaseHelper != null) {
                        offenderUILoopEventsDao = mBackgroundDatabaseHelper.getOffenderUILoopEventsDao();
                    }
                    if (offenderUILoopEventsDao != null) {
                        uiLoopEvents.addAll(offenderUILoopEventsDao.queryBuilder().orderBy("time", false).query());
                    }

                } catch (SQLException throwables) {
                    // A failed query leaves the list empty, so the posted Runnable shows the empty
                    // text.
                    throwables.printStackTrace();
                }

                if (liveHandler != null)
                    liveHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (uiLoopEvents != null && uiLoopEvents.size() > 0) {

                                // hide the empty view
                                mEmptyTextView.setVisibility(View.GONE);
                                // The adapter is reused across reloads and given the new list; it
                                // is created only on the first non-empty result.
                                if (mAppSentryLiveAdapter == null)
                                    mAppSentryLiveAdapter = new AppSentryLiveAdapter(getContext(), uiLoopEvents);
                                else
                                    mAppSentryLiveAdapter.initRecycleViewAdapter(getContext(), uiLoopEvents);

                                // use a linear layout manager
                                LinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(getContext());
                                // Each reload installs a fresh WrapContentLinearLayoutManager,
                                // replacing the plain LinearLayoutManager set in onViewCreated,
                                // and sets the adapter again.
                                if (recyclerView != null) {
                                    recyclerView.setLayoutManager(linearLayoutManager);
                                    // set the adapter to the recycler view
                                    recyclerView.setAdapter(mAppSentryLiveAdapter);
                                    // Rebinds every row because the whole list was replaced; the
                                    // lint warning for this call is suppressed on handleMessage.
                                    mAppSentryLiveAdapter.notifyDataSetChanged();

                                    // The loading dots and the disabled state set by the first
                                    // Runnable are undone here only when recyclerView exists. The
                                    // empty branch below hides the dots but leaves the list's
                                    // clickable and enabled flags as the first Runnable set them.
                                    mLoadingDots.setVisibility(View.GONE);

                                    recyclerView.setVisibility(View.VISIBLE);
                                    recyclerView.setClickable(true);
                                    recyclerView.setEnabled(true);
                                }
                            } else {
                                if (recyclerView != null)
                                    recyclerView.setVisibility(View.INVISIBLE);
                                mEmptyTextView.setVisibility(View.VISIBLE);
                                mLoadingDots.setVisibility(View.GONE);
                            }
                        }
                    });
            }

        }

        @SuppressWarnings("SameParameterValue")
        public void queue(int what) {
            // Sends through the fragment's liveHandler field, not this instance, so after a new
            // view replaces the handler, a call on an old handler goes to the new one.
            if (liveHandler != null) {
                liveHandler.sendEmptyMessage(what);
            }
        }
    }

    /**
     * Same reload path as updateSentinelStats, here for the ResetSentinelLiveView message sent
     * through EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ActivityToFragmentEvent event) {
        if ("ResetSentinelLiveView".equals(event.message)) {
            // update stats
            if (liveHandler != null)
                liveHandler.queue(10);
        }
    }

    /**
     * Used by every reload in LiveHandler; it differs from LinearLayoutManager only in how layout
     * failures are handled.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                // An IndexOutOfBoundsException thrown while laying out rows is printed and that
                // layout pass ends, instead of propagating and crashing the app.
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

}
