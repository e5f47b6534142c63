/*
 * Lists installed apps as rules with a checkbox each, lets the user mark apps as VIP up to a limit
 * of six, and supports search by app name. Two list references are kept: the displayed list, which
 * filtering replaces, and the source list, which filtering reads from; updateCursor resets both.
 * Checking a box hides the list, posts a navigation event back to the parent frame over EventBus
 * and hands the rule to the listener. A selected box is disabled, so selection cannot be undone
 * from this screen.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.enums.vip.VipFrame;
import com.quavitec.privacy.events.VipNavigationEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.listeners.VipClickListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VipAppsAdapter extends RecyclerView.Adapter<VipAppsAdapter.MyViewHolder> implements Filterable {

    public final Context mContext;
    public final Typeface mRubikRegular;
    public ApplicationsFilter mApplicationsFilter;
    /**
     * Both start as the same list. Only publishResults and getFilter point mApplicationsList
     * elsewhere, while mOriginalAppsList changes only in updateCursor.
     */
    public List<Rule> mApplicationsList, mOriginalAppsList;
    public final VipClickListener vipClickListener;

    public VipAppsAdapter(Context context, List<Rule> applicationList, VipClickListener vipClickListener) {
        mContext = context;
        mApplicationsList = applicationList;
        this.vipClickListener = vipClickListener;
        mOriginalAppsList = applicationList;
        mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    /**
     * Builds a list only to count it. The clicked rule is not yet marked selected when this runs,
     * so with five selected the sixth check passes, and with six it is refused.
     */
    private boolean isMaxItemLimitReached(List<Rule> ruleList) {
        List<Rule> vipSelectedAppsList = new ArrayList<>();
        for (Rule rule : ruleList) {
            if (rule.vip_selected) {
                vipSelectedAppsList.add(rule);
            }
        }
        // Counts selected apps only in the list given, which at call time is the filtered list,
        // and returns true at six or more.
        return vipSelectedAppsList.size() >= 6;
    }

    @NonNull
    @Override
    public VipAppsAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The typeface is set once per created view, since binding only changes the text.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vip_custom_row, parent, false);
        TextView mAppName = itemView.findViewById(R.id.text_appName);
        mAppName.setTypeface(mRubikRegular);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull VipAppsAdapter.MyViewHolder holder, int position) {

        // Uses the position argument, since the holder's adapter position can be -1 while
        // adapter updates are pending.
        Rule application = mApplicationsList.get(position);

        holder.appNameView.setText(application.name);
        // The icon is loaded only when the app info exists and declares an icon. If the package
        // lookup fails, the image view is left as it was and may still show a recycled row's icon.
        if (application.info.applicationInfo != null && application.info.applicationInfo.icon != 0) {
            try {
                Drawable icon = mContext.getPackageManager().getApplicationIcon(application.info.packageName);
                SentinelHelper.setImageDrawable(mContext, icon, holder.applicationImageView);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            SentinelHelper.setImageDrawable(mContext, null, holder.applicationImageView);
        }

        // Clearing the listener first stops setChecked from firing the previous binding's listener
        // for another rule.
        holder.vipCheckBox.setOnCheckedChangeListener(null);
        holder.vipCheckBox.setChecked(application.vip_selected);
        // A selected app's box is disabled, so the user can only ever check boxes here.
        holder.vipCheckBox.setEnabled(!application.vip_selected);

        holder.vipCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The limit is checked before the checked state, so at the limit the box is forced
            // back off whatever the user did.
            if (isMaxItemLimitReached(mApplicationsList)) {
                Toast.makeText(mContext, "Only 6 VIP Apps can be selected", Toast.LENGTH_SHORT).show();
                holder.vipCheckBox.setChecked(false);
            } else if (isChecked) {
                vipClickListener.hideList();
                // Pauses the calling thread for 50 ms between hiding the list and posting the
                // navigation event.
                SystemClock.sleep(50);
                VipNavigationEvent vipNavigationEvent = new VipNavigationEvent();
                vipNavigationEvent.setVipFrame(VipFrame.PARENT);
                EventBus.getDefault().post(vipNavigationEvent);
                holder.vipCheckBox.setEnabled(false);
                // Set on the shared Rule object, so the flag survives filtering and counts toward
                // the limit on later clicks.
                application.vip_selected = true;
                vipClickListener.onVipSelected(application);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mApplicationsList.size();
    }

    /**
     * Replaces both the source and displayed lists, dropping any active filter result until the
     * filter runs again.
     */
    public void updateCursor(List<Rule> ruleList) {
        mApplicationsList = ruleList;
        mOriginalAppsList = ruleList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // Created once, and on that first call the displayed list is reset to the source list.
        if (mApplicationsFilter == null) {
            mApplicationsList = mOriginalAppsList;
            mApplicationsFilter = new ApplicationsFilter();
        }
        return mApplicationsFilter;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public final TextView appNameView;
        public final ImageView applicationImageView;
        public final CheckBox vipCheckBox;

        public MyViewHolder(View itemView) {
            super(itemView);
            appNameView = itemView.findViewById(R.id.text_appName);
            applicationImageView = itemView.findViewById(R.id.image_appIcon);
            vipCheckBox = itemView.findViewById(R.id.vipCheckBox);
        }

    }

    public class ApplicationsFilter extends Filter {

        private ApplicationsFilter() {
        }

        @Override
        public FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            // Matching is a case-insensitive substring test on the name; for example, "map"
            // matches "Maps". A null or empty query returns the whole source list.
            if (charSequence != null && charSequence.length() > 0) {
                ArrayList<Rule> rule = new ArrayList<>();
                for (int i = 0; i < mOriginalAppsList.size(); i++) {
                    Rule rule1 = mOriginalAppsList.get(i);
                    if (rule1.name.toUpperCase().contains(charSequence.toString().toUpperCase())) {
                        rule.add(rule1);
                    }
                }
                filterResults.count = rule.size();
                filterResults.values = rule;
            } else {
                filterResults.count = mOriginalAppsList.size();
                filterResults.values = mOriginalAppsList;
            }
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // An empty result is replaced by a fresh empty list rather than the returned values.
            if (filterResults.count > 0)
                mApplicationsList = (ArrayList<Rule>) filterResults.values;
            else {
                mApplicationsList = new ArrayList<>();
            }
            notifyDataSetChanged();
        }
    }
}
