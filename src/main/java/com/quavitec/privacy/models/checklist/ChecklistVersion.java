/*
 * ORMLite entity holding one version string with a generated id. The setter lets the stored
 * version be replaced in place, and the empty constructor lets ORMLite load the row.
 */
package com.quavitec.privacy.models.checklist;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Single row holding the version of the checklist items currently stored. Versions are compared
 * as plain strings.
 */
@DatabaseTable(tableName = "checklist_version")
public class ChecklistVersion {

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public String version;

    public ChecklistVersion() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
