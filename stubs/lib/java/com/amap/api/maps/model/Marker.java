// Stand-in for AMap's Marker: a point on the map kept by AMap until removed.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Marker {
    private final AMap map;
    private LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private boolean visible = true;
    private boolean clickable = true;
    private float zIndex;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.icon = options.icon;
        this.title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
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
