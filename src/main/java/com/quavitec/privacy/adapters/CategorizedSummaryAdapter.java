/*
 * Adapts a category-to-domains TreeMap for an expandable list. Group positions index a snapshot of
 * the map's keys, and child positions index that key's list. Group headers show the category name
 * with its child count, and their colours and arrow follow the expanded state. Child rows show the
 * domain and its blocked-attempt count. Nothing is selectable, and ids are plain positions.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;
import com.quavitec.privacy.models.containers.AppConnectionsModel;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Read-only summary of blocked trackers: one group per tracker category (in the TreeMap's key
 * order, "Uncategorized Trackers" included) and one child per blocked domain with its number of
 * blocked attempts.
 */
public class CategorizedSummaryAdapter extends BaseExpandableListAdapter {

    /**
     * Fixed at construction. Keys added to the map later get no group until a new adapter is made.
     */
    public final List<String> mSectionHeaders;
    public final Context mContext;
    public final TreeMap<String, List<AppConnectionsModel>> mCategorisedConnections;
    public final Typeface mRubikRegular;

    public CategorizedSummaryAdapter(Context context, TreeMap<String, List<AppConnectionsModel>> categorisedConnections) {
        this.mContext = context;
        this.mCategorisedConnections = categorisedConnections;
        // Snapshot of the keys; group positions index into it.
        this.mSectionHeaders = new ArrayList<>(categorisedConnections.keySet());
        this.mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    /**
     * A key whose value is null counts as a group with no children instead of failing. The empty
     * list is new on each call, so nothing is stored.
     */
    private List<AppConnectionsModel> getConnections(int groupPosition) {
        List<AppConnectionsModel> connections = mCategorisedConnections.get(mSectionHeaders.get(groupPosition));
        return connections == null ? new ArrayList<>() : connections;
    }

    @Override
    public int getGroupCount() {
        return mSectionHeaders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getConnections(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mSectionHeaders.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Throws on a position beyond the list, which the child count keeps the list view from
        // asking for.
        return getConnections(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The ids are the positions themselves, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String categoryName = (String) getGroup(groupPosition);
        if (convertView == null) {
            // A recycled header is reused as is. Every view on it is set again below, so no
            // earlier state shows through.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_group_app_connections, null);
        }
        TextView categoryTextView = convertView.findViewById(R.id.text_categoryName);
        ImageView upDownArrow = convertView.findViewById(R.id.image_upDownImage);
        RelativeLayout listHeaderLayout = convertView.findViewById(R.id.rootConnectionsBg);
        RelativeLayout connectionsHeader = convertView.findViewById(R.id.appConnectionsbgRL);
        categoryTextView.setTypeface(mRubikRegular);
        // Example: a category "X" with three domains reads "X (3)".
        categoryTextView.setText(categoryName + " (" + getChildrenCount(groupPosition) + ")");
        // The expanded state picks both backgrounds and the arrow. An open group gets the
        // app-connections and grey backgrounds with the expand arrow; a closed group gets the
        // security background on both with the right arrow.
        if (isExpanded) {
            listHeaderLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.app_connections_bg));
            connectionsHeader.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey));
            upDownArrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_expand_more_black_24dp, null));
        } else {
            listHeaderLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.security_bg_color));
            connectionsHeader.setBackgroundColor(ContextCompat.getColor(mContext, R.color.security_bg_color));
            upDownArrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp, null));
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        AppConnectionsModel trackerDomain = (AppConnectionsModel) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_child_categorized_summary, null);
        }
        TextView domainTextView = convertView.findViewById(R.id.text_url);
        TextView attemptsTextView = convertView.findViewById(R.id.text_attemptsBlocked);
        domainTextView.setTypeface(mRubikRegular);
        attemptsTextView.setTypeface(mRubikRegular);
        // The domain comes from the model's daddr field, and the count is formatted by the
        // categorized_summary_blocked_attempts string.
        domainTextView.setText(trackerDomain.daddr);
        attemptsTextView.setText(mContext.getString(R.string.categorized_summary_blocked_attempts, trackerDomain.attemptsBlocked));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows take no taps; the list is for reading only.
        return false;
    }
}
