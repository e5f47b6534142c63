package com.quavitec.intelligent.privacy.sentinel.enums.sentinel;

import android.text.TextUtils;

public enum UIEventType {

    /**
     * code carries an integer flag value alongside a prose description; findByCode compares it
     * with ==.
     */
    TYPE_WINDOWS_CHANGED("Represents the event change in the windows shown on the screen.", 0x00400000),

    TYPE_WINDOW_CONTENT_CHANGED("Represents the event of changing the content of a window and more specifically the sub-tree rooted at the event's source.",
            0x00000800),

    TYPE_WINDOW_STATE_CHANGED("Represents the event of opening a PopupWindow", 0x00000020),

    /**
     * Mask for accessibility events of all types.
     */
    TYPES_ALL_MASK("Mask for AccessibilityEvent of all types.", 0xFFFFFFFF);

    public String event;
    public int code;

    UIEventType(String event, int code) {
        this.event = event;
        this.code = code;
    }

    public String getEvent() {
        return event;
    }

    public int getCode() {
        return code;
    }

    public static UIEventType findByEvent(String name) {
        //an empty name matches no event type
        if(TextUtils.isEmpty(name)) {
            return null;
        }
        UIEventType[] types = UIEventType.values();
        for (UIEventType type : types) {
            // Matches the full description text, not the constant name.
            if(type.getEvent().equals(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Exact equality only: a combined value such as 0x00000820 matches no constant and returns
     * null.
     */
    public static UIEventType findByCode(int code) {
        UIEventType[] types = UIEventType.values();
        for (UIEventType type : types) {
            if(type.getCode() == code) {
                return type;
            }
        }
        return null;
    }

    /**
     * Calls the findByEvent(String name).
     *
     * @param name The name used to identify the UIEventType from the
     *             list.
     * @return The UIEventType object.
     * See {@link #findByEvent(String)}.
     */
    public static UIEventType get(String name) {
        return findByEvent(name);
    }
}
