// Stand-in for the download library's configuration and its builder (not served here).
package com.tonyodev.fetch2;

import android.content.Context;

import okhttp3.OkHttpClient;

public final class FetchConfiguration {
    Context context;
    boolean autoStart;
    boolean autoRetry;
    int concurrency = 1;
    NetworkType networkType = NetworkType.ALL;
    com.tonyodev.fetch2okhttp.OkHttpDownloader downloader;
    String internetCheckUrl;
    String namespace = "default";
    DefaultFetchNotificationManager notificationManager;

    public static class Builder {
        private final FetchConfiguration c = new FetchConfiguration();

        public Builder(Context context) {
            c.context = context.getApplicationContext();
        }

        /** Auto-start: on first use, downloads the store holds as queued/downloading are re-queued. */
        public Builder enableAutoStart(boolean enabled) {
            c.autoStart = enabled;
            return this;
        }

        /** Auto-retry: a request's retry attempts are used after connection failures. */
        public Builder enableRetryOnNetworkGain(boolean enabled) {
            c.autoRetry = enabled;
            return this;
        }

        /** How many downloads run at once. */
        public Builder setDownloadConcurrentLimit(int concurrency) {
            c.concurrency = Math.max(1, concurrency);
            return this;
        }

        /** Network type; stored only. */
        public Builder setGlobalNetworkType(NetworkType networkType) {
            // The library holds queued downloads until a network of this type is available. This
            // stub never checks, so jobs start at once.
            c.networkType = networkType;
            return this;
        }

        public Builder setHttpDownloader(com.tonyodev.fetch2okhttp.OkHttpDownloader downloader) {
            c.downloader = downloader;
            return this;
        }

        /** Internet-check URL; stored only. */
        public Builder setInternetAccessUrlCheck(String url) {
            c.internetCheckUrl = url;
            return this;
        }

        public Builder setNamespace(String namespace) {
            c.namespace = namespace;
            return this;
        }

        public Builder setNotificationManager(DefaultFetchNotificationManager notificationManager) {
            c.notificationManager = notificationManager;
            return this;
        }

        public FetchConfiguration build() {
            if (c.downloader == null) {
                // The library's default downloader uses HttpURLConnection, not OkHttp.
                c.downloader = new com.tonyodev.fetch2okhttp.OkHttpDownloader(new OkHttpClient(), com.tonyodev.fetch2core.Downloader.FileDownloaderType.SEQUENTIAL);
            }
            return c;
        }
    }
}
