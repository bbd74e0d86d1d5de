/*
 * Static text helpers for dates and durations: epoch milliseconds are formatted with
 * SimpleDateFormat, and second counts are split into hours, minutes and seconds by integer
 * division.
 */
package com.weldalix.ebike.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and duration texts.
 */
public class DateTimeUtils {

    public static String dateFormat = "yyyy-MM-dd";
    public static String timeFormat = "HH:mm";
    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * Formats epoch milliseconds with fmt, or "yyyy-MM-dd HH:mm" when fmt is null.
     */
    public static String getDateTimeString(String fmt, long time) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The
        // device's default time zone applies.
        return new SimpleDateFormat(fmt == null ? DEFAULT_FORMAT : fmt, Locale.CHINA).format(new Date(time));
    }

    /**
     * Duration for a bill, e.g. 3723 → "1小时2分钟3秒", 63 → "1分钟3秒", 5 → "5秒".
     */
    public static String secToConsumeTime(int sec) {
        int h = sec / 3600, m = sec % 3600 / 60, s = sec % 60;
        // Minutes are shown whenever hours are, so 3600 gives "1小时0分钟0秒", while 59 gives "59秒" and
        // drops both.
        return (h > 0 ? h + "小时" : "") + (h > 0 || m > 0 ? m + "分钟" : "") + s + "秒";
    }

    /**
     * Running clock, e.g. 3723 → "01:02:03".
     */
    public static String secToTime(int sec) {
        return secLongToTime(sec);
    }

    /**
     * Same as secToTime for a long count of seconds; hours may exceed 99.
     */
    public static String secLongToTime(long sec) {
        // Locale.US keeps the digits ASCII. Hours are not capped, so 360000 gives "100:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec % 3600 / 60, sec % 60);
    }
}
