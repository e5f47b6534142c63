/*
 * Persistent ORMLite row for the "user_global_whitelist_settings" table that holds one global
 * setting status.
 */
package com.quavitec.privacy.models.datasaver;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;

@DatabaseTable(tableName = "user_global_whitelist_settings")
public class UserGlobalDataSaverSettingsEntity  {

    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField(uniqueCombo = true)
    @Expose
    public UserGlobalWhiteListSettingStatus userGlobalWhiteListSettingStatus;

    public int getId() {
        return id;
    }

    public UserGlobalWhiteListSettingStatus getUserGlobalWhiteListSettingStatus() {
        return userGlobalWhiteListSettingStatus;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus userGlobalWhiteListSettingStatus) {
        this.userGlobalWhiteListSettingStatus = userGlobalWhiteListSettingStatus;
    }
}
