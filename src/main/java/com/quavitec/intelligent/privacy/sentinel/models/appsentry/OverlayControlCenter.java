/*
 * ORMLite entity for the overlay_control_center table that is also serialized with Gson. It ties
 * an application and package to an overlay detection engine, an outcome and a category, with
 * creation and update audit fields. Unlike AppByOsCategory, creator and updater are free-form
 * strings here, and no column is declared non-null.
 */
package com.quavitec.intelligent.privacy.sentinel.models.appsentry;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;

import java.util.Date;

@DatabaseTable(tableName = "overlay_control_center")
public class OverlayControlCenter {
  @DatabaseField(generatedId = true)
  public int id;

  /**
   * applicationName, packageName, overlayType and outcome together must be unique, so one package
   * can hold a separate row for each engine and outcome pair.
   */
  @DatabaseField(uniqueCombo = true)
  @Expose
  public String applicationName;

  @DatabaseField(uniqueCombo = true)
  @Expose
  public String packageName;

  /**
   * Not part of the unique combination, so two rows that differ only in category collide.
   */
  @DatabaseField
  @Expose
  public AppCategory appCategory;

  @DatabaseField
  @Expose
  public String createdBy;

  /**
   * Stored as second-precision text in yyyy-MM-dd HH:mm:ss, the same as updatedDate.
   */
  @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
  @Expose
  public Date createdDate;

  @DatabaseField
  @Expose
  public String updatedBy;

  @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
  @Expose
  public Date updatedDate;

  @DatabaseField(uniqueCombo = true)
  @Expose
  public AppSentryDetectionEngines overlayType;

  @DatabaseField(uniqueCombo = true)
  @Expose
  public Outcome outcome;

  public AppCategory getAppCategory() {
    return appCategory;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public int getId() {
    return id;
  }

  public Outcome getOutcome() {
    return outcome;
  }

  public AppSentryDetectionEngines getOverlayType() {
    return overlayType;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getUpdatedBy() {
    return updatedBy;
  }

  public Date getUpdatedDate() {
    return updatedDate;
  }

  public void setAppCategory(AppCategory appCategory) {
    this.appCategory = appCategory;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setOutcome(Outcome outcome) {
    this.outcome = outcome;
  }

  public void setOverlayType(AppSentryDetectionEngines overlayType) {
    this.overlayType = overlayType;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public void setUpdatedBy(String updatedBy) {
    this.updatedBy = updatedBy;
  }

  public void setUpdatedDate(Date updatedDate) {
    this.updatedDate = updatedDate;
  }
}
