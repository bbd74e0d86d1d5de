// Stand-in for AMap's search SDK BusRouteResult: only named by RouteSearch.OnRouteSearchListener; never produced.
package com.amap.api.services.route;

public class BusRouteResult {
    BusRouteResult() {
    }
}
