// Stand-in for AMap's CameraUpdate: a pending camera change (new target, zoom or bounds) that AMap applies.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    LatLng target;
    Float zoom;
    LatLngBounds bounds;
    int padding;

    CameraUpdate() {
    }
}
