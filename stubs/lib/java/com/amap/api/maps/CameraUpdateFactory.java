// Stand-in for AMap's CameraUpdateFactory: builds CameraUpdate values for AMap.moveCamera/animateCamera.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        CameraUpdate update = new CameraUpdate();
        update.target = latLng;
        update.zoom = zoom;
        return update;
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        CameraUpdate update = new CameraUpdate();
        update.target = latLng;
        return update;
    }

    public static CameraUpdate zoomTo(float zoom) {
        CameraUpdate update = new CameraUpdate();
        update.zoom = zoom;
        return update;
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        CameraUpdate update = new CameraUpdate();
        update.bounds = bounds;
        update.padding = padding;
        return update;
    }
}
