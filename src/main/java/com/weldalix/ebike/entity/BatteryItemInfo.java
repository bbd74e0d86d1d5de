/*
 * Holds one battery order for reading only. It has no setters, and implements Serializable so an
 * instance can travel in an Intent or Bundle extra. Amounts are floats.
 */
package com.weldalix.ebike.entity;

import java.io.Serializable;

/**
 * One battery order; time and finishTime are epoch milliseconds.
 */
public class BatteryItemInfo implements Serializable {

    String bID;
    String number;
    String sPlace;
    String ePlace;
    long time;
    long finishTime;
    float money;
    float mixMoney;

    public String getbID() {
        return bID;
    }

    public String getNumber() {
        return number;
    }

    public String getsPlace() {
        return sPlace;
    }

    public String getePlace() {
        return ePlace;
    }

    public long getTime() {
        return time;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public float getMoney() {
        return money;
    }

    public float getMixMoney() {
        return mixMoney;
    }
}
