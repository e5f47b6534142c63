/*
 * Backs an ExpandableListView whose groups are the keys of a TreeMap and whose children are the
 * AppConnectionsModel entries stored under each key. A group position becomes a key by copying the
 * key set to an array and indexing it, so each lookup is linear in the map size and follows the
 * TreeMap's sorted key order. Each child row shows a destination address and a delete button. The
 * button clears that entry's database custom-URL change and related preference keys, then posts
 * "urlSettingsUpdated" on the default EventBus. The adapter never edits the map itself, so
 * whatever handles that event has to supply new data for the row to go.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.AppConnectionsModel;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.List;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

/**
 * The CustomizedURLSettingsAdapter for an ExpandableListView listing apps with customized URLs.
 */
public class CustomizedURLSettingsAdapter extends BaseExpandableListAdapter {

    public static String TAG = CustomizedURLSettingsAdapter.class.getName();

    public final Context mContext;
    /**
     * Keys are also used as package names for icon lookup and as the prefix for children; sorted
     * iteration keeps group positions consistent between calls.
     */
    public final TreeMap<String, List<AppConnectionsModel>> categorisedAppsWithCustomURL;
    public final Typeface rubikRegular;

    /**
     * Standard constructor for the CustomizedURLSettingsAdapter.
     *
     * @param context                     Context
     * @param categorisedAppsWithCustomURL Map of apps to their customized connections
     */
    public CustomizedURLSettingsAdapter(Context context, TreeMap<String, List<AppConnectionsModel>> categorisedAppsWithCustomURL) {
        mContext = context;
        this.categorisedAppsWithCustomURL = categorisedAppsWithCustomURL;
        Util.dips2pixels(38, context);
        rubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Sorted key order maps position 0 to the smallest key; a position at or beyond the map
        // size throws ArrayIndexOutOfBoundsException.
        String currentUID = categorisedAppsWithCustomURL.keySet().toArray()[groupPosition].toString();
        return categorisedAppsWithCustomURL.get(currentUID).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child returns the same id; hasStableIds reports false, so the list does not rely
        // on these ids.
        return 1;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_child_customized_url_settings, null);
        }

        String currentUID = categorisedAppsWithCustomURL.keySet().toArray()[groupPosition].toString();

        TextView txtListChild = convertView.findViewById(R.id.text_url);
        ImageButton imageButton = convertView.findViewById(R.id.imageButton_delete);
        final AppConnectionsModel currentUrl = categorisedAppsWithCustomURL.get(currentUID).get(childPosition);
        txtListChild.setText(currentUrl.daddr);

        // Set again on each bind, so a recycled view's listener refers to the child currently
        // shown.
        imageButton.setOnClickListener(v -> {

            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);
            // The uid is stored as a string, so a non-numeric value throws NumberFormatException
            // here.
            databaseHelper.resetCustomUrlChangeIfPresent(Integer.parseInt(currentUrl.uid), currentUrl.daddr);
            long recordsForUID = databaseHelper.getAccessCustomRecordsForUID(currentUrl.uid);
            // Once no custom records remain for this uid, the app's protection key and both
            // CUSTOM_URL_AVAILABLE keys, for the address and for the uid, are removed.
            if (recordsForUID==0) {
                mPreferences.edit().remove("APP_PROTECTION_LEVEL_" + currentUrl.uid).apply();
                mPreferences.edit().remove("CUSTOM_URL_AVAILABLE" + currentUrl.daddr).apply();
                mPreferences.edit().remove("CUSTOM_URL_AVAILABLE" + currentUrl.uid).apply();
            }

            Cursor mCursorAccessRecords = null;
            try {
                // An empty cursor means no custom records are left at all, so the global
                // CUSTOM_URL_AVAILABLE flag is removed. A null cursor leaves the flag in place.
                mCursorAccessRecords = databaseHelper.getAccessCustomRecordsByDescTime(true, 0L, 0L);
                if (mCursorAccessRecords != null && !mCursorAccessRecords.moveToNext()) {
                    mPreferences.edit().remove("CUSTOM_URL_AVAILABLE").apply();
                }
            } finally {
                // The cursor is closed even if the query or moveToNext throws.
                if (mCursorAccessRecords != null) {
                    mCursorAccessRecords.close();
                }
            }

            // The row stays in the map; it disappears only if the event's handler rebuilds the
            // adapter's data.
            EventBus.getDefault().post(new AdapterToFragmentEvent("urlSettingsUpdated"));

        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Guards only the empty map; with entries present, an out-of-range groupPosition still
        // throws.
        if (categorisedAppsWithCustomURL.size() > 0) {
            String keys = categorisedAppsWithCustomURL.keySet().toArray()[groupPosition].toString();
            List<AppConnectionsModel> urlCountInApp = categorisedAppsWithCustomURL.get(keys);
            return urlCountInApp.size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categorisedAppsWithCustomURL.keySet().toArray()[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return categorisedAppsWithCustomURL.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, so they change whenever the key set changes.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String uid = categorisedAppsWithCustomURL.keySet().toArray()[groupPosition].toString();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_group_customized_url_settings, null);
        }


        ImageView appIcon = convertView.findViewById(R.id.image_appIcon);
        TextView appName = convertView.findViewById(R.id.text_appName);
        ImageView expandImageView = convertView.findViewById(R.id.image_expandCollapse);
        // The arrow is set on every bind because recycled group views carry the previous group's
        // state.
        expandImageView.setImageResource(isExpanded ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);

        appName.setTypeface(rubikRegular);
        appName.setText(RedmorphUtils.getAppName(uid, mContext));

        // A null key gets the default icon. If the package is not found, the recycled view keeps
        // its previous icon.
        if (uid == null) {
            SentinelHelper.setImageDrawable(mContext, null, appIcon);
        } else {
            try {
                Drawable drawableIcon = mContext.getPackageManager().getApplicationIcon(uid);
                SentinelHelper.setImageDrawable(mContext,drawableIcon,appIcon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positional and not stable, as getGroupId and getChildId show.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
