/*
 * Two checklist categories, Privacy and Data, with no extra state or lookup.
 */
package com.quavitec.privacy.enums.checklist;

public enum ChecklistType {
    Privacy,
    Data,

    ;

    private ChecklistType() {}

}
