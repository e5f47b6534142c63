/*
 * Backs an expandable list in which each group is one permission entry from a list of
 * AppPermissionsModel, and each group has exactly one child that shows that permission's
 * description. A group row shows the permission's icon, its name and a risk dot whose colour comes
 * from the protection level. The child row shows the description text. Both row builders reuse the
 * view passed in when there is one and inflate their layout only when there is none. The font is
 * loaded once in the constructor and is applied on every bind.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;
import com.quavitec.privacy.models.containers.AppPermissionsModel;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.List;

public class AppPermissionsExpandableListAdapter extends BaseExpandableListAdapter {

    public static String TAG = "AppPermissions.Adapter";

    public Context mContext;

    /**
     * Indexed directly by group position, and its size is the group count. A position outside the
     * list throws from get.
     */
    public List<AppPermissionsModel> appPermissionsModelList;

    /**
     * Set on every bind, not only at inflation, so that new rows and recycled rows end up with the
     * same font.
     */
    public Typeface rubikRegular;

    @Override
    public boolean isChildSelectable(int group, int child) {
        return true;
    }

    public AppPermissionsExpandableListAdapter(
            Context context,
            List<AppPermissionsModel> appPermissionsModelList) {

        mContext = context;

        this.appPermissionsModelList = appPermissionsModelList;

        Util.dips2pixels(19, context);

        rubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // The child position is ignored. With one child per group, the child object is simply that
        // group's description.
        return appPermissionsModelList.get(groupPosition).permissionDescription;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 1;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        View viewChild = convertView;

        if (viewChild == null) {

            LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewChild = layoutInflater.inflate(R.layout.item_child_app_permission_desc,
                    null);
        }

        // Text and font are set on every call, because a recycled row still shows the description
        // of the group it last displayed.
        final TextView permissionDesc = viewChild.findViewById(R.id.permissionDesc);
        permissionDesc.setTypeface(rubikRegular);
        permissionDesc.setText(appPermissionsModelList.get(groupPosition).permissionDescription);
        return viewChild;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Fixed at one because the description row is the only child of each group.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {

        return appPermissionsModelList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return appPermissionsModelList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The position doubles as the id. Since hasStableIds returns false, the list does not
        // expect ids to stay with the same model across data changes.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        PackageManager packageManager = mContext.getPackageManager();

        AppPermissionsModel appPermissionsModel = appPermissionsModelList.get(groupPosition);

        View viewGroup = convertView;

        if (viewGroup == null) {

            LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewGroup = layoutInflater.inflate(R.layout.item_group_app_permissions_icon_name,
                    null);
        }

        ImageView roundedImage_appRiskLevel = viewGroup
                .findViewById(R.id.roundedImage_appRiskLevel);

        ImageView permissionIcon = viewGroup.findViewById(R.id.permissionIcon);
        TextView permissionName = viewGroup.findViewById(R.id.permissionName);
        permissionName.setTypeface(rubikRegular);

        // Integer.MAX_VALUE gets the highest-risk colour and PROTECTION_NORMAL (0) gets the safest
        // colour. Every other value gets the medium colour, for example PROTECTION_DANGEROUS (1)
        // or PROTECTION_SIGNATURE (2).
        switch (appPermissionsModel.permissionProtectionLevel){
            case Integer.MAX_VALUE:
                roundedImage_appRiskLevel.setColorFilter(mContext.getResources().getColor(R.color.highest_risk_color, null));
                break;
            case PermissionInfo.PROTECTION_NORMAL:
                roundedImage_appRiskLevel.setColorFilter(mContext.getResources().getColor(R.color.super_safe_risk_color, null));
                break;
            default:
                roundedImage_appRiskLevel.setColorFilter(mContext.getResources().getColor(R.color.medium_risk_color, null));
                break;
        }

        permissionIcon.setImageDrawable(appPermissionsModel.permissionIcon);

        // Every icon is tinted with the same grey whatever the drawable's own colours are, so only
        // the risk dot varies in colour between rows.
        permissionIcon.setColorFilter(mContext.getResources()
                .getColor(
                        R.color.live_view_text_warm_grey,
                        null));

        permissionName.setText(appPermissionsModel.permissionName);

        return viewGroup;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
