/*
 * Shows the checklist items of the Privacy type, read from the checklist database, in a
 * RecyclerView. Each resume starts a ChecklistItemsLoader: it disables the list, queries the items
 * on a background thread, then on the main thread either builds a new adapter and layout manager
 * or hands the new list to the existing adapter. After binding, it posts an event on the default
 * EventBus. The fragment and its inner loader share the recyclerView and checklistAdapter fields,
 * so onCreateView must set the view before a load result arrives. onViewCreated also creates a
 * Handler bound to the main looper.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.ChecklistAdapter;
import com.quavitec.privacy.enums.checklist.ChecklistType;
import com.quavitec.privacy.events.FragmentToActivityEvent;
import com.quavitec.privacy.helpers.database.ChecklistDatabaseHelper;
import com.quavitec.privacy.models.checklist.ChecklistItem;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PrivacyChecklistFragment extends Fragment implements FragmentLifeCycle {

    /**
     * Set in onCreateView and read by the loader's main-thread callbacks.
     */
    public RecyclerView recyclerView;

    /**
     * Kept across loads; comparing it with recyclerView.getAdapter() shows whether the view was
     * recreated since the adapter was attached.
     */
    public ChecklistAdapter checklistAdapter;
    /**
     * Replaced on each onViewCreated; volatile makes the new reference visible to threads other
     * than the one that wrote it.
     */
    public volatile PrivacyChecklistHandler privacyChecklistHandler;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy_checklist_layout, container, false);
        recyclerView = view.findViewById(R.id.recyclerViewChecklistItems);
        return view;
    }


    /**
     * Runs handleMessage on the thread of the looper passed in, which is the main looper when
     * created from onViewCreated.
     */
    public final class PrivacyChecklistHandler extends Handler {
        public PrivacyChecklistHandler(Looper looper) {
            super(looper);
        }


        @Override
        public void handleMessage(@NonNull Message msg) {
            Context context = getContext();

        }

        /**
         * Sends an empty message whose what field is the given code, so handleMessage receives
         * only that integer.
         */
        public void queue(int msg) {
            int what = msg;
            sendEmptyMessage(what);
        }

    }

    /** Layout manager that ignores inconsistency crashes raised while laying out children. */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Only IndexOutOfBoundsException is swallowed, which ends that layout pass; any other
            // exception still propagates.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The inner class holds a reference to the fragment; isTaskCancelled checks that the fragment
     * is still attached in every phase.
     */
    @SuppressLint("StaticFieldLeak")
    public class ChecklistItemsLoader extends AsyncTask<Void, Void, List<ChecklistItem>> {
        public final Context mContext;

        public ChecklistItemsLoader(Context context) {
            mContext = context;
        }

        /**
         * Once the fragment is detached, cancels the task with interrupt and returns true, so
         * every caller stops early.
         */
        private boolean isTaskCancelled() {
            if (!PrivacyChecklistFragment.this.isAdded()) {
                cancel(true);
                return true;
            }
            return false;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (isTaskCancelled()) {
                return;
            }

            // Clicks stay off while loading and are turned back on only after a non-null result is
            // bound.
            if (recyclerView != null) {
                recyclerView.setClickable(false);
                recyclerView.setEnabled(false);
            }

        }

        @Override
        public List<ChecklistItem> doInBackground(Void... params) {
            try {
                // Checked again on the worker thread because the fragment may detach between
                // onPreExecute and this call.
                if (isTaskCancelled()) {
                    return null;
                }

                // Matches rows whose checklistType column equals ChecklistType.Privacy; an empty
                // result is a non-null empty list and is still bound.
                return ChecklistDatabaseHelper.getHelper(mContext).getChecklistItemDao().queryBuilder().where().eq("checklistType", ChecklistType.Privacy).query();

            } catch (SQLException e) {
                // Falls through to return null, so onPostExecute exits at once and the list stays
                // disabled.
                e.printStackTrace();
            }
            return null;


        }

        @Override
        public void onPostExecute(List<ChecklistItem> checklistItems) {
            // Null covers both a failed query and a cancellation before the query ran.
            if (checklistItems == null) {
                return;
            }

            if (isTaskCancelled()) {
                return;
            }
            super.onPostExecute(checklistItems);
            // The adapter and layout manager are set up on the first load and whenever the view
            // was recreated. Later resumes reuse the adapter and hand it the fresh list.
            if (checklistAdapter == null || recyclerView.getAdapter() != checklistAdapter) {
                checklistAdapter = new ChecklistAdapter(mContext, checklistItems);
                final RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(mContext);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(checklistAdapter);
            } else {
                checklistAdapter.updateCursor(checklistItems);
            }
            // Called on both paths, so the new adapter and the updated one both redraw.
            checklistAdapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);

            if (recyclerView != null) {
                recyclerView.setClickable(true);
                recyclerView.setEnabled(true);
            }
            // Posted only after a successful bind, carrying the string tag "updateDialogActivity".
            EventBus.getDefault().post(new FragmentToActivityEvent("updateDialogActivity"));


        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new loader is started on every resume; requireContext throws if the fragment is not
        // attached.
        new ChecklistItemsLoader(requireContext()).execute();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Looper loop = Looper.getMainLooper();
        privacyChecklistHandler = new PrivacyChecklistHandler(loop);
    }

    @Override
    public void onResumeFragment(Context context) {

    }
}
