package com.quavitec.intelligent.privacy.sentinel.abstracts;

import com.quavitec.intelligent.privacy.sentinel.api.responses.InstalledPackagesApiResponse;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.intelligent.privacy.sentinel.models.profile.InstalledPackagesOnTheDevice;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit service of the activation portal. Callers build it on the portal's ".../prod_api/"
 * base URL with the Gson converter and enqueue the calls. The relative paths are not visible in
 * any caller; the query names follow the parameter names that the same portal receives in the
 * activateFreemiumDevice/activate request.
 */
public interface ActivationPortalInterface {

    /**
     * Activation, trial and definition-version attributes of this device for the given product
     * package ("com.quavitec.privacy.redmorph.gcf" or the profile-definition package).
     */
    @GET("trafficControllerAttributes")
    Call<TrafficControllerAttributes> getTrafficControllerAttributeForType(@Query("forPackageName") String forPackageName,
                                                                            @Query("serialNumber") String serialNumber,
                                                                            @Query("appVersionName") String appVersionName,
                                                                            @Query("trackerDefinitionVersion") String trackerDefinitionVersion,
                                                                            @Query("timeZoneId") String timeZoneId);

    /**
     * Reports the packages installed on the device.
     */
    @POST("scannedPackages")
    Call<InstalledPackagesApiResponse> scannedPackages(@Body InstalledPackagesOnTheDevice installedPackagesOnTheDevice);
}
