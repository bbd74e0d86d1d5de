/*
 * The location text has to be split at the comma into longitude, then latitude, before it can be
 * placed on a map. radius is a whole number.
 */
package com.weldalix.ebike.entity;

/**
 * A parking area: location is the centre as "lon,lat", radius is in metres.
 */
public class StandInfo {

    String name;
    String place;
    String location;
    int radius;

    public String getName() {
        return name;
    }

    public String getPlace() {
        return place;
    }

    public String getLocation() {
        return location;
    }

    public int getRadius() {
        return radius;
    }
}
