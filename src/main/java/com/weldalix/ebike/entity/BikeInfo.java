package com.weldalix.ebike.entity;

/**
 * One bike or battery dock on the map.
 */
public class BikeInfo {

    String sn;
    double latitude;
    double longitude;

    public String getSn() {
        return sn;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
