/*
 * Lists applications with their sentry rules in a RecyclerView and lets the list be narrowed by
 * application name through a Filter. Two list fields are kept: originalSentryRules is the full
 * data set and sentryRules is what is currently shown. updateCursor resets both fields, while the
 * filter replaces only sentryRules. Each bind looks up the package to show its label and icon,
 * picks a citizenship icon from the rule's Outcome, and shows the uninstall and overlay-permission
 * buttons depending on whether the app is a system app and what it requests. Tapping the
 * citizenship icon records the row in selectedItemPosition, so that notifyRuleChanged can later
 * redraw just that row.
 */
package com.quavitec.intelligent.privacy.sentinel.adapters;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryCitizenshipActivity;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelUtils;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;

public class AppSentryTerrainAdapter extends RecyclerView.Adapter<AppSentryTerrainAdapter.MyViewHolder>
        implements Filterable {
    public final static String TAG = "Sentry.Adapter";
    /**
     * The list the rows are bound from: either the full list or the last filter result.
     */
    public List<OverlayControlCenter> sentryRules;
    /**
     * The unfiltered source that every filter pass searches.
     */
    public List<OverlayControlCenter> originalSentryRules;
    public AtomicReference<Context> mContext = new AtomicReference<Context>();
    public Typeface mRubikRegular;
    /**
     * Row of the last tapped citizenship icon, or -1 when no row is waiting for a redraw.
     */
    public int selectedItemPosition = -1;
    public ApplicationsFilter mApplicationsFilter;

    /**
     * Both fields start as the same list, so with no filter applied the shown rows are the full
     * set.
     */
    public AppSentryTerrainAdapter(Context mContext, List<OverlayControlCenter> sentryRules) {
        this.sentryRules = sentryRules;
        this.originalSentryRules = sentryRules;

        this.mContext.set(mContext);
        this.mRubikRegular = ResourcesCompat.getFont(mContext, R.font.rubik_regular);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // The filter is created on the first request, and at that point the shown list is reset to
        // the full list.
        if (mApplicationsFilter == null) {
            sentryRules = originalSentryRules;
            mApplicationsFilter = new ApplicationsFilter();
        }
        return mApplicationsFilter;
    }

    public class ApplicationsFilter extends Filter {
        private ApplicationsFilter() {}

        /**
         * Android runs this step on a worker thread and publishResults on the UI thread, so only
         * publishResults assigns the shown list.
         */
        @Override
        public FilterResults performFiltering(CharSequence mConstraint) {
            FilterResults mResults = new FilterResults();
            // Matches are case-insensitive substrings of the application name, compared in upper
            // case in the default locale; for example "cam" matches both "Camera" and "WebCam". An
            // empty or null constraint returns the full list.
            if (!TextUtils.isEmpty(mConstraint)) {

                List<OverlayControlCenter> mFilteredList = new ArrayList<>();
                for (int i = 0; i < originalSentryRules.size(); i++) {
                    OverlayControlCenter mSentryRules = originalSentryRules.get(i);
                    if (mSentryRules.getApplicationName().toUpperCase().contains(mConstraint.toString().toUpperCase()))
                        mFilteredList.add(mSentryRules);
                }
                mResults.count = mFilteredList.size();
                mResults.values = mFilteredList;
            } else {
                mResults.count = originalSentryRules.size();
                mResults.values = originalSentryRules;
            }
            return mResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // A result with no matches becomes a fresh empty list, so no rows are shown.
            if (results.count > 0) {
                sentryRules = (ArrayList<OverlayControlCenter>) results.values;
            } else {
                sentryRules = new ArrayList<>();
            }
            notifyDataSetChanged();
        }

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public final ImageView applicationImage;
        public final TextView applicationName;
        public final ImageView appCitizenShipStatus;
        public final ImageView appModifyDOTPermission;
        public final ImageView appUninstall;

        public MyViewHolder(View view) {
            super(view);

            applicationImage = (ImageView) view.findViewById(R.id.image_applicationImage);
            applicationName = (TextView) view.findViewById(R.id.text_applicationName);
            appCitizenShipStatus = (ImageView) view.findViewById(R.id.image_appCitizenshipStatus);
            appModifyDOTPermission = (ImageView) view.findViewById(R.id.image_appModifyDOTPermission);
            appUninstall = (ImageView) view.findViewById(R.id.image_appUninstall);
        }
    }

    @Override
    public int getItemCount() {
        return sentryRules.size();
    }

    /**
     * Redraws only the row recorded by the last citizenship click and then clears the mark, so a
     * second call without a new click does nothing.
     */
    public void notifyRuleChanged() {
        if (selectedItemPosition != -1) {
            notifyItemChanged(selectedItemPosition);
            selectedItemPosition = -1;
        }
    }

    /**
     * Any active filter is dropped, because both fields point at the new list until the filter
     * runs again.
     */
    public void updateCursor(List<OverlayControlCenter> sentryRules) {
        this.sentryRules = sentryRules;
        this.originalSentryRules = sentryRules;
        // The whole list is redrawn, so a change in size is handled as well.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // The bound position is used, since the holder's adapter position can be -1 while
        // adapter updates are pending.
        OverlayControlCenter sentryRule = sentryRules.get(position);

        PackageManager packageManager = mContext.get().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(sentryRule.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            nameNotFoundException.printStackTrace();
        }
        // When the package is not found, no label is set here, so the name view keeps whatever
        // text it already had.
        if (packageInfo != null) {
            String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
            holder.applicationName.setText(appName);
        }

        // An icon id of 0 means the app declares no icon, so null is passed to SentinelHelper.
        if (packageInfo != null && packageInfo.applicationInfo != null && packageInfo.applicationInfo.icon != 0) {
            try {
                Drawable icon = mContext.get().getPackageManager().getApplicationIcon(sentryRule.getPackageName());
                SentinelHelper.setImageDrawable(mContext.get(), icon, holder.applicationImage);
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                nameNotFoundException.printStackTrace();
            }
        } else
            SentinelHelper.setImageDrawable(mContext.get(), null, holder.applicationImage);

        // Outcomes that are in neither the allowed nor the quarantined group fall through to the
        // isolate icon.
        if (Outcome.allowedOutcomes().contains(sentryRule.getOutcome())) {
            holder.appCitizenShipStatus.setImageDrawable(mContext.get().getDrawable(R.drawable.ic_sentinel_trusted));
        } else if (Outcome.quarantinedOutcomes().contains(sentryRule.getOutcome())) {
            holder.appCitizenShipStatus.setImageDrawable(mContext.get().getDrawable(R.drawable.ic_sentinel_quarantine));
        } else {
            holder.appCitizenShipStatus.setImageDrawable(mContext.get().getDrawable(R.drawable.ic_sentinel_isolate));
        }

        /* If the application is a system app, the delete button does not have access to execute uninstalling the app */
        if (SentinelUtils.isSystem(sentryRule.getPackageName(), mContext.get()))
            holder.appUninstall.setVisibility(View.GONE);
        else {
            // Visibility is set in both branches because a recycled holder may move between system
            // and non-system apps.
            holder.appUninstall.setVisibility(View.VISIBLE);
            holder.appUninstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter only posts the event name and the package on the default
                    // EventBus; the uninstall is done by whatever subscribes to
                    // AdapterToFragmentEvent.
                    EventBus.getDefault().post(new AdapterToFragmentEvent("csAppUninstallEvent", sentryRule.getPackageName()));
                }
            });
        }


        // If the package is missing or requests no permissions, the overlay button is hidden.
        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            List<String> permission = Arrays.asList(packageInfo.requestedPermissions);
            // Only apps that request SYSTEM_ALERT_WINDOW get this button, and it opens the system
            // overlay-permission screen for that package through a "package:" URI built from the
            // package name.
            if (permission.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                holder.appModifyDOTPermission.setVisibility(View.VISIBLE);
                holder.appModifyDOTPermission.setOnClickListener((v) -> {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + sentryRule.getPackageName()));
                    mContext.get().startActivity(intent);
                });
            } else
                holder.appModifyDOTPermission.setVisibility(View.GONE);
        } else
            holder.appModifyDOTPermission.setVisibility(View.GONE);

        holder.appCitizenShipStatus.setOnClickListener((view) -> {
            // The captured position is the bind-time index in the shown list, which may be
            // filtered, and notifyRuleChanged later redraws that index.
            selectedItemPosition = position;
            // Hand the selected rule over to the citizenship screen
            IntentHelper.addObjectForKey(sentryRule, "SelectedSentryRules");

            // The Intent carries no extras, so the rule reaches the next screen only through
            // IntentHelper.
            Intent citizenshipActivity = new Intent(mContext.get(), AppSentryCitizenshipActivity.class);
            mContext.get().startActivity(citizenshipActivity);
        });

    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app_sentry_terrain_custom_row, parent, false);

        ((TextView) itemView.findViewById(R.id.text_applicationName)).setTypeface(mRubikRegular);

        return new MyViewHolder(itemView);
    }
}
