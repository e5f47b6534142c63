/*
 * Persistent ORMLite row for the "max_turned_off" table that holds a single boolean flag, keyed by
 * a database-generated id.
 */
package com.quavitec.privacy.models.datasaver;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "max_turned_off")
public class MaxTurnedOffEntity {

    /**
     * Assigned by ORMLite on insert, so a new object has 0 here until it is created.
     */
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public boolean maxTurnedOff;

    public int getId() {
        return id;
    }

    public boolean isMaxTurnedOff() {
        return maxTurnedOff;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMaxTurnedOff(boolean maxTurnedOff) {
        this.maxTurnedOff = maxTurnedOff;
    }
}
