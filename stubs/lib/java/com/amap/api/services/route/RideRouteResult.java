// Stand-in for AMap's search SDK RideRouteResult: only named by RouteSearch.OnRouteSearchListener; never produced.
package com.amap.api.services.route;

public class RideRouteResult {
    RideRouteResult() {
    }
}
