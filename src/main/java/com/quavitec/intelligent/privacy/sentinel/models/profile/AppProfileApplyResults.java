/*
 * Maps one row of the app_profile_apply_results table through ORMLite annotations, storing four
 * app counts together with creation and update timestamps and the profile user behind each.
 * ORMLite reads and writes the annotated public fields by column name, while the getters and
 * setters just pass values through.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;

import java.util.Date;

@DatabaseTable(tableName = "app_profile_apply_results")
public class AppProfileApplyResults {

    /**
     * generatedId lets the database assign the id on insert, so a new object keeps 0 until ORMLite
     * creates the row and writes the key back.
     */
    @DatabaseField(generatedId = true)
    public int id;
    /**
     * Int counts default to 0, so a row saved without setting them records zero apps rather than
     * an unknown value.
     */
    @DatabaseField(columnName = "count_of_allowed_background_internet")
    public int backgroundInternetAllowedAppsCount;
    @DatabaseField(columnName = "count_of_allowed_foreground_internet")
    public int foregroundInternetAllowedAppsCount;
    @DatabaseField(columnName = "count_of_blocked_internet")
    public int blockedInternetAppsCount;
    @DatabaseField(columnName = "count_of_blocked_overlays")
    public int overlaysBlockedAppsCount;
    /**
     * DATE_STRING stores the date as text in this pattern, which has no milliseconds or zone;
     * 10:15:30.250 is read back as 10:15:30 in the default time zone.
     */
    @DatabaseField(columnName = "created_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    public Date createdDate;
    @DatabaseField(columnName = "updated_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    public Date updatedDate;
    /**
     * ORMLite stores enum columns as the constant's name by default, so renaming a ProfileUser
     * constant leaves older rows holding a name that no longer matches any constant.
     */
    @DatabaseField(columnName = "created_by")
    public ProfileUser createdBy;
    @DatabaseField(columnName = "updated_by")
    public ProfileUser updatedBy;

    public int getBackgroundInternetAllowedAppsCount() {
        return backgroundInternetAllowedAppsCount;
    }

    public int getBlockedInternetAppsCount() {
        return blockedInternetAppsCount;
    }

    public ProfileUser getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public int getForegroundInternetAllowedAppsCount() {
        return foregroundInternetAllowedAppsCount;
    }

    public int getId() {
        return id;
    }

    public int getOverlaysBlockedAppsCount() {
        return overlaysBlockedAppsCount;
    }

    public ProfileUser getUpdatedBy() {
        return updatedBy;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setBackgroundInternetAllowedAppsCount(int backgroundInternetAllowedAppsCount) {
        this.backgroundInternetAllowedAppsCount = backgroundInternetAllowedAppsCount;
    }

    public void setBlockedInternetAppsCount(int blockedInternetAppsCount) {
        this.blockedInternetAppsCount = blockedInternetAppsCount;
    }

    public void setCreatedBy(ProfileUser createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setForegroundInternetAllowedAppsCount(int foregroundInternetAllowedAppsCount) {
        this.foregroundInternetAllowedAppsCount = foregroundInternetAllowedAppsCount;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOverlaysBlockedAppsCount(int overlaysBlockedAppsCount) {
        this.overlaysBlockedAppsCount = overlaysBlockedAppsCount;
    }

    public void setUpdatedBy(ProfileUser updatedBy) {
        this.updatedBy = updatedBy;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }
}
