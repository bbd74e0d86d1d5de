package com.weldalix.ebike.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Utilities methods used to request required permissions.
 */
public class PermissionUtils {

    /**
     * Requests the given permission if it is not granted yet.
     * Returns true if a request was made.
     */
    public static boolean checkPermissionAddRequestIfNecessary(Activity activity, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // The request code is always 10, so the result reaches the activity's
            // onRequestPermissionsResult with that code.
            ActivityCompat.requestPermissions(activity,
                    new String[]{permission},
                    10);
            // True means a request was sent, not that the permission was granted.
            return true;
        } else {

            return false;
        }

    }


    /**
     * Only checks; it never requests.
     */
    public static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
