/*
 * ORMLite entity for the offender_ui_loop_events table, recording a UI event between an offender
 * package and a target package, with its type, outcome and time.
 */
package com.quavitec.intelligent.privacy.sentinel.models.appsentry;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.UIEventType;

import java.util.Date;

@DatabaseTable(tableName = "offender_ui_loop_events")
public class OffenderUILoopEvents {
  /**
   * Generated by the database on insert.
   */
  @DatabaseField(generatedId = true)
  public int id;

  /**
   * offenderPackage, targetPackage, eventStatus and eventType form one unique combination. time is
   * not part of it, so inserting the same four values again at a later time clashes with the
   * stored row.
   */
  @DatabaseField(uniqueCombo = true)
  public String offenderPackage;

  @DatabaseField(uniqueCombo = true)
  public String targetPackage;

  /**
   * Stored as yyyy-MM-dd HH:mm:ss text, dropping milliseconds.
   */
  @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
  public Date time;

  @DatabaseField(uniqueCombo = true)
  public Outcome eventStatus;

  @DatabaseField(uniqueCombo = true)
  public UIEventType eventType;

  public Outcome getEventStatus() {
    return eventStatus;
  }

  public UIEventType getEventType() {
    return eventType;
  }

  public int getId() {
    return id;
  }

  public String getOffenderPackage() {
    return offenderPackage;
  }

  public String getTargetPackage() {
    return targetPackage;
  }

  public Date getTime() {
    return time;
  }

  public void setEventStatus(Outcome eventStatus) {
    this.eventStatus = eventStatus;
  }

  public void setEventType(UIEventType eventType) {
    this.eventType = eventType;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setOffenderPackage(String offenderPackage) {
    this.offenderPackage = offenderPackage;
  }

  public void setTargetPackage(String targetPackage) {
    this.targetPackage = targetPackage;
  }

  public void setTime(Date time) {
    this.time = time;
  }
}
