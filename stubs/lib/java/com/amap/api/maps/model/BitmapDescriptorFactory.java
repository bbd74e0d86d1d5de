// Stand-in for AMap's BitmapDescriptorFactory: wraps a Bitmap as a BitmapDescriptor.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        // The bitmap is not kept.
        return new BitmapDescriptor();
    }
}
