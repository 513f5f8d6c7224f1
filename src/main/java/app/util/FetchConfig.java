/*
 * OkHttp-based Fetch downloader with fixed tuning. Each request gets 20 slices and an 8192-byte
 * buffer, while execute passes straight through to OkHttpDownloader.
 */
package app.util;

import org.jetbrains.annotations.NotNull;

import com.tonyodev.fetch2core.InterruptMonitor;

import okhttp3.OkHttpClient;

import java.util.Set;

// Downloader that always uses the PARALLEL downloader type.
public class FetchConfig extends com.tonyodev.fetch2okhttp.OkHttpDownloader {
    /**
     * The type given here is passed to the superclass, but per-request type selection is
     * overridden below.
     */
    public FetchConfig(@NotNull OkHttpClient okHttpClient, @NotNull com.tonyodev.fetch2core.Downloader.FileDownloaderType fileDownloaderType) {
        super(okHttpClient, fileDownloaderType);
    }

    @NotNull
    @Override
    public Integer getFileSlicingCount(@NotNull com.tonyodev.fetch2core.Downloader.ServerRequest request, long totalBytes) {
        // The count ignores both the request and totalBytes, so a 1 KB file gets the same 20
        // slices as a 1 GB file.
        return 20;
    }

    @NotNull
    @Override
    public com.tonyodev.fetch2core.Downloader.Response execute(@NotNull com.tonyodev.fetch2core.Downloader.ServerRequest request, @NotNull InterruptMonitor interruptMonitor) {
        return super.execute(request, interruptMonitor);
    }

    @NotNull
    @Override
    public com.tonyodev.fetch2core.Downloader.FileDownloaderType getRequestFileDownloaderType(@NotNull com.tonyodev.fetch2core.Downloader.ServerRequest request, @NotNull Set<? extends com.tonyodev.fetch2core.Downloader.FileDownloaderType> supportedFileDownloaderTypes) {
        // supportedFileDownloaderTypes is ignored, so PARALLEL is returned even when that set lacks it.
        return com.tonyodev.fetch2core.Downloader.FileDownloaderType.PARALLEL;
    }

    @Override
    public int getRequestBufferSize(@NotNull com.tonyodev.fetch2core.Downloader.ServerRequest request) {
        return  8192;
    }
}
