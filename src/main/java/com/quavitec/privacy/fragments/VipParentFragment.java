/*
 * Drives a screen of six app slots and a start/stop button for a VIP mode, with every screen
 * update funnelled through one Handler bound to the main looper that acts on integer message
 * codes. Slot contents come from VipSelectedAppEntity rows and from a private "vip" preference
 * file keyed by package name. Global mode comes from the first UserGlobalDataSaverSettingsEntity
 * row. Mode changes go to FirewallJobIntentService as a "command" extra, and navigation goes out
 * as EventBus events. Widgets and the handler are created in onCreateView, so every queue call
 * depends on that having run first.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.OrmLiteCursorLoader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.abstracts.VipFragmentLifeCycle;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.vip.VipAppSlot;
import com.quavitec.privacy.enums.vip.VipFrame;
import com.quavitec.privacy.enums.vip.VipSlotStatus;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.events.VipNavigationEvent;
import com.quavitec.privacy.events.VipParentFragmentToVipChildFragmentEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.models.datasaver.MaxTurnedOffEntity;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.models.datasaver.VipSelectedAppEntity;
import com.quavitec.privacy.services.FirewallJobIntentService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pl.droidsonroids.gif.GifImageButton;

/**
 * Fragment that is its own click listener for empty slots and its own listener for changes to the
 * "vip" preference file. The lint suppression covers the switch over R.id values in onClick.
 */
@SuppressLint("NonConstantResourceId")
public class VipParentFragment extends Fragment implements VipFragmentLifeCycle, View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Message code for the handler. It makes the handler read the global settings row, then set
     * the start/stop button text, description and click action. It also schedules a re-enable of
     * the button 3000 ms later.
     */
    public static final int UPDATE_VIP_START_STOP_BUTTON_STATE = 3801;

    /**
     * Message code that enqueues the applyVipMode command to FirewallJobIntentService.
     */
    public static final int APPLY_VIP_MODE = 3802;

    /**
     * Message code that enqueues the stopVipMode command to FirewallJobIntentService.
     */
    public static final int STOP_VIP_MODE = 3803;


    /**
     * Message code for the starting dialog. It lies outside the 38xx range of the other codes; the
     * handler's switch only needs each code to be distinct.
     */
    public static final int SHOW_STARTING_POP_UP = 9090;

    /**
     * Message code for the non-cancelable stopping dialog.
     */
    public static final int SHOW_STOPPING_POP_UP = 9091;

    /**
     * Message code that shows or hides the start/stop button, depending on whether any Rule has
     * vip_selected set.
     */
    public static final int SETUP_VIP_BUTTON_VISIBILITY = 3805;

    /**
     * Message code sent after a slot tap. It either posts a navigation event to the child frame or
     * enqueues the prepareVip command, depending on a default-preferences flag.
     */
    public static final int PREPARE_VIP_MODE = 3806;
    /**
     * Message code that redraws all six slots from the database and the "vip" preference file.
     */
    public static final int SET_VIP_SLOT_BUTTONS = 3807;
    /**
     * Message code that enqueues the reApplyVipRules command. It is queued after a slot is
     * discarded.
     */
    public static final int REAPPLY_VIP_MODE = 3808;

    /**
     * Created in onCreateView on the main looper. It stays null until then, so lifecycle callbacks
     * and listeners that call queue rely on the view having been created.
     */
    public volatile VipParentHandler vipParentHandler;

    /**
     * Slot buttons. An empty slot routes its click to onClick. A filled slot gets a listener that
     * launches the chosen app instead.
     */
    public ImageButton vipButton1;
    public ImageButton vipButton2;
    public ImageButton vipButton3;
    public ImageButton vipButton4;
    public ImageButton vipButton5;
    public ImageButton vipButton6;
    /**
     * Discard buttons. A discard button is visible and enabled only while its slot is drawn as
     * filled, and is invisible, disabled and without a listener otherwise.
     */
    public ImageButton vipDiscard1;
    public ImageButton vipDiscard2;
    public ImageButton vipDiscard3;
    public ImageButton vipDiscard4;
    public ImageButton vipDiscard5;
    public ImageButton vipDiscard6;
    /**
     * Slot labels. A label shows the chosen app's name, or the VipAppSlot label when the slot is
     * empty.
     */
    public TextView vipText1;
    public TextView vipText2;
    public TextView vipText3;
    public TextView vipText4;
    public TextView vipText5;
    public TextView vipText6;
    /**
     * Explains the current mode. It is rewritten on each UPDATE_VIP_START_STOP_BUTTON_STATE
     * message.
     */
    public TextView vipTextDescription;
    /**
     * Its text and click action flip between start and stop with the global status. While a
     * command is pending it is disabled and dimmed to 0.4 alpha.
     */
    public Button buttonStartStopVip;
    /**
     * Loading animation. It is shown on a start/stop tap and hidden by the delayed runnable 3000
     * ms after a button-state update.
     */
    public GifImageButton loadingGifImage;
    /**
     * Observer on the global settings DAO. It is registered in onViewCreated and unregistered in
     * onDestroy, and its only job is to queue a button-state refresh.
     */
    public OrmLiteCursorLoader<UserGlobalDataSaverSettingsEntity> changeObserver;

    /**
     * Inner, non-static handler that reaches the fragment's widgets and methods directly. Because
     * it runs on the main looper, every widget change it makes happens on the UI thread, in the
     * order the messages were sent.
     */
    @SuppressLint("HandlerLeak")
    public final class VipParentHandler extends Handler {

        /**
         * The looper passed in decides which thread runs handleMessage; onCreateView passes the
         * main looper.
         */
        public VipParentHandler(@NonNull Looper looper) {
            super(looper);
        }

        /**
         * Sends a message with only its code set. Messages run first in, first out, so the order
         * of a caller's queue calls is the order in which the work runs.
         */
        public void queue(int what) {
            this.sendEmptyMessage(what);
        }

        /**
         * Dispatches on msg.what. Codes that match no case are ignored.
         */
        @Override
        public void handleMessage(@NonNull Message msg) {

            // Read at handling time rather than at queue time, since the fragment may have
            // detached while the message waited.
            final Context ctx = getContext();

            // Messages that arrive after the fragment is detached are dropped without any work.
            // This includes those queued by listeners and observers.
            if (isAdded() && ctx != null) {

                // Default preferences. Only the PREPARE_VIP_MODE and SHOW_STARTING_POP_UP cases
                // read them; the slot state lives in the separate "vip" file.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

                switch (msg.what) {
                    // Redraws each slot row found. A slot whose row is missing keeps its current
                    // widgets.
                    case SET_VIP_SLOT_BUTTONS:
                        try {
                            PackageManager packageManager = ctx.getPackageManager();
                            // Rows with vipSlotId below 1 are excluded by the query. Ids above 6
                            // reach the inner switch's default and are skipped.
                            Dao<VipSelectedAppEntity, Integer> selectedAppEntityDao = DataSaverDatabaseHelper.getHelper(ctx).getVipSelectedAppEntityDao();
                            List<VipSelectedAppEntity> vipSelectedAppEntities = selectedAppEntityDao.queryBuilder().where().ge("vipSlotId", 1).query();
                            for (VipSelectedAppEntity vipSelectedAppEntity : vipSelectedAppEntities) {
                                // Each case wires one fixed set of button, discard button and
                                // label to one slot id.
                                switch (vipSelectedAppEntity.getVipSlotId()) {
                                    case 1:
                                        // A slot is drawn as filled only when findByLabel returns
                                        // null for the stored name and the "vip" file holds true
                                        // for the stored package. Any other combination takes the
                                        // else branch and gets the default look.
                                        VipAppSlot vipApp1 = VipAppSlot.findByLabel(vipSelectedAppEntity.getAppName());
                                        SharedPreferences preferences1 = ctx.getSharedPreferences("vip", Context.MODE_PRIVATE);
                                        // A missing key reads as false, so removing the key is
                                        // enough to make the slot draw as empty.
                                        boolean status1 = preferences1.getBoolean(vipSelectedAppEntity.getPackageName(), false);
                                        if (vipApp1 == null && status1) {
                                            try {
                                                // Throws NameNotFoundException if the package is not
                                                // installed. The outer catch swallows it, and the
                                                // slot widgets keep whatever state they had before.
                                                PackageInfo packageInfo = packageManager.getPackageInfo(vipSelectedAppEntity.getPackageName(), PackageManager.GET_PERMISSIONS |
                                                        PackageManager.GET_PROVIDERS);
                                                Drawable icon;
                                                // An icon value of 0 means the app declares no icon
                                                // resource, so a null drawable is passed instead. If
                                                // getApplicationIcon fails, the icon update is
                                                // skipped, but the listeners below are still set.
                                                if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.icon != 0) {
                                                    try {
                                                        icon = ctx.getPackageManager().getApplicationIcon(packageInfo.packageName);
                                                        SentinelHelper.setImageDrawable(ctx, icon, vipButton1);
                                                    } catch (PackageManager.NameNotFoundException ignored) {
                                                    }
                                                } else {
                                                    icon = null;
                                                    SentinelHelper.setImageDrawable(ctx, icon, vipButton1);
                                                }
                                                // The lambda captures this row, so the launch target
                                                // is fixed when the slot is drawn. It changes only
                                                // when SET_VIP_SLOT_BUTTONS runs again.
                                                vipButton1.setOnClickListener(view -> {
                                                    //LAUNCH APP ON CLICK
                                                    try {
                                                        final Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(vipSelectedAppEntity.getPackageName());
                                                        // Apps without a launcher activity return null here
                                                        // and the tap does nothing. The resolveActivity
                                                        // check stops a start with no matching activity, and
                                                        // the catch handles any that still fails.
                                                        if (launchIntent != null && launchIntent.resolveActivity(ctx.getPackageManager()) != null) {
                                                            ctx.startActivity(launchIntent);
                                                        }
                                                    } catch (ActivityNotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                });
                                                vipDiscard1.setVisibility(View.VISIBLE);
                                                vipDiscard1.setEnabled(true);
                                                // The discard listener re-reads the row by slot id
                                                // instead of using the captured row. It resets
                                                // whichever row holds slot 1 at tap time.
                                                vipDiscard1.setOnClickListener(view -> {
                                                    try {
                                                        VipSelectedAppEntity vipSelectedAppEntity1 = selectedAppEntityDao.queryBuilder().where().eq("vipSlotId", 1).queryForFirst();
                                                        // Removing the key makes the slot read as empty on
                                                        // the next redraw. While the fragment is started,
                                                        // this also fires onSharedPreferenceChanged, which
                                                        // queues its own visibility and slot refresh.
                                                        preferences1.edit().remove(vipSelectedAppEntity1.getPackageName()).apply();
                                                        // The database update runs on a new background
                                                        // thread, so the messages queued below are not
                                                        // ordered after it. The redraw still shows the slot
                                                        // as empty because the preference key was already
                                                        // removed.
                                                        new Thread(() -> {
                                                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                                            try {
                                                                // Resets the row to slot 1's defaults: status
                                                                // Not_Filled, icon id -1, and the VipAppSlot name
                                                                // and package.
                                                                vipSelectedAppEntity1.setVipSlotStatus(VipSlotStatus.Not_Filled);
                                                                vipSelectedAppEntity1.setIconId(-1);
                                                                vipSelectedAppEntity1.setAppName(VipAppSlot.$_vip_App1_$.getAppName());
                                                                vipSelectedAppEntity1.setPackageName(VipAppSlot.$_vip_App1_$.getPackageName());
                                                                selectedAppEntityDao.update(vipSelectedAppEntity1);
                                                            } catch (SQLException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }).start();
                                                        // Applies the empty look at once, without waiting
                                                        // for the background write or the queued redraw.
                                                        setDefaultIconTextForVipSlot(ctx, vipButton1, vipDiscard1, vipText1, VipAppSlot.$_vip_App1_$);
                                                        // Order matters: rules are re-sent to the service
                                                        // first, then the slots are redrawn, then the button
                                                        // text and description are recomputed.
                                                        vipParentHandler.queue(REAPPLY_VIP_MODE);
                                                        vipParentHandler.queue(SET_VIP_SLOT_BUTTONS);
                                                        vipParentHandler.queue(UPDATE_VIP_START_STOP_BUTTON_STATE);
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                    }
                                                });
                                                // The label uses the stored app name rather than the
                                                // package manager's label.
                                                vipText1.setText(vipSelectedAppEntity.getAppName());
                                            } catch (PackageManager.NameNotFoundException ignored) {
                                            }
                                        } else {
                                            // Default look covers three cases: the stored name
                                            // matched a VipAppSlot label, the package has no true
                                            // flag in the "vip" file, or both.
                                            setDefaultIconTextForVipSlot(ctx, vipButton1, vipDiscard1, vipText1, VipAppSlot.$_vip_App1_$);
                                        }
                                        break;
                                    // Slots 2 to 6 repeat slot 1's logic, each with its own
                                    // widgets, its own slot id in the discard query and its own
                                    // VipAppSlot defaults. A change to one case has to be copied
                                    // to the other five.
                                    case 2:
                                        VipAppSlot vipApp2 = VipAppSlot.findByLabel(vipSelectedAppEntity.getAppName());
                                        SharedPreferences preferences2 = ctx.getSharedPreferences("vip", Context.MODE_PRIVATE);
                                        boolean status2 = preferences2.getBoolean(vipSelectedAppEntity.getPackageName(), false);
                                        if (vipApp2 == null && status2) {
                                            try {
                                                PackageInfo packageInfo = packageManager.getPackageInfo(vipSelectedAppEntity.getPackageName(), PackageManager.GET_PERMISSIONS |
                                                        PackageManager.GET_PROVIDERS);
                                                Drawable icon;
                                                if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.icon != 0) {
                                                    try {
                                                        icon = ctx.getPackageManager().getApplicationIcon(packageInfo.packageName);
                                                        SentinelHelper.setImageDrawable(ctx, icon, vipButton2);
                                                    } catch (PackageManager.NameNotFoundException ignored) {
                                                    }
                                                } else {
                                                    icon = null;
                                                    SentinelHelper.setImageDrawable(ctx, icon, vipButton2);
                                                }
                                                vipButton2.setOnClickListener(view -> {
                                                    //LAUNCH APP ON CLICK
                                                    try {
                                                        final Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(vipSelectedAppEntity.getPackageName());
                                                        if (launchIntent != null && launchIntent.resolveActivity(ctx.getPackageManager()) != null) {
                                                            ctx.startActivity(launchIntent);
                                                        }
                                                    } catch (ActivityNotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                });

                                                vipDiscard2.setVisibility(View.VISIBLE);
                                                vipDiscard2.setEnabled(true);
                                                vipDiscard2.setOnClickListener(view -> {
                                                    try {
                                                        // The id in this query has to match the case number,
                                                        // or the discard would reset another slot's row.
                                                        VipSelectedAppEntity vipSelectedAppEntity1 = selectedAppEntityDao.queryBuilder().where().eq("vipSlotId", 2).queryForFirst();
                                                        preferences2.edit().remove(vipSelectedAppEntity1.getPackageName()).apply();
                                                        new Thread(() -> {
                                                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                                            try {
                                                                vipSelectedAppEntity1.setVipSlotStatus(VipSlotStatus.Not_Filled);
                                                                vipSelectedAppEntity1.setIconId(-1);
                                                                vipSelectedAppEntity1.setAppName(VipAppSlot.$_vip_App2_$.getAppName());
                                                                vipSelectedAppEntity1.setPackageName(VipAppSlot.$_vip_App2_$.getPackageName());
                                                                selectedAppEntityDao.update(vipSelectedAppEntity1);
                                                            } catch (SQLException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }).start();
                                                        // Same ordering as slot 1: empty look immediately,
                                                        // then reapply rules, redraw slots and refresh the
                                                        // button state.
                                                        setDefaultIconTextForVipSlot(ctx, vipButton2, vipDiscard2, vipText2, VipAppSlot.$_vip_App2_$);
                                                        vipParentHandler.queue(REAPPLY_VIP_MODE);
                                                        vipParentHandler.queue(SET_VIP_SLOT_BUTTONS);
                                                        vipParentHandler.queue(UPDATE_VIP_START_STOP_BUTTON_STATE);
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                    }
                                                });
                                                vipText2.setText(vipSelectedAppEntity.getAppName());
                                            } catch (PackageManager.NameNotFoundException ignored) {
                                            }
                                        } else {
                                            setDefaultIconTextForVipSlot(ctx, vipButton2, vipDiscard2, vipText2, VipAppSlot.$_vip_App2_$);
                                        }
                                        break;
                                    case 3:
                                        VipAppSlot vipApp3 = VipAppSlot.findByLabel(vipSelectedAppEntity.getAppName());
                                        SharedPreferences preferences3 = ctx.getSharedPreferences("vip", Context.MODE_PRIVATE);
                                        boolean status3 = preferences3.getBoolean(vipSelectedAppEntity.getPackageName(), false);
                                        if (vipApp3 == null && status3) {
                                            try {
                                                PackageInfo packageInfo = packageManager.getPackageInfo(vipSelectedAppEntity.getPackageName(), PackageManager.GET_PERMISSIONS |
                                                        PackageManager.GET_PROVIDERS);
                                                Drawable icon;
                                                if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.icon != 0) {
                                                    try {
                                                        icon = ctx.getPackageManager().getApplicationIcon(packageInfo.packageName);
                                                        SentinelHelper.setImageDrawable(ctx, icon, vipButton3);
                                                    } catch (PackageManager.NameNotFoundException ignored) {
                                                    }
                                                } else {
                                                    icon = null;
                                                    SentinelHelper.setImageDrawable(ctx, icon, vipButton3);
                                                }
                                                vipButton3.setOnClickListener(view -> {
                                                    //LAUNCH APP ON CLICK
                                                    try {
                                                        final Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(vipSelectedAppEntity.getPackageName());
                                                        if (launchIntent != null && launchIntent.resolveActivity(ctx.getPackageManager()) != null) {
                                                            ctx.startActivity(launchIntent);
                                                        }
                                                    } catch (ActivityNotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                });
                                                vipDiscard3.setVisibility(View.VISIBLE);
                                                vipDiscard3.setEnabled(true);
                                                vipDiscard3.setOnClickListener(view -> {
                                                    try {
                                                        // Looks up slot 3's row afresh when the discard
                                                        // button is tapped.
                                                        VipSelectedAppEntity vipSelectedAppEntity1 = selectedAppEntityDao.queryBuilder().where().eq("vipSlotId", 3).queryForFirst();
                                                        preferences3.edit().remove(vipSelectedAppEntity1.getPackageName()).apply();
                                                        new Thread(() -> {
                                                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                                            try {
                                                                vipSelectedAppEntity1.setVipSlotStatus(VipSlotStatus.Not_Filled);
                                                                vipSelectedAppEntity1.setIconId(-1);
                                                                vipSelectedAppEntity1.setAppName(VipAppSlot.$_vip_App3_$.getAppName());
                                                                vipSelectedAppEntity1.setPackageName(VipAppSlot.$_vip_App3_$.getPackageName());
                                                                selectedAppEntityDao.update(vipSelectedAppEntity1);
                                                            } catch (SQLException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }).start();

                                                        setDefaultIconTextForVipSlot(ctx, vipButton3, vipDiscard3, vipText3, VipAppSlot.$_vip_App3_$);
                                                        vipParentHandler.queue(REAPPLY_VIP_MODE);
                                                        vipParentHandler.queue(SET_VIP_SLOT_BUTTONS);
                                                        vipParentHandler.queue(UPDATE_VIP_START_STOP_BUTTON_STATE);
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                    }
                                                });
                                                vipText3.setText(vipSelectedAppEntity.getAppName());
                                            } catch (PackageManager.NameNotFoundException ignored) {
                                            }
                                        } else {
                                            setDefaultIconTextForVipSlot(ctx, vipButton3, vipDiscard3, vipText3, VipAppSlot.$_vip_App3_$);
                                        }
                                        break;
                                    case 4:
                                        VipAppSlot vipApp4 = VipAppSlot.findByLabel(vipSelectedAppEntity.getAppName());
                                        SharedPreferences preferences4 = ctx.getSharedPreferences("vip", Context.MODE_PRIVATE);
                                        boolean status4 = preferences4.getBoolean(vipSelectedAppEntity.getPackageName(), false);
                                        if (vipApp4 == null && status4) {
                                            try {
                                                PackageInfo packageInfo = packageManager.getPackageInfo(vipSelectedAppEntity.getPackageName(), PackageManager.GET_PERMISSIONS |
                                                        PackageManager.GET_PROVIDERS);
                                                Drawable icon;
                                                if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.icon != 0) {
                                                    try {
                                                        icon = ctx.getPackageManager().getApplicationIcon(packageInfo.packageName);
                                                        SentinelHelper.setImageDrawable(ctx, icon, vipButton4);
                                                    } catch (PackageManager.NameNotFoundException ignored) {
                                                    }
                                                } else {
                                                    icon = null;
                                                    SentinelHelper.setImageDrawable(ctx, icon, vipButton4);
                                                }
                                                vipButton4.setOnClickListener(view -> {
                                                    //LAUNCH APP ON CLICK
                                                    try {
                                                        final Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(vipSelectedAppEntity.getPackageName());
                                                        if (launchIntent != null && launchIntent.resolveActivity(ctx.getPackageManager()) != null) {
                                                            ctx.startActivity(launchIntent);
                                                        }
                                                    } catch (ActivityNotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                });
                                                vipDiscard4.setVisibility(View.VISIBLE);
                                                vipDiscard4.setEnabled(true);
                                                vipDiscard4.setOnClickListener(view -> {
                                                    try {
                                                        // Slot 4's discard uses the same remove-key-first
                                                        // order, so the slot reads as empty even before the
                                                        // background update lands.
                                                        VipSelectedAppEntity vipSelectedAppEntity1 = selectedAppEntityDao.queryBuilder().where().eq("vipSlotId", 4).queryForFirst();
                                                        preferences4.edit().remove(vipSelectedAppEntity1.getPackageName()).apply();
                                                        new Thread(() -> {
                                                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                                            try {
                                                                vipSelectedAppEntity1.setVipSlotStatus(VipSlotStatus.Not_Filled);
                                                                vipSelectedAppEntity1.setIconId(-1);
                                                                vipSelectedAppEntity1.setAppName(VipAppSlot.$_vip_App4_$.getAppName());
                                                                vipSelectedAppEntity1.setPackageName(VipAppSlot.$_vip_App4_$.getPackageName());
                                                                selectedAppEntityDao.update(vipSelectedAppEntity1);
                                                            } catch (SQLException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }).start();
                                                        setDefaultIconTextForVipSlot(ctx, vipButton4, vipDiscard4, vipText4, VipAppSlot.$_vip_App4_$);
                                                        vipParentHandler.queue(REAPPLY_VIP_MODE);
                                                        vipParentHandler.queue(SET_VIP_SLOT_BUTTONS);
                                                        vipParentHandler.queue(UPDATE_VIP_START_STOP_BUTTON_STATE);
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                    }
                                                });
                                                vipText4.setText(vipSelectedAppEntity.getAppName());
                                            } catch (PackageManager.NameNotFoundException ignored) {
                                            }
                                        } else {
                                            setDefaultIconTextForVipSlot(ctx, vipButton4, vipDiscard4, vipText4, VipAppSlot.$_vip_App4_$);
                                        }
                                        break;
                                    case 5:
                                        VipAppSlot vipApp5 = VipAppSlot.findByLabel(vipSelectedAppEntity.getAppName());
                                        SharedPreferences preferences5 = ctx.getSharedPreferences("vip", Context.MODE_PRIVATE);
                                        boolean status5 = preferences5.getBoolean(vipSelectedAppEntity.getPackageName(), false);
                                        if (vipApp5 == null && status5) {
                                            try {
                                                PackageInfo packageInfo = packageManager.getPackageInfo(vipSelectedAppEntity.getPackageName(), PackageManager.GET_PERMISSIONS |
                                                        PackageManager.GET_PROVIDERS);
                                                Drawable icon;
                                                if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.icon != 0) {
                                                    try {
                                                        icon = ctx.getPackageManager().getApplicationIcon(packageInfo.packageName);
                                                        SentinelHelper.setImageDrawable(ctx, icon, vipButton5);
                                                    } catch (PackageManager.NameNotFoundException ignored) {
                                                    }
                                                } else {
                                                    icon = null;
                                                    SentinelHelper.setImageDrawable(ctx, icon, vipButton5);
                                                }
                                                vipButton5.setOnClickListener(view -> {
                                                    //LAUNCH APP ON CLICK
                                                    try {
                                                        final Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(vipSelectedAppEntity.getPackageName());
                                                        if (launchIntent != null && launchIntent.resolveActivity(ctx.getPackageManager()) != null) {
                                                            ctx.startActivity(launchIntent);
                                                        }
                                                    } catch (ActivityNotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                });
                                                vipDiscard5.setVisibility(View.VISIBLE);
                                                vipDiscard5.setEnabled(true);
                                                vipDiscard5.setOnClickListener(view -> {
                                                    try {
                                                        // Looks up slot 5's row afresh when the discard
                                                        // button is tapped.
                                                        VipSelectedAppEntity vipSelectedAppEntity1 = selectedAppEntityDao.queryBuilder().where().eq("vipSlotId", 5).queryForFirst();
                                                        preferences5.edit().remove(vipSelectedAppEntity1.getPackageName()).apply();
                                                        new Thread(() -> {
                                                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                                            try {
                                                                vipSelectedAppEntity1.setVipSlotStatus(VipSlotStatus.Not_Filled);
                                                                vipSelectedAppEntity1.setIconId(-1);
                                                                vipSelectedAppEntity1.setAppName(VipAppSlot.$_vip_App5_$.getAppName());
                                                                vipSelectedAppEntity1.setPackageName(VipAppSlot.$_vip_App5_$.getPackageName());
                                                                selectedAppEntityDao.update(vipSelectedAppEntity1);
                                                            } catch (SQLException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }).start();
                                                        setDefaultIconTextForVipSlot(ctx, vipButton5, vipDiscard5, vipText5, VipAppSlot.$_vip_App5_$);
                                                        vipParentHandler.queue(REAPPLY_VIP_MODE);
                                                        vipParentHandler.queue(SET_VIP_SLOT_BUTTONS);
                                                        vipParentHandler.queue(UPDATE_VIP_START_STOP_BUTTON_STATE);
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                    }
                                                });
                                                vipText5.setText(vipSelectedAppEntity.getAppName());
                                            } catch (PackageManager.NameNotFoundException ignored) {
                                            }
                                        } else {
                                            setDefaultIconTextForVipSlot(ctx, vipButton5, vipDiscard5, vipText5, VipAppSlot.$_vip_App5_$);
                                        }
                                        break;
                                    case 6:
                                        VipAppSlot vipApp6 = VipAppSlot.findByLabel(vipSelectedAppEntity.getAppName());
                                        SharedPreferences preferences6 = ctx.getSharedPreferences("vip", Context.MODE_PRIVATE);
                                        boolean status6 = preferences6.getBoolean(vipSelectedAppEntity.getPackageName(), false);
                                        if (vipApp6 == null && status6) {
                                            try {
                                                PackageInfo packageInfo = packageManager.getPackageInfo(vipSelectedAppEntity.getPackageName(), PackageManager.GET_PERMISSIONS |
                                                        PackageManager.GET_PROVIDERS);
                                                Drawable icon;
                                                if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.icon != 0) {
                                                    try {
                                                        icon = ctx.getPackageManager().getApplicationIcon(packageInfo.packageName);
                                                        SentinelHelper.setImageDrawable(ctx, icon, vipButton6);
                                                    } catch (PackageManager.NameNotFoundException ignored) {
                                                    }
                                                } else {
                                                    icon = null;
                                                    SentinelHelper.setImageDrawable(ctx, icon, vipButton6);
                                                }
                                                vipButton6.setOnClickListener(view -> {
                                                    //LAUNCH APP ON CLICK
                                                    try {
                                                        final Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(vipSelectedAppEntity.getPackageName());
                                                        if (launchIntent != null && launchIntent.resolveActivity(ctx.getPackageManager()) != null) {
                                                            ctx.startActivity(launchIntent);
                                                        }
                                                    } catch (ActivityNotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                });
                                                vipDiscard6.setVisibility(View.VISIBLE);
                                                vipDiscard6.setEnabled(true);
                                                vipDiscard6.setOnClickListener(view -> {
                                                    try {
                                                        // Looks up slot 6's row afresh when the discard
                                                        // button is tapped.
                                                        VipSelectedAppEntity vipSelectedAppEntity1 = selectedAppEntityDao.queryBuilder().where().eq("vipSlotId", 6).queryForFirst();
                                                        preferences6.edit().remove(vipSelectedAppEntity1.getPackageName()).apply();
                                                        new Thread(() -> {
                                                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                                            try {
                                                                vipSelectedAppEntity1.setVipSlotStatus(VipSlotStatus.Not_Filled);
                                                                vipSelectedAppEntity1.setIconId(-1);
                                                                vipSelectedAppEntity1.setAppName(VipAppSlot.$_vip_App6_$.getAppName());
                                                                vipSelectedAppEntity1.setPackageName(VipAppSlot.$_vip_App6_$.getPackageName());
                                                                selectedAppEntityDao.update(vipSelectedAppEntity1);
                                                            } catch (SQLException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }).start();
                                                        setDefaultIconTextForVipSlot(ctx, vipButton6, vipDiscard6, vipText6, VipAppSlot.$_vip_App6_$);
                                                        vipParentHandler.queue(REAPPLY_VIP_MODE);
                                                        vipParentHandler.queue(SET_VIP_SLOT_BUTTONS);
                                                        vipParentHandler.queue(UPDATE_VIP_START_STOP_BUTTON_STATE);
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                    }
                                                });
                                                vipText6.setText(vipSelectedAppEntity.getAppName());
                                            } catch (PackageManager.NameNotFoundException ignored) {
                                            }
                                        } else {
                                            setDefaultIconTextForVipSlot(ctx, vipButton6, vipDiscard6, vipText6, VipAppSlot.$_vip_App6_$);
                                        }
                                        break;

                                    // Slot ids above 6 have no widgets and are skipped.
                                    default:
                                        break;
                                }

                            }
                        } catch (SQLException e) {
                            // A query failure leaves all six slots as they were drawn before.
                            e.printStackTrace();
                        }

                        break;
                    // Runs after a slot tap, once the slot event has already been posted. Without
                    // the MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM flag it navigates directly; with it,
                    // the work goes to the service instead.
                    case PREPARE_VIP_MODE:
                        if (!sharedPreferences.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false)) {
                            try {

                                // Only the first settings row is read; its status decides whether
                                // the child frame loads items.
                                UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = DataSaverDatabaseHelper.getHelper(ctx).getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();
                                VipNavigationEvent vipNavigationEvent = new VipNavigationEvent();
                                vipNavigationEvent.setVipFrame(VipFrame.CHILD);

                                // Example: status MAX gives loadItems false, and any other status,
                                // VIP included, gives true.
                                if (UserGlobalWhiteListSettingStatus.MAX.equals((userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus()))) {
                                    vipNavigationEvent.setLoadItems(false);
                                } else {
                                    vipNavigationEvent.setLoadItems(true);
                                }
                                // Delivered through the default EventBus to whatever subscribes to
                                // VipNavigationEvent.
                                EventBus.getDefault().post(vipNavigationEvent);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // Four LENGTH_LONG toasts are queued one after another, which keeps
                            // the same message on screen about four times as long as one toast.
                            for (int i = 0; i < 4; i++) {
                                Toast.makeText(ctx, "Undoing Max mode and loading apps kindly please wait...", Toast.LENGTH_LONG).show();
                            }
                            // The prepareVip command goes to the service, and no navigation event
                            // is posted on this path.
                            final Intent intentPrp = new Intent(ctx, FirewallJobIntentService.class);
                            intentPrp.putExtra("command", FirewallWorkerCommand.prepareVip.toString());
                            FirewallJobIntentService.enqueueWork(ctx, intentPrp);
                        }

                        break;
                    // Only informs the user. The stop itself comes from the STOP_VIP_MODE message,
                    // which is queued right after this one.
                    case SHOW_STOPPING_POP_UP:

                        if (!isAdded()) {
                            return;
                        }
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(ctx);
                        builder1.setTitle(getResources().getText(R.string.stopping_pop_up_title));
                        builder1.setCancelable(false);
                        builder1.setMessage(getResources().getText(R.string.stopping_pop_up_desc));
                        // The dialog is not cancelable, so OK is the only way to dismiss it.
                        builder1.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());
                        builder1.create().show();

                        break;
                    // The service receives the command as the enum's string form under the
                    // "command" extra; the same pattern holds for every service message here.
                    case APPLY_VIP_MODE:
                        final Intent intentStart = new Intent(ctx, FirewallJobIntentService.class);
                        intentStart.putExtra("command", FirewallWorkerCommand.applyVipMode.toString());
                        FirewallJobIntentService.enqueueWork(ctx, intentStart);
                        break;
                    case SHOW_STARTING_POP_UP:
                        // Reads the mode the user chose from default preferences; a missing key is
                        // passed to findByLabel as an empty label.
                        UserGlobalWhiteListSettingStatus status = UserGlobalWhiteListSettingStatus.findByLabel(sharedPreferences.getString("userSelectedDataSaverMode", ""));

                        try {

                            Dao<MaxTurnedOffEntity, Integer> maxTurnedOffEntityDao = DataSaverDatabaseHelper.getHelper(ctx).getMaxTurnedOffEntityDao();

                            // Only in MAX mode: marks the first MaxTurnedOffEntity row as turned
                            // off, then turns Wi-Fi back on if it is off.
                            if (UserGlobalWhiteListSettingStatus.MAX.equals(status)) {

                                MaxTurnedOffEntity maxTurnedOffEntity = maxTurnedOffEntityDao.queryBuilder().queryForFirst();
                                maxTurnedOffEntity.setMaxTurnedOff(true);
                                maxTurnedOffEntityDao.update(maxTurnedOffEntity);

                                //Turn on the Wifi back
                                WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                // The toast is shown only when Wi-Fi was found off and the enable
                                // call was made. It uses the application context so it is not tied
                                // to this fragment's window.
                                if (wifiManager != null && !wifiManager.isWifiEnabled()) {
                                    wifiManager.setWifiEnabled(true);
                                    final Toast toast = Toast.makeText(ctx.getApplicationContext(), getText(R.string.max_wifi_turned_on_desc), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                                    toast.show();
                                }
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }


                        // Checked again just before the dialog is built, since a dialog needs an
                        // attached fragment's context and resources.
                        if (!isAdded()) {
                            return;
                        }
                        // Shown after the MAX handling above, while the APPLY_VIP_MODE message
                        // queued after this one is still waiting.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(getResources().getText(R.string.starting_pop_up_title));
                        builder.setCancelable(false);
                        builder.setMessage(getResources().getText(R.string.starting_pop_up_desc));
                        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());
                        builder.create().show();

                        break;
                    // Queued by the stop tap right after the stopping dialog message.
                    case STOP_VIP_MODE:
                        final Intent intentStop = new Intent(ctx, FirewallJobIntentService.class);
                        intentStop.putExtra("command", FirewallWorkerCommand.stopVipMode.toString());
                        FirewallJobIntentService.enqueueWork(ctx, intentStop);
                        break;
                    // Queued after a discard so the service rebuilds its rules without the removed
                    // app.
                    case REAPPLY_VIP_MODE:
                        final Intent intentRe = new Intent(ctx, FirewallJobIntentService.class);
                        intentRe.putExtra("command", FirewallWorkerCommand.reApplyVipRules.toString());
                        FirewallJobIntentService.enqueueWork(ctx, intentRe);
                        break;
                    // Recomputes the button from the first settings row. The observer set up in
                    // onViewCreated queues this case whenever that table reports a change, so a
                    // status switch made by the service is reflected here.
                    case UPDATE_VIP_START_STOP_BUTTON_STATE:
                        try {
                            UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = DataSaverDatabaseHelper.getHelper(ctx).getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();

                            // VIP status means the mode is running, so the button is wired to stop
                            // it; any other status wires it to start.
                            if (UserGlobalWhiteListSettingStatus.VIP.equals((userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus()))) {

                                buttonStartStopVip.setText(R.string.vip_started_label);
                                vipTextDescription.setText(R.string.vip_started_message);

                                buttonStartStopVip.setOnClickListener(view -> {

                                    // The dialog message is queued before STOP_VIP_MODE, so the
                                    // dialog appears before the stop command is enqueued.
                                    vipParentHandler.queue(SHOW_STOPPING_POP_UP);
                                    loadingGifImage.setVisibility(View.VISIBLE);
                                    // Disabling the button blocks repeated taps until the delayed
                                    // runnable below turns it back on.
                                    view.setEnabled(false);
                                    view.setAlpha(0.4f);

                                    buttonStartStopVip.setText(ctx.getString(R.string.stopping_vip_message));

                                    vipParentHandler.queue(STOP_VIP_MODE);
                                });

                            } else {

                                buttonStartStopVip.setText(R.string.vip_stopped_label);

                                try {

                                    Dao<VipSelectedAppEntity, Integer> vipSelectedAppEntityDao = DataSaverDatabaseHelper.getHelper(ctx).getVipSelectedAppEntityDao();
                                    List<VipSelectedAppEntity> vipSelectedAppEntities = vipSelectedAppEntityDao.queryBuilder().where().ge("vipSlotId", 1).query();

                                    // Counts rows whose status is Filled. Example: slots 1 and 4
                                    // filled gives 2 and the start text; no filled slots gives the
                                    // select-apps text.
                                    int filled = 0;
                                    for (VipSelectedAppEntity vipSelectedAppEntity : vipSelectedAppEntities) {
                                        if (VipSlotStatus.Filled.equals(vipSelectedAppEntity.getVipSlotStatus())) {
                                            filled++;
                                        }
                                    }

                                    if (filled > 0) {
                                        vipTextDescription.setText(R.string.vip_access_start_text);
                                    } else {
                                        vipTextDescription.setText(R.string.select_apps_for_vip_access_and_start_text);
                                    }

                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }


                                buttonStartStopVip.setOnClickListener(view -> {

                                    // SHOW_STARTING_POP_UP runs before APPLY_VIP_MODE, so the MAX
                                    // bookkeeping and Wi-Fi step finish before the apply command
                                    // is enqueued.
                                    vipParentHandler.queue(SHOW_STARTING_POP_UP);
                                    buttonStartStopVip.setText(ctx.getString(R.string.starting_vip_message));
                                    loadingGifImage.setVisibility(View.VISIBLE);
                                    view.setEnabled(false);
                                    view.setAlpha(0.4f);

                                    vipParentHandler.queue(APPLY_VIP_MODE);
                                });
                            }

                            // Runs 3000 ms later using the row read when this message ran, not a
                            // fresh read. It replaces the label with the stop or start label and
                            // hides the spinner. Each UPDATE message schedules its own runnable,
                            // so several may be pending at once.
                            vipParentHandler.postDelayed(() -> {
                                if (UserGlobalWhiteListSettingStatus.VIP.equals((userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus()))) {

                                    buttonStartStopVip.setText(R.string.vip_stop_label);
                                } else {
                                    buttonStartStopVip.setText(R.string.vip_start_label);
                                }
                                loadingGifImage.setVisibility(View.GONE);
                                // Undoes the disable and 0.4 alpha applied by the start or stop
                                // tap.
                                buttonStartStopVip.setEnabled(true);
                                buttonStartStopVip.setAlpha(1.0f);
                            }, 3000);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Placed on the handler so the rule lookup and visibility change happen in
                    // order with the other UI messages.
                    case SETUP_VIP_BUTTON_VISIBILITY:
                        setupVipButtonVisibility(ctx);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The context argument is unused; the refresh always runs through the handler, redrawing the
     * slots before the button state.
     */
    @Override
    public void refreshSelectedAppSlots(Context context) {
        this.vipParentHandler.queue(SET_VIP_SLOT_BUTTONS);
        this.vipParentHandler.queue(UPDATE_VIP_START_STOP_BUTTON_STATE);
    }

    /**
     * Part of the shared lifecycle interface, but this fragment rejects the call outright, so
     * callers must route it to the child fragment.
     */
    @Override
    public void refreshAvailableApps(Context context, VipNavigationEvent vipNavigationEvent) {
        throw new IllegalStateException("Invalid invocation of this method. This method can legally be called only from VipChildFragment");
    }

    /**
     * Rejected in the same way; this fragment only posts VipParentFragmentToVipChildFragmentEvent
     * and never receives it.
     */
    @Override
    public void onMessageFragment(Context context, VipParentFragmentToVipChildFragmentEvent vipParentFragmentToVipChildFragmentEvent) {
        throw new IllegalStateException("Invalid invocation of this method. This method can legally be called only from VipChildFragment");
    }

    /**
     * Unregisters the observer added in onViewCreated so table changes stop queuing refreshes.
     * Messages still queued are later dropped by the isAdded guard in handleMessage.
     */
    @Override
    public void onDestroy() {
        try {
            DataSaverDatabaseHelper.getHelper(requireContext()).getUserGlobalDataSaverSettingsEntityDao().unregisterObserver(changeObserver);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Nothing to refresh here; onResume already queues the visibility check.
     */
    @Override
    public void onResumeFragment(Context context) {

    }

    /**
     * Resets a slot to empty: add icon, clicks routed back to onClick, and the discard button
     * hidden, disabled and cleared of its listener. INVISIBLE keeps the discard button's layout
     * space, so the grid does not shift.
     */
    private void setDefaultIconTextForVipSlot(Context context, ImageButton imageButton, ImageButton discardButton, TextView textView, VipAppSlot vipAppSlot) {
        SentinelHelper.setImageDrawable(context, getResources().getDrawable(R.drawable.baseline_add_circle_black_48, null), imageButton);
        imageButton.setOnClickListener(this);
        discardButton.setVisibility(View.INVISIBLE);
        discardButton.setEnabled(false);
        discardButton.setOnClickListener(null);
        textView.setText(vipAppSlot.getAppLabel());
    }

    /**
     * Keeps only rules with vip_selected set, in their original order. An empty input list gives
     * an empty result.
     */
    private List<Rule> getVipRules(List<Rule> rules) {
        List<Rule> vipRules = new ArrayList<>();
        for (Rule rule : rules) {
            if (rule.vip_selected) {
                vipRules.add(rule);
            }
        }
        return vipRules;
    }


    /**
     * Shows the start/stop button when at least one rule has vip_selected set. INVISIBLE rather
     * than GONE keeps the layout stable when it hides.
     */
    private void setupVipButtonVisibility(Context context) {
        List<Rule> rules = Rule.getRules(false, context, false);
        List<Rule> vipRules = getVipRules(rules);
        if (vipRules.size() > 0) {
            buttonStartStopVip.setVisibility(View.VISIBLE);
        } else {
            buttonStartStopVip.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handles taps only on empty slots, because filled slots replace this listener with a launch
     * listener. Taps are ignored while the fragment is not visible.
     */
    @Override
    public void onClick(View v) {
        if (isVisible()) {
            // Each case posts the slot number with its VipAppSlot default at once, then queues
            // PREPARE_VIP_MODE, so the slot event goes out before any navigation event.
            switch (v.getId()) {
                case R.id.vipButton1:
                    EventBus.getDefault().post(new VipParentFragmentToVipChildFragmentEvent(1, VipAppSlot.$_vip_App1_$));
                    vipParentHandler.queue(PREPARE_VIP_MODE);
                    break;
                case R.id.vipButton2:
                    EventBus.getDefault().post(new VipParentFragmentToVipChildFragmentEvent(2, VipAppSlot.$_vip_App2_$));
                    vipParentHandler.queue(PREPARE_VIP_MODE);
                    break;
                case R.id.vipButton3:
                    EventBus.getDefault().post(new VipParentFragmentToVipChildFragmentEvent(3, VipAppSlot.$_vip_App3_$));
                    vipParentHandler.queue(PREPARE_VIP_MODE);
                    break;
                case R.id.vipButton4:
                    EventBus.getDefault().post(new VipParentFragmentToVipChildFragmentEvent(4, VipAppSlot.$_vip_App4_$));
                    vipParentHandler.queue(PREPARE_VIP_MODE);
                    break;
                case R.id.vipButton5:
                    EventBus.getDefault().post(new VipParentFragmentToVipChildFragmentEvent(5, VipAppSlot.$_vip_App5_$));
                    vipParentHandler.queue(PREPARE_VIP_MODE);
                    break;
                case R.id.vipButton6:
                    EventBus.getDefault().post(new VipParentFragmentToVipChildFragmentEvent(6, VipAppSlot.$_vip_App6_$));
                    vipParentHandler.queue(PREPARE_VIP_MODE);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Binds every widget field and creates the handler. This has to happen before onViewCreated,
     * onResume or any listener calls queue.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vip_parent_fragment_layout, container, false);
        vipButton1 = (view.findViewById(R.id.vipButton1));
        vipButton2 = (view.findViewById(R.id.vipButton2));
        vipButton3 = (view.findViewById(R.id.vipButton3));
        vipButton4 = (view.findViewById(R.id.vipButton4));
        vipButton5 = (view.findViewById(R.id.vipButton5));
        vipButton6 = (view.findViewById(R.id.vipButton6));
        vipDiscard1 = (view.findViewById(R.id.vipDiscard1));
        vipDiscard2 = (view.findViewById(R.id.vipDiscard2));
        vipDiscard3 = (view.findViewById(R.id.vipDiscard3));
        vipDiscard4 = (view.findViewById(R.id.vipDiscard4));
        vipDiscard5 = (view.findViewById(R.id.vipDiscard5));
        vipDiscard6 = (view.findViewById(R.id.vipDiscard6));
        vipText1 = (view.findViewById(R.id.vipText1));
        vipText2 = (view.findViewById(R.id.vipText2));
        vipText3 = (view.findViewById(R.id.vipText3));
        vipText4 = (view.findViewById(R.id.vipText4));
        vipText5 = (view.findViewById(R.id.vipText5));
        vipText6 = (view.findViewById(R.id.vipText6));
        buttonStartStopVip = (view.findViewById(R.id.buttonStartStopVip));
        loadingGifImage = (view.findViewById(R.id.loadingGifImage));
        vipTextDescription = (view.findViewById(R.id.vipTextDescription));

        // A new handler is created each time the view is created, replacing the field. Messages
        // still pending on an older handler act on the current widget fields.
        vipParentHandler = new VipParentHandler(Looper.getMainLooper());

        return view;
    }

    /**
     * Registers the settings-table observer, sets the default slot listeners and queues the first
     * slot draw and button update.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context ctx = requireContext();
        try {
            Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper.getHelper(ctx).getUserGlobalDataSaverSettingsEntityDao();
            PreparedQuery<UserGlobalDataSaverSettingsEntity> preparedQueryForChangeObserver = userGlobalDataSaverSettingsEntityDao.queryBuilder().prepare();
            // Only onChange is overridden; it queues a button-state refresh whenever the DAO
            // reports a change to the settings table.
            changeObserver = new OrmLiteCursorLoader<UserGlobalDataSaverSettingsEntity>(ctx, userGlobalDataSaverSettingsEntityDao, preparedQueryForChangeObserver) {
                @Override
                public void onChange() {
                    vipParentHandler.queue(UPDATE_VIP_START_STOP_BUTTON_STATE);
                }
            };
            // Matched by unregisterObserver in onDestroy. If the DAO lookup throws, no observer is
            // registered and the button updates only on explicit queue calls.
            userGlobalDataSaverSettingsEntityDao.registerObserver(changeObserver);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Every slot starts with the onClick listener; the queued SET_VIP_SLOT_BUTTONS then gives
        // filled slots their launch listener.
        vipButton1.setOnClickListener(this);
        vipButton2.setOnClickListener(this);
        vipButton3.setOnClickListener(this);
        vipButton4.setOnClickListener(this);
        vipButton5.setOnClickListener(this);
        vipButton6.setOnClickListener(this);

        // Makes the loading animation focusable.
        loadingGifImage.setFocusable(true);
        // The slots are drawn before the button state, so the filled-slot count used for the
        // description comes from the same database rows.
        vipParentHandler.queue(SET_VIP_SLOT_BUTTONS);
        vipParentHandler.queue(UPDATE_VIP_START_STOP_BUTTON_STATE);
    }

    /**
     * Re-checks the rules on each resume, since vip_selected may have changed while the screen was
     * hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.vipParentHandler.queue(SETUP_VIP_BUTTON_VISIBILITY);
    }

    /**
     * Listens to the "vip" file only between onStart and onStop; changes made while stopped are
     * picked up by the onResume and onViewCreated refreshes.
     */
    @Override
    public void onStart() {
        super.onStart();
        requireContext().getSharedPreferences("vip", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Paired with the registration in onStart, so no preference callback arrives while the
     * fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        requireContext().getSharedPreferences("vip", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * The key is ignored: any change in the "vip" file, such as a discard removing a package key,
     * triggers a visibility check and a full slot redraw.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        this.vipParentHandler.queue(SETUP_VIP_BUTTON_VISIBILITY);
        this.vipParentHandler.queue(SET_VIP_SLOT_BUTTONS);
    }
}
