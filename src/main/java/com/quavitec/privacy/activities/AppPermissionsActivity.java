/*
 * Lists the permissions one installed app requests, ranked by risk, in an expandable list.
 * onCreate reads the target package name from the launching intent's "packageName" extra, binds
 * the views and titles the toolbar with that app's name. onStart then asks PackageManager for the
 * package's requested permissions and turns each into an AppPermissionsModel holding a sort level,
 * label, description and icon. It sorts those models and hands them to
 * AppPermissionsExpandableListAdapter. mSelectedPackageName is the state the two callbacks share,
 * so onStart relies on onCreate having stored it.
 */
package com.quavitec.privacy.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.AppPermissionsExpandableListAdapter;
import com.quavitec.privacy.models.containers.AppPermissionsModel;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.WordUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppPermissionsActivity extends AppCompatActivity {
    public TextView mPermissionTitleView;
    public TextView mPermissionRiskTitleView;
    public TextView mNoPermissionsTextView;
    /**
     * Package whose permissions are shown; stays null when the intent carries no extras.
     */
    public String mSelectedPackageName;
    public View mAppPermissionTitleLine;
    public ExpandableListView mPermissionELView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks it up.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_app_permissions);

        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }


        // Link UI elements
        mNoPermissionsTextView = findViewById(R.id.mNoPermissionsTextView);
        mPermissionRiskTitleView = findViewById(R.id.mPermissionRiskTitleView);
        mPermissionTitleView = findViewById(R.id.mPermissionTitleView);
        mPermissionELView = findViewById(R.id.mPermissionELView);
        mAppPermissionTitleLine = findViewById(R.id.appPermissionTitleLine);

        // Fetch the desired app to create the permission tab for, from the bundle
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mSelectedPackageName = extras.getString("packageName");
        }

        // Toolbar setup, titled with the selected app's name
        setSupportActionBar(findViewById(R.id.toolbar));
        // Safe to dereference because the toolbar was installed as the support action bar on the
        // previous line.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(RedmorphUtils.getAppName(mSelectedPackageName, getApplicationContext()));
    }

    /**
     * Runs each time the activity becomes visible, so the model list is rebuilt from
     * PackageManager on every start rather than cached between starts.
     */
    @Override
    public void onStart() {
        super.onStart();

        Context context = getApplicationContext();
        if (context == null)
            return;

        Typeface rubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
        Typeface rubikLight = ResourcesCompat.getFont(context, R.font.rubik_light);

        // Apply custom font
        mNoPermissionsTextView.setTypeface(rubikLight);
        mPermissionRiskTitleView.setTypeface(rubikRegular);
        mPermissionTitleView.setTypeface(rubikRegular);

        RedmorphUtils.getAppName(mSelectedPackageName, context);
        List<AppPermissionsModel> permissionsList = new ArrayList<>();

        // Get the package information object for the package in question
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // GET_PERMISSIONS is what makes requestedPermissions populated. If the package is not
            // found, packageInfo stays null, no models are built and the empty-state branch below
            // is shown.
            packageInfo = pm.getPackageInfo(mSelectedPackageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Fetch the permission names from the package information obtained above
        String[] requestedPermissionList = (packageInfo != null) ? packageInfo.requestedPermissions : null;
        // in case permissions were found
        if (requestedPermissionList != null) {
            // Fetch the protection levels, icon, labels and descriptions of the permissions
            if (pm != null) {
                // Each requested permission name yields at most one model. An unresolvable name
                // still gets a fallback entry from the catch block.
                for (String permissionName : requestedPermissionList) {
                    AppPermissionsModel mPermissionsData = new AppPermissionsModel();
                    try {
                        // Throws NameNotFoundException for a permission name the system has no
                        // definition for, which routes to the catch block below.
                        PermissionInfo permissionData = pm.getPermissionInfo(permissionName, PackageManager.GET_META_DATA);
                        if (permissionData == null) {
                            continue;
                        }

                        // Import all data
                        String groupName = permissionData.group;
                        int permProtectionLevel = permissionData.protectionLevel;
                        // Only the base bits of protectionLevel decide dangerous versus not.
                        // Dangerous permissions get Integer.MAX_VALUE so the descending sort puts
                        // them first. Every other level is stored raw, flags included; for
                        // example, signature plus the privileged flag gives 2 | 0x10 = 18.
                        if ((permProtectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                            mPermissionsData.permissionProtectionLevel = Integer.MAX_VALUE;
                        } else {
                            mPermissionsData.permissionProtectionLevel = permProtectionLevel;
                        }
                        // Default text is set first and doubles as a marker: the group step below
                        // only replaces it if the permission supplied no description of its own.
                        mPermissionsData.permissionDescription = "This is either an app defined permission or this permission has no description in android's directory.";

                        //Get image icon based on API level
                        if (Build.VERSION.SDK_INT >= 17) {
                            // On API levels below 17 no icon is set here or from the group, so the
                            // model keeps whatever default it has.
                            mPermissionsData.permissionIcon = permissionData.loadUnbadgedIcon(pm);
                        }

                        // The label is loaded from PackageManager and passed through
                        // WordUtils.capitalizeFully before being shown as the item name.
                        mPermissionsData.permissionName = WordUtils.capitalizeFully(permissionData.loadLabel(pm).toString());
                        if (permissionData.loadDescription(pm) != null) {
                            mPermissionsData.permissionDescription = permissionData.loadDescription(pm).toString();
                        }

                        // Permissions that belong to a group take the group's icon, and the
                        // group's description when they lack their own.
                        if (!TextUtils.isEmpty(groupName)) {
                            PermissionGroupInfo groupInfo = pm.getPermissionGroupInfo(groupName, PackageManager.GET_META_DATA);
                            if (groupInfo == null) {
                                return;
                            }

                            // Use the permission group's icon
                            if (Build.VERSION.SDK_INT >= 17) {
                                mPermissionsData.permissionIcon = groupInfo.loadIcon(pm);
                            }
                            // If description is the default one and PermissionGroupDescription is not null
                            // set description as PermissionGroupDescription
                            if (("This is either an app defined permission or this permission has no description in android's directory."
                                    .equals(mPermissionsData.permissionDescription)) &&
                                    (groupInfo.loadDescription(pm) != null)) {
                                // Reached only while the description still equals the default
                                // text, so a permission's own description is never overwritten by
                                // its group's.
                                mPermissionsData.permissionDescription = groupInfo.loadDescription(pm).toString();
                            }
                        }
                        permissionsList.add(mPermissionsData);
                    } catch (PackageManager.NameNotFoundException e) {

                        // Fallback model for a permission the system cannot resolve: the raw name,
                        // default description and a generic icon. Level 5 sorts these after
                        // dangerous entries and ahead of any entry whose stored level is below 5.
                        mPermissionsData.permissionProtectionLevel = 5;
                        mPermissionsData.permissionDescription = "This is either an app defined permission or this permission has no description in android's directory.";
                        mPermissionsData.permissionName = permissionName;
                        // The null theme argument loads the drawable without applying any theme
                        // attributes.
                        mPermissionsData.permissionIcon = context.getResources().getDrawable(R.drawable.ic_system_def, null);
                        permissionsList.add(mPermissionsData);

                    }
                }
            }
        }

        // With no models, the list, both headings and the divider line are hidden and only the
        // no-permissions message remains.
        if (permissionsList.size() < 1) {
            //No permission used
            mPermissionELView.setVisibility(View.GONE);
            mPermissionRiskTitleView.setVisibility(View.GONE);
            mPermissionTitleView.setVisibility(View.GONE);
            mAppPermissionTitleLine.setVisibility(View.GONE);
            mNoPermissionsTextView.setVisibility(View.VISIBLE);
        } else {
            // The comparator subtracts levels, largest first; all levels are non-negative, so the
            // subtraction cannot overflow. For example, levels 0, Integer.MAX_VALUE and 5 come out
            // as MAX_VALUE, 5, 0.
            mNoPermissionsTextView.setVisibility(View.GONE);
            mPermissionELView.setVisibility(View.VISIBLE);
            //Now sort list in descending order protection level
            Collections.sort(permissionsList, (item, t1) ->
                    t1.permissionProtectionLevel - item.permissionProtectionLevel);

            // A fresh adapter is attached on each start, replacing the one from the previous
            // start.
            AppPermissionsExpandableListAdapter mAppPermissionsAdapter = new AppPermissionsExpandableListAdapter(context, permissionsList);
            mPermissionELView.setAdapter(mAppPermissionsAdapter);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The activity is finished before the default up handling runs, so up navigation simply
        // returns to the screen that launched it.
        finish();
        return super.onSupportNavigateUp();
    }


}
