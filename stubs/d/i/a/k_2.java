// Stand-in for the download library's configuration and its builder (not served here).
package d.i.a;

import android.content.Context;

import okhttp3.OkHttpClient;

public final class k_2 {
    Context context;
    boolean autoStart;
    boolean autoRetry;
    int concurrency = 1;
    t networkType = t.ALL;
    d.i.c.a downloader;
    String internetCheckUrl;
    String namespace = "default";
    d_2 notificationManager;

    public static class a {
        private final k_2 c = new k_2();

        public a(Context context) {
            c.context = context.getApplicationContext();
        }

        /** Auto-start: on first use, downloads the store holds as queued/downloading are re-queued. */
        public a b(boolean enabled) {
            c.autoStart = enabled;
            return this;
        }

        /** Auto-retry: a request's retry attempts are used after connection failures. */
        public a c(boolean enabled) {
            c.autoRetry = enabled;
            return this;
        }

        /** How many downloads run at once. */
        public a d(int concurrency) {
            c.concurrency = Math.max(1, concurrency);
            return this;
        }

        /** Network type; stored only. */
        public a e(t networkType) {
            c.networkType = networkType;
            return this;
        }

        public a f(d.i.c.a downloader) {
            c.downloader = downloader;
            return this;
        }

        /** Internet-check URL; stored only. */
        public a g(String url) {
            c.internetCheckUrl = url;
            return this;
        }

        public a h(String namespace) {
            c.namespace = namespace;
            return this;
        }

        public a i(d_2 notificationManager) {
            c.notificationManager = notificationManager;
            return this;
        }

        public k_2 a() {
            if (c.downloader == null) {
                c.downloader = new d.i.c.a(new OkHttpClient(), d.i.b.e_2.a.SEQUENTIAL);
            }
            return c;
        }
    }
}
