// Stand-in for the Fetch download library (com.tonyodev.fetch2), not served by any registry here.
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration {
    /**
     * This is always Fetch's default namespace, because this builder has no setNamespace, so every
     * instance shares one download list.
     */
    final String namespace = "LibGlobalFetchLib";
    int concurrentLimit = 1;
    HttpUrlConnectionDownloader downloader =
            new HttpUrlConnectionDownloader(new HttpUrlConnectionDownloader.HttpUrlConnectionPreferences(), null);
    int autoRetryMaxAttempts = 0;

    public static class Builder {
        private final FetchConfiguration configuration = new FetchConfiguration();

        public Builder(Context context) {
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            configuration.concurrentLimit = limit;
            return this;
        }

        public Builder setHttpDownloader(HttpUrlConnectionDownloader downloader) {
            configuration.downloader = downloader;
            return this;
        }

        public Builder setAutoRetryMaxAttempts(int attempts) {
            configuration.autoRetryMaxAttempts = attempts;
            return this;
        }

        /** Every download here runs while the JVM's network is up, so there is nothing to wait for. */
        public Builder enableRetryOnNetworkGain(boolean enabled) {
            return this;
        }

        public Builder setNotificationManager(DefaultFetchNotificationManager manager) {
            return this;
        }

        public FetchConfiguration build() {
            return configuration;
        }
    }
}
