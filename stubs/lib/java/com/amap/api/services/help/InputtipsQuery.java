// Stand-in for AMap's search SDK InputtipsQuery: the typed keyword (Android's Geocoder takes no city).
package com.amap.api.services.help;

public class InputtipsQuery {
    final String keyword;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
    }
}
