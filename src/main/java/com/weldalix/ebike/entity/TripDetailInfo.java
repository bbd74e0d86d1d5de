package com.weldalix.ebike.entity;

/**
 * One track point of a ride: loc is "lon,lat", time epoch milliseconds.
 */
public class TripDetailInfo {

    String loc;
    long time;

    public String getLoc() {
        return loc;
    }

    public long getTime() {
        return time;
    }
}
