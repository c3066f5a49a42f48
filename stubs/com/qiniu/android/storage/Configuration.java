/*
 * Stand-in for the Qiniu Android SDK's upload client (see UploadManager): the uploader's settings,
 * made by its Builder.
 */
package com.qiniu.android.storage;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.Dns;

public final class Configuration {
    /** The storage's public upload host, used when no zone is given. */
    static final String DEFAULT_UP_HOST = "upload.qiniup.com";

    final FixedZone zone;
    final int connectTimeout;
    final int responseTimeout;
    final Dns dns;
    final boolean useHttps;

    private Configuration(Builder b) {
        zone = b.zone != null ? b.zone : new FixedZone(new String[]{DEFAULT_UP_HOST});
        connectTimeout = b.connectTimeout;
        responseTimeout = b.responseTimeout;
        dns = b.dns;
        useHttps = b.useHttps;
    }

    public static final class Builder {
        private FixedZone zone;
        private int connectTimeout = 10;
        private int responseTimeout = 60;
        private Dns dns;
        private boolean useHttps = true;

        public Builder zone(FixedZone zone) {
            this.zone = zone;
            return this;
        }

        /** Every upload here is a form upload: the chunk settings change nothing. */
        public Builder chunkSize(int size) {
            return this;
        }

        /** The library's spelling; see chunkSize. */
        public Builder putThreshhold(int size) {
            return this;
        }

        /** In seconds. */
        public Builder connectTimeout(int seconds) {
            connectTimeout = seconds;
            return this;
        }

        /** In seconds. */
        public Builder responseTimeout(int seconds) {
            responseTimeout = seconds;
            return this;
        }

        public Builder dns(Dns dns) {
            this.dns = dns;
            return this;
        }

        public Builder useHttps(boolean useHttps) {
            this.useHttps = useHttps;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
