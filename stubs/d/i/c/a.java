// Stand-in for the download library's OkHttp downloader (not served here): runs the requests on
// the given OkHttpClient and answers the configured downloader type.
package d.i.c;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import d.i.b.e_2;
import d.i.b.r;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class a implements e_2 {
    protected final OkHttpClient client;
    protected final e_2.a type;

    public a(OkHttpClient client, e_2.a fileDownloaderType) {
        this.client = client;
        this.type = fileDownloaderType;
    }

    @Override
    public Integer O(e_2.c_2 request, long totalBytes) {
        return totalBytes < 1024 * 1024 ? 1 : 4;
    }

    @Override
    public e_2.b l0(e_2.c_2 request, r interruptMonitor) {
        if (interruptMonitor.a()) {
            throw new RuntimeException(new IOException("stopped"));
        }
        Request.Builder builder = new Request.Builder().url(request.url);
        for (Map.Entry<String, String> h : request.headers.entrySet()) {
            builder.header(h.getKey(), h.getValue());
        }
        Call call = client.newCall(builder.build());
        Response res;
        try {
            res = call.execute();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        long total = res.body().contentLength();
        String range = res.header("Content-Range");
        if (res.code() == 206 && range != null && range.indexOf('/') >= 0) {
            String size = range.substring(range.lastIndexOf('/') + 1).trim();
            total = size.equals("*") ? -1 : Long.parseLong(size);
        }
        boolean ranges = res.code() == 206 || "bytes".equalsIgnoreCase(res.header("Accept-Ranges"));
        return new e_2.b(res.code(), total, ranges, res.body().byteStream(), call::cancel);
    }

    @Override
    public e_2.a u0(e_2.c_2 request, Set<? extends e_2.a> allowed) {
        return allowed.contains(type) ? type : e_2.a.SEQUENTIAL;
    }

    @Override
    public int F(e_2.c_2 request) {
        return 8192;
    }
}
