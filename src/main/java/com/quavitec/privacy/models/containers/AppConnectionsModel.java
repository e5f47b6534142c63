/*
 * Public-field holder with an empty constructor that its caller fills directly. allowed is an int
 * rather than a boolean, and attemptsBlocked and urlCount hold counts.
 */
package com.quavitec.privacy.models.containers;

/**
 * One connection row of an app (destination, last time, last verdict) as shown on the app
 * connections, summary and custom URL screens. uid is kept as the numeric text read from the
 * access table.
 */
public class AppConnectionsModel {

    public String daddr;
    public long time;
    public int allowed;
    public String uid;
    public int attemptsBlocked;
    public int urlCount;

    public AppConnectionsModel() {
    }
}
