/*
 * Holds one trip record: two ids, a money amount, four coordinate values and two time values. The
 * fields use boxed types, so an absent value stays null instead of becoming 0. It implements
 * Serializable, which works because String and the boxed number types are themselves serializable.
 * toString renders it as JSON with Gson.
 */
package com.weldalix.ebike.entity;

import com.google.gson.Gson;

import java.io.Serializable;

public class TripItemInfo implements Serializable {

    String id;
    String sID;
    /**
     * Boxed Float, so unboxing a null money value into a float throws NullPointerException.
     */
    Float money;
    Double slon;
    Double slat;
    Double elon;
    Double elat;
    /**
     * Boxed Long like finishTime; the two are independent and either may be null.
     */
    Long time;
    Long finishTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getsID() {
        return sID;
    }

    public void setsID(String sID) {
        this.sID = sID;
    }

    public Float getMoney() {
        return money;
    }

    public void setMoney(Float money) {
        this.money = money;
    }

    public Double getSlon() {
        return slon;
    }

    public void setSlon(Double slon) {
        this.slon = slon;
    }

    public Double getSlat() {
        return slat;
    }

    public void setSlat(Double slat) {
        this.slat = slat;
    }

    public Double getElon() {
        return elon;
    }

    public void setElon(Double elon) {
        this.elon = elon;
    }

    public Double getElat() {
        return elat;
    }

    public void setElat(Double elat) {
        this.elat = elat;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Long finishTime) {
        this.finishTime = finishTime;
    }

    @Override
    public String toString() {
        // Builds a new Gson per call; with Gson's default settings, fields holding null are left
        // out of the JSON.
        return new Gson().toJson(this);
    }
}
