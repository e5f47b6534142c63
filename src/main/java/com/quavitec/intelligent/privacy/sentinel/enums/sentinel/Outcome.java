package com.quavitec.intelligent.privacy.sentinel.enums.sentinel;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public enum Outcome {

    /**
     * Event codes differ from the names except UNINSTALLED; e.g. get("BL") returns BLOCKED and
     * get("BLOCKED") returns null.
     */
    QUARANTINED("QL"),
    BLOCKED("BL"),
    ALLOWED("AL"),
    UNINSTALLED("UNINSTALLED");

    public String event;

    /**
     * Finds the Outcome from the list based on the event name provided.
     *
     * @param name The name used to identify the outcome from eventnames list.
     * @return The outcome object.
     */
    public static Outcome findByEvent(String name) {
        //an empty name matches no outcome
        if(TextUtils.isEmpty(name)) {
            return null;
        }
        Outcome[] values = Outcome.values();
        for (Outcome outcome : values) {
            // Exact, case-sensitive match on the event code.
            if(outcome.getEvent().equals(name)) {
                return outcome;
            }
        }
        return null;
    }

    /**
     * Calls the findByEvent(String name).
     *
     * @param name The name used to identify the outcome from the
     * event names list.
     * @return The outcome object.
     * See {@link #findByEvent(String)}.
     */
    public static Outcome get(String name) {
        return findByEvent(name);
    }

    /**
     * Gets all event values.
     *
     * @return Event values.
     */
    public static List<Outcome> allOutcomes() {
        // A new mutable list on each call, so callers may change it without affecting others.
        List<Outcome> outcomes = new ArrayList<>();
        outcomes.add(QUARANTINED);
        outcomes.add(BLOCKED);
        // QUARANTINED is added twice and UNINSTALLED is not added, so the list has four entries.
        outcomes.add(QUARANTINED);
        outcomes.add(ALLOWED);
        return outcomes;
    }

    /**
     * Gets blocked event values.
     *
     * @return Event values.
     */
    public static List<Outcome> blockedOutcomes() {
        // Fresh list each call; order is QUARANTINED then BLOCKED.
        List<Outcome> outcomes = new ArrayList<>();
        outcomes.add(QUARANTINED);
        outcomes.add(BLOCKED);
        return outcomes;
    }

    /**
     * Gets allowed event values.
     *
     * @return Event values.
     */
    public static List<Outcome> allowedOutcomes() {
        List<Outcome> outcomes = new ArrayList<>();
        outcomes.add(ALLOWED);
        return outcomes;
    }

    /**
     * Gets quarantined event values.
     *
     * @return Event values.
     */
    public static List<Outcome> quarantinedOutcomes() {
        List<Outcome> outcomes = new ArrayList<>();
        outcomes.add(QUARANTINED);
        return outcomes;
    }

    Outcome(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
