/*
 * Page wrapper with first and last page flags. Each Content entry gives an int type code, a time
 * and an amount. The class has no setters, so values arrive through its package-private fields.
 */
package com.weldalix.ebike.entity;

import java.util.List;

/**
 * One page of consume records.
 */
public class ExpenseRecordInfo {

    boolean first;
    boolean last;
    List<Content> content;

    public boolean isFirst() {
        return first;
    }

    public boolean isLast() {
        return last;
    }

    public List<Content> getContent() {
        return content;
    }

    /**
     * time in epoch milliseconds.
     */
    public static class Content {

        int type;
        long time;
        float money;

        public int getType() {
            return type;
        }

        public long getTime() {
            return time;
        }

        public float getMoney() {
            return money;
        }
    }
}
