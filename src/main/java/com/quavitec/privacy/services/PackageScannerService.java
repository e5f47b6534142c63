/*
 * Takes an inventory of the packages returned by getInstalledPackages and uploads it as JSON
 * through Retrofit with Gson. For each package it records the category, enabled state, version
 * fields and requested permissions, an outcome derived from the permissions, internet access, and
 * how the package was installed. Every record in one scan shares a single random UUID, which is
 * also set on the envelope that carries the device model and OS release. The upload is queued with
 * enqueue, and onHandleIntent returns without waiting for the result. A NameNotFoundException from
 * the per-package lookup ends the whole scan before anything is sent.
 */
package com.quavitec.privacy.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.api.responses.InstalledPackagesApiResponse;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.AppStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.InstalledAppCategory;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.InternetAccess;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.LoadingMechanism;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.SentinelOutcome;
import com.quavitec.intelligent.privacy.sentinel.models.profile.InstalledPackage;
import com.quavitec.intelligent.privacy.sentinel.models.profile.InstalledPackagesOnTheDevice;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PackageScannerService extends IntentService {
    public static final String TAG = "Scan.Packages";
    public PackageScannerService() {
        super("PackageScanner");
    }
    public PackageScannerService(String name) {
        super(name);
    }
    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        Context context = getApplicationContext();
        PackageManager pm = getPackageManager();
        // GET_PERMISSIONS is what fills requestedPermissions; without it that array is null and
        // every package would fall into the SAFE, no-internet branch below.
        List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
        // One UUID per run, shared by every record and by the envelope, so the records of one scan
        // can be grouped together.
        String uuid = UUID.randomUUID().toString();
        try {
            List<InstalledPackage> installedPackageList = new ArrayList<>();
            for(PackageInfo packageInfo : packs) {
                // A NameNotFoundException here, for instance for a package removed while the loop
                // runs, jumps to the outer catch and drops the whole batch, not just this package.
                ApplicationInfo applicationInfo = pm.getApplicationInfo(packageInfo.packageName, 0);
                String applicationName = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
                String packageName = packageInfo.packageName;
                // Stored as text: Arrays.toString gives "null" for a package with no splits and
                // "[a, b]" for two splits.
                String splitName = Arrays.toString(packageInfo.splitNames);
                InstalledAppCategory installedAppCategory = Util.isSystem(packageInfo.packageName, context)?InstalledAppCategory.SYSTEM:InstalledAppCategory.NON_SYSTEM;
                AppStatus appStatus = applicationInfo.enabled ? AppStatus.ENABLED:AppStatus.DISABLED;
                int versionCode = packageInfo.versionCode;
                int baseRevisionCode = packageInfo.baseRevisionCode;
                String versionName = packageInfo.versionName;
                InstalledPackage installedPackage = new InstalledPackage();
                installedPackage.setUuid(uuid);
                installedPackage.setApplicationName(applicationName);
                installedPackage.setPackageName(packageName);
                installedPackage.setSplitNames(splitName);
                installedPackage.setAppCategory(installedAppCategory);
                installedPackage.setStatus(appStatus);
                installedPackage.setVersionCode(versionCode);
                installedPackage.setBaseRevisionCode(baseRevisionCode);
                installedPackage.setVersionName(versionName);
                // Same text form as the split names, but a real null rather than "null" when no
                // permissions are requested.
                installedPackage.setManifestPermissions(packageInfo.requestedPermissions != null ? Arrays.toString(packageInfo.requestedPermissions) : null);
                if(packageInfo.requestedPermissions != null) {
                    List<String> requestedPermissions = Arrays.asList(packageInfo.requestedPermissions);
                    // Both tests need SYSTEM_ALERT_WINDOW. A package that requests it together
                    // with GET_TASKS and PACKAGE_USAGE_STATS passes both, and the packageUsage
                    // branch is checked first, so it gets DOT_WITH_PACKAGE_USAGE_STATS.
                    boolean gettingTasksAndDrawingOntop = requestedPermissions.contains("android.permission.SYSTEM_ALERT_WINDOW") && requestedPermissions.contains("android.permission.GET_TASKS");
                    boolean packageUsage = requestedPermissions.contains("android.permission.SYSTEM_ALERT_WINDOW") && requestedPermissions.contains("android.permission.PACKAGE_USAGE_STATS");
                    if(packageUsage) {
                        installedPackage.setSentinelOutcome(SentinelOutcome.DOT_WITH_PACKAGE_USAGE_STATS);
                    } else if (gettingTasksAndDrawingOntop) {
                        installedPackage.setSentinelOutcome(SentinelOutcome.DOT_WITH_GET_TASKS);
                    } else {
                        //neither permission combination is requested
                        installedPackage.setSentinelOutcome(SentinelOutcome.SAFE);
                    }
                    // Internet access depends only on whether INTERNET is requested; a package
                    // with no permission array at all is set to No in the else branch.
                    installedPackage.setInternetAccess(requestedPermissions.contains("android.permission.INTERNET") ? InternetAccess.Yes : InternetAccess.No);
                } else {
                    installedPackage.setSentinelOutcome(SentinelOutcome.SAFE);
                    installedPackage.setInternetAccess(InternetAccess.No);
                }
                String installerPackageName = getApplicationContext().getPackageManager().getInstallerPackageName(packageInfo.packageName);
                // getInstallerPackageName gives null when no installer is recorded, and that case
                // and an empty name both count as sideloaded, with both names set to "Unknown".
                if(!TextUtils.isEmpty(installerPackageName)) {
                    installedPackage.setInstallerPackageName(installerPackageName);
                    // Throws NameNotFoundException if the installer has been uninstalled; the
                    // installer app name is then left unset and the scan goes on.
                    PackageInfo installerInfo = null;
                    try {
                        installerInfo = pm.getPackageInfo(installerPackageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    if(installerInfo != null) {
                        installedPackage.setInstallerAppName(pm.getApplicationLabel(installerInfo.applicationInfo).toString());
                    }
                    // Any non-empty installer counts as MARKET_INSTALLED, whichever app it is,
                    // even when its label could not be resolved above.
                    installedPackage.setLoadingMechanism(LoadingMechanism.MARKET_INSTALLED);
                } else {
                    installedPackage.setInstallerPackageName("Unknown");
                    installedPackage.setInstallerAppName("Unknown");
                    installedPackage.setLoadingMechanism(LoadingMechanism.SIDELOADED);
                }
                installedPackageList.add(installedPackage);
            }
            InstalledPackagesOnTheDevice installedPackagesOnTheDevice = new InstalledPackagesOnTheDevice();
            installedPackagesOnTheDevice.setUuid(uuid);
            installedPackagesOnTheDevice.setDeviceModel(Build.MODEL);
            installedPackagesOnTheDevice.setOsVersion(Build.VERSION.RELEASE);
            installedPackagesOnTheDevice.setInstalledPackages(installedPackageList);
            // A new Retrofit client is built for each scan; Gson converts the envelope into the
            // request body of scannedPackages.
            ActivationPortalInterface activationPortalInterface = new Retrofit.Builder()
                    .baseUrl("https://accounts.portal.example/prod_api/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(ActivationPortalInterface.class);
            // The callbacks arrive after onHandleIntent has already returned. A failed upload ends
            // in the empty onFailure and is not retried. RMHouseHoldingService sets its
            // "appScanningCompleted" flag as soon as it starts this service, so it does not start
            // the scan again.
            activationPortalInterface.scannedPackages(installedPackagesOnTheDevice).enqueue(new Callback<InstalledPackagesApiResponse>() {
                @Override
                public void onResponse(@NonNull Call<InstalledPackagesApiResponse> call, @NonNull Response<InstalledPackagesApiResponse> response) {
                    if(response.isSuccessful()) {
                        InstalledPackagesApiResponse packagesApiResponse = response.body();
                        String respStr = "success " + packagesApiResponse;
                    }
                }
                @Override
                public void onFailure(@NonNull Call<InstalledPackagesApiResponse> call, @NonNull Throwable t) {

                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only from getApplicationInfo in the loop; the installer lookup has its own
            // catch and does not end the scan.
            e.printStackTrace();
        }
    }
}
