package com.quavitec.intelligent.privacy.sentinel.engines;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityEvent;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quavitec.intelligent.privacy.sentinel.abstracts.IOverlayNotifyService;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.AppSentrySettings;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for detection engines. It holds the context, the database helper and the callback,
 * and loads settings from shared preferences once, during construction.
 */
public abstract class AbstractDetectionEngine
{

    /**
     * {@link IOverlayNotifyService} interface for callback on overlay detection
     */
    public final IOverlayNotifyService                  notifyService;
    /**
     * Context supplied to the engine
     */
    public final AtomicReference<Context>               mContext           = new AtomicReference<>();
    /**
     * Android database helper for the instance covering all overlay controls
     */
    public final AppSentryDatabaseHelper                mDatabaseHelper;
    /**
     * Log tag of the detection engine
     */
    public final String                                 TAG                = AbstractDetectionEngine.class.getSimpleName();

    /**
     * {@link AppSentrySettings} detection configurations for the respective detection engine
     */
    public AppSentrySettings settings = new AppSentrySettings();

    public Context context;

    /**
     * Constructor for the detection engine
     *
     * @param context         Application context
     * @param databaseHelper  {@link AppSentryDatabaseHelper} database engine instance
     * @param overlayListener {@link IOverlayNotifyService} interface to callback on overlay detected
     */
    public AbstractDetectionEngine(Context context, AppSentryDatabaseHelper databaseHelper, IOverlayNotifyService overlayListener)
    {
        // The context is stored twice, as an atomic reference and as a plain field.
        // refreshSettings reads the plain field, so that field must be set before the
        // refreshSettings call below.
        this.mContext.set(context);
        this.context = context;
        this.mDatabaseHelper = databaseHelper;
        this.notifyService = overlayListener;
        // Runs during construction, before any subclass field is initialised, so refreshSettings
        // must not depend on subclass state.
        refreshSettings();
    }

    /**
     * Queries the SQL database to determine whether the given package
     * is listed as a suspicious app
     *
     * @param pkg given system package
     * @return true if the package is stored as a suspicious app, false otherwise
     */
    public boolean belongsToSuspiciousApps(String pkg)
    {
        // Any SQL failure leaves this false, so a database error reports the package as not
        // suspicious.
        boolean isSuspiciousApps = false;
        try
        {
            final List<?> suspiciousApps = mDatabaseHelper.getSuspiciousAppDao().queryForEq("packageName", pkg);
            // Any row matching the package name counts as suspicious; duplicate rows make no
            // difference.
            isSuspiciousApps = (suspiciousApps.size() != 0);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            String.format("SQL exception: %s", e.getMessage());
        }
        return isSuspiciousApps;
    }

    /**
     * Queries the SQL database to determine whether the given package
     * has an overlay control entry with an allowed outcome
     *
     * @param pkg given system package
     * @return true if the package is trusted, false otherwise
     */
    public boolean belongsToTrustedApps(String pkg)
    {
        // A trusted package needs a row for its package name whose outcome is one of
        // Outcome.allowedOutcomes(); a row with any other outcome does not count.
        boolean isTrusted = false;

        try
        {
            final List<OverlayControlCenter> overlayControlCenters =
                    mDatabaseHelper.getOverlayControlCenterDao().queryBuilder().where().eq("packageName", pkg).and().in("outcome", Outcome.allowedOutcomes()).query();
            // A SQL failure is swallowed below and leaves this false, so the package is treated as
            // untrusted.
            isTrusted = (overlayControlCenters != null) && overlayControlCenters.size() > 0;

        }
        catch (SQLException ignored)
        {
        }
        return isTrusted;
    }

    public abstract void handleEvent(AccessibilityEvent event);

    public abstract void setCurrentForegroundApp(String pkg);

    public abstract void clear();

    public abstract void destroy();

    /**
     * Refresh the settings
     */
    public void refreshSettings()
    {
        // Settings are stored as one JSON string under the key "settings".
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String settingStr = defaultSharedPreferences.getString("settings", "");
        // A missing, empty or whitespace-only value keeps the current settings object, which
        // starts as a default AppSentrySettings.
        if (null != settingStr && settingStr.trim()
                .length() > 0)
        {
            final GsonBuilder builder = new GsonBuilder();
            // Only fields marked with @Expose are read from the JSON; any other field keeps the
            // value the AppSentrySettings constructor gives it.
            builder.excludeFieldsWithoutExposeAnnotation();
            final Gson gson = builder.create();
            settings = (gson.fromJson(settingStr, AppSentrySettings.class));
        }
    }

}
