/*
 * Backs an expandable list in which each group is a country key of the supplied map and each child
 * is one GeoLocationListData row for that country. The constructor copies the map's keys into a
 * position-indexed list and counts all rows once, so group views can show each country's share of
 * the total. Child views resolve the app name and icon from the row's uid and show its time and
 * domain with an allowed or blocked icon. Tapping a row on a subscribed device, for today's data
 * only, opens a dialog that flips the domain's status. That change writes preferences and the
 * database, posts EventBus events, reloads BlockerService and edits the row in place before
 * redrawing.
 */
package com.quavitec.privacy.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.events.FragmentToServiceEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.GeoLocationListData;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.Utils;
import com.quavitec.privacy.utils.blocker.Util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class GeoLocationListAdapter extends BaseExpandableListAdapter {

    public static final String TAG = "Country.Percentage";
    public final FragmentActivity activity;
    /**
     * Group positions index into this copy of the map's keys, taken once in the constructor, so
     * keys must not be added to or removed from the map afterwards.
     */
    public final List<String> mSectionHeaders;
    public final Map<String, List<GeoLocationListData>> mGeoLocationDataMap;
    /**
     * Only when true can a tapped row be edited; otherwise the tap just shows a toast.
     */
    public boolean showTodaysData;
    public final Typeface mRubikRegular;
    /**
     * Total of all child list sizes, computed once in the constructor and used as the denominator
     * for group percentages; being a float makes that division floating point.
     */
    public float totalUrlCount = 0;
    /**
     * 14 dp converted to pixels for the device's density, used as the size of the allowed/blocked
     * icon beside each domain.
     */
    public final int mStatusIconSize;

    public GeoLocationListAdapter(FragmentActivity activity, Map<String, List<GeoLocationListData>> geoLocationHashMap, boolean showTodaysData) {
        this.activity = activity;
        this.showTodaysData = showTodaysData;

        mStatusIconSize = Util.dips2pixels(14, activity);

        mGeoLocationDataMap = geoLocationHashMap;
        // Group order follows the map's iteration order: a LinkedHashMap keeps insertion order,
        // while a HashMap gives no fixed order.
        mSectionHeaders = new ArrayList<>(mGeoLocationDataMap.keySet());

        mRubikRegular = ResourcesCompat.getFont(activity, R.font.rubik_regular);

        // For example, groups holding 3, 1 and 4 rows give totalUrlCount 8. Every key must map to
        // a non-null list, or requireNonNull throws here.
        for (String group : geoLocationHashMap.keySet()) {
            totalUrlCount = totalUrlCount + Objects.requireNonNull(geoLocationHashMap.get(group)).size();
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        final String sectionName = mSectionHeaders.get(groupPosition);
        // The child is found through the header list, so both indexes must be in range for the
        // current data.
        return Objects.requireNonNull(mGeoLocationDataMap.get(sectionName)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids repeat across groups because only the child position is used, which fits
        // hasStableIds returning false.
        return childPosition;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = convertView;

        final GeoLocationListData geoLocationListData = (GeoLocationListData) getChild(groupPosition, childPosition);
        final String domain;
        domain = geoLocationListData.domain;
        final String packageName = geoLocationListData.packageName;

        final long urlTime = geoLocationListData.time;
        final int uid = geoLocationListData.uid;
        // A value of 0 means blocked; any other value is treated as allowed here and in the
        // dialog.
        final int status = geoLocationListData.allowed;

        // A recycled row view is reused when the list passes one; otherwise the child layout is
        // inflated without a parent.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_child_geolocation_list, null);
        }

        final ImageView ivAppIcon = v.findViewById(R.id.imageView_appIcon);
        final TextView tvAppName = v.findViewById(R.id.text_appName);
        final TextView tvURLTime = v.findViewById(R.id.text_urlTime);
        final TextView tvUrl = v.findViewById(R.id.text_liveViewURL);

        tvAppName.setTypeface(mRubikRegular);
        tvURLTime.setTypeface(mRubikRegular);
        tvUrl.setTypeface(mRubikRegular);

        // The listener is built from this row's values, so each rebind replaces it with one
        // carrying the row's current status.
        v.setOnClickListener(new _$$Lambda$GeoLocationListAdapter$wYKGSaQvbOsNRraM2H4MfIiIy5I(this, packageName, domain, status, uid, geoLocationListData));

        // App details come from the uid by taking the first package the system reports for it; a
        // uid with no packages, or one whose package is not found, leaves info null and the row is
        // shown as "(System)".
        ApplicationInfo info = null;
        final int uidd = geoLocationListData.uid;
        final PackageManager pm = activity.getPackageManager();
        final String[] pkg = pm.getPackagesForUid(uidd);
        if (pkg != null && pkg.length > 0) {
            try {
                info = pm.getApplicationInfo(pkg[0], PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        if (info != null) {
            tvAppName.setText(RedmorphUtils.getAppName(packageName, activity));
            // An icon id of 0 means the app declares no icon, so a null drawable is passed
            // instead.
            if (info.icon == 0) {
                SentinelHelper.setImageDrawable(activity, null, ivAppIcon);
            } else {
                try {
                    Drawable iconDrawable = activity.getPackageManager().getApplicationIcon(info.packageName);
                    SentinelHelper.setImageDrawable(activity, iconDrawable, ivAppIcon);
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package disappears between the two lookups, the icon view is left as
                    // it was.
                    e.printStackTrace();
                }
            }
        } else {
            tvAppName.setText("(System)");
            SentinelHelper.setImageDrawable(activity, null, ivAppIcon);
        }

        if (status == 0) {
            SentinelHelper.setImageDrawable(activity, R.drawable.ic_liveview_url_blocked, tvUrl, mStatusIconSize);
        } else {
            SentinelHelper.setImageDrawable(activity, R.drawable.ic_liveview_url_allowed, tvUrl, mStatusIconSize);
        }

        // The row time is taken as epoch milliseconds; for example, 14:05 local time shows as
        // "02:05 PM" in an English locale.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        String urlTimeValue = sdf.format(urlTime);
        tvURLTime.setText(urlTimeValue);

        tvUrl.setText(domain);
        return v;
    }

    /**
     * Handles a tap on a child row: opens the allow/block dialog for the row's domain (today's
     * data only, for a subscribed device).
     */
    void _lambda$getChildView$2$GeoLocationListAdapter(final String packageName, final String domain, final int status, final int uid, final GeoLocationListData geoLocationListData, View view) {
        // An unsubscribed device is sent to TrialEndedActivity with the trial-ended extra instead
        // of editing; the new-task flag is added to the launch intent.
        if (!Utils.isDeviceSubscribed(activity)) {
            Intent intent = new Intent(activity, TrialEndedActivity.class);
            intent.putExtra("isTrialPeriodEnded", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            if (!showTodaysData) {
                Toast.makeText(activity, activity.getText(R.string.geolocation_edit_not_permitted_previous_day), Toast.LENGTH_SHORT).show();
            } else {
                // The positive button carries the system "cancel" label and only closes the
                // dialog.
                final AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                        .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        })
                        .setView(R.layout.partial_live_view_url_selection)
                        .create();
                // The dialog is shown before its views are looked up, because a view set by layout
                // id is only inflated when the dialog is created and shown, and earlier lookups
                // would return null.
                dialog.show();

                final TextView tvTitle = dialog.findViewById(R.id.text_appTitle);
                final TextView tvAppURL = dialog.findViewById(R.id.text_appURL);
                final TextView tvStatus = dialog.findViewById(R.id.text_status);
                final RadioRealButtonGroup mSegmentedButton = dialog.findViewById(R.id.segmentedButton_urlStatus);
                final ImageButton imageButtonInfo = dialog.findViewById(R.id.imageButton_info);

                final RadioRealButton rbAllow = dialog.findViewById(R.id.rb_allow);
                final RadioRealButton rbBlock = dialog.findViewById(R.id.rb_block);

                tvTitle.setTypeface(mRubikRegular);
                tvAppURL.setTypeface(mRubikRegular);
                tvStatus.setTypeface(mRubikRegular);
                rbAllow.setTypeface(mRubikRegular);
                rbBlock.setTypeface(mRubikRegular);

                tvTitle.setText(RedmorphUtils.getAppName(packageName, activity));
                tvAppURL.setText("URL:\n" + domain);

                // A blocked row preselects position 1 (block) and any other row position 0
                // (allow), and the text colours are swapped so the selected option is the one in
                // white.
                if (status == 0) {
                    mSegmentedButton.setPosition(1, true);
                    mSegmentedButton.getButtons().get(0).setTextColor(activity.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                    mSegmentedButton.getButtons().get(1).setTextColor(activity.getResources().getColor(R.color.white, null));
                    mSegmentedButton.setSelectorColor(activity.getResources().getColor(R.color.no_protection_color, null));
                    mSegmentedButton.setBorderColor(activity.getResources().getColor(R.color.no_protection_color, null));
                } else {
                    mSegmentedButton.setPosition(0, true);
                    mSegmentedButton.getButtons().get(0).setTextColor(activity.getResources().getColor(R.color.white, null));
                    mSegmentedButton.getButtons().get(1).setTextColor(activity.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                    mSegmentedButton.setSelectorColor(activity.getResources().getColor(R.color.no_protection_color, null));
                    mSegmentedButton.setBorderColor(activity.getResources().getColor(R.color.no_protection_color, null));
                }

                mSegmentedButton.setOnClickedButtonListener((button, position) -> {
                    SharedPreferences preferenceHelper = PreferenceManager.getDefaultSharedPreferences(activity);
                    // Both positions run the same branch, which writes the status of the button
                    // picked. Tapping the already selected option changes nothing.
                    if ((position == 0) == (status != 0)) {
                        dialog.dismiss();
                        return;
                    }
                    switch (position) {
                        case 0:
                        case 1:
                            // A per-domain marker and a global flag record that custom URL rules
                            // exist.
                            preferenceHelper.edit().putString("CUSTOM_URL_AVAILABLE" + domain, "CUSTOM").apply();

                            // Position 0 stores 1 (allowed) and position 1 stores 0 (blocked) for
                            // this uid, passed as a string, and domain.
                            DatabaseHelper.getInstance(activity)
                                    .updateAccessReq(String.valueOf(uid), domain, (position == 0) ? 1 : 0);

                            preferenceHelper.edit().putBoolean("CUSTOM_URL_AVAILABLE", true).apply();

                            // The app's current level is read before it is overwritten with CUSTOM
                            // so the earlier level can be kept. For example, a STANDARD app saves
                            // STANDARD as its recent level, while a second edit reads CUSTOM and
                            // leaves that saved level alone.
                            String protectionLevelOfApp = preferenceHelper.getString("APP_PROTECTION_LEVEL_" + uid, "STANDARD");

                            preferenceHelper
                                    .edit()
                                    .putString("APP_PROTECTION_LEVEL_" + uid, "CUSTOM")
                                    .apply();

                            if (!"CUSTOM".equals(protectionLevelOfApp)) {
                                preferenceHelper.edit().putString("RECENT_APP_LEVEL_PROTECTION" + uid, protectionLevelOfApp).apply();
                            }

                            //Notify the fragment to update data
                            EventBus.getDefault().post(new AdapterToFragmentEvent("updateDialogActivity"));

                            // The blocker service is reloaded so the new allow or block rule takes
                            // effect.
                            BlockerService.reload("allow host", activity, LiveViewAdapter.class.getSimpleName() + " 252");

                            //Notify Service whenever the user selects the dialog option to update the Current Map
                            EventBus.getDefault().post(new FragmentToServiceEvent("UPDATE_MAP_IP_FILTERS", domain));

                            // The shared row object is updated in place, and blockFlag is set to
                            // the inverse of the 0/1 value: allowed 1 gives blockFlag 0.
                            geoLocationListData.allowed = (position == 0) ? 1 : 0;
                            geoLocationListData.blockFlag = geoLocationListData.allowed ^ 1;
                            // Redrawing rebinds the row, which installs a listener with the new
                            // status, so the next dialog preselects the updated choice.
                            notifyDataSetChanged();

                            break;
                        default:
                            break;
                    }
                    dialog.dismiss();
                });

                // The info button opens a whois lookup page for the domain only if some app can
                // handle the view intent; the dialog closes either way.
                imageButtonInfo.setOnClickListener(view1 -> {
                    Intent browserIntent =
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://www.tcpiputils.com/whois-lookup/" + domain));

                    if (browserIntent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(browserIntent);
                    }
                    dialog.dismiss();
                });
            }
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        final String sectionName = mSectionHeaders.get(groupPosition);
        // A group whose list is null throws here, as in getChild.
        return Objects.requireNonNull(mGeoLocationDataMap.get(sectionName)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mSectionHeaders.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // The count comes from the map, not the header list; the two agree only while the map's
        // keys are unchanged.
        return mGeoLocationDataMap.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String country = (String) getGroup(groupPosition);
        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.item_group_geolocation_list, null);
        }

        //Country Group Item Views
        final TextView tvCountryName = v.findViewById(R.id.text_countryName);
        final TextView tvPercentage = v.findViewById(R.id.text_percentage);
        //Icon showing either down or up arrow based on the group expansion
        final ImageView imgUpDown = v.findViewById(R.id.image_upDownImage);
        // The arrow points up when the group is open and down when it is closed.
        if (isExpanded) {
            imgUpDown.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_expand_less_black_24dp, null));
        } else {
            imgUpDown.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_expand_more_black_24dp, null));
        }

        tvCountryName.setTypeface(mRubikRegular);
        tvPercentage.setTypeface(mRubikRegular);

        tvCountryName.setText(country);

        // The pattern prints at most two decimals and no trailing zeros: 3 of 8 rows gives 37.5,
        // shown as "37.5%", and 1 of 3 gives 33.333…, shown as "33.33%".
        DecimalFormat decimalFormat = new DecimalFormat("##.##");

        List<GeoLocationListData> getLocationLists = mGeoLocationDataMap.get(country);
        if (getLocationLists != null) {
            try {
                //Key -> Country, Value -> List of IP Address along with other Data (GeoLocationListdata)
                float listSizeValue = getLocationLists.size();

                // This avoids dividing by zero, which only happens when every list is empty; the
                // percentage text is then left unset.
                if (totalUrlCount != 0) {
                    String getPercentValue = decimalFormat.format((listSizeValue * 100) / totalUrlCount);
                    String debugValue = "Country: " + country + ", ListSize: " + listSizeValue + ", totalUrlCount: " + totalUrlCount + ", Percentage: " + getPercentValue;
                    tvPercentage.setText(getPercentValue + "%");
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }


        return v;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they do not stay tied to the same data when the map changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable through the list itself; taps reach the click listener each
        // row view sets in getChildView.
        return false;
    }
}
