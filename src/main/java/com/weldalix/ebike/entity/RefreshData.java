/*
 * Subclassed by LoginData, which adds the token. The int and long fields read as 0 when the answer
 * leaves them out. So only the boxed fields can tell a missing value from a zero.
 */
package com.weldalix.ebike.entity;

/**
 * The user as the server returns it. sex, birthday and the money fields are boxed because the
 * server may leave them out, and callers check them for null.
 */
public class RefreshData {

    String id;
    String name;
    String phone;
    String password;
    String avatar;
    String poID;
    int auth;
    int bikeLeft;
    int batteryLeft;
    /**
     * The boxed fields; a caller unboxing one without a null check gets a NullPointerException.
     */
    Integer sex;
    Long birthday;
    Float money;
    Float deposit;
    Float userDeposit;
    long time;
    long updTime;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPassword() {
        return password;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getPoID() {
        return poID;
    }

    public int getAuth() {
        return auth;
    }

    public int getBikeLeft() {
        return bikeLeft;
    }

    public int getBatteryLeft() {
        return batteryLeft;
    }

    public Integer getSex() {
        return sex;
    }

    public Long getBirthday() {
        return birthday;
    }

    public Float getMoney() {
        return money;
    }

    public Float getDeposit() {
        return deposit;
    }

    public Float getUserDeposit() {
        return userDeposit;
    }

    public long getTime() {
        return time;
    }

    public long getUpdTime() {
        return updTime;
    }
}
