// Stand-in for AMap's Marker: a point on the map kept by AMap until removed.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

/**
 * Keeps position and visibility. Clickable and z-index are ignored in this stub, unlike AMap,
 * which applies them.
 */
public class Marker {
    private final AMap map;
    private LatLng position;
    private boolean visible = true;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setClickable(boolean clickable) {
    }

    public void setZIndex(float zIndex) {
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void remove() {
        map.removeOverlay(this);
    }

    public void destroy() {
        map.removeOverlay(this);
    }
}
