// Stand-in for the download library's OkHttp downloader (not served here): runs the requests on
// the given OkHttpClient and answers the configured downloader type.
package com.tonyodev.fetch2okhttp;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.InterruptMonitor;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpDownloader implements Downloader {
    protected final OkHttpClient client;
    protected final Downloader.FileDownloaderType type;

    public OkHttpDownloader(OkHttpClient client, Downloader.FileDownloaderType fileDownloaderType) {
        this.client = client;
        this.type = fileDownloaderType;
    }

    @Override
    public Integer getFileSlicingCount(Downloader.ServerRequest request, long totalBytes) {
        // This stub fixes the count at one slice under 1 MiB (1048576 bytes) and four from there
        // on, unlike the library's OkHttp downloader, which returns null and leaves the slice
        // count to Fetch itself.
        return totalBytes < 1024 * 1024 ? 1 : 4;
    }

    @Override
    public Downloader.Response execute(Downloader.ServerRequest request, InterruptMonitor interruptMonitor) {
        if (interruptMonitor.isInterrupted()) {
            throw new RuntimeException(new IOException("stopped"));
        }
        Request.Builder builder = new Request.Builder().url(request.url);
        for (Map.Entry<String, String> h : request.headers.entrySet()) {
            builder.header(h.getKey(), h.getValue());
        }
        Call call = client.newCall(builder.build());
        okhttp3.Response res;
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
        return new Downloader.Response(res.code(), total, ranges, res.body().byteStream(), call::cancel);
    }

    @Override
    public Downloader.FileDownloaderType getRequestFileDownloaderType(Downloader.ServerRequest request, Set<? extends Downloader.FileDownloaderType> allowed) {
        return allowed.contains(type) ? type : Downloader.FileDownloaderType.SEQUENTIAL;
    }

    @Override
    public int getRequestBufferSize(Downloader.ServerRequest request) {
        return 8192;
    }
}
