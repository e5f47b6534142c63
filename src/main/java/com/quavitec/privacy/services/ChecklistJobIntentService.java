/*
 * Refreshes the stored checklist from the bundled JSON resource when an intent's "command" extra
 * names the version check. It reads the single stored version row, parses the resource into items
 * plus a version, and compares the two versions. Only when the bundled version is newer does it
 * empty the item table, save the new version and insert the parsed items, with the "Enable Data
 * Saver" entries filtered by device API level. Database errors are printed and swallowed, so the
 * work always ends normally.
 */
package com.quavitec.privacy.services;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.MyJobIntentService;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.ChecklistWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.JSONResourceReader;
import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.database.ChecklistDatabaseHelper;
import com.quavitec.privacy.models.checklist.ChecklistItem;
import com.quavitec.privacy.models.checklist.ChecklistVersion;
import com.quavitec.privacy.models.containers.ChecklistItems;
import com.quavitec.privacy.utils.blanket.StringUtils;

/**
 * Refreshes the stored checklist items when the bundled checklist resource has a newer version.
 */
public class ChecklistJobIntentService extends MyJobIntentService {

    public static final String TAG = "Checklist.Worker";

    public static void enqueueWork(Context context, Intent work) {
        // Every call through this helper enqueues under the same fixed job id 4378 for this
        // service class.
        enqueueWork(context, ChecklistJobIntentService.class, 4378, work);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        String actionPerformed = intent.getStringExtra("command");
        // A missing command, or one that findByLabel cannot match, ends the work without doing
        // anything.
        if(actionPerformed == null) return;
        Context context = getApplicationContext();
        ChecklistWorkerCommand command = ChecklistWorkerCommand.findByLabel(actionPerformed);
        if (command == null) return;
        switch (command) {
            case checkNewVersion:
               try {
                   Dao<ChecklistVersion, Integer> dao = ChecklistDatabaseHelper.getHelper
                           (getApplicationContext()).getChecklistVersionDao();
                   // The version table is expected to already hold a row, because its version is
                   // read straight away without a null check.
                   ChecklistVersion checklistVersion = dao.queryBuilder().queryForFirst();
                   String oldVersion = checklistVersion.getVersion();
                   Resources resources = context.getResources();
                   JSONResourceReader reader = new JSONResourceReader(resources, R.raw.checklist_items);
                   String json = reader.getJson();
                   Gson gson = new Gson();
                   ChecklistItems myWrapper = gson.fromJson(json, ChecklistItems.class);
                   String newVersion = myWrapper.getVersion();
                   // Versions compare part by part, numerically, so "1.10" sorts after "1.9";
                   // only a strictly greater bundled version triggers the refresh.
                   if(StringUtils.compareVersions(oldVersion, newVersion) < 0) {
                       //clear the whole table
                       Dao<ChecklistItem, Integer> checklistItemDao = ChecklistDatabaseHelper.getHelper(context).getChecklistItemDao();
                       DeleteBuilder<ChecklistItem, Integer> deleteBuilder = checklistItemDao.deleteBuilder();
                       // Deletes the rows whose id is above 0, which clears the table when ids are
                       // generated from 1 upward.
                       deleteBuilder.where().gt("id", 0);
                       deleteBuilder.delete();
                       // The stored row is updated in place, so the next run compares against the
                       // new version and will not refresh again.
                       checklistVersion.setVersion(newVersion);
                       dao.update(checklistVersion);
                       //add the new values from json resource file to database
                       for(ChecklistItem checklistItem : myWrapper.getChecklistItems()) {
                           // Only this title is filtered, so at most one of its two variants is
                           // stored: on API 26 the minSdk 24 entry is kept and the 28 entry is
                           // dropped, while on API 30 the reverse holds. An entry with any other
                           // minSdk value is skipped everywhere.
                           if ("Enable Data Saver".equals(checklistItem.getTitle())) {
                               if(checklistItem.getMinSdkVersion() == 28) {
                                   if(Build.VERSION.SDK_INT >= 28) // only if current device android version is >= 28
                                       checklistItemDao.create(checklistItem);
                               } else if(checklistItem.getMinSdkVersion() == 24) {
                                   if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT < 28) { // only if current device android version is >= 24 && < 28
                                       checklistItemDao.create(checklistItem);
                                   }
                               }
                           } else {
                               checklistItemDao.create(checklistItem);
                           }
                       }
                   }
               } catch (java.sql.SQLException e) {
                   // The exception is only logged, so a failure part-way through the refresh stops
                   // the remaining steps.
                   e.printStackTrace();
               }
               break;
        }
    }
}
