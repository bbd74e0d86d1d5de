/*
 * Wraps the list of points found under data in the answer.
 */
package com.weldalix.ebike.entity;

import java.util.List;

/**
 * Bikes (or battery docks) near a point.
 */
public class BikeList {

    List<BikeInfo> data;

    public List<BikeInfo> getData() {
        return data;
    }
}
