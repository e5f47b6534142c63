/*
 * Lets the parent activity build and sort the permission list in onStart, then takes that list
 * back from the parent's adapter. Each permission name goes under a risk label, and a grouped
 * adapter that shows names only replaces the parent's adapter.
 */
package com.quavitec.privacy.activities;

import android.content.pm.PermissionInfo;
import android.widget.ExpandableListAdapter;

import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.AppPermissionsExpandableListAdapter;
import com.quavitec.privacy.adapters.SelectedAppPermissionsAdapter;
import com.quavitec.privacy.models.containers.AppPermissionsModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Freemium variant of AppPermissionsActivity, opened from SecurityDetailActivity with the same
 * "packageName" extra. The screen, toolbar and permission lookup are AppPermissionsActivity's; the
 * sorted permissions are then shown by name only, grouped by risk level (highest first) through
 * SelectedAppPermissionsAdapter and its freemium rows.
 */
public class AppFreemiumPermissionsActivity extends AppPermissionsActivity {

    @Override
    public void onStart() {
        // Builds the permission list, sorted riskiest first, or shows the "no permissions" text.
        super.onStart();

        // The parent's adapter is reused. When it is not the parent's permission adapter, the
        // parent's view is left as it is.
        ExpandableListAdapter adapter = mPermissionELView.getExpandableListAdapter();
        if (!(adapter instanceof AppPermissionsExpandableListAdapter)) {
            return;
        }
        List<AppPermissionsModel> permissions = ((AppPermissionsExpandableListAdapter) adapter).appPermissionsModelList;

        // Same risk levels as the full screen's colour mark: dangerous is high, normal is low and
        // every other level is medium. The list is already sorted, so the groups come out in that
        // order.
        LinkedHashMap<String, List<String>> permissionsByRisk = new LinkedHashMap<>();
        for (AppPermissionsModel permission : permissions) {
            String riskLevel;
            if (permission.permissionProtectionLevel == Integer.MAX_VALUE) {
                riskLevel = getString(R.string.high_risk);
            } else if (permission.permissionProtectionLevel == PermissionInfo.PROTECTION_NORMAL) {
                riskLevel = getString(R.string.low_risk);
            } else {
                riskLevel = getString(R.string.medium_risk);
            }
            // A label's list is made the first time that label is met, so insertion order sets
            // group order. For example, levels MAX_VALUE, MAX_VALUE and NORMAL for permissions a,
            // b and c give high [a, b], then low [c].
            List<String> names = permissionsByRisk.get(riskLevel);
            if (names == null) {
                names = new ArrayList<>();
                permissionsByRisk.put(riskLevel, names);
            }
            names.add(permission.permissionName);
        }

        // Built on the application context, and replaces the parent's adapter in the same list
        // view.
        mPermissionELView.setAdapter(new SelectedAppPermissionsAdapter(getApplicationContext(), permissionsByRisk));
    }
}
