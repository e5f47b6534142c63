/*
 * Loads an encrypted app profile definition and stores its rules in the profile database. The
 * JSON's "data" field is Base64-decoded and AES/CBC-decrypted. The text before the first colon is
 * then replaced with a JSON key, and Gson parses the result into a DecryptedProfileDefinition.
 * Install-time setup inserts a version meta row, one rule per deduplicated application and a
 * zeroed apply-results row. Re-initialization updates the existing meta row and replaces every
 * rule, preferring a downloaded file over the bundled resource. Errors are logged, not thrown, so
 * rows written before a failure remain.
 */
package com.quavitec.intelligent.privacy.sentinel.helpers.profile;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.OverallProfileStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileImageSourceType;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.JSONResourceReader;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileApplyResults;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileVersionMeta;
import com.quavitec.intelligent.privacy.sentinel.models.profile.DecryptedProfileDefinition;
import com.quavitec.intelligent.privacy.sentinel.models.profile.IndividualAppProfileDefinition;
import com.quavitec.intelligent.privacy.sentinel.serializers.DecryptedProfileDefinitionSerializer;
import com.quavitec.intelligent.privacy.sentinel.serializers.IndividualAppProfileDefinitionSerializer;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.RedMorphBase64;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileHelper {

    /**
     * With no padding, the ciphertext must be a whole number of 16-byte blocks, and the decrypted
     * bytes are returned without any padding being stripped.
     */
    public static final String AES_CBC_NO_PADDING = "AES/CBC/NoPadding";
    public static final String ALGORITHM = "AES";
    public static final byte[] keyValue = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    public static final byte[] ivValue = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * The IV and key specs are built once when the class loads and reused by every decrypt call.
     */
    public static final IvParameterSpec ivspec = new IvParameterSpec(ivValue);
    public static final SecretKeySpec keyspec = new SecretKeySpec(keyValue, ALGORITHM);

    /**
     * Example: decrypted text "abc:[...]}" becomes "{\"resolvedDomains\":[...]}" and is then
     * re-serialized by JSONObject. If "data" is missing, null is returned. If parsing fails after
     * the rewrite, the rewritten but unparsed text is returned.
     */
    public static String convertDnsJsonToString(JSONObject dnsFile) {
        String dnsJson = null;
        try {
            dnsJson = dnsFile.getString("data");
            dnsJson = decrypt(dnsJson);
            String header = dnsJson.split(":")[0];
            // String.replace rewrites every occurrence of the "header:" text, not only the leading
            // one.
            dnsJson = dnsJson.replace(header + ":", "{\"resolvedDomains\":");
            JSONObject resolvedDomainsJson = new JSONObject(dnsJson);
            dnsJson = resolvedDomainsJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dnsJson;
    }

    /**
     * Works like convertDnsJsonToString but wraps the payload under "applications", the list Gson
     * later maps to getApplications. It returns null when "data" is absent.
     */
    public static String convertProfileJsonToString(JSONObject profileFile) {
        String profileJson = null;
        try {
            profileJson = profileFile.getString("data");
            profileJson = decrypt(profileJson);
            String header = profileJson.split(":")[0];
            profileJson = profileJson.replace(header + ":", "{\"applications\":");
            JSONObject profileDefinitionJonesObject = new JSONObject(profileJson);
            profileJson = profileDefinitionJonesObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return profileJson;
    }

    /**
     * On any crypto or encoding failure, the error is logged and an empty string is returned
     * instead of throwing.
     */
    public static String decrypt(String cipherText) {
        String decrypted = "";
        try {
            Cipher cipher = Cipher.getInstance(AES_CBC_NO_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            //decrypt the list of chars into a byte array
            byte[] original = cipher.doFinal(RedMorphBase64.decode(cipherText));
            //translate the byte array into a string and return this
            decrypted = new String(original, "UTF-8");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | UnsupportedEncodingException | BadPaddingException e) {
            e.printStackTrace();
        }
        // Collapses every whitespace run, including newlines, to one space, so "a\n  b" becomes "a
        // b".
        decrypted = decrypted.replaceAll("\\s+", " ");
        return decrypted;
    }

    /**
     * Builds Gson with the custom serializers for both profile types so the decrypted JSON maps
     * onto the model classes.
     */
    public static void initializeProfileDatabaseAtAppInstallTime(Context context) {
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setPrettyPrinting();
            gsonBuilder.serializeNulls();
            gsonBuilder.registerTypeAdapter(DecryptedProfileDefinition.class, new DecryptedProfileDefinitionSerializer());
            gsonBuilder.registerTypeAdapter(IndividualAppProfileDefinition.class, new IndividualAppProfileDefinitionSerializer());
            Gson gson = gsonBuilder.create();
            JSONResourceReader jsonResourceReader = new JSONResourceReader(context.getResources(), R.raw.app_profile_definition);
            String jsonString = jsonResourceReader.getJson();
            JSONObject jsonObject = new JSONObject(jsonString);
            String profileJson = convertProfileJsonToString(jsonObject);
            DecryptedProfileDefinition decryptedProfileDefinition = gson.fromJson(profileJson, DecryptedProfileDefinition.class);
            // When the decrypted text is null or empty, Gson yields null and nothing is written to
            // the database.
            if (decryptedProfileDefinition == null) {
                return;
            }
            // Duplicates are removed before insertion so each equal definition becomes only one
            // rule row.
            removeDuplicateProfiles(decryptedProfileDefinition.getApplications());

            AppProfileVersionMeta appProfileVersionMeta = new AppProfileVersionMeta();
            // One timestamp is shared by the meta row and every rule; the apply-results row takes
            // its own, later time.
            Date createdDate = Calendar.getInstance().getTime();
            appProfileVersionMeta.setCreatedDate(createdDate);
            appProfileVersionMeta.setOverallProfileStatus(OverallProfileStatus.New);
            appProfileVersionMeta.setProfileImageSourceType(ProfileImageSourceType.Local);
            appProfileVersionMeta.setProfileVersion(decryptedProfileDefinition.getProfileVersion());

            Dao<AppProfileVersionMeta, Integer> appProfileVersionMetaDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileVersionMetaDao();
            // The meta row is inserted before the rules, so a failed rule insert leaves the meta
            // row and any earlier rules in place.
            appProfileVersionMetaDao.create(appProfileVersionMeta);

            Dao<AppProfileRule, Integer> appProfileRuleDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
            for (IndividualAppProfileDefinition individualAppProfileDefinition : decryptedProfileDefinition.getApplications()) {
                AppProfileRule appProfileRule = new AppProfileRule();
                appProfileRule.setPackageName(individualAppProfileDefinition.getPackageName());
                appProfileRule.setVersionName(individualAppProfileDefinition.getVersionName());
                appProfileRule.setMonitorSystemApp(individualAppProfileDefinition.getMonitorSystemApp());
                appProfileRule.setSentinelBlacklist(individualAppProfileDefinition.getSentinelBlacklist());
                appProfileRule.setBlockInternet(individualAppProfileDefinition.getBlockInternet());
                appProfileRule.setBackgroundDataAllow(individualAppProfileDefinition.getBackgroundDataAllow());
                appProfileRule.setProtectionLevel(individualAppProfileDefinition.getProtectionLevel());
                appProfileRule.setProfileRuleStatus(ProfileRuleStatus.New);
                appProfileRule.setCreatedDate(createdDate);
                appProfileRule.setCreatedBy(ProfileUser.System);

                appProfileRuleDao.create(appProfileRule);
            }

            Dao<AppProfileApplyResults, Integer> appProfileApplyResultsDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileApplyResultsDao();
            AppProfileApplyResults appProfileApplyResults = new AppProfileApplyResults();
            // All apply counters start at zero until a profile is actually applied.
            appProfileApplyResults.setBlockedInternetAppsCount(0);
            appProfileApplyResults.setBackgroundInternetAllowedAppsCount(0);
            appProfileApplyResults.setForegroundInternetAllowedAppsCount(0);
            appProfileApplyResults.setOverlaysBlockedAppsCount(0);
            appProfileApplyResults.setCreatedBy(ProfileUser.System);
            appProfileApplyResults.setCreatedDate(Calendar.getInstance().getTime());

            appProfileApplyResultsDao.create(appProfileApplyResults);
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reInitializeProfileDatabaseWithNewProfile(Context context) {
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setPrettyPrinting();
            gsonBuilder.serializeNulls();
            gsonBuilder.registerTypeAdapter(DecryptedProfileDefinition.class, new DecryptedProfileDefinitionSerializer());
            gsonBuilder.registerTypeAdapter(IndividualAppProfileDefinition.class, new IndividualAppProfileDefinitionSerializer());
            Gson gson = gsonBuilder.create();


            JSONResourceReader jsonResourceReader;
            String jsonString = "";
            // If the downloaded file exists in the app's files directory it takes precedence;
            // otherwise the bundled raw resource is used, as at install.
            File newProfileFile = new File(context.getFilesDir(), "downloaded_profile_definition.json");
            if (newProfileFile.exists()) {
                jsonResourceReader = new JSONResourceReader(newProfileFile);
                jsonString = jsonResourceReader.getJson();
            } else {
                jsonResourceReader = new JSONResourceReader(context.getResources(), R.raw.app_profile_definition);
                jsonString = jsonResourceReader.getJson();
            }

            JSONObject jsonObject = new JSONObject(jsonString);
            String profileJson = convertProfileJsonToString(jsonObject);
            DecryptedProfileDefinition decryptedProfileDefinition = gson.fromJson(profileJson, DecryptedProfileDefinition.class);
            if (decryptedProfileDefinition == null) {
                return;
            }
            removeDuplicateProfiles(decryptedProfileDefinition.getApplications());

            Date createdDate = Calendar.getInstance().getTime();

            Dao<AppProfileVersionMeta, Integer> appProfileVersionMetaDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileVersionMetaDao();
            // Updates the first meta row, expected to exist from install time, instead of adding a
            // new one, so a single version record is carried across re-initializations.
            AppProfileVersionMeta appProfileVersionMeta = appProfileVersionMetaDao.queryBuilder().queryForFirst();
            appProfileVersionMeta.setProfileVersion(decryptedProfileDefinition.getProfileVersion());
            appProfileVersionMeta.setUpdatedDate(Calendar.getInstance().getTime());
            appProfileVersionMeta.setOverallProfileStatus(OverallProfileStatus.New);

            // The same file-existence test records the source as Remote or Local, matching the
            // file that was actually read.
            if (newProfileFile.exists()) {
                appProfileVersionMeta.setProfileImageSourceType(ProfileImageSourceType.Remote);
            } else {
                appProfileVersionMeta.setProfileImageSourceType(ProfileImageSourceType.Local);
            }
            appProfileVersionMetaDao.update(appProfileVersionMeta);


            Dao<AppProfileRule, Integer> appProfileRuleDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();

            // Every existing rule is deleted, since generated ids are positive. Earlier rule
            // statuses are discarded, and all new rules start as New.
            DeleteBuilder<AppProfileRule, Integer> deleteBuilder = appProfileRuleDao.deleteBuilder();
            deleteBuilder.where().gt("id", 0);
            deleteBuilder.delete();

            for (IndividualAppProfileDefinition individualAppProfileDefinition : decryptedProfileDefinition.getApplications()) {
                AppProfileRule appProfileRule = new AppProfileRule();
                appProfileRule.setPackageName(individualAppProfileDefinition.getPackageName());
                appProfileRule.setVersionName(individualAppProfileDefinition.getVersionName());
                appProfileRule.setMonitorSystemApp(individualAppProfileDefinition.getMonitorSystemApp());
                appProfileRule.setSentinelBlacklist(individualAppProfileDefinition.getSentinelBlacklist());
                appProfileRule.setBlockInternet(individualAppProfileDefinition.getBlockInternet());
                appProfileRule.setBackgroundDataAllow(individualAppProfileDefinition.getBackgroundDataAllow());
                appProfileRule.setProtectionLevel(individualAppProfileDefinition.getProtectionLevel());
                appProfileRule.setProfileRuleStatus(ProfileRuleStatus.New);
                appProfileRule.setCreatedDate(createdDate);
                appProfileRule.setCreatedBy(ProfileUser.System);

                appProfileRuleDao.create(appProfileRule);
            }
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mutates the given list in place, so it must be modifiable. LinkedHashSet keeps the first
     * occurrence in its original order, using the type's equals and hashCode: [A, B, A] becomes
     * [A, B].
     */
    public static void removeDuplicateProfiles(List<IndividualAppProfileDefinition> individualAppProfileDefinitions) {
        Set<IndividualAppProfileDefinition> profileDefinitions = new LinkedHashSet<>(individualAppProfileDefinitions);
        individualAppProfileDefinitions.clear();
        individualAppProfileDefinitions.addAll(profileDefinitions);
    }

}
