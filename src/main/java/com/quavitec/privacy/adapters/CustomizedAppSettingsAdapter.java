/*
 * Binds a list of Rule objects to rows that show an app's name, icon, an internet-status icon and
 * a protection-level shield, and lets the user drop that app's customizations. Each row's three
 * click listeners edit default SharedPreferences keys built from the app's uid
 * (APP_PROTECTION_LEVEL_, APP_BLOCK_INTERNET_, RECENT_APP_LEVEL_PROTECTION), reset fields on the
 * Rule and hand it to Rule.updateRule. They also clear the app's database custom change on a
 * background thread. A row leaves the list once neither its protection key nor its internet key
 * remains for the uid, and the whole list is then redrawn with notifyDataSetChanged. The list is
 * stored as passed, so these removals change the caller's list object too.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;

import java.util.List;

/**
 * The CustomizedAppSettingsAdapter for a RecyclerView listing apps with customized settings.
 */
public class CustomizedAppSettingsAdapter extends RecyclerView.Adapter<CustomizedAppSettingsAdapter.MyViewHolder> {

    public final Context mContext;
    /**
     * Shared with the caller and edited in place by the click listeners; it is also passed to
     * Rule.updateRule.
     */
    public final List<Rule> mCustomAppSettingsList;
    public final Typeface mRubikRegular;

    /**
     * Standard constructor for the CustomizedAppSettingsAdapter.
     *
     * @param context               Context
     * @param customAppSettingsList Rule List
     */
    public CustomizedAppSettingsAdapter(Context context, List<Rule> customAppSettingsList) {
        mContext = context;
        mCustomAppSettingsList = customAppSettingsList;
        // Resolved once here so that binding a row does not look the font up again.
        mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so removals made by the click listeners show up after
        // notifyDataSetChanged.
        return mCustomAppSettingsList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        // Captured by all three click listeners below, which read and remove keys from it when
        // clicked.
        final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Listeners capture this Rule, not the bind position, and read holder.getAdapterPosition()
        // at click time because earlier removals shift positions.
        final Rule singleAppSetting = mCustomAppSettingsList.get(position);

        holder.mAppNameView.setTypeface(mRubikRegular);
        holder.mAppNameView.setText(singleAppSetting.name);


        // The icon is fetched only when the app has an ApplicationInfo with a nonzero icon
        // resource; otherwise null goes to SentinelHelper. If the package lookup fails, the
        // recycled view keeps whatever icon it showed before.
        if (singleAppSetting.info.applicationInfo != null && singleAppSetting.info.applicationInfo.icon != 0) {
            try {
                Drawable drawableIcon = mContext.getPackageManager().getApplicationIcon(singleAppSetting.info.packageName);
                SentinelHelper.setImageDrawable(mContext, drawableIcon, holder.mApplicationIcon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            SentinelHelper.setImageDrawable(mContext, null, holder.mApplicationIcon);
        }

        // Either blocked flag is enough to show the internet as off, in grey.
        if (singleAppSetting.wifi_blocked || singleAppSetting.other_blocked) {
            holder.mAppInternetStatus.setImageResource(R.drawable.ic_internet_off);
            holder.mAppInternetStatus.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed_grey, null));
        } else {
            holder.mAppInternetStatus.setImageResource(R.drawable.ic_internet);
            holder.mAppInternetStatus.setColorFilter(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
        }

        // A blocked app gets a grey shield whatever its protection level. Otherwise the tint
        // follows app_level_protection, and a value that matches no case leaves the image and tint
        // from an earlier bind.
        if (singleAppSetting.wifi_blocked || singleAppSetting.other_blocked) {
            holder.mProtectionLevelImage.setImageResource(R.drawable.ic_shield_black_24dp);
            holder.mProtectionLevelImage.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed_grey, null));
        } else {
            switch (singleAppSetting.app_level_protection) {
                case "ADVANCED": {
                    holder.mProtectionLevelImage.setImageResource(R.drawable.ic_shield_black_24dp);
                    holder.mProtectionLevelImage.setColorFilter(mContext.getResources().getColor(R.color.advanced_protection_color, null));
                    break;
                }
                case "STANDARD": {
                    holder.mProtectionLevelImage.setImageResource(R.drawable.ic_shield_black_24dp);
                    holder.mProtectionLevelImage.setColorFilter(mContext.getResources().getColor(R.color.standard_protection_color, null));
                    break;
                }
                case "NO": {
                    holder.mProtectionLevelImage.setImageResource(R.drawable.ic_shield_black_24dp);
                    holder.mProtectionLevelImage.setColorFilter(mContext.getResources().getColor(R.color.no_protection_color, null));
                    break;
                }
                // The CUSTOM icon variant follows RECENT_APP_LEVEL_PROTECTION plus uid, falling
                // back to the global PROTECTION_LEVEL and then to STANDARD. For example, uid 10123
                // with no recent key and a global level of ADVANCED shows ic_custom_advance.
                case "CUSTOM": {
                    String recent_app_level_protection = mPreferences.getString("RECENT_APP_LEVEL_PROTECTION"
                                    + singleAppSetting.info.applicationInfo.uid,
                            "");
                    String app_level_protection;
                    if (TextUtils.isEmpty(recent_app_level_protection)) {
                        app_level_protection = mPreferences.getString("PROTECTION_LEVEL", "STANDARD");
                    } else {
                        app_level_protection = recent_app_level_protection;
                    }
                    // Clears any tint left on this recycled view by an earlier bind, so the custom
                    // icon is drawn untinted.
                    holder.mProtectionLevelImage.clearColorFilter();
                    switch (app_level_protection) {
                        case "ADVANCED": {
                            holder.mProtectionLevelImage.setImageResource(R.drawable.ic_custom_advance);
                            break;
                        }
                        case "STANDARD": {
                            holder.mProtectionLevelImage.setImageResource(R.drawable.ic_custom_standard);

                            break;
                        }
                        case "NO": {
                            holder.mProtectionLevelImage.setImageResource(R.drawable.ic_custom_none);
                            break;
                        }
                    }
                    break;
                }

            }
        }

        // Delete handler: removes every preference key for this uid, resets the Rule to allow all
        // traffic, drops the row and clears the database change.
        holder.mDeleteRowImageButton.setOnClickListener(v -> {
            // Read at click time; NO_POSITION (-1) fails the check below, so nothing is removed
            // for a detached row.
            int adapterPosition = holder.getAdapterPosition();
            int listSize = mCustomAppSettingsList.size();
            if (adapterPosition >= 0 && listSize > 0) {
                // Remove recent protection if present
                if (mPreferences.contains("RECENT_APP_LEVEL_PROTECTION" + singleAppSetting.info.applicationInfo.uid))
                    mPreferences.edit().remove("RECENT_APP_LEVEL_PROTECTION" + singleAppSetting.info.applicationInfo.uid).apply();

                // Remove current protection
                mPreferences.edit().remove("APP_PROTECTION_LEVEL_" + singleAppSetting.info.applicationInfo.uid).apply();

                // Remove block internet
                mPreferences.edit().remove("APP_BLOCK_INTERNET_" + singleAppSetting.info.applicationInfo.uid).apply();

                // Both network types are set to allowed with screen access on, which undoes any
                // block.
                singleAppSetting.wifi_blocked = false;
                singleAppSetting.screen_wifi = true;
                singleAppSetting.other_blocked = false;
                singleAppSetting.screen_other = true;

                // Derived from the two flags, so it is always false after the reset above.
                singleAppSetting.block_internet = singleAppSetting.wifi_blocked && singleAppSetting.other_blocked;

                // Set before updateRule so that the saved rule no longer counts as a user edit.
                singleAppSetting.ruleUpdatedByUser = false;
                // Called while the list still holds this rule; the removal comes only afterwards.
                Rule.updateRule(mContext, singleAppSetting, true, mCustomAppSettingsList);

                mCustomAppSettingsList.remove(adapterPosition);
                // The database reset runs at background priority, and the removal and redraw do
                // not wait for it to finish.
                new Thread(() -> {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    android.content.Context appContext = mContext;
                    DatabaseHelper databaseHelper = DatabaseHelper.getInstance(appContext);
                    databaseHelper.resetCustomChangeIfPresent(singleAppSetting.info.applicationInfo.uid);
                }).start();

                // Redraws every row, which also rebinds listeners whose positions shifted after
                // the removal.
                notifyDataSetChanged();
            }
            // Shown even when the guard above failed and nothing was removed.
            Snackbar.make(holder.mCustomAppSettingsRL,
                    "All preferences removed for: " + singleAppSetting.name,
                    Snackbar.LENGTH_LONG).show();
        });

        //region Revoke Internet

        holder.mAppInternetStatus.setOnClickListener(v -> {
            // Acts only if an internet key exists for this uid; otherwise the click does nothing.
            if (mPreferences.contains("APP_BLOCK_INTERNET_" + singleAppSetting.info.applicationInfo.uid)) {
                mPreferences.edit().remove("APP_BLOCK_INTERNET_" + singleAppSetting.info.applicationInfo.uid).apply();

                singleAppSetting.wifi_blocked = false;
                singleAppSetting.screen_wifi = true;
                singleAppSetting.other_blocked = false;
                singleAppSetting.screen_other = true;
                // Both flags were just set to false, so this is false.
                singleAppSetting.block_internet = singleAppSetting.wifi_blocked && singleAppSetting.other_blocked;

                Rule.updateRule(mContext, singleAppSetting, true, mCustomAppSettingsList);

                // The row goes only when no protection customization remains either, so an app
                // with a custom protection level stays listed.
                if (!mPreferences.contains("APP_PROTECTION_LEVEL_" + singleAppSetting.info.applicationInfo.uid)) {
                    // getAdapterPosition is checked for -1 here, as in the delete handler.
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION)
                        mCustomAppSettingsList.remove(adapterPosition);
                    notifyDataSetChanged();
                }

                // Updates this row directly. If the row was removed, notifyDataSetChanged rebinds
                // the views anyway.
                holder.mAppInternetStatus.setImageResource(R.drawable.ic_internet);
                // Below API 23 the tint is not changed and keeps its previous colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    holder.mAppInternetStatus.setColorFilter(mContext.getResources().getColor(R.color.internet_allowed_blue, null));
                Snackbar.make(holder.mCustomAppSettingsRL,
                        "Internet preference removed for: " + singleAppSetting.name,
                        Snackbar.LENGTH_LONG).show();
            }
        });
        //endregion

        //region Change Protection level
        holder.mProtectionLevelImage.setOnClickListener(v -> {
            // Acts only if a protection key exists for this uid. It removes the key, clears the
            // database change on a privacyRunnable thread and shows the shield in the global
            // level's colour.
            if (mPreferences.contains("APP_PROTECTION_LEVEL_" + singleAppSetting.info.applicationInfo.uid)) {
                mPreferences.edit().remove("APP_PROTECTION_LEVEL_" + singleAppSetting.info.applicationInfo.uid).apply();
                Thread thread = new Thread(new privacyRunnable(singleAppSetting));
                thread.start();

                // With the app key gone, the global level applies, defaulting to STANDARD. For
                // example, a global NO shows no_protection_color.
                String app_level_protection = mPreferences.getString("PROTECTION_LEVEL", "STANDARD");
                switch (app_level_protection) {
                    case "ADVANCED": {
                        // Both branches set the same shield and colour. Below API 23 the
                        // deprecated getColor(int) is used, since the overload that takes a theme
                        // is missing there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            holder.mProtectionLevelImage.setImageResource(R.drawable.ic_shield_black_24dp);
                            holder.mProtectionLevelImage.setColorFilter(mContext.getResources().getColor(R.color.advanced_protection_color, null));
                        } else {
                            holder.mProtectionLevelImage.setImageResource(R.drawable.ic_shield_black_24dp);
                            //noinspection deprecation
                            holder.mProtectionLevelImage.setColorFilter(mContext.getResources().getColor(R.color.advanced_protection_color));
                        }
                        break;
                    }
                    case "STANDARD": {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            holder.mProtectionLevelImage.setImageResource(R.drawable.ic_shield_black_24dp);
                            holder.mProtectionLevelImage.setColorFilter(mContext.getResources().getColor(R.color.standard_protection_color, null));
                        } else {
                            holder.mProtectionLevelImage.setImageResource(R.drawable.ic_shield_black_24dp);
                            //noinspection deprecation
                            holder.mProtectionLevelImage.setColorFilter(mContext.getResources().getColor(R.color.standard_protection_color));
                        }
                        break;
                    }
                    case "NO": {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            holder.mProtectionLevelImage.setImageResource(R.drawable.ic_shield_black_24dp);
                            holder.mProtectionLevelImage.setColorFilter(mContext.getResources().getColor(R.color.no_protection_color, null));
                        } else {
                            holder.mProtectionLevelImage.setImageResource(R.drawable.ic_shield_black_24dp);
                            //noinspection deprecation
                            holder.mProtectionLevelImage.setColorFilter(mContext.getResources().getColor(R.color.no_protection_color));
                        }
                        break;
                    }
                }

                // The row goes only when no internet customization remains either.
                if (!mPreferences.contains("APP_BLOCK_INTERNET_" + singleAppSetting.info.applicationInfo.uid)) {
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION)
                        mCustomAppSettingsList.remove(adapterPosition);
                    notifyDataSetChanged();
                }

                Snackbar.make(holder.mCustomAppSettingsRL,
                        "Protection preference removed for: " + singleAppSetting.name,
                        Snackbar.LENGTH_LONG).show();
            }
        });
        //endregion
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_customized_app_settings, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Holds the row's views, found once when the row is inflated and reused on every bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public final TextView mAppNameView;
        public final ImageView mAppInternetStatus;
        public final ImageView mProtectionLevelImage;
        public final ImageView mApplicationIcon;
        public final ImageButton mDeleteRowImageButton;
        public final RelativeLayout mCustomAppSettingsRL;

        public MyViewHolder(View view) {
            super(view);

            mAppNameView = view.findViewById(R.id.text_appName);
            mApplicationIcon = view.findViewById(R.id.roundedImage_appIcon);
            mAppInternetStatus = view.findViewById(R.id.image_appInternetStatus);
            mProtectionLevelImage = view.findViewById(R.id.image_appProtectionLevel);
            mDeleteRowImageButton = view.findViewById(R.id.imageButton_delete);
            mCustomAppSettingsRL = view.findViewById(R.id.relativeLayout_customAppSettings);
        }
    }

    /**
     * Runs the same database reset as the delete handler's thread. It keeps the Rule so that the
     * worker thread reads the uid.
     */
    class privacyRunnable implements Runnable {
        private Rule singleAppSetting;

        privacyRunnable(Rule mSingleAppSetting) {
            singleAppSetting = mSingleAppSetting;
        }

        public void run() {
            // Lowers this worker's priority so the reset competes less with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            android.content.Context threadContext = mContext;
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(threadContext);
            databaseHelper.resetCustomChangeIfPresent(singleAppSetting.info.applicationInfo.uid);
        }
    }
}
