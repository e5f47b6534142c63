/*
 * ORMLite entity for the suspicious_apps table, pairing a package and its display name with the
 * suspicious behavior observed.
 */
package com.quavitec.intelligent.privacy.sentinel.models.appsentry;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.SuspiciousBehavior;

@DatabaseTable(tableName = "suspicious_apps")
public class SuspiciousApp {
  @DatabaseField(generatedId = true)
  public int id;

  /**
   * No column has a unique or non-null constraint, so the same package can be stored more than
   * once, for example once per behavior, and a lookup by package may return several rows.
   */
  @DatabaseField
  public String packageName;

  @DatabaseField
  public String appName;

  @DatabaseField
  public SuspiciousBehavior suspiciousBehavior;

  public String getAppName() {
    return appName;
  }

  public int getId() {
    return id;
  }

  public String getPackageName() {
    return packageName;
  }

  public SuspiciousBehavior getSuspiciousBehavior() {
    return suspiciousBehavior;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public void setSuspiciousBehavior(SuspiciousBehavior suspiciousBehavior) {
    this.suspiciousBehavior = suspiciousBehavior;
  }
}
