/*
 * Page wrapper: first and last mark this page's place in the sequence, and content holds its
 * battery orders.
 */
package com.weldalix.ebike.entity;

import java.util.List;

/**
 * One page of battery orders.
 */
public class BatteryListInfo {

    boolean first;
    boolean last;
    List<BatteryItemInfo> content;

    public boolean isFirst() {
        return first;
    }

    public boolean isLast() {
        return last;
    }

    public List<BatteryItemInfo> getContent() {
        return content;
    }
}
