/*
 * Thin wrappers over android.util.Log with one fixed tag. String.valueOf turns a null message into
 * "null" before it reaches Log.
 */
package com.weldalix.ebike.utils;

import android.util.Log;

/**
 * Logs under one tag.
 */
public class LogUtil {

    private static final String TAG = "ebike";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void v(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }
}
