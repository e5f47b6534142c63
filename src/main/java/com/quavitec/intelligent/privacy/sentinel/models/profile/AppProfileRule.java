/*
 * Maps one row of app_profile_rules through ORMLite: each row binds a package name and version
 * name to a set of enum-valued settings, such as internet blocking, background data, blacklist,
 * rule status and protection level, plus audit dates and the profile user who created or last
 * updated it. The package and version columns form a unique combination, so the table holds at
 * most one rule per package and version pair. Accessors only read or write fields; ORMLite itself
 * works on the annotated public fields.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.BackgroundDataAllow;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.BlockInternet;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.MonitorSystemApp;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleAppliedUnder;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProtectionLevel;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.SentinelBlacklist;

import java.util.Date;

@DatabaseTable(tableName = "app_profile_rules")
public class AppProfileRule {

    /**
     * Assigned by the database on insert; leave it at 0 for new rules and let ORMLite write back
     * the generated key.
     */
    @DatabaseField(generatedId = true)
    public int id;
    /**
     * uniqueCombo here and on versionName makes the pair unique, not each column: package p at
     * version 1.0 and at 2.0 can coexist, but a second row for p at 1.0 fails the constraint on
     * insert.
     */
    @DatabaseField(columnName = "package_name", uniqueCombo = true)
    public String packageName;
    @DatabaseField(columnName = "monitor_system_app")
    public MonitorSystemApp monitorSystemApp;
    /**
     * Because it is part of the unique pair, changing the version of a stored rule through an
     * update can collide with an existing row for the same package and the new version.
     */
    @DatabaseField(columnName = "version_name", uniqueCombo = true)
    public String versionName;
    /**
     * Each enum column is stored by ORMLite as the constant's name by default, so renaming a
     * constant in any of these enums stops older rows from matching it on read.
     */
    @DatabaseField(columnName = "block_internet")
    public BlockInternet blockInternet;
    @DatabaseField(columnName = "background_data_allow")
    public BackgroundDataAllow backgroundDataAllow;
    @DatabaseField(columnName = "profile_rule_applied_under")
    public ProfileRuleAppliedUnder profileRuleAppliedUnder;
    @DatabaseField(columnName = "sentinel_blacklist")
    public SentinelBlacklist sentinelBlacklist;
    @DatabaseField(columnName = "profile_rule_status")
    public ProfileRuleStatus profileRuleStatus;
    /**
     * DATE_STRING keeps the date as text in this pattern, dropping milliseconds and zone:
     * 08:00:00.999 reads back as 08:00:00 in the default time zone.
     */
    @DatabaseField(columnName = "created_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    public Date createdDate;
    @DatabaseField(columnName = "updated_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    public Date updatedDate;
    @DatabaseField(columnName = "created_by")
    public ProfileUser createdBy;
    @DatabaseField(columnName = "updated_by")
    public ProfileUser updatedBy;
    /**
     * Declared after the audit fields, but ORMLite maps by column name, so field order does not
     * decide which column a value lands in.
     */
    @DatabaseField(columnName = "protection_level")
    public ProtectionLevel protectionLevel;

    public BackgroundDataAllow getBackgroundDataAllow() {
        return backgroundDataAllow;
    }

    public BlockInternet getBlockInternet() {
        return blockInternet;
    }

    public ProfileUser getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public int getId() {
        return id;
    }

    public MonitorSystemApp getMonitorSystemApp() {
        return monitorSystemApp;
    }

    public String getPackageName() {
        return packageName;
    }

    public ProfileRuleAppliedUnder getProfileRuleAppliedUnder() {
        return profileRuleAppliedUnder;
    }

    public ProfileRuleStatus getProfileRuleStatus() {
        return profileRuleStatus;
    }

    public ProtectionLevel getProtectionLevel() {
        return protectionLevel;
    }

    public SentinelBlacklist getSentinelBlacklist() {
        return sentinelBlacklist;
    }

    public ProfileUser getUpdatedBy() {
        return updatedBy;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setBackgroundDataAllow(BackgroundDataAllow backgroundDataAllow) {
        this.backgroundDataAllow = backgroundDataAllow;
    }

    public void setBlockInternet(BlockInternet blockInternet) {
        this.blockInternet = blockInternet;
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

    public void setMonitorSystemApp(MonitorSystemApp monitorSystemApp) {
        this.monitorSystemApp = monitorSystemApp;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setProfileRuleAppliedUnder(ProfileRuleAppliedUnder profileRuleAppliedUnder) {
        this.profileRuleAppliedUnder = profileRuleAppliedUnder;
    }

    public void setProfileRuleStatus(ProfileRuleStatus profileRuleStatus) {
        this.profileRuleStatus = profileRuleStatus;
    }

    public void setProtectionLevel(ProtectionLevel protectionLevel) {
        this.protectionLevel = protectionLevel;
    }

    public void setSentinelBlacklist(SentinelBlacklist sentinelBlacklist) {
        this.sentinelBlacklist = sentinelBlacklist;
    }

    public void setUpdatedBy(ProfileUser updatedBy) {
        this.updatedBy = updatedBy;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
