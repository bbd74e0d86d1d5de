/*
 * Collects location points for one order, identified by orderId, and renders the order id and
 * points as JSON through Gson in toString.
 */
package com.weldalix.ebike.entity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class LocationList {

    private String orderId;
    private List<MLocation> list;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setList(List<MLocation> list) {
        this.list = list;
    }

    /**
     * Creates the list on the first add, so a new object's getList returns null until addDate or
     * setList is called.
     */
    public void addDate(MLocation location) {
        if (list == null) {
            list = new ArrayList<>();
            list.add(location);
        } else {
            list.add(location);
        }
    }

    public List<MLocation> getList() {
        return list;
    }

    @Override
    public String toString() {
        // Serializes orderId and list together, building a new Gson on each call.
        return new Gson().toJson(this);
    }
}
