/*
 * Shows a searchable list of apps, each row with its name, icon and a trust button, backed by a
 * list of GreenLightApp entries. The adapter keeps two references: mOriginalAppsList is the
 * unfiltered source and mApplicationsList is what the rows currently show. updateCursor points
 * both at a new list, and ApplicationsFilter builds a name-matched subset of the source and swaps
 * it into the displayed reference. Pressing trust on a non-system row queues a trustThisApp
 * command for that package on AppProfileJobIntentService and then reports the app to the
 * RecentAppsClickListener.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.profile.GreenLightApp;
import com.quavitec.privacy.R;
import com.quavitec.privacy.listeners.RecentAppsClickListener;
import com.quavitec.privacy.services.AppProfileJobIntentService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;

import java.util.ArrayList;
import java.util.List;

public class RecentAppsAdapter extends RecyclerView.Adapter<RecentAppsAdapter.MyViewHolder> implements Filterable {

    public final Context mContext;
    /**
     * List the rows are bound from; publishResults replaces this reference, while
     * mOriginalAppsList keeps the unfiltered list every filter pass reads.
     */
    public List<GreenLightApp> mApplicationsList;
    public List<GreenLightApp> mOriginalAppsList;
    public ApplicationsFilter mApplicationsFilter;
    public PackageManager packageManager;
    public RecentAppsClickListener recentAppsClickListener;

    /**
     * Both references start as the same list object, so until a filter publishes, the shown rows
     * and the filter source are one list.
     */
    public RecentAppsAdapter(Context context, List<GreenLightApp> applications, RecentAppsClickListener recentAppsClickListener) {
        mContext = context;
        mApplicationsList = applications;
        mOriginalAppsList = mApplicationsList;
        packageManager = mContext.getPackageManager();
        this.recentAppsClickListener = recentAppsClickListener;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // The filter is created on the first call only, and only that first call resets the shown
        // rows to the source list; later calls return the same instance without touching either
        // list.
        if (mApplicationsFilter == null) {
            mApplicationsList = mOriginalAppsList;
            mApplicationsFilter = new ApplicationsFilter();
        }
        return mApplicationsFilter;
    }

    @Override
    public int getItemCount() {
        return mApplicationsList.size();
    }

    /**
     * Both references get the new list, so any filtered view is dropped and the previous query is
     * not reapplied until the filter runs again.
     */
    public void updateCursor(List<GreenLightApp> applications) {
        mApplicationsList = applications;
        mOriginalAppsList = applications;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder viewHolder, int position) {
        // Reads by the bound position, since the holder's adapter position can be -1 while
        // adapter updates are pending.
        GreenLightApp selectedRule = mApplicationsList.get(position);

        String appName = SentinelHelper.getAppName(selectedRule.getPackageName(), mContext);
        viewHolder.appNameView.setText(appName);

        // If the package is not installed, the exception is caught and the icon view keeps
        // whatever it showed before, which on a recycled holder may be an earlier row's icon.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(selectedRule.getPackageName(), PackageManager.GET_PERMISSIONS);

            // An icon id of 0 means the app declares no icon resource, so null is passed and the
            // helper decides what to show.
            if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.icon != 0) {
                try {
                    Drawable applicationIcon = mContext.getPackageManager().getApplicationIcon(packageInfo.packageName);
                    SentinelHelper.setImageDrawable(mContext, applicationIcon, viewHolder.applicationImageView);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                SentinelHelper.setImageDrawable(mContext, null, viewHolder.applicationImageView);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // System apps get no trust button, and the listener is cleared so a recycled holder does
        // not keep the click action of an earlier non-system row.
        if (selectedRule.isSystem()) {
            viewHolder.trust.setOnClickListener(null);
            viewHolder.trust.setVisibility(View.GONE);
        } else {
            viewHolder.trust.setVisibility(View.VISIBLE);
            // The lambda captures this bind's GreenLightApp, so the command and the listener call
            // always refer to the app the row showed when it was bound.
            viewHolder.trust.setOnClickListener(v -> {

                Intent intent = new Intent(mContext, AppProfileJobIntentService.class);
                intent.putExtra("command", AppProfileWorkerCommand.trustThisApp.toString());
                intent.putExtra("packageName", selectedRule.getPackageName());
                intent.putExtra("system", true);
                AppProfileJobIntentService.enqueueWork(mContext, intent);

                recentAppsClickListener.onStarAppSelected(selectedRule);

            });
        }

    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_star_app_row, parent, false);
        return new MyViewHolder(view);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public final TextView appNameView;
        public final ImageView applicationImageView;
        public final Button trust;

        public MyViewHolder(View view) {
            super(view);
            appNameView = view.findViewById(R.id.text_starAppName);
            applicationImageView = view.findViewById(R.id.image_starAppIcon);
            trust = view.findViewById(R.id.trust);
        }
    }

    public class ApplicationsFilter extends Filter {
        private ApplicationsFilter() {}

        @Override
        public FilterResults performFiltering(CharSequence filterSeq) {
            final FilterResults results = new FilterResults();
            // Matching is a case-insensitive substring test on the name from
            // RedmorphUtils.getAppName, e.g. query "map" matches "Google Maps" because "GOOGLE
            // MAPS" contains "MAP".
            if (filterSeq != null && filterSeq.length() > 0) {
                ArrayList<GreenLightApp> filterList = new ArrayList<>();
                for (int index = 0; index < mOriginalAppsList.size(); index++) {
                    GreenLightApp tempAppInfo = mOriginalAppsList.get(index);
                    String appName = RedmorphUtils.getAppName(tempAppInfo.getPackageName(), mContext);
                    if (appName.toUpperCase().contains(filterSeq.toString().toUpperCase())) {
                        filterList.add(tempAppInfo);
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                // A null or empty query returns the source list object itself, so the shown list
                // becomes that same reference again.
                results.count = mOriginalAppsList.size();
                results.values = mOriginalAppsList;
            }
            return results;
        }

        @Override
        public void publishResults(CharSequence contraint, FilterResults results) {
            // A count of 0 yields a fresh empty list rather than the result's list, so no rows are
            // shown.
            if (results.count > 0) {
                mApplicationsList = (ArrayList<GreenLightApp>) results.values;
            } else {
                mApplicationsList = new ArrayList<>();
            }
            notifyDataSetChanged();
        }
    }
}
