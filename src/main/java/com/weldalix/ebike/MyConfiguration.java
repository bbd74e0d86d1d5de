/*
 * Chooses the server base URL and stores a debug switch for it. A system property
 * "ebike.server.url" takes precedence. Otherwise, because isDebug returns false, the release URL
 * is returned and the "isCut" preference is never read.
 */
package com.weldalix.ebike;

import android.os.Environment;

import java.io.File;

public class MyConfiguration {

    // 网络请求超时时间
    public static final int DEFAULT_TIMEOUT = 20;

    /**
     * Computed once when the class initializes; call setServerURL to pick up a changed property or
     * switch.
     */
    public static String CURRENT_SERVER_URL = getCurrentServerUrl();// 请求地址

    // 项目路径
    public static final String APP_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "Ebike" + File.separator;
    // 头像文件路径
    public static final String AVATAR_PATH = APP_FILE_PATH + "Avatar" + File.separator;


    public static void setServerURL(){
        CURRENT_SERVER_URL = getCurrentServerUrl();
    }

    public static boolean isDebug(){
         return false;
    }

  public static String getCurrentServerUrl(){
        if (System.getProperty("ebike.server.url") != null) return System.getProperty("ebike.server.url");

        if(isDebug()) {
            // getCut reads MyApplication.isCutSharedPreferences, so this branch needs
            // MyApplication.onCreate to have run.
            if (getCut()) {
                return "http://203.0.113.18:8084/ebike/";
            } else {
                return "https://api.ebike.example/ebike/";
            }
        } else {
            return "https://api.ebike.example/ebike/";
        }
    }

    public  static void saveCut(boolean isCut){
        MyApplication.isCutSharedPreferences.edit().putBoolean("isCut", isCut).commit();
    }

    /**
     * Defaults to true when "isCut" has never been saved.
     */
    public  static boolean getCut(){
        return    MyApplication.isCutSharedPreferences.getBoolean("isCut", true);
    }
}
