/*
 * ORMLite entity for the app_by_os_category table, holding one row per package name. Each row
 * pairs the category the OS reports with the category actually applied, and records who created
 * and last changed it and through which source. The public fields and the matching getters and
 * setters reach the same values, and ORMLite reads and writes the annotated fields.
 */
package com.quavitec.intelligent.privacy.sentinel.models.appcategory;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.appcategory.LastOperationSource;
import com.quavitec.intelligent.privacy.sentinel.enums.appcategory.PreserveIndicator;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;

import java.util.Date;

@DatabaseTable(tableName = "app_by_os_category")
public class AppByOsCategory {
  /**
   * Assigned by the database when the row is created; 0 until then.
   */
  @DatabaseField(generatedId = true)
  public int id;

  /**
   * Unique and required, so inserting a second row for the same package fails; the existing row
   * has to be updated instead.
   */
  @DatabaseField(columnName = "package_name", canBeNull = false, unique = true)
  public String packageName;

  /**
   * The only nullable category: the OS-reported value may be absent, while appliedCategory must
   * always be set.
   */
  @DatabaseField(columnName = "system_category")
  public AppCategory systemCategory;

  @DatabaseField(columnName = "preserve_indicator", canBeNull = false)
  public PreserveIndicator preserveIndicator;

  @DatabaseField(columnName = "applied_category", canBeNull = false)
  public AppCategory appliedCategory;

  @DatabaseField(columnName = "created_by", canBeNull = false)
  public ProfileUser createdBy;

  /**
   * Stored as text with second precision, so milliseconds are lost on a round trip; updatedDate
   * uses the same format.
   */
  @DatabaseField(columnName = "created_date", canBeNull = false, dataType = DataType.DATE_STRING,
      format = "yyyy-MM-dd HH:mm:ss")
  public Date createdDate;

  /**
   * Nullable and so may stay empty on rows never updated, while the created_* columns are required
   * from the start.
   */
  @DatabaseField(columnName = "updated_by")
  public ProfileUser updatedBy;

  @DatabaseField(columnName = "updated_date", dataType = DataType.DATE_STRING,
      format = "yyyy-MM-dd HH:mm:ss")
  public Date updatedDate;

  /**
   * ORMLite persists enum columns as constant names by default, so renaming a constant leaves old
   * rows unreadable.
   */
  @DatabaseField(columnName = "last_operation_source", canBeNull = false)
  public LastOperationSource lastOperationSource;

  /**
   * Required unlike updatedBy, so every row names a modifier even before any update.
   */
  @DatabaseField(columnName = "last_modifier", canBeNull = false)
  public ProfileUser lastModifier;

  public AppCategory getAppliedCategory() {
    return appliedCategory;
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

  public ProfileUser getLastModifier() {
    return lastModifier;
  }

  public LastOperationSource getLastOperationSource() {
    return lastOperationSource;
  }

  public String getPackageName() {
    return packageName;
  }

  public PreserveIndicator getPreserveIndicator() {
    return preserveIndicator;
  }

  public AppCategory getSystemCategory() {
    return systemCategory;
  }

  public ProfileUser getUpdatedBy() {
    return updatedBy;
  }

  public Date getUpdatedDate() {
    return updatedDate;
  }

  public void setAppliedCategory(AppCategory appliedCategory) {
    this.appliedCategory = appliedCategory;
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

  public void setLastModifier(ProfileUser lastModifier) {
    this.lastModifier = lastModifier;
  }

  public void setLastOperationSource(LastOperationSource lastOperationSource) {
    this.lastOperationSource = lastOperationSource;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public void setPreserveIndicator(PreserveIndicator preserveIndicator) {
    this.preserveIndicator = preserveIndicator;
  }

  public void setSystemCategory(AppCategory systemCategory) {
    this.systemCategory = systemCategory;
  }

  public void setUpdatedBy(ProfileUser updatedBy) {
    this.updatedBy = updatedBy;
  }

  public void setUpdatedDate(Date updatedDate) {
    this.updatedDate = updatedDate;
  }
}
