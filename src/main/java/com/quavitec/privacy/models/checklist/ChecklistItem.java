/*
 * Entity for one checklist entry that serves as both the Gson target for the bundled JSON and the
 * ORMLite row, so one set of field names defines both the JSON keys and the table columns. The id
 * is assigned by the database, the other fields are plain data read through getters, and
 * itemIntentType selects which of classReference, packageName/className or link applies.
 */
package com.quavitec.privacy.models.checklist;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.privacy.enums.checklist.ChecklistItemIntentType;
import com.quavitec.privacy.enums.checklist.ChecklistType;

/**
 * One checklist entry. Read by Gson from res/raw/checklist_items (the JSON keys are the field
 * names) and stored as is by ORMLite; the fragments select rows by the "checklistType" column.
 */
@DatabaseTable(tableName = "checklist_items")
public class ChecklistItem {

    /**
     * Assigned by ORMLite when the row is created, because of generatedId.
     */
    @DatabaseField(generatedId = true)
    public int id;

    /**
     * "Enable Data Saver" is special-cased by the helpers and the adapter.
     */
    @DatabaseField
    public String title;

    @DatabaseField
    public String description;

    @DatabaseField
    public ChecklistType checklistType;

    /**
     * How the item's button opens its fix: ACTION (classReference names the settings action),
     * LINK (link is opened in a browser) or NONE (no button).
     */
    @DatabaseField
    public ChecklistItemIntentType itemIntentType;

    /**
     * Settings action name, e.g. "ACTION_DATA_USAGE_SETTINGS", "ACTION_PRIVACY_SETTINGS" or
     * "ACTION_SYNC_SETTINGS".
     */
    @DatabaseField
    public String classReference;

    /**
     * Package and class of an explicit component (data saver entry for API 24 to 27).
     */
    @DatabaseField
    public String packageName;

    /**
     * Used together with packageName to name the explicit component.
     */
    @DatabaseField
    public String className;

    @DatabaseField
    public String link;

    /**
     * Only meaningful for the data saver entries: 24 or 28 (Build.VERSION_CODES.N or P).
     */
    @DatabaseField
    public int minSdkVersion;

    /**
     * ORMLite needs a no-argument constructor to build the rows it reads, and Gson can use it too.
     */
    public ChecklistItem() {
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public ChecklistItemIntentType getItemIntentType() {
        return itemIntentType;
    }

    public String getClassReference() {
        return classReference;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }

    public String getLink() {
        return link;
    }

    /**
     * Returns 0 when the JSON never set the value.
     */
    public int getMinSdkVersion() {
        return minSdkVersion;
    }
}
