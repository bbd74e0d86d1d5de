// Stand-in for AMap's location SDK AMapLocationClientOption: the update interval in ms (Android's providers give the
// mode, the address and the cache nothing to set).
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationMode {
        Hight_Accuracy
    }

    long interval = 2000;

    public AMapLocationClientOption() {
    }

    /**
     * Ignored here; in AMap the mode decides whether GPS, network or both are used.
     */
    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        return this;
    }

    public AMapLocationClientOption setLocationCacheEnable(boolean enable) {
        return this;
    }
}
