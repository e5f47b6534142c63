/*
 * Top-level Gson target for the checklist JSON. Both getters return the parsed values as they are,
 * and either one is null when its key is missing.
 */
package com.quavitec.privacy.models.containers;

import com.quavitec.privacy.models.checklist.ChecklistItem;

import java.util.List;

/**
 * Gson shape of res/raw/checklist_items: {"version": "...", "checklistItems": [...]}.
 */
public class ChecklistItems {

    public String version;
    public List<ChecklistItem> checklistItems;

    public String getVersion() {
        return version;
    }

    public List<ChecklistItem> getChecklistItems() {
        return checklistItems;
    }
}
