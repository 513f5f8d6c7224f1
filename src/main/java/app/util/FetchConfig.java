package app.util;

import org.jetbrains.annotations.NotNull;

import d.i.b.r;

import okhttp3.OkHttpClient;

import java.util.Set;

// Downloader that always uses the PARALLEL downloader type.
public class FetchConfig extends d.i.c.a {
    public FetchConfig(@NotNull OkHttpClient okHttpClient, @NotNull d.i.b.e_2.a prioritySort) {
        super(okHttpClient, prioritySort);
    }

    @NotNull
    @Override
    public Integer O(@NotNull d.i.b.e_2.c_2 downloadInfo, long totalBytes) {
        // The same value is returned for every download, whatever totalBytes is.
        return 20;
    }

    @NotNull
    @Override
    public d.i.b.e_2.b l0(@NotNull d.i.b.e_2.c_2 downloadInfo, @NotNull r downloadBlocks) {
        // Pure pass-through to the superclass.
        return super.l0(downloadInfo, downloadBlocks);
    }

    @NotNull
    @Override
    public d.i.b.e_2.a u0(@NotNull d.i.b.e_2.c_2 downloadInfo, @NotNull Set<? extends d.i.b.e_2.a> prioritiesNotAllowed) {
        // prioritiesNotAllowed is ignored, so PARALLEL is returned even when that set contains it.
        return d.i.b.e_2.a.PARALLEL;
    }

    @Override
    public int F(@NotNull d.i.b.e_2.c_2 downloadInfo) {
        // A fixed value for every download.
        return  8192;
    }
}
