// Stand-in for AMap's location SDK AMapLocation: an Android Location fix with an error code (0 = OK).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    AMapLocation(Location location) {
        super(location);
    }

    /**
     * Always 0 in this stub; AMap reports a nonzero code when locating fails.
     */
    public int getErrorCode() {
        return 0;
    }
}
