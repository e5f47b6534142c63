/*
 * Persistent ORMLite row for the "user_whitelist_preferences" table that records one rule status
 * for one app package, plus who created and last updated it and when. ORMLite maps the public
 * fields straight to columns, and the getters and setters only read and write those same fields.
 */
package com.quavitec.privacy.models.datasaver;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;

import java.util.Date;

@DatabaseTable(tableName = "user_whitelist_preferences")
public class UserDataSaverPreferencesEntity {

    @DatabaseField(generatedId = true)
    public int id;
    /**
     * Stored as text in the given pattern rather than as a number, so precision stops at whole
     * seconds and the column sorts lexically in time order.
     */
    @DatabaseField(columnName = "created_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    public Date createdDate;
    @DatabaseField(columnName = "created_by")
    public ProfileUser createdBy;
    @DatabaseField(columnName = "updated_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    public Date updatedDate;
    @DatabaseField(columnName = "updated_by")
    public ProfileUser updatedBy;
    /**
     * Forms a unique combination with packageName, so the table holds at most one row per status
     * and package pair; inserting the same pair again fails.
     */
    @DatabaseField(uniqueCombo = true)
    public UserDataSaverRuleStatus userDataSaverRuleStatus;
    @DatabaseField(uniqueCombo = true)
    public String packageName;

    public ProfileUser getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public int getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public ProfileUser getUpdatedBy() {
        return updatedBy;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public UserDataSaverRuleStatus getUserDataSaverRuleStatus() {
        return userDataSaverRuleStatus;
    }

    public void setCreatedBy(ProfileUser createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUpdatedBy(ProfileUser updatedBy) {
        this.updatedBy = updatedBy;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    public void setUserDataSaverRuleStatus(UserDataSaverRuleStatus userDataSaverRuleStatus) {
        this.userDataSaverRuleStatus = userDataSaverRuleStatus;
    }
}
