/*
 * Background job that runs the one-time app profile database initialization. Callers enqueue an
 * Intent carrying a "command" string extra. onHandleWork maps that label to an
 * AppProfileWorkerCommand and calls the profile helper only for initializeAppProfileDatabase; it
 * ignores every other command.
 */
package com.quavitec.intelligent.privacy.sentinel.services;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.MyJobIntentService;

import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.helpers.profile.ProfileHelper;

public class AppProfileInitializeDbJobIntentService extends MyJobIntentService {
    public static final String TAG = "Profile.Db.Init";

    public AppProfileInitializeDbJobIntentService() {
    }

    public static void enqueueWork(Context context, Intent intent) {
        // JobIntentService expects one fixed job id per service class, so every enqueue for this
        // class must use 2320.
        JobIntentService.enqueueWork(context, AppProfileInitializeDbJobIntentService.class, 2320, intent);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        AppProfileWorkerCommand command;
        String commandLabel = intent.getStringExtra("command");
        // An intent without the "command" extra is dropped silently and does no work.
        if(commandLabel == null) {
            return;
        }

        Context applicationContext = this.getApplicationContext();
        command = AppProfileWorkerCommand.findByLabel(commandLabel);
        if(command != null && command == AppProfileWorkerCommand.initializeAppProfileDatabase) {
            ProfileHelper.initializeProfileDatabaseAtAppInstallTime(applicationContext);
        }
    }
}
