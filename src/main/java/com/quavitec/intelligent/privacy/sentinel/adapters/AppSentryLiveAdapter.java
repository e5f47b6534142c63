/*
 * Shows live offender events in a RecyclerView, one row per event, pairing an offender app with a
 * target app, the event time and a status icon. The caller supplies the context and the event
 * list, either at construction or through initRecycleViewAdapter, and calls updateCursor to redraw
 * after the list changes. Each bind looks up both packages in the PackageManager to show their
 * labels and icons, and falls back to the raw package name when a lookup fails. Tapping a row
 * stores the event through IntentHelper and then opens SentryLiveViewElementActivity.
 */
package com.quavitec.intelligent.privacy.sentinel.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.activities.SentryLiveViewElementActivity;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class AppSentryLiveAdapter extends RecyclerView.Adapter<AppSentryLiveAdapter.MyViewHolder> {

    public static final String TAG = "Live.Adapter";
    /**
     * Holds the context used for the font, resources, the package manager and starting activities;
     * initRecycleViewAdapter replaces it.
     */
    public AtomicReference<Context> mContext = new AtomicReference<Context>();
    /**
     * Kept by reference, not copied, so changes the caller makes to this list only show up after
     * updateCursor triggers a redraw.
     */
    public List<OffenderUILoopEvents> offenderUILoopEvents;
    /**
     * Loaded once per context; when it is null, onCreateViewHolder leaves the row text in the
     * default typeface.
     */
    public Typeface mRubikRegular;

    public AppSentryLiveAdapter(Context context, List<OffenderUILoopEvents> offenderUILoopEvents) {
        this.offenderUILoopEvents = offenderUILoopEvents;

        // The font is loaded only when a non-null context was given.
        mContext.set(context);
        if (mContext != null && mContext.get() != null)
            mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public final ImageView offenderImage;
        public final TextView offenderName;
        public final TextView offenderTime;
        public final TextView targetName;
        public final ImageView offenderStatus;
        public final ImageView targetImage;
        public final View parentView;

        public MyViewHolder(View view) {
            super(view);

            parentView = view;
            offenderImage = (ImageView) view.findViewById(R.id.image_OffenderImage);
            offenderName = (TextView) view.findViewById(R.id.text_OffenderName);
            offenderTime = (TextView) view.findViewById(R.id.text_OffenderTime);
            targetName = (TextView) view.findViewById(R.id.text_TargetName);
            targetImage = (ImageView) view.findViewById(R.id.image_targetImage);
            offenderStatus = (ImageView) view.findViewById(R.id.image_statusIcon);
        }
    }

    @Override
    public int getItemCount() {
        return offenderUILoopEvents.size();
    }

    /**
     * Swaps in a new context and list without notifying the RecyclerView, so updateCursor must be
     * called afterwards for the rows to change.
     */
    public void initRecycleViewAdapter(Context context, List<OffenderUILoopEvents> offenderUILoopEvents) {
        this.offenderUILoopEvents = offenderUILoopEvents;

        mContext.set(context);
        if (mContext != null && mContext.get() != null)
            mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    /**
     * Redraws every row from the current list, because no per-item change information is passed.
     */
    public void updateCursor() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The bound position is used, since the holder's adapter position can be -1 while
        // adapter updates are pending.
        OffenderUILoopEvents offenses = offenderUILoopEvents.get(position);

        holder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is stored through IntentHelper under the key "selectedEvent" before
                // the activity starts; the Intent itself carries no extras.
                IntentHelper.addObjectForKey(offenses, "selectedEvent");
                Intent viewElementActivity = new Intent(mContext.get(), SentryLiveViewElementActivity.class);
                mContext.get().startActivity(viewElementActivity);
            }
        });

        // Only these three event codes set a status icon; for any other code the status image is
        // not set here.
        switch (offenses.getEventStatus().getEvent()) {
            case "AL":
                holder.offenderStatus.setImageDrawable(mContext.get().getResources().getDrawable(R.drawable.ic_sentinel_trusted));
                break;
            case "QL":
                holder.offenderStatus.setImageDrawable(mContext.get().getResources().getDrawable(R.drawable.ic_sentinel_quarantine));
                break;
            case "BL":
                holder.offenderStatus.setImageDrawable(mContext.get().getResources().getDrawable(R.drawable.ic_sentinel_isolate));
        }

        PackageManager packageManager = mContext.get().getPackageManager();
        PackageInfo offenderPackageInfo = null;
        PackageInfo targetPackageInfo = null;
        // Both lookups share one try block: if the offender package is not installed, the target
        // lookup is skipped, so targetPackageInfo stays null and the target also falls back to its
        // package name.
        try {
            offenderPackageInfo = packageManager.getPackageInfo(offenses.getOffenderPackage(), PackageManager.GET_PERMISSIONS);
            targetPackageInfo = packageManager.getPackageInfo(offenses.getTargetPackage(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            nameNotFoundException.printStackTrace();
        }
        // When the offender is not installed, its package name is shown in place of the label.
        if (offenderPackageInfo != null) {
            String appName = packageManager.getApplicationLabel(offenderPackageInfo.applicationInfo).toString();
            holder.offenderName.setText(appName);
        } else
            holder.offenderName.setText(offenses.getOffenderPackage());
        // Uses a 12-hour clock with an AM/PM marker in the device locale, so 14:05 shows as 02:05
        // PM in an English locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        holder.offenderTime.setText(dateFormat.format(offenses.getTime()));

        // An icon resource id of 0 means the app declares no icon, so null is passed to
        // SentinelHelper instead of asking the package manager for one.
        if (offenderPackageInfo != null && offenderPackageInfo.applicationInfo != null && offenderPackageInfo.applicationInfo.icon != 0) {
            try {
                Drawable icon = mContext.get().getPackageManager().getApplicationIcon(offenses.getOffenderPackage());
                SentinelHelper.setImageDrawable(mContext.get(), icon, holder.offenderImage);
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                nameNotFoundException.printStackTrace();
            }
        } else
            SentinelHelper.setImageDrawable(mContext.get(), null, holder.offenderImage);

        // As with the offender, a missing target shows its package name.
        if (targetPackageInfo != null) {
            String appName = packageManager.getApplicationLabel(targetPackageInfo.applicationInfo).toString();
            holder.targetName.setText(appName);
        } else
            holder.targetName.setText(offenses.getTargetPackage());


        // Same icon rule as for the offender, applied to the target image.
        if (targetPackageInfo != null && targetPackageInfo.applicationInfo != null && targetPackageInfo.applicationInfo.icon != 0) {
            try {
                Drawable icon = mContext.get().getPackageManager().getApplicationIcon(offenses.getTargetPackage());
                SentinelHelper.setImageDrawable(mContext.get(), icon, holder.targetImage);
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                nameNotFoundException.printStackTrace();
            }
        } else
            SentinelHelper.setImageDrawable(mContext.get(), null, holder.targetImage);

    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app_sentry_live_custom_row, parent, false);

        // The typeface is set once per inflated view, so recycled holders keep it without
        // resetting it on each bind.
        if (mRubikRegular != null) {
            ((TextView) itemView.findViewById(R.id.text_OffenderName)).setTypeface(mRubikRegular);
            ((TextView) itemView.findViewById(R.id.text_OffenderTime)).setTypeface(mRubikRegular);
            ((TextView) itemView.findViewById(R.id.text_TargetName)).setTypeface(mRubikRegular);
        }

        return new MyViewHolder(itemView);
    }

}
