/*
 * Binds a list of per-app network rules to RecyclerView rows and lets the user filter them by app
 * name. Each row shows the app's icon and name, plus icons for overall, Wi-Fi, mobile and
 * background-whitelist state. mOriginalAppsList holds the full set and mApplicationsList holds the
 * rows shown: updateCursor sets both, and the filter reads the first to replace the second. On a
 * subscribed device, taps on the state icons pass the bound Rule to
 * DataTabAppInternetClickListener; otherwise they open TrialEndedActivity. Taps on the name or
 * icon store the rule and the shown list in IntentHelper, then open SecurityDetailActivity. No
 * code here writes the Rule fields, so a row changes only when it is rebound.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.SecurityDetailActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.listeners.DataTabAppInternetClickListener;
import com.quavitec.privacy.utils.blanket.Utils;

import java.util.ArrayList;
import java.util.List;

public class DataTabAdapter
        extends RecyclerView.Adapter<DataTabAdapter.MyViewHolder>
        implements Filterable {

    /**
     * Rows currently on screen; after filtering it holds only matching rules, so every position
     * from RecyclerView indexes this list, not the full one.
     */
    public List<Rule> mApplicationsList;
    /**
     * Full list that filtering searches; the constructor and updateCursor make it the same object
     * as mApplicationsList until a non-empty query replaces the shown list.
     */
    public List<Rule> mOriginalAppsList;
    /**
     * Created lazily by getFilter and reused for every later query.
     */
    public ApplicationsFilter mApplicationsFilter;

    public final Context mContext;
    /**
     * Loaded once here so each inflated row reuses the same Typeface instead of resolving the font
     * per row.
     */
    public final Typeface mRubikRegular;
    /**
     * Receives the bound Rule from the state-icon taps; the adapter only forwards it and never
     * changes the rule itself.
     */
    public final DataTabAppInternetClickListener dataTabAppInternetClickListener;

    public DataTabAdapter(Context context, List<Rule> applicationList,
                          DataTabAppInternetClickListener appInternetClickListener
    ) {

        this.mContext = context;
        this.mApplicationsList = applicationList;
        this.dataTabAppInternetClickListener = appInternetClickListener;

        //init original list
        this.mOriginalAppsList = mApplicationsList;

        mRubikRegular = ResourcesCompat.getFont(mContext, R.font.rubik_regular);
    }

    /**
     * Caches the row's views once per holder so binding does no view lookups; the tooltips do not
     * depend on the bound rule, so they are set here rather than on each bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public final TextView appNameView;
        public final ImageView applicationImageView;
        public final ImageView appInternetStatusImageView;
        public final ImageView appInternetWifiImageView;
        public final ImageView appInternetMobileImageView;
        public final ImageView appToggleWhiteListImageView;

        public MyViewHolder(View view) {
            super(view);
            appNameView = (TextView) view.findViewById(R.id.text_appName);
            applicationImageView = (ImageView) view.findViewById(R.id.image_appIcon);
            appInternetStatusImageView = (ImageView) view.findViewById(R.id.image_appInternet);
            appInternetWifiImageView = view.findViewById(R.id.image_wifiInternet);
            appInternetMobileImageView = view.findViewById(R.id.image_mobileInternet);
            appToggleWhiteListImageView = view.findViewById(R.id.image_toggleWhiteListImage);

            //Set ToolTip
            TooltipCompat.setTooltipText(appInternetStatusImageView,
                    "Control Block Internet for this app");
            //Set ToolTip
            TooltipCompat.setTooltipText(appInternetWifiImageView,
                    "Control Block Internet for this app by WiFi");
            //Set ToolTip
            TooltipCompat.setTooltipText(appInternetMobileImageView,
                    "Control Block Internet for this app by Mobile");
            //Set ToolTip
            TooltipCompat.setTooltipText(appToggleWhiteListImageView,
                    "Control Background Connections for this app");

        }
    }

    @NonNull
    @Override
    public DataTabAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                          int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still applies its layout params.
        View itemView_quickOption = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_data_custom_row, parent, false);

        TextView name = (TextView) itemView_quickOption.findViewById(R.id.text_appName);

        // The font is the same for every row, so it is set at creation; binding only changes the
        // text.
        name.setTypeface(mRubikRegular);

        return new DataTabAdapter.MyViewHolder(itemView_quickOption);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder viewHolder, int position) {

        // The bound row is read by the passed position, since the holder's adapter position can
        // be -1 while adapter updates are pending; the click lambdas below capture this Rule, not
        // the position.
        final Rule app = mApplicationsList.get(position);

        viewHolder.appNameView.setText(app.name);
        // The icon is loaded only when the package info carries ApplicationInfo with a nonzero
        // icon resource id; otherwise null is passed, so the image view is set on every bind and a
        // recycled holder is not left alone.
        ApplicationInfo ai = app.info.applicationInfo;
        Drawable d = null;
        try {
            if (ai != null && ai.icon != 0) {
                d = mContext.getPackageManager().getApplicationIcon(app.info.packageName);
                SentinelHelper.setImageDrawable(mContext, d, viewHolder.applicationImageView);
            } else {
                SentinelHelper.setImageDrawable(mContext, null, viewHolder.applicationImageView);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The overall icon shows blocked when both networks are blocked or block_internet is set.
        // For example, wifi_blocked true, other_blocked false and block_internet false gives the
        // allowed icon here, while only the Wi-Fi icon shows off. Each branch sets both image and
        // tint because holders are recycled.
        if ((app.wifi_blocked && app.other_blocked) || (app.block_internet)) {
            //Set image resource not allowed
            viewHolder.appInternetStatusImageView.setImageResource(R.drawable.ic_internet_off);
            //Set tint to not allowed
            viewHolder.appInternetStatusImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed_grey, null));
        } else {
            //Set image resource allowed
            viewHolder.appInternetStatusImageView.setImageResource(R.drawable.ic_internet);
            //Set tint to allowed blue
            viewHolder.appInternetStatusImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
        }

        //WiFi Image View
        if ((app.wifi_blocked)) {
            //Set image resource not allowed
            viewHolder.appInternetWifiImageView.setImageResource(R.drawable.ic_signal_wifi_off_white_24dp);
            //Set tint to not allowed
            viewHolder.appInternetWifiImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed_grey, null));
        } else {
            //Set image resource allowed
            viewHolder.appInternetWifiImageView.setImageResource(R.drawable.ic_signal_wifi_4_bar_white_24dp);
            //Set tint to allowed blue
            viewHolder.appInternetWifiImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
        }

        //Other Image View
        if ((app.other_blocked)) {
            //Set image resource not allowed
            viewHolder.appInternetMobileImageView.setImageResource(R.drawable.ic_signal_cellular_off_white_24dp);
            //Set tint to not allowed
            viewHolder.appInternetMobileImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed_grey, null));
        } else {
            //Set image resource allowed
            viewHolder.appInternetMobileImageView.setImageResource(R.drawable.ic_signal_cellular_4_bar_white_24dp);
            //Set tint to allowed blue
            viewHolder.appInternetMobileImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
        }

        //white list imageIcon
        if (app.block_internet) {
            // block_internet takes precedence, so the off icon shows even when whiteListed is
            // true.
            viewHolder.appToggleWhiteListImageView.setImageResource(R.drawable.baseline_invert_colors_off_white_24);
        } else if (app.whiteListed) {
            viewHolder.appToggleWhiteListImageView.setImageResource(R.drawable.baseline_invert_colors_on_white_24);
        } else {
            viewHolder.appToggleWhiteListImageView.setImageResource(R.drawable.baseline_invert_colors_off_white_24);
        }

        //white list imageIcon color
        if(app.block_internet){
            // Tint follows the same precedence. Otherwise appDefaults is always blue and
            // markAsBlacklist always grey, whatever whiteListed is, while markAsWhitelist is blue
            // only when whiteListed. A value not listed in the switch sets no tint, leaving
            // whatever the view had.
            viewHolder.appToggleWhiteListImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed_grey,null));
        } else {
            switch (app.globalWhiteListRuleType) {
                case appDefaults:
                    viewHolder.appToggleWhiteListImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
                    break;
                case markAsBlacklist:
                    viewHolder.appToggleWhiteListImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed_grey, null));
                    break;
                case markAsWhitelist:
                    if (app.whiteListed) {
                        viewHolder.appToggleWhiteListImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
                    } else {
                        viewHolder.appToggleWhiteListImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed_grey, null));
                    }
                    break;
            }
        }

        // Subscription is checked at tap time, not bind time, so a change takes effect without a
        // rebind. FLAG_ACTIVITY_NEW_TASK lets startActivity work even when mContext is not an
        // Activity.
        viewHolder.appInternetStatusImageView.setOnClickListener(view -> {
            if (Utils.isDeviceSubscribed(mContext)) {
                dataTabAppInternetClickListener.onAppInternetImageClicked(
                        app
                );
            } else {
                Intent intent = new Intent(mContext, TrialEndedActivity.class);
                intent.putExtra("isTrialPeriodEnded", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });

        viewHolder.appInternetWifiImageView.setOnClickListener(view -> {
            if (Utils.isDeviceSubscribed(mContext)) {
                dataTabAppInternetClickListener.onAppInternetWiFiImageClicked(
                        app
                );
            } else {
                Intent intent = new Intent(mContext, TrialEndedActivity.class);
                intent.putExtra("isTrialPeriodEnded", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });

        viewHolder.appInternetMobileImageView.setOnClickListener(view -> {
            if (Utils.isDeviceSubscribed(mContext)) {
                dataTabAppInternetClickListener.onAppInternetMobileImageClicked(
                        app
                );
            } else {
                Intent intent = new Intent(mContext, TrialEndedActivity.class);
                intent.putExtra("isTrialPeriodEnded", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });

        // The listener is chosen at bind time and reassigned on every bind, so a recycled holder
        // gets the right one. With block_internet set, a tap only shows the toast and never
        // reaches the subscription check or the listener.
        if(app.block_internet){
            viewHolder.appToggleWhiteListImageView.setOnClickListener(view -> {
                Toast.makeText(mContext,
                        mContext.getText(
                                R.string.data_saver_setting_change_not_allowed_for_app_message
                        ), Toast.LENGTH_LONG).show();
            });
        } else {
            viewHolder.appToggleWhiteListImageView.setOnClickListener(view -> {
                if (Utils.isDeviceSubscribed(mContext)) {
                    dataTabAppInternetClickListener.onAppWhiteListImageClicked(
                            app
                    );
                } else {
                    Intent intent = new Intent(mContext, TrialEndedActivity.class);
                    intent.putExtra("isTrialPeriodEnded", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });
        }

        // The intent carries no extras; the rule and the shown list (the filtered one if a query
        // is active) are handed over only under the keys selectedRule and rulesList.
        viewHolder.appNameView.setOnClickListener(view -> {
            IntentHelper.addObjectForKey(
                    app,
                    "selectedRule"
            );
            IntentHelper.addObjectForKey(
                    mApplicationsList,
                    "rulesList"
            );

            Intent intent = new Intent(mContext, SecurityDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        });

        viewHolder.applicationImageView.setOnClickListener(view -> {
            IntentHelper.addObjectForKey(
                    app,
                    "selectedRule"
            );
            IntentHelper.addObjectForKey(
                    mApplicationsList,
                    "rulesList"
            );

            Intent intent = new Intent(mContext, SecurityDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // Counts the shown list, so a filtered adapter reports only the matching rows.
        return mApplicationsList.size();
    }


    /**
     * Both fields point to the new list, so a later empty query restores it. The active filter is
     * not re-run, so all new rows show even while a query is typed; notifyDataSetChanged redraws
     * every row.
     */
    public void updateCursor(List<Rule> mAppb2) {
        mApplicationsList = mAppb2;
        mOriginalAppsList = mAppb2;
        notifyDataSetChanged();
    }

    /**
     * Builds a dismissible dialog giving the rule's package name and versionName, and returns true
     * unconditionally.
     */
    private boolean showDebugInfo(final Rule app, final View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("debug info");
        builder.setCancelable(true);

        StringBuilder stringBuilder = new StringBuilder();
        String packageName = app.info.packageName;
        stringBuilder.append("This is package: " + packageName);
        stringBuilder.append(" Version is " + app.info.versionName);

        builder.setMessage(stringBuilder.toString());

        builder.setPositiveButton(android.R.string.ok, (di, where) -> di.dismiss());
        builder.create().show();
        return true;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // The first call also resets the shown list to the full list; later calls return the same
        // filter without touching either list.
        if (mApplicationsFilter == null) {
            mApplicationsList = mOriginalAppsList;

            mApplicationsFilter = new ApplicationsFilter();
        }
        return mApplicationsFilter;
    }

    /**
     * Per the Filter contract, performFiltering runs on a worker thread and publishResults on the
     * UI thread, so the shown list is only swapped on the UI thread.
     */
    public class ApplicationsFilter extends Filter {

        private ApplicationsFilter() {
        }

        @Override
        public FilterResults performFiltering(CharSequence cs) {
            FilterResults fResult = new FilterResults();
            // Matching is a case-insensitive substring test that upper-cases both sides. For
            // example, query "cal" matches "Calendar" and "Local Files". A null or empty query
            // returns mOriginalAppsList itself, not a copy.
            if (cs != null && cs.length() > 0) {

                List<Rule> filterResultsData = new ArrayList<>();

                for (int i = 0; i < mOriginalAppsList.size(); i++) {
                    Rule actualData = mOriginalAppsList.get(i);
                    String cleanData = actualData.name;
                    if (cleanData.toUpperCase().contains(cs.toString().toUpperCase())) {
                        filterResultsData.add(actualData);
                    }
                }

                fResult.count = filterResultsData.size();
                fResult.values = filterResultsData;
            } else {
                fResult.count = mOriginalAppsList.size();
                fResult.values = mOriginalAppsList;
            }

            return fResult;
        }

        @Override
        public void publishResults(CharSequence cs, FilterResults fResult) {

            if (fResult.count > 0) {
                // The cast requires values to be an ArrayList: this always holds for a non-empty
                // query's results, but for an empty query mOriginalAppsList itself must be one. A
                // count of 0 gives a fresh empty list, so a query that matches nothing shows no
                // rows.
                mApplicationsList = (ArrayList<Rule>) fResult.values;
            } else {
                mApplicationsList = new ArrayList<>();
            }
            notifyDataSetChanged();
        }
    }
}
