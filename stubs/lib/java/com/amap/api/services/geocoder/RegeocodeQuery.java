// Stand-in for AMap's search SDK RegeocodeQuery: the point to reverse-geocode (Android's Geocoder takes no search radius
// or coordinate type).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    final LatLonPoint point;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }
}
