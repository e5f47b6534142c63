/*
 * WorkManager worker that reads a command label from its input data under "commandKey" and
 * dispatches it. Only bootStrapSuspiciousApps does work: it runs the suspicious-app scan with the
 * application context. Any other recognized command reports success without doing anything.
 */
package com.quavitec.intelligent.privacy.sentinel.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.SentinelWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelBootstrapUtils;

public class SentinelWorker extends Worker {
    public SentinelWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    @NonNull
    public ListenableWorker.Result doWork() {
        Data inputData = this.getInputData();
        String commandLabel = inputData.getString("commandKey");
        Context applicationContext = this.getApplicationContext();
        SentinelWorkerCommand command = SentinelWorkerCommand.findByLabel(commandLabel);
        // A label that findByLabel cannot map returns failure, so WorkManager records the work as
        // failed rather than completed.
        if(command == null) {
            return Result.failure();
        }

        if(command == SentinelWorkerCommand.bootStrapSuspiciousApps) {
            SentinelBootstrapUtils.bootStrapSuspiciousApps(applicationContext);
        }

        return Result.success();
    }
}
