/*
 * Shows an app's connections as an expandable list, with one group per category key and one row
 * per connection under it. Each row has a button that flips that host between blocked and allowed.
 * Group order is fixed when the adapter is built from the sorted map's keys, and every group and
 * child lookup goes through that header list into the map. When a subscribed device taps the
 * button, the adapter writes the new state to preferences and the database, notifies other
 * components over EventBus, reloads the blocker service, then updates the row's model and redraws.
 * Other devices are sent to the trial-ended screen instead.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.events.FragmentToServiceEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.AppConnectionsModel;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Adapter to show individual app connections depending on the
 * category type they belong to
 */
public class SelectedAppConnectionsAdapter extends BaseExpandableListAdapter {
    /**
     * Snapshot of the map's keys in the TreeMap's sorted order, and group positions index into it.
     * Keys added to or removed from the map later are not seen until a new adapter is built.
     */
    public final List<String> mSectionHeaders;
    public final Context mContext;
    public final TreeMap<String, List<AppConnectionsModel>> mCategorisedAppConnections;
    public final Typeface mRubikReuglar;

    public SelectedAppConnectionsAdapter(Context context, TreeMap<String, List<AppConnectionsModel>> categorisedAppConnections) {
        this.mCategorisedAppConnections = categorisedAppConnections;
        mContext = context;
        // Copying the key set here keeps getGroupCount and every position lookup in step with this
        // list rather than with the live map.
        mSectionHeaders = new ArrayList<>(mCategorisedAppConnections.keySet());
        mRubikReuglar = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // A group position outside the header list throws IndexOutOfBoundsException from the list
        // lookup.
        String mSectionHeader = mSectionHeaders.get(groupPosition);
        return mCategorisedAppConnections.get(mSectionHeader).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only positions inside a group, which hasStableIds returning false allows.
        return childPosition;
    }

    @Override
    public View getChildView(int group, final int child, boolean isLastChild, View convertView, ViewGroup parent) {
        AppConnectionsModel appConnectionsModel = (AppConnectionsModel) getChild(group, child);
        String host = appConnectionsModel.daddr;
        LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row keeps its old text, icon and listener, so all three are set again below
        // for the current model.
        if (convertView == null) {
            convertView = infalInflater.inflate(R.layout.item_child_app_connections, null);
        }
        TextView mHostName = convertView.findViewById(R.id.text_url);
        mHostName.setTypeface(mRubikReuglar);
        ImageButton mStatus = convertView.findViewById(R.id.imageButton_urlStatus);
        // Only an allowed value of exactly 0 shows the blocked icon; any other value shows the
        // allowed icon.
        mStatus.setBackgroundResource(appConnectionsModel.allowed == 0 ? R.drawable.ic_do_not_disturb_alt_red_24dp : R.drawable.ic_liveview_url_allowed);

        mHostName.setText(host);
        // The listener is replaced on each bind so it captures this row's model, not the model the
        // recycled view showed before.
        mStatus.setOnClickListener(v -> {
            if (Utils.isDeviceSubscribed(mContext)) {
                int allowed = appConnectionsModel.allowed;

                String daddr = appConnectionsModel.daddr;
                String uid = appConnectionsModel.uid;

                Context context = mContext;
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                sharedPreferences.edit().putString("CUSTOM_URL_AVAILABLE" + daddr, "CUSTOM").apply();

                // Writes the flipped state: 1 becomes 0, and any other value, such as 0, becomes
                // 1.
                DatabaseHelper.getInstance(context).updateAccessReq(uid, daddr, allowed == 1 ? 0 : 1);

                sharedPreferences.edit().putBoolean("CUSTOM_URL_AVAILABLE", true).apply();

                final String DEFAULT_APP_PROTECTION_LEVEL_TYPE = "STANDARD";

                // Read before the write below, because apply() updates the in-memory preferences
                // at once. Reading afterwards would always return CUSTOM and the previous level
                // would be lost.
                String prefIsOverridingProtectionLevel = sharedPreferences.getString("APP_PROTECTION_LEVEL_" + uid, DEFAULT_APP_PROTECTION_LEVEL_TYPE);

                sharedPreferences.edit().putString("APP_PROTECTION_LEVEL_" + uid, "CUSTOM").apply();

                // Remember the level that was active before switching to custom
                if (!"CUSTOM".equals(prefIsOverridingProtectionLevel)) {
                    // This runs only for a non-CUSTOM level, so repeated taps keep the first level
                    // recorded; for example, STANDARD stays saved after two taps.
                    sharedPreferences.edit().putString("RECENT_APP_LEVEL_PROTECTION" + uid, prefIsOverridingProtectionLevel).apply();
                }

                EventBus.getDefault().post(new AdapterToFragmentEvent("updateDialogActivity"));

                BlockerService.reload("allow host", mContext,
                        SelectedAppConnectionsAdapter.class.getSimpleName() + " 152");
                EventBus.getDefault().post(new FragmentToServiceEvent("UPDATE_MAP_IP_FILTERS", daddr));

                // Mirrors the database write on the in-memory model so the redraw triggered next
                // shows the new icon without reloading data. For example, allowed 0 becomes 1 and
                // the row switches to the allowed icon.
                appConnectionsModel.allowed = (allowed == 1) ? 0 : 1;
                notifyDataSetChanged();
            } else {
                Intent intent = new Intent(mContext, TrialEndedActivity.class);
                intent.putExtra("isTrialPeriodEnded", true);
                // The flag lets the activity start even when the stored context is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String mSectionHeader = mSectionHeaders.get(groupPosition);
        return mCategorisedAppConnections.get(mSectionHeader).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mSectionHeaders.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mSectionHeaders.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String mHeaderName = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_group_app_connections, null);
        }
        TextView mHeaderTextView = convertView.findViewById(R.id.text_categoryName);
        ImageView upDownArrow = convertView.findViewById(R.id.image_upDownImage);
        RelativeLayout listHeaderLayout = convertView.findViewById(R.id.rootConnectionsBg);
        RelativeLayout appConnectionsHeader = convertView.findViewById(R.id.appConnectionsbgRL);
        mHeaderTextView.setTypeface(mRubikReuglar);
        mHeaderTextView.setText(mHeaderName);
        // Expanded groups get the connection background, a grey header and a down arrow. Collapsed
        // ones use the security background for both layouts and a right arrow. Both branches set
        // everything because the view may be recycled from a group in the other state.
        if (isExpanded) {
            listHeaderLayout.setBackgroundColor(mContext.getResources().getColor(R.color.app_connections_bg));
            appConnectionsHeader.setBackgroundColor(mContext.getResources().getColor(R.color.grey));
            upDownArrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_expand_more_black_24dp));
        } else {
            listHeaderLayout.setBackgroundColor(mContext.getResources().getColor(R.color.security_bg_color));
            appConnectionsHeader.setBackgroundColor(mContext.getResources().getColor(R.color.security_bg_color));
            upDownArrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Adds nothing beyond the base behaviour.
        super.onGroupExpanded(groupPosition);
    }
}
