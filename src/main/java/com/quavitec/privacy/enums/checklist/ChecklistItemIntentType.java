package com.quavitec.privacy.enums.checklist;

//when the user tries to fix this item, based on what intent type wud you like to start the corresponding activity/fragment transition/class change
public enum ChecklistItemIntentType {
    ACTION,
    COMPONENT,
    CLASS,
    LINK,
    DIALOG,

    /**
     * NONE marks an item with no fix action to start.
     */
    NONE
    ;

    private ChecklistItemIntentType() {}
}
