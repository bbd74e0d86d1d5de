/*
 * Nests the price options two levels deep: price holds a list of entries, one per number of months
 * the card can be bought for. type and CID are exposed as they arrive.
 */
package com.weldalix.ebike.entity;

/**
 * A month-card type with its prices. The nested price entry is named List, so java.util.List is
 * written out in full here.
 */
public class MonthCardInfo {

    int type;
    String CID;
    Price price;

    public int getType() {
        return type;
    }

    public String getCID() {
        return CID;
    }

    public Price getPrice() {
        return price;
    }

    public static class Price {

        /**
         * One entry per offered duration, in the order received.
         */
        java.util.List<List> list;

        public java.util.List<List> getList() {
            return list;
        }
    }

    /**
     * price for a number of months.
     */
    public static class List {

        /**
         * An amount in float.
         */
        float price;
        int month;

        public float getPrice() {
            return price;
        }

        public int getMonth() {
            return month;
        }
    }
}
