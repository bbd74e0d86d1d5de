/*
 * Holds only the latitude and longitude of one map point; any other field in the answer has
 * nowhere to go here.
 */
package com.weldalix.ebike.entity;

/**
 * One bike or battery dock on the map.
 */
public class BikeInfo {

    double latitude;
    double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
