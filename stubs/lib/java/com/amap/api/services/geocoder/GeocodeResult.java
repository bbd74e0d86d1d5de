// Stand-in for AMap's search SDK GeocodeResult: forward-geocoding result (only named by the listener; never produced).
package com.amap.api.services.geocoder;

public class GeocodeResult {
    GeocodeResult() {
    }
}
