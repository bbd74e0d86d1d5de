package com.weldalix.ebike.entity;

/**
 * One recorded position: loc is "lon,lat", time epoch milliseconds.
 */
public class MLocation {

    String loc;
    long time;

    public String getLoc() {
        return loc;
    }

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
