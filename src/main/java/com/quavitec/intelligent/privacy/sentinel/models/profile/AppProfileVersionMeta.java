/*
 * Maps one row of app_profile_version_meta through ORMLite, recording a profile version name with
 * its image source type, overall status and creation and update dates. Accessors pass values
 * straight through to the annotated public fields.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.OverallProfileStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileImageSourceType;

import java.util.Date;

@DatabaseTable(tableName = "app_profile_version_meta")
public class AppProfileVersionMeta {

    @DatabaseField(generatedId = true)
    public int id;
    /**
     * unique makes the version name a key on its own: inserting a second row with the same name
     * fails, so a caller changing an existing version must update that row instead of creating
     * another.
     */
    @DatabaseField(columnName = "profile_version_name", unique = true)
    public String profileVersion;
    /**
     * Both enum columns hold ORMLite's default name-string form, so renaming a constant changes
     * what older rows map to.
     */
    @DatabaseField(columnName = "profile_image_source_type")
    public ProfileImageSourceType profileImageSourceType;
    @DatabaseField(columnName = "overall_profile_status")
    public OverallProfileStatus overallProfileStatus;
    /**
     * Stored as text in this pattern, so values are truncated to whole seconds on a round trip.
     */
    @DatabaseField(columnName = "created_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    public Date createdDate;
    @DatabaseField(columnName = "updated_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    public Date updatedDate;

    public Date getCreatedDate() {
        return createdDate;
    }

    public int getId() {
        return id;
    }

    public OverallProfileStatus getOverallProfileStatus() {
        return overallProfileStatus;
    }

    public ProfileImageSourceType getProfileImageSourceType() {
        return profileImageSourceType;
    }

    public String getProfileVersion() {
        return profileVersion;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOverallProfileStatus(OverallProfileStatus overallProfileStatus) {
        this.overallProfileStatus = overallProfileStatus;
    }

    public void setProfileImageSourceType(ProfileImageSourceType profileImageSourceType) {
        this.profileImageSourceType = profileImageSourceType;
    }

    public void setProfileVersion(String profileVersion) {
        this.profileVersion = profileVersion;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }
}
