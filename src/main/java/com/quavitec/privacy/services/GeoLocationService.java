/*
 * Fills in the country of domains listed in a DatabaseHelper table by looking them up in the
 * GeoLite2-Country database bundled in the app's assets. onHandleIntent picks the table from the
 * "table" extra, then one of two paths by API level. Android N and later resolve each domain name
 * and query the GeoIP2 DatabaseReader; earlier releases use stored IP addresses with the
 * lower-level MaxMind Reader. Both paths end the same way, even when the lookup failed: they save
 * the update time, post a SUCCESS event, clear isServiceRunning and stop the service.
 */
package com.quavitec.privacy.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.maxmind.db.NoCache;
import com.maxmind.db.Reader;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.AddressNotFoundException;
import com.maxmind.geoip2.record.AbstractNamedRecord;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class GeoLocationService extends IntentService {

    /**
     * Table whose rows are read and updated. An intent without a "table" extra keeps the value
     * left by an earlier intent on the same service instance, or "access" at first.
     */
    public String tableName = "access";

    /**
     * Static so other components can see whether a lookup is in progress; set for each non-null
     * intent and cleared in the finally block of both paths.
     */
    public static boolean isServiceRunning = false;

    public GeoLocationService() {
        super("Geo Location Service");
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        isServiceRunning = true;
        final Context mContext = getApplicationContext();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Object o = extras.get("table");
            if (o != null) {
                tableName = o.toString();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fetchDomainCountryDetails(mContext);
        } else {
            fetchDomainCountryDetailsM(mContext);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void fetchDomainCountryDetails(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Set<String> dns = DatabaseHelper.getInstance(context).getAccessByBlockFlagAndEmptyCountry(tableName,true,1);


        InputStream dbAsStream = null;
        try {
            dbAsStream = getAssets().open("GeoLite2-Country.mmdb");
            DatabaseReader.Builder builder = new DatabaseReader.Builder(dbAsStream);
            DatabaseReader maxMindDbReader = builder.build();
            for (String dn : dns) {
                try {
                    // InetAddress.getByName resolves each domain name through DNS, so this loop
                    // makes network lookups. A name that cannot be resolved, or an address missing
                    // from the database, is skipped silently and its row is left unchanged.
                    AbstractNamedRecord country = maxMindDbReader.country(InetAddress.getByName(dn)).getCountry();
                    String countryName = country.getName();
                    // Only a non-empty country name is written to the row.
                    if (!TextUtils.isEmpty(countryName)) {
                        DatabaseHelper.getInstance(context).updateDomainCountryInAccess(tableName, dn, countryName);
                     }
                } catch (AddressNotFoundException | UnknownHostException e)
                {
                }
            }

            maxMindDbReader.close();
        } catch (IOException | com.maxmind.geoip2.exception.GeoIp2Exception e) {

            e.printStackTrace();
        } finally {
            // The stored time is a 12-hour clock in the default locale with no date, e.g. "03:45
            // PM". It is written and SUCCESS posted whether or not the lookup succeeded.
            String time = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date());
            prefs.edit().putString("geolocation_last_updated_time", time).apply();

            EventBus.getDefault().post(new ServiceToFragmentEvent("SUCCESS"));
            isServiceRunning = false;
            stopSelf();
        }
    }

    /**
     * Groups domains by the IP address stored for each name, so domains without a stored IP are
     * skipped and no name resolution is needed. An IP shared by several domains is listed once per
     * domain in ips. For example, two domains at one IP X give ips [X, X] and map {X: [both
     * domains]}, so both rows are updated on each of the two passes.
     */
    private void fetchDomainCountryDetailsM(Context context) {
        Set<String> dns = DatabaseHelper.getInstance(context).getAccessByBlockFlagAndEmptyCountry(tableName,true,1);
        ArrayList<String> ips = new ArrayList<>();
        Map<String, List<String>> map = new HashMap<>();
        for (String dn : dns) {
            String ip = DatabaseHelper.getInstance(context).getIPAddressFromQName(dn);
            if (ip != null) {
                ips.add(ip);

                if (map.get(ip) == null) {
                    List<String> list = new ArrayList<>();
                    list.add(dn);
                    map.put(ip, list);
                } else {
                    List<String> dnList = map.get(ip);
                    if (dnList != null) {
                        dnList.add(dn);
                        map.put(ip, dnList);
                    }
                }
            }

        }
        final AssetManager assetManager = getAssets();



        InputStream dbAsStream;
        try {
            dbAsStream = assetManager.open("GeoLite2-Country.mmdb");
            // NoCache decodes each record afresh. The record is read as a Map and turned into a
            // Jackson tree, so the English name can be taken from country.names.en.
            Reader maxMindDbReader = new Reader(dbAsStream, NoCache.getInstance());
            for (String ip : ips) {
                // Errors reading one IP's record are caught per IP, so the loop carries on with
                // the next address and the affected rows keep their values.
                try {
                    JsonNode jsonNode = new com.fasterxml.jackson.databind.ObjectMapper().valueToTree(maxMindDbReader.get(InetAddress.getByName(ip), java.util.Map.class));
                    // Records without a country or without country names are skipped, and only the
                    // English name is written.
                    if (!(jsonNode == null || jsonNode.get("country") == null)) {
                        if (jsonNode.get("country").get("names") == null) {
                            continue;
                        }
                        JsonNode countryName = jsonNode.get("country").get("names").get("en");
                        if (countryName != null) {
                            String cn = countryName.textValue();
                             List<String> dnS = map.get(ip);
                            if (dnS != null) {
                                for (String dnDomainName : dnS) {
                                     DatabaseHelper.getInstance(context).updateDomainCountryInAccess(tableName, dnDomainName, cn);

                                    String immId = "fetchDomainCountryDetails" + cn;
                                     }
                            }
                        }
                    }
                } catch (IOException | SecurityException exception) {

                }
            }

            maxMindDbReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Same finishing steps as the N path, run even when opening the asset failed.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String time = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date());
            prefs.edit().putString("geolocation_last_updated_time", time).apply();

            EventBus.getDefault().post(new ServiceToFragmentEvent("SUCCESS"));
            isServiceRunning = false;
            stopSelf();
        }
    }
}
