/*
 * Holds only the position text of one point.
 */
package com.weldalix.ebike.entity;

/**
 * One track point of a ride: loc is "lon,lat".
 */
public class TripDetailInfo {

    String loc;

    public String getLoc() {
        return loc;
    }
}
