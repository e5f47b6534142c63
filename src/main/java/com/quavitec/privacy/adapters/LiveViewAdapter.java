/*
 * Shows a live list of network destinations that apps have contacted, one row per LiveViewModel.
 * Each row shows the owning app's label and icon, found from its UID, plus a blocked or allowed
 * status icon, the time and the destination address. Tapping a row sends unsubscribed devices to
 * the trial-ended screen; otherwise it opens a dialog where the user can flip that destination
 * between allowed and blocked. A flip writes the new state to the database and the default shared
 * preferences, marks the app's protection level as custom, posts EventBus events, reloads
 * BlockerService, then updates the model in place and redraws every row.
 */
package com.quavitec.privacy.adapters;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.events.FragmentToServiceEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.LiveViewModel;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.Utils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Live View Adapter class
 **/

public class LiveViewAdapter extends RecyclerView.Adapter<LiveViewAdapter.MyViewHolder> {
    public static final String TAG = "LiveViewAdapter";
    /**
     * mStatusIconSize is passed as the size of the allowed or blocked icon drawn on each row's URL
     * text.
     */
    public int mColID, mColUid, mColDaddr, mColTime, mColAllowed, mColReceivedCount, mStatusIconSize;
    /**
     * Backs every row and may be null, in which case the adapter reports no rows.
     * updateLiveViewObjects replaces the reference rather than copying the list, so the caller's
     * list is the one shown and mutated.
     */
    public List<LiveViewModel> mLiveViewModelList;
    public FragmentActivity activity;
    public Typeface mRubikRegular;

    public LiveViewAdapter(FragmentActivity activity, List<LiveViewModel> mLiveViewModelList) {
        this.activity = activity;
        this.mLiveViewModelList = mLiveViewModelList;
        // Loaded once here and reused for every row and dialog text view, so the font is not
        // looked up again on each bind.
        this.mRubikRegular = ResourcesCompat.getFont(this.activity, R.font.rubik_regular);
    }


    /**
     * An inner (non-static) holder so it can reach the adapter's font; it looks up the four row
     * views once for each inflated row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public final TextView appName;
        public final TextView urlValue;
        public final TextView urlTime;
        public final ImageView appIcon;

        public MyViewHolder(View itemView) {
            super(itemView);

            appIcon = itemView.findViewById(R.id.imageView_appIcon);
            appName = itemView.findViewById(R.id.text_appName);
            urlTime = itemView.findViewById(R.id.text_urlTime);
            urlValue = itemView.findViewById(R.id.text_liveViewURL);
            appName.setTypeface(mRubikRegular);
            urlTime.setTypeface(mRubikRegular);
            urlValue.setTypeface(mRubikRegular);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before any data arrives.
        return (mLiveViewModelList != null) ? mLiveViewModelList.size() : 0;
    }

    /**
     * Swaps the list reference and redraws all rows; there is no per-item diff.
     */
    public void updateLiveViewObjects(List<LiveViewModel> mLiveViewModelList) {
        this.mLiveViewModelList = mLiveViewModelList;
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        LiveViewModel mLiveViewModel = mLiveViewModelList.get(position);
        final String uidString = String.valueOf(mLiveViewModel.getUid());
        PackageManager pm = activity.getPackageManager();
        // Several packages can share one UID, and only the first one supplies the label and icon.
        // The result can be null or empty for a UID with no package, which leaves ai null.
        String[] pkg = pm.getPackagesForUid(mLiveViewModel.getUid());
        String packageName = null;
        ApplicationInfo ai = null;
        if ((pkg != null) && (pkg.length > 0)) {
            try {
                // A NameNotFoundException is swallowed and leaves ai null, so the row falls
                // through to the "(System)" label and default icon.
                ai = pm.getApplicationInfo(pkg[0], PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        if (ai != null) {
            packageName = ai.packageName;
        }

        if (ai != null) {
            holder.appName.setText(RedmorphUtils.getAppName(packageName, activity));
            // An icon id of 0 means the app declares no icon resource, so the default drawable is
            // used without asking the package manager.
            if (ai.icon == 0) {
                holder.appIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_system_def));
            } else {
                try {
                    Drawable icon = activity.getPackageManager().getApplicationIcon(packageName);
                    holder.appIcon.setImageDrawable(icon);
                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            holder.appName.setText("(System)");
            holder.appIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_system_def));
        }

        // An allowed value of 0 means blocked; any other value shows the allowed icon.
        if (mLiveViewModel.getAllowed() == 0) {
            SentinelHelper.setImageDrawable(activity, R.drawable.ic_liveview_url_blocked, holder.urlValue, mStatusIconSize);
        } else {
            SentinelHelper.setImageDrawable(activity, R.drawable.ic_liveview_url_allowed, holder.urlValue, mStatusIconSize);
        }

        // "hh:mm a" gives a 12-hour clock with an AM/PM marker, so 14:05 is shown as 02:05 PM in
        // the default locale's text.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        holder.urlTime.setText(sdf.format(mLiveViewModel.getTime()));

        holder.urlValue.setText(mLiveViewModel.getDaddr());

        // Copied into an effectively final local so the click lambda can capture it; it stays null
        // when no app was resolved for the UID.
        final String appPackageName = packageName;
        holder.itemView.setOnClickListener(v -> {
            if (mLiveViewModel != null) {
                // Unsubscribed devices get no dialog. FLAG_ACTIVITY_NEW_TASK is added to the
                // trial-ended intent before it is started.
                if (!Utils.isDeviceSubscribed(activity)) {
                    Intent intent = new Intent(activity, TrialEndedActivity.class);
                    intent.putExtra("isTrialPeriodEnded", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else {

                    AlertDialog applicationDialog =
                            new MaterialAlertDialogBuilder(activity).setView(R.layout.partial_live_view_url_selection).create();
                    // show() must come before the findViewById calls, because AlertDialog only
                    // inflates the layout set with setView when it is first shown; looking views
                    // up earlier returns null.
                    applicationDialog.show();

                    //URL selection dialog views
                    TextView appName = applicationDialog.findViewById(R.id.text_appTitle);
                    TextView appURL = applicationDialog.findViewById(R.id.text_appURL);
                    TextView urlStatus = applicationDialog.findViewById(R.id.text_status);
                    RadioRealButtonGroup urlAllowedStatusButton = applicationDialog.findViewById(R.id.segmentedButton_urlStatus);
                    ImageButton whoIsUrlInfo = applicationDialog.findViewById(R.id.imageButton_info);
                    RadioRealButton allowedButton = applicationDialog.findViewById(R.id.rb_allow);
                    RadioRealButton blockedButton = applicationDialog.findViewById(R.id.rb_block);

                    appName.setTypeface(mRubikRegular);
                    appURL.setTypeface(mRubikRegular);
                    urlStatus.setTypeface(mRubikRegular);
                    allowedButton.setTypeface(mRubikRegular);
                    blockedButton.setTypeface(mRubikRegular);
                    appName.setText(RedmorphUtils.getAppName(appPackageName, activity));
                    appURL.setText("URL:" + "\n" + mLiveViewModel.getDaddr());

                    // Segment 0 is Allow and segment 1 is Block. The segment matching the current
                    // state is preselected, with the selected segment's text white and the other
                    // segment's text warm red.
                    if (mLiveViewModel.getAllowed() == 0) {
                        urlAllowedStatusButton.setPosition(1, true);
                        urlAllowedStatusButton.getButtons().get(0).setTextColor(activity.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                        urlAllowedStatusButton.getButtons().get(1).setTextColor(activity.getResources().getColor(R.color.white, null));
                        urlAllowedStatusButton.setSelectorColor(activity.getResources().getColor(R.color.no_protection_color, null));
                        urlAllowedStatusButton.setBorderColor(activity.getResources().getColor(R.color.no_protection_color, null));
                    } else {
                        urlAllowedStatusButton.setPosition(0, true);
                        urlAllowedStatusButton.getButtons().get(0).setTextColor(activity.getResources().getColor(R.color.white, null));
                        urlAllowedStatusButton.getButtons().get(1).setTextColor(activity.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                        urlAllowedStatusButton.setSelectorColor(activity.getResources().getColor(R.color.no_protection_color, null));
                        urlAllowedStatusButton.setBorderColor(activity.getResources().getColor(R.color.no_protection_color, null));
                    }

                    // Clicking the segment that is not the current state inverts the stored state,
                    // and the dialog closes afterwards.
                    urlAllowedStatusButton.setOnClickedButtonListener((button, position1) -> {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

                        // Acts only when the clicked segment differs from the stored state. For
                        // example, allowed 0 (blocked) with position1 0 (Allow) flips the
                        // destination. Clicking the segment that is already selected changes
                        // nothing and just closes the dialog.
                        if ((position1 == 0 && mLiveViewModel.getAllowed() == 0) || (position1 == 1 && mLiveViewModel.getAllowed() != 0)) {

                            String whiteListPackageName = mLiveViewModel.getDaddr();

                            // The per-address key is the prefix joined directly to the address, so
                            // address "example.org" gives key "CUSTOM_URL_AVAILABLEexample.org".
                            prefs.edit().putString("CUSTOM_URL_AVAILABLE" + mLiveViewModel.getDaddr(),
                                    "CUSTOM").apply();

                            // The stored value is inverted: allowed 1 becomes 0, and any other
                            // value becomes 1.
                            DatabaseHelper.getInstance(activity).updateAccessReq(uidString,
                                    mLiveViewModel.getDaddr(), (mLiveViewModel.getAllowed() == 1) ? 0 : 1);

                            //To restore & update
                            prefs.edit().putBoolean("CUSTOM_URL_AVAILABLE", true).apply();
                            // The app's current level is read before being overwritten with
                            // CUSTOM; "STANDARD" is the default when no level has been stored.
                            String appProtectionLevel = prefs.getString("APP_PROTECTION_LEVEL_" + uidString, "STANDARD");
                            prefs.edit().putString("APP_PROTECTION_LEVEL_" + uidString, "CUSTOM").apply();
                            // Only a non-custom level is remembered, so repeated flips do not
                            // overwrite the remembered level with CUSTOM.
                            if (!"CUSTOM".equals(appProtectionLevel)) {
                                prefs.edit().putString("RECENT_APP_LEVEL_PROTECTION" + mLiveViewModel.getUid(), appProtectionLevel).apply();
                            }

                            EventBus.getDefault().post(new AdapterToFragmentEvent ("updateDialogActivity"));//Notify the fragment from the adapter

                            // The reload comes after the database write, so the blocker picks up
                            // the changed access rule.
                            BlockerService.reload ("allow host", activity, LiveViewAdapter.class.getSimpleName() + " 252");

                            EventBus.getDefault().post(new FragmentToServiceEvent("UPDATE_MAP_IP_FILTERS", mLiveViewModel.getDaddr()));

                            // The in-memory model is flipped last with the same inversion, so the
                            // rows redrawn next match what was stored.
                            mLiveViewModel.setAllowed((mLiveViewModel.getAllowed() == 1) ? 0 : 1);

                            notifyDataSetChanged();
                        }
                        // The dialog closes on every segment click, including a click that changes
                        // nothing.
                        applicationDialog.dismiss();

                    });

                    // Opens a whois lookup page for the destination address in whatever app
                    // handles ACTION_VIEW.
                    whoIsUrlInfo.setOnClickListener((View v1) -> {
                        Intent urlIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.tcpiputils.com/whois-lookup/" + mLiveViewModel.getDaddr()));
                        // Verify it resolves
                        if (urlIntent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(urlIntent);
                        }
                        applicationDialog.dismiss();
                    });
                }
            }
        });
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates one row layout per holder.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_live_view_custom_row, null);
        return new MyViewHolder(view);
    }
}
