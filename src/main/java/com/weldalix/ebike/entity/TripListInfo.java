/*
 * Page wrapper like the other list types: first and last flags plus this page's TripItemInfo
 * entries.
 */
package com.weldalix.ebike.entity;

import java.util.List;

/**
 * One page of rides.
 */
public class TripListInfo {

    boolean first;
    boolean last;
    List<TripItemInfo> content;

    public boolean isFirst() {
        return first;
    }

    public boolean isLast() {
        return last;
    }

    public List<TripItemInfo> getContent() {
        return content;
    }
}
