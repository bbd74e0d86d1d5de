/*
 * Page wrapper with first and last page flags. Each Content entry records how, when and how much
 * was paid. The class has no setters, so values arrive through its package-private fields.
 */
package com.weldalix.ebike.entity;

import java.util.List;

/**
 * One page of recharge records.
 */
public class ChargeRecordInfo {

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
     * method: 0 WeChat, 1 Alipay; time in epoch milliseconds.
     */
    public static class Content {

        int method;
        long time;
        float money;

        public int getMethod() {
            return method;
        }

        public long getTime() {
            return time;
        }

        public float getMoney() {
            return money;
        }
    }
}
