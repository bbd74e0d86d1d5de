// Stand-in for AMap's CameraUpdate: a pending camera change that AMap applies, as the new map centre (null: the centre
// stays); the map draws nothing, so a zoom level has nothing to change.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
