/*
 * Shows the checklist items whose checklistType is Data in a RecyclerView and reloads them from
 * the database on every onResume. Each resume starts a ChecklistItemsLoader. The loader disables
 * the list before the query and runs the query off the main thread. Back on the main thread, it
 * either builds the adapter and layout manager or hands the new list to the existing adapter, then
 * re-enables the list and posts an updateDialogActivity event on the default EventBus. The
 * recyclerView and checklistAdapter fields are the state the fragment and the loader share.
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

/**
 * Lists checklist items of the Data type. Items load on every resume through ChecklistItemsLoader,
 * which builds the adapter once per view and then only swaps its data.
 */
public class DataChecklistFragment extends Fragment implements FragmentLifeCycle {
    
    /**
     * Set in onCreateView, and read by the loader both before and after its query, so it always
     * refers to the current view.
     */
    public RecyclerView recyclerView;
    
    public volatile DataChecklistHandler privacyChecklistHandler;
    
    /**
     * Null until the first successful load, then kept across loads so that later results go
     * through updateCursor instead of a new adapter.
     */
    public ChecklistAdapter checklistAdapter;
    
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View fragmentLayout = inflater.inflate(R.layout.fragment_privacy_checklist_layout, container, false);
        recyclerView = fragmentLayout.findViewById(R.id.recyclerViewChecklistItems);
        return fragmentLayout;
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        privacyChecklistHandler = new DataChecklistHandler(Looper.getMainLooper());
    }
    
    @Override
    public void onResumeFragment(Context context) {
    
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // A new task is made on every resume, since an AsyncTask instance can run only once. The
        // context is captured here, while the fragment is attached, and is used for both the
        // database query and the adapter.
        new ChecklistItemsLoader(requireContext()).execute();
    }
    
    public final class DataChecklistHandler extends Handler {
        public DataChecklistHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(@NonNull Message msg) {
            final Context context = getContext();
        }
        
        public void queue(int message) {
            sendEmptyMessage(message);
        }
        
    }
    
    @SuppressLint("StaticFieldLeak")
    public class ChecklistItemsLoader extends AsyncTask<Void,Void,List<ChecklistItem>> {
        
        public final Context mContext;
        
        public ChecklistItemsLoader(Context context) {
            mContext = context;
        }
    
        /**
         * Use this method to check if the task is cancelled.
         * if the fragment has been destroyed, it'll create
         * NullPointerException if it tries to populate resources
         * to it. Proper check can help us avoid app crashes.
         * */
        private boolean isTaskCancelled()
        {
            // Called on the main thread before the query, on the worker thread before the query
            // runs, and on the main thread after it. cancel(true) also makes the framework call
            // onCancelled instead of onPostExecute.
            if(!isAdded())
            {
                cancel(true);
                return true;
            }
            return false;
        }
        
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            if(isTaskCancelled())
            {
                return;
            }
        
            /* we want to avoid the clicks being performed until
             * the load of data is finished. */
            if (recyclerView != null) {
                // The list is re-enabled only at the end of onPostExecute, so a null result or a
                // detached fragment leaves it disabled until a later load completes.
                recyclerView.setClickable(false);
                recyclerView.setEnabled(false);
            }
        }
        
        @Nullable
        @Override
        public List<ChecklistItem> doInBackground(Void... voids) {
            try {
                if(isTaskCancelled())
                {
                    return null;
                }
                // Returns the ChecklistItem rows whose checklistType column equals
                // ChecklistType.Data.
                return ChecklistDatabaseHelper.getHelper(mContext).getChecklistItemDao().queryBuilder().where().eq("checklistType", ChecklistType.Data).query();
            } catch (SQLException e) {
                // A failed query is only logged, and the null result makes onPostExecute return
                // without touching the view.
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        public void onPostExecute(List<ChecklistItem> cursor) {
            if(cursor == null)
            {
                return;
            }
            if(isTaskCancelled())
            {
                return;
            }
            super.onPostExecute(cursor);
            // The adapter and layout manager are attached on the first load for each view. Later loads pass
            // the new list to the existing adapter, which keeps the RecyclerView's state.
            if (checklistAdapter == null || recyclerView.getAdapter() == null) {
                checklistAdapter = new ChecklistAdapter(mContext, cursor);
                LinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(mContext);
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.setAdapter(checklistAdapter);
            } else {
                checklistAdapter.updateCursor(cursor);
            }
            // Runs in both branches, so the list redraws after updateCursor as well as after
            // creation.
            checklistAdapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            if (recyclerView != null) {
                recyclerView.setClickable(true);
                recyclerView.setEnabled(true);
            }
            
            // Posted after every load that gets this far, whether or not the list changed.
            EventBus.getDefault().post(new FragmentToActivityEvent("updateDialogActivity"));
        }
    }
    
    /**
     * Layout manager for the list. It catches an IndexOutOfBoundsException thrown during layout
     * and only logs it, so that layout pass ends early instead of the exception leaving the layout
     * call.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }
        
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }
}
