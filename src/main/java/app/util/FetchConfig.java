package app.util;

import org.jetbrains.annotations.NotNull;

import com.tonyodev.fetch2core.InterruptMonitor;

import okhttp3.OkHttpClient;

import java.util.Set;

// Downloader that always uses the PARALLEL downloader type.
public class FetchConfig extends com.tonyodev.fetch2okhttp.OkHttpDownloader {
    public FetchConfig(@NotNull OkHttpClient okHttpClient, @NotNull com.tonyodev.fetch2core.Downloader.FileDownloaderType prioritySort) {
        super(okHttpClient, prioritySort);
    }

    @NotNull
    @Override
    public Integer getFileSlicingCount(@NotNull com.tonyodev.fetch2core.Downloader.ServerRequest downloadInfo, long totalBytes) {
        // The same value is returned for every download, whatever totalBytes is.
        return 20;
    }

    @NotNull
    @Override
    public com.tonyodev.fetch2core.Downloader.Response execute(@NotNull com.tonyodev.fetch2core.Downloader.ServerRequest downloadInfo, @NotNull InterruptMonitor downloadBlocks) {
        // Pure pass-through to the superclass.
        return super.execute(downloadInfo, downloadBlocks);
    }

    @NotNull
    @Override
    public com.tonyodev.fetch2core.Downloader.FileDownloaderType getRequestFileDownloaderType(@NotNull com.tonyodev.fetch2core.Downloader.ServerRequest downloadInfo, @NotNull Set<? extends com.tonyodev.fetch2core.Downloader.FileDownloaderType> prioritiesNotAllowed) {
        // prioritiesNotAllowed is ignored, so PARALLEL is returned even when that set contains it.
        return com.tonyodev.fetch2core.Downloader.FileDownloaderType.PARALLEL;
    }

    @Override
    public int getRequestBufferSize(@NotNull com.tonyodev.fetch2core.Downloader.ServerRequest downloadInfo) {
        // A fixed value for every download.
        return  8192;
    }
}
