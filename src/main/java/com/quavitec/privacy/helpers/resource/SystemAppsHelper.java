package com.quavitec.privacy.helpers.resource;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.enums.appcategory.LastOperationSource;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appcategory.AppByOsCategory;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

/**
 * Helper class for batch processing of System apps and vice versa
 */
public class SystemAppsHelper {


    /**
     * The constant TAG.
     */
    public static final String TAG = "SystemApps.Helper";

    /**
     * Toggle all system apps.
     * <p>
     * Utility function to convert All system Apps into Non-system Apps and vice versa
     *
     * @param context         the context
     * @param markAsNonSystem true to convert Sys to Non-Sys, and false otherwise
     * @param calledFrom      the called from
     */
    public static void toggleAllSystemApps(Context context, boolean markAsNonSystem, String calledFrom) {

        // Despite the name, every row in the OS category table is rewritten, not only the ones now
        // marked as system.
        try {
            Dao<AppByOsCategory, Integer> systemAppsDao = AppProfileDatabaseHelper.getHelper(context).getAppByOsUserCategoryDao();
            List<AppByOsCategory> systemApps = systemAppsDao.queryBuilder().query();
            for (AppByOsCategory systemApp : systemApps) {
                // The same category is applied to every row, so the call is a bulk switch and not
                // a flip of each row's current value.
                systemApp.setAppliedCategory(markAsNonSystem ? AppCategory.Non_System : AppCategory.System);
                // One timestamp per row is taken inside the loop, so rows updated in one call may
                // carry slightly different times.
                systemApp.setUpdatedDate(Calendar.getInstance().getTime());
                systemApp.setUpdatedBy(ProfileUser.System);
                systemApp.setLastModifier(ProfileUser.System);
                if (markAsNonSystem) {
                    systemApp.setLastOperationSource(LastOperationSource.UnMarkAll);
                } else {
                    systemApp.setLastOperationSource(LastOperationSource.MarkAll);
                }
                // Rows are updated one at a time with no transaction; an exception partway leaves
                // earlier rows changed and later ones as they were, and is only logged. The
                // calledFrom argument is not used.
                systemAppsDao.update(systemApp);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }
}
