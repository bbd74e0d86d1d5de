/*
 * Filled through its two setters and has no getters, so its fields are read only from outside this
 * class.
 */
package com.weldalix.ebike.entity;

/**
 * One recorded position: loc is "lon,lat", time epoch milliseconds.
 */
public class MLocation {

    String loc;
    long time;

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
