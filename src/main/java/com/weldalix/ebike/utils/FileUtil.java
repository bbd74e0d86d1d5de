/*
 * Takes the text after the last '/'. A string without one is returned whole, and one ending in '/'
 * gives an empty name.
 */
package com.weldalix.ebike.utils;

public class FileUtil {

    /**
     * The file name at the end of a URL, e.g. ".../files/avatar/u1.png" → "u1.png".
     */
    public static String getServerFileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
