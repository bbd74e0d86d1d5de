// Stand-in for AMap's search SDK DriveRouteResult: only named by RouteSearch.OnRouteSearchListener; never produced.
package com.amap.api.services.route;

public class DriveRouteResult {
    DriveRouteResult() {
    }
}
