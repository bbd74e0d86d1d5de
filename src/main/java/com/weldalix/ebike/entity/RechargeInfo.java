package com.weldalix.ebike.entity;

/**
 * A recharge package: pay recharge, get give credited.
 */
public class RechargeInfo {

    float recharge;
    float give;

    public float getRecharge() {
        return recharge;
    }

    public float getGive() {
        return give;
    }
}
