/*
 * Binds a searchable list of Rule entries to rows that show an app's name, icon, a shield for its
 * protection level, a location marker and a permission key tinted by risk level. As in the sibling
 * adapter, mOriginalAppsList is the unfiltered source and mApplicationsList the rows currently
 * shown; updateCursor resets both and ApplicationsFilter swaps a name-matched subset into the
 * shown list. Binding reads default SharedPreferences to resolve the shield for CUSTOM rules and
 * asks LocationManager whether GPS is on to tint the location marker. Tapping the row or the
 * shield stores the chosen Rule and the shown list in IntentHelper and opens
 * SecurityDetailActivity, the key opens AppPermissionsActivity, and the location marker reports to
 * the SecurityTabAppItemClickListener.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.AppPermissionsActivity;
import com.quavitec.privacy.activities.SecurityDetailActivity;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.listeners.SecurityTabAppItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class SecurityTabAdapter extends RecyclerView.Adapter<SecurityTabAdapter.MyViewHolder> implements Filterable {

    public final Context mContext;
    /**
     * Rows are bound from this list; the filter replaces the reference, and the click handlers
     * hand this current, possibly filtered, list on as "rulesList".
     */
    public List<Rule> mApplicationsList;
    /**
     * Unfiltered source that every filter pass scans; only the constructor and updateCursor assign
     * it.
     */
    public List<Rule> mOriginalAppsList;
    /**
     * Loaded once here and applied in onCreateViewHolder, so the font is not looked up for each
     * bind.
     */
    public final Typeface mRubikRegular;
    public ApplicationsFilter mApplicationsFilter;
    public final SecurityTabAppItemClickListener appItemClickListener;

    public SecurityTabAdapter(Context context, List<Rule> applications, SecurityTabAppItemClickListener listener) {
        mContext = context;
        mApplicationsList = applications;
        mOriginalAppsList = mApplicationsList;
        mRubikRegular = ResourcesCompat.getFont(mContext, R.font.rubik_regular);
        appItemClickListener = listener;
    }

    /**
     * Returns false when no LocationManager is available, which tints the marker grey just as a
     * disabled GPS provider does.
     */
    private boolean getGPSStatus(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // Created on the first call only; that first call also resets the shown rows to the source
        // list, later calls return the same instance untouched.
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
     * Points both lists at the new data, discarding any filtered subset; a previous query is not
     * reapplied.
     */
    public void updateCursor(List<Rule> applications) {
        mApplicationsList = applications;
        mOriginalAppsList = applications;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder viewHolder, int position) {
        // Read on every bind because only CUSTOM rules need it, and the stored levels can change
        // between binds.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Rule selectedRule = mApplicationsList.get(position);

        viewHolder.appNameView.setText(selectedRule.name);

        // An icon id of 0 means no icon resource; a lookup failure is caught and leaves the
        // previous drawable in place.
        if (selectedRule.info.applicationInfo != null && selectedRule.info.applicationInfo.icon != 0) {
            try {
                Drawable applicationIcon = mContext.getPackageManager().getApplicationIcon(selectedRule.info.packageName);
                SentinelHelper.setImageDrawable(mContext, applicationIcon, viewHolder.applicationImageView);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            SentinelHelper.setImageDrawable(mContext, null, viewHolder.applicationImageView);
        }

        // A null level, or a string other than the four cases, leaves the shield icon and tint as
        // the holder last had them.
        if (selectedRule.app_level_protection != null) {
            switch (selectedRule.app_level_protection) {
                case "NO": {
                    viewHolder.appProtectionLevelImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed_grey));
                    viewHolder.appProtectionLevelImageView.setImageResource(R.drawable.ic_shield_off_black_24dp);
                }
                break;
                // For STANDARD and ADVANCED the shape shows the level while the tint shows
                // internet: grey when blocked, blue when allowed.
                case "STANDARD": {
                    viewHolder.appProtectionLevelImageView.setImageResource(R.drawable.ic_shield_half_full_black_24dp);

                    if (selectedRule.block_internet) {
                        viewHolder.appProtectionLevelImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed_grey));
                    } else {
                        viewHolder.appProtectionLevelImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_allowed_blue));
                    }
                }
                break;
                case "ADVANCED": {
                    viewHolder.appProtectionLevelImageView.setImageResource(R.drawable.ic_shield_black_24dp);

                    if (selectedRule.block_internet) {
                        viewHolder.appProtectionLevelImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed_grey));
                    } else {
                        viewHolder.appProtectionLevelImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_allowed_blue));
                    }
                }
                break;
                // The per-app key is the prefix plus the app uid, e.g. uid 10123 reads
                // "RECENT_APP_LEVEL_PROTECTION10123"; a blank value falls through to
                // "PROTECTION_LEVEL".
                case "CUSTOM": {
                    // Per-app level first, then the global level, then STANDARD
                    String protectionLevel = prefs.getString("RECENT_APP_LEVEL_PROTECTION" + selectedRule.info.applicationInfo.uid, "");
                    if (protectionLevel == null || protectionLevel.trim().length() == 0) {
                        protectionLevel = prefs.getString("PROTECTION_LEVEL", "STANDARD");
                    }
                    if (protectionLevel == null) {
                        protectionLevel = "STANDARD";
                    }

                    // The tint depends only on block_internet, and CUSTOM uses the standard
                    // protection colour rather than blue for allowed internet.
                    if (selectedRule.block_internet) {
                        viewHolder.appProtectionLevelImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed_grey));

                    } else {
                        viewHolder.appProtectionLevelImageView.setColorFilter(mContext.getResources().getColor(R.color.standard_protection_color));
                    }

                    // Only the shape follows the resolved level; a stored value other than NO,
                    // STANDARD or ADVANCED leaves the shield shape from an earlier bind.
                    switch (protectionLevel) {
                        case "NO": {
                            viewHolder.appProtectionLevelImageView.setImageResource(R.drawable.ic_shield_off_black_24dp);

                        }
                        break;
                        case "STANDARD": {
                            viewHolder.appProtectionLevelImageView.setImageResource(R.drawable.ic_shield_half_full_black_24dp);
                        }
                        break;
                        case "ADVANCED": {
                            viewHolder.appProtectionLevelImageView.setImageResource(R.drawable.ic_shield_black_24dp);
                        }
                        break;
                    }
                }
            }
        }

        // With permission granted, the marker is blue only when the app's location permission is
        // enabled and GPS is on; enabled with GPS off or disabled shows grey.
        if (selectedRule.hasLocationPermissions) {
            if (selectedRule.locationPermissionEnabled) {
                viewHolder.appLocationImageView.setImageResource(R.drawable.ic_location_on);

                if (getGPSStatus(mContext)) {
                    viewHolder.appLocationImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_allowed_blue));
                } else {
                    viewHolder.appLocationImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed_grey));
                }
            } else {
                viewHolder.appLocationImageView.setImageResource(R.drawable.ic_location_off);
                viewHolder.appLocationImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed_grey));
            }
        } else {
            // Rows without location permissions clear the listener here because it is set again
            // only for apps that have them; this keeps a recycled holder from reporting a
            // different row's app.
            viewHolder.appLocationImageView.setOnClickListener(null);
            viewHolder.appLocationImageView.setImageResource(R.drawable.ic_location_off);
            viewHolder.appLocationImageView.setColorFilter(mContext.getResources().getColor(R.color.white));
        }

        // Risk levels 0 to 4 map to colours from super safe to highest.
        switch (selectedRule.app_risk_level) {
            case 0: {
                viewHolder.appPermissionKeyImageView.setColorFilter(mContext.getResources().getColor(R.color.super_safe_risk_color));
            }
            break;

            case 1: {
                viewHolder.appPermissionKeyImageView.setColorFilter(mContext.getResources().getColor(R.color.low_risk_color));
            }
            break;

            case 2: {
                viewHolder.appPermissionKeyImageView.setColorFilter(mContext.getResources().getColor(R.color.medium_risk_color));
            }
            break;

            case 3: {
                viewHolder.appPermissionKeyImageView.setColorFilter(mContext.getResources().getColor(R.color.high_risk_color));
            }
            break;

            case 4: {
                viewHolder.appPermissionKeyImageView.setColorFilter(mContext.getResources().getColor(R.color.highest_risk_color));
            }
            break;
            // Any other value, e.g. -1 or 5, is coloured the same as level 0.
            default: {
                viewHolder.appPermissionKeyImageView.setColorFilter(mContext.getResources().getColor(R.color.super_safe_risk_color));
            }
        }

        // Set on every bind so the captured Rule is the one this row now shows.
        viewHolder.appPermissionKeyImageView.setOnClickListener(v -> {

            Intent intent = new Intent(mContext, AppPermissionsActivity.class);
            intent.putExtra("packageName", selectedRule.info.packageName);
            mContext.startActivity(intent);
        });

        // Paired with the listener cleared in the no-permission branch above, so each bind leaves
        // exactly the right click action on the marker.
        if (selectedRule.hasLocationPermissions) {
            viewHolder.appLocationImageView.setOnClickListener(v -> appItemClickListener.onAppLocationClicked(selectedRule));
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The typeface is applied once when the view is created, since the name view's font does
        // not change between binds.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manage_settings_custom_row, parent, false);
        TextView textView = view.findViewById(R.id.text_appName);
        textView.setTypeface(mRubikRegular);
        return new MyViewHolder(view);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public final TextView appNameView;
        public final ImageView applicationImageView;
        public final ImageView appProtectionLevelImageView;
        public final ImageView appPermissionKeyImageView;
        public final ImageView appLocationImageView;

        /**
         * Looks up the row views and sets tooltips and the two detail click handlers once per
         * holder; per-row data is applied in onBindViewHolder.
         */
        public MyViewHolder(View view) {
            super(view);
            appNameView = view.findViewById(R.id.text_appName);
            applicationImageView = view.findViewById(R.id.image_appIcon);
            appProtectionLevelImageView = view.findViewById(R.id.image_appProtectionLevel);
            appPermissionKeyImageView = view.findViewById(R.id.image_appPermission);
            appLocationImageView = view.findViewById(R.id.image_appLocationEnabled);

            TooltipCompat.setTooltipText(appProtectionLevelImageView, "Control Protection Level for this app");
            TooltipCompat.setTooltipText(appPermissionKeyImageView, "Displays permissions used by this app");
            TooltipCompat.setTooltipText(appLocationImageView, "Displays Location Settings for this app");

            // The position is checked against the current shown list, because getAdapterPosition
            // returns -1 while an update is pending, and a filter can shrink the list, e.g. a
            // stale position 5 against 3 shown rows returns without action.
            view.setOnClickListener(v -> {
                if (mApplicationsList == null || mApplicationsList.size() <= 0
                        || getAdapterPosition() >= mApplicationsList.size() || getAdapterPosition() == -1) {
                    return;
                }

                // The Rule and the whole shown list are handed to the detail screen through
                // IntentHelper under these keys rather than as intent extras.
                IntentHelper.addObjectForKey(mApplicationsList.get(getAdapterPosition()), "selectedRule");
                IntentHelper.addObjectForKey(mApplicationsList, "rulesList");
                Intent intent = new Intent(mContext, SecurityDetailActivity.class);
                // Needed because mContext may not be an Activity, and starting an activity from a
                // non-Activity context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);

            });

            // Tapping the shield does exactly what tapping the row does, with the same position
            // guard.
            appProtectionLevelImageView.setOnClickListener(v -> {
                if (mApplicationsList == null || mApplicationsList.size() <= 0
                        || getAdapterPosition() >= mApplicationsList.size() || getAdapterPosition() == -1) {
                    return;
                }

                IntentHelper.addObjectForKey(mApplicationsList.get(getAdapterPosition()), "selectedRule");
                IntentHelper.addObjectForKey(mApplicationsList, "rulesList");
                Intent intent = new Intent(mContext, SecurityDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            });
        }
    }

    public class ApplicationsFilter extends Filter {
        private ApplicationsFilter() {}

        @Override
        public FilterResults performFiltering(CharSequence filterSeq) {
            final FilterResults results = new FilterResults();
            // Case-insensitive substring match on Rule.name, e.g. "cam" keeps "Camera"; a null or
            // empty query returns the source list object itself.
            if (filterSeq != null && filterSeq.length() > 0) {
                ArrayList<Rule> filterList = new ArrayList<>();
                for (int index = 0; index < mOriginalAppsList.size(); index++) {
                    Rule tempAppInfo = mOriginalAppsList.get(index);
                    String appName = tempAppInfo.name;
                    if (appName.toUpperCase().contains(filterSeq.toString().toUpperCase())) {
                        filterList.add(tempAppInfo);
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = mOriginalAppsList.size();
                results.values = mOriginalAppsList;
            }
            return results;
        }

        @Override
        public void publishResults(CharSequence contraint, FilterResults results) {
            // A zero count yields a fresh empty list so nothing is shown; otherwise the result
            // list becomes the shown list.
            if (results.count > 0) {
                mApplicationsList = (ArrayList<Rule>) results.values;
            } else {
                mApplicationsList = new ArrayList<>();
            }
            notifyDataSetChanged();
        }
    }
}
