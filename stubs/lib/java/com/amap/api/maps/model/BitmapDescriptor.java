// Stand-in for AMap's BitmapDescriptor: the image of a marker or of the my-location icon (nothing draws it).
package com.amap.api.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
