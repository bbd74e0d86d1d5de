/*
 * Keeps the signed-in user's session and profile values, plus per-user bike and battery counts and
 * two deposit amounts, in the app's default SharedPreferences so they survive restarts.
 * getInstance creates one instance lazily and then shares it. Every setter writes through the
 * single editor made in the constructor and calls apply(), so the new value is visible to the
 * getters at once while the disk write happens in the background. Each getter reads its own key
 * and falls back to a fixed default when the key has never been written: 0 for numbers, an empty
 * string for most text, -1 for the show flag and null for the UUID.
 */
package com.weldalix.ebike.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Preferences {
    /**
     * Key names are the storage format: renaming one leaves values saved under the old name unread
     * in the file.
     */
    private static final String KEY_TOKEN = "token";
    private static final String KEY_UUID = "ebike_uuid";

    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_PHONE = "user_phone";
    private static final String KEY_USER_PASSWORD = "user_password";
    private static final String KEY_USER_AVATAR = "user_avatar";
    private static final String KEY_USER_SEX = "user_sex";
    private static final String KEY_USER_BIRTHDAY = "user_birthday";
    private static final String KEY_USER_MONEY = "user_money";
    private static final String KEY_USER_DEPOSIT = "user_deposit";
    private static final String KEY_USER_POID= "user_poid";
    private static final String KEY_USER_CREATE_TIME = "user_create_time";
    private static final String KEY_USER_UPDATE_TIME = "user_update_time";
    /**
     * KEY_DEPOSIT and KEY_USER_DEPOSIT are separate entries, so setDeposit and setUserDeposit
     * never change each other's value.
     */
    private static final String KEY_DEPOSIT = "deposit";
    private static final String KEY_AUTH = "auth";
    private static final String KEY_BIKE_LEFT = "bike_left";
    private static final String KEY_BATTERY_LEFT = "battery_left";
    private static final String KEY_SHOW = "show";

    /**
     * Holds the shared instance once getInstance has built it; it then lives as long as the
     * process.
     */
    private static Preferences mSharedPreferencesManager;
    SharedPreferences prefs;
    /**
     * Created once and reused by every setter; after each apply() the editor has no pending
     * changes, so the next put commits only its own value.
     */
    SharedPreferences.Editor prefsEditor;

    /**
     * The context passed to the first getInstance call, kept for the lifetime of the singleton.
     */
    Context context;

    private Preferences(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
    }

    /**
     * Checks for null again inside the lock, so two threads racing through the first call do not
     * both construct an instance; the context passed to any later call is ignored.
     */
    public static Preferences getInstance(Context context) {
        if (mSharedPreferencesManager == null) {
            synchronized (Preferences.class) {
                if (mSharedPreferencesManager == null) {
                    mSharedPreferencesManager = new Preferences(context);
                }
            }
        }
        return mSharedPreferencesManager;
    }

    /**========================单车信息======================*/
    /**
     * 用户剩余单车数
     */
    public int getUserBikeLeft(){
        // Returns 0 both when no count is stored and when the stored count is zero, so callers
        // cannot tell those cases apart.
        return prefs.getInt(KEY_BIKE_LEFT, 0);
    }
    public void setUserBikeLeft(int bikeLeft){
        prefsEditor.putInt(KEY_BIKE_LEFT, bikeLeft).apply();
    }
    /**
     * 用户剩余电池数
     */
    public int getUserBatteryLeft(){
        return prefs.getInt(KEY_BATTERY_LEFT, 0);
    }
    public void setUserBatteryLeft(int batteryLeft){
        prefsEditor.putInt(KEY_BATTERY_LEFT, batteryLeft).apply();
    }
    /**========================用户信息======================*/
    /**
     * 用户实名认证保存
     * @param auth
     */
    public void setUserAuth(int auth){
        prefsEditor.putInt(KEY_AUTH, auth).apply();
    }

    public int getUserAuth(){
        return prefs.getInt(KEY_AUTH, 0);
    }

    public void setUserShow(int show){
        prefsEditor.putInt(KEY_SHOW, show).apply();
    }

    public int getUserShow(){
        // -1 marks a flag that has never been stored, distinct from 0 or any other value passed to
        // setUserShow.
        return prefs.getInt(KEY_SHOW, -1);
    }

    /**
     * 用户token
     */
    public void setToken(String token) {
        prefsEditor.putString(KEY_TOKEN, token).apply();
    }
    public String getToken() {
        // Falls back to an empty string rather than null, and storing null removes the key, so a
        // check for "no token" has to test for emptiness.
        return prefs.getString(KEY_TOKEN, "");
    }
    /**
     * 唯一标识
     */
    public String getUUID() {
        // Unlike the other string getters, this one returns null when nothing is stored, so a
        // missing identifier shows as null rather than "".
        return prefs.getString(KEY_UUID, null);
    }
    public void setUUID(String uuid) {
        prefsEditor.putString(KEY_UUID, uuid).apply();
    }

    /**
     * 用户姓名
     */
    public void setUserName(String userName) {
        prefsEditor.putString(KEY_USER_NAME, userName).apply();
    }
    public String getUserName() {
        return prefs.getString(KEY_USER_NAME, "");
    }

    /**
     * 用户id
     */
    public void setUserId(String userId) {
        prefsEditor.putString(KEY_USER_ID, userId).apply();
    }
    public String getUserId() {
        return prefs.getString(KEY_USER_ID, "");
    }

    /**
     * 用户手机号
     */
    public void setUserPhone(String userPhone) {
        prefsEditor.putString(KEY_USER_PHONE, userPhone).apply();
    }
    public String getUserPhone() {
        return prefs.getString(KEY_USER_PHONE, "");
    }

    /**
     * 用户密码. Only its SHA-256 digest, in hex, is stored; a null password removes the entry.
     */
    public void setUserPassword(String userPassword) {
        String digest = null;
        if (userPassword != null) {
            try {
                // Hashes the UTF-8 bytes. Signum 1 makes BigInteger read the 32-byte digest as
                // non-negative, and toString(16) prints lowercase hex with no leading zeros. A
                // digest whose first byte is 0x0a therefore yields 63 characters, not 64, and any
                // later comparison must build the hash the same way.
                digest = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(userPassword.getBytes("UTF-8"))).toString(16);
            } catch (Exception e) {
                // Wraps the checked exceptions from MessageDigest.getInstance and getBytes; every
                // Java platform must provide both SHA-256 and UTF-8.
                throw new IllegalStateException(e);
            }
        }
        prefsEditor.putString(KEY_USER_PASSWORD, digest).apply();
    }
    public String getUserPassword() {
        // Returns the stored hex digest, never the plain password, and an empty string when
        // nothing is stored.
        return prefs.getString(KEY_USER_PASSWORD, "");
    }

    /**
     * 用户性别
     */
    public void setUserSex(int userSex) {
        prefsEditor.putInt(KEY_USER_SEX, userSex).apply();
    }
    public int getUserSex() {
        // Returns 0 when no value is stored.
        return prefs.getInt(KEY_USER_SEX,0);
    }

    /**
     * 用户头像
     */
    public void setUserAvatar(String avatar){
        prefsEditor.putString(KEY_USER_AVATAR,avatar).apply();
    }
    public String getUserAvatar() {
        return prefs.getString(KEY_USER_AVATAR, "");
    }


    /**
     * 用户生日
     */
    public void setUserBirthday(long birthday) {
        prefsEditor.putLong(KEY_USER_BIRTHDAY, birthday).apply();
    }

    public long getUserBirthDay(){
        // Returns 0 when no birthday is stored.
        return prefs.getLong(KEY_USER_BIRTHDAY,0);
    }
    /**
     * 用户余额
     */
    public void setUserMoney(float money){
        prefsEditor.putFloat(KEY_USER_MONEY, money).apply();
    }
    public float getUserMoney(){
        // Returns 0 when no balance is stored; the amount is kept as a float, not a decimal type.
        return prefs.getFloat(KEY_USER_MONEY,0);
    }
    /**
     * 用户poid
     */
    public void setUserPoid(String poid){
        prefsEditor.putString(KEY_USER_POID,poid).apply();
    }
    public String getUserPoid(){
        return prefs.getString(KEY_USER_POID,"");
    }

    /**
     * 用户创建时间
     */
    public void setUserCreateTime(long c_time) {
        prefsEditor.putLong(KEY_USER_CREATE_TIME, c_time).apply();
    }

    public long getUserCreateTime(){
        return prefs.getLong(KEY_USER_CREATE_TIME,0);
    }
    /**
     * 用户更新时间
     */
    public void setUserUpdateTime(long u_time) {
        prefsEditor.putLong(KEY_USER_UPDATE_TIME, u_time).apply();
    }

    public long getUserUpdateTime(){
        return prefs.getLong(KEY_USER_UPDATE_TIME,0);
    }
    /**
     * 用户押金
     */
    public void setUserDeposit(float deposit){
        prefsEditor.putFloat(KEY_USER_DEPOSIT, deposit).apply();
    }
    public float getUserDeposit(){
        // Reads the KEY_USER_DEPOSIT entry only; getDeposit below reads a different key.
        return prefs.getFloat(KEY_USER_DEPOSIT,0);
    }
    /**
     * 押金
     */
    public void setDeposit(float deposit){
        prefsEditor.putFloat(KEY_DEPOSIT, deposit).apply();
    }
    public float getDeposit(){
        return prefs.getFloat(KEY_DEPOSIT,0);
    }


}
