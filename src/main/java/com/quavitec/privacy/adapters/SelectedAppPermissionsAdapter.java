/*
 * Shows an app's permissions as an expandable list, with one group per category and one text row
 * per permission name, and no actions on the rows. Groups keep the LinkedHashMap's insertion
 * order, captured once in the header list when the adapter is built, and every position lookup
 * goes through that list into the map. Group headers change their background colours and arrow
 * icon depending on whether they are expanded.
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

import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SelectedAppPermissionsAdapter extends BaseExpandableListAdapter {

    /**
     * Group order comes from the map's insertion order at construction time; later key changes in
     * the map are not reflected here.
     */
    public final List<String> mSectionHeaders;
    public final Context mContext;
    public final LinkedHashMap<String, List<String>> mCategorisedAppPermissions;
    public final Typeface mRubikReuglar;

    public SelectedAppPermissionsAdapter(Context context, LinkedHashMap<String, List<String>> categorisedAppPermissions) {

        this.mCategorisedAppPermissions = categorisedAppPermissions;
        mContext = context;
        mSectionHeaders = new ArrayList<>(mCategorisedAppPermissions.keySet());
        mRubikReuglar = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String mSectionHeader = mSectionHeaders.get(groupPosition);
        // Children are plain permission strings, so getChildView casts the result to String.
        return mCategorisedAppPermissions.get(mSectionHeader).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions serve as ids, which hasStableIds returning false allows.
        return childPosition;
    }

    @Override
    public View getChildView(int group, final int child, boolean isLastChild, View convertView, ViewGroup parent) {
        String permission = (String) getChild(group, child);
        LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Recycled rows are reused as they are; only the text and typeface need resetting for the
        // new permission.
        if (convertView == null) {
            convertView = infalInflater.inflate(R.layout.item_child_app_freemium_permission, null);
        }
        // The row layout reuses the text_url id to show the permission name.
        TextView mHostName = convertView.findViewById(R.id.text_url);
        mHostName.setTypeface(mRubikReuglar);
        mHostName.setText(permission);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String mSectionHeader = mSectionHeaders.get(groupPosition);
        return mCategorisedAppPermissions.get(mSectionHeader).size();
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
            convertView = inflater.inflate(R.layout.item_group_app_freemium_permission, null);
        }
        TextView mHeaderTextView = convertView.findViewById(R.id.text_categoryName);
        ImageView upDownArrow = convertView.findViewById(R.id.image_upDownImage);
        RelativeLayout listHeaderLayout = convertView.findViewById(R.id.rootConnectionsBg);
        RelativeLayout appConnectionsHeader = convertView.findViewById(R.id.appConnectionsbgRL);
        mHeaderTextView.setTypeface(mRubikReuglar);
        mHeaderTextView.setText(mHeaderName);
        // Colours and arrow are set in both branches because a recycled header may come from a
        // group in the opposite state.
        if (isExpanded) {
            listHeaderLayout.setBackgroundColor(mContext.getResources().getColor(R.color.app_connections_bg));
            appConnectionsHeader.setBackgroundColor(mContext.getResources().getColor(R.color.grey));
            upDownArrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_expand_more_black_24dp));
        } else {
            // The collapsed branch uses the theme-taking getColor overload with no theme, which
            // resolves the plain colour resource.
            listHeaderLayout.setBackgroundColor(mContext.getResources().getColor(R.color.security_bg_color, null));
            appConnectionsHeader.setBackgroundColor(mContext.getResources().getColor(R.color.security_bg_color, null));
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

}
