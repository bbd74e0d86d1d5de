// Stand-in for versionchecklib V1's VersionParams: what the update dialog shows and where the APK is downloaded from
// (the stand-in never asks a server for the version first: it always only downloads).
package com.allenliu.versionchecklib.core;

import java.io.Serializable;

public class VersionParams implements Serializable {
    boolean forceRedownload;
    String downloadUrl;
    String title;
    String updateMsg;
    Class<?> customDownloadActivityClass;

    VersionParams() {
    }

    public static class Builder {
        private final VersionParams params = new VersionParams();

        public Builder() {
        }

        public Builder setOnlyDownload(boolean onlyDownload) {
            return this;
        }

        public Builder setForceRedownload(boolean forceRedownload) {
            params.forceRedownload = forceRedownload;
            return this;
        }

        public Builder setDownloadUrl(String downloadUrl) {
            params.downloadUrl = downloadUrl;
            return this;
        }

        public Builder setTitle(String title) {
            params.title = title;
            return this;
        }

        public Builder setUpdateMsg(String updateMsg) {
            params.updateMsg = updateMsg;
            return this;
        }

        public Builder setCustomDownloadActivityClass(Class<?> activityClass) {
            params.customDownloadActivityClass = activityClass;
            return this;
        }

        public VersionParams build() {
            return params;
        }
    }
}
