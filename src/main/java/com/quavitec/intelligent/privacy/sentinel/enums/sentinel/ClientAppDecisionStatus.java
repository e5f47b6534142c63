/*
 * Tracks a request sent to a client server through awaiting, received and acknowledged states,
 * each carrying a title equal to its name and a human-readable description.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.sentinel;

import android.text.TextUtils;

public enum ClientAppDecisionStatus {
    RESPONSE_AWAITED("RESPONSE_AWAITED", "Request is sent to client server. Response is awaited"),
    RESPONSE_RECEIVED("RESPONSE_RECEIVED", "Response is received from client server."),
    RESPONSE_ACKNOWLEDGED("RESPONSE_ACKNOWLEDGED", "After receiving the response client app sent back the acknowledgement.");

    /**
     * Title doubles as the lookup key and equals the constant's name.
     */
    public String title;
    /**
     * Display text only; no lookup uses it.
     */
    public String description;
    private ClientAppDecisionStatus(String title, String description) {
        this.title = title;
        this.description = description;
    }

    private ClientAppDecisionStatus findByTitle(String title) {
        //an empty title matches no status
        if(TextUtils.isEmpty(title)) {
            return null;
        }
        ClientAppDecisionStatus[] appDecisionStatuses = ClientAppDecisionStatus.values();
        for (ClientAppDecisionStatus appDecisionStatus : appDecisionStatuses) {
            // Exact, case-sensitive compare; e.g. "RESPONSE_RECEIVED" returns RESPONSE_RECEIVED,
            // "response_received" falls through to null.
            if(appDecisionStatus.getTitle().equals(title)) {
                return appDecisionStatus;
            }
        }
        return null;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
