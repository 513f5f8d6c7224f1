// Stand-in for the download library's listener (not served here); events arrive on the main thread.
package com.tonyodev.fetch2;

/**
 * The library's onProgress passes ETA millis and bytes per second, not bytes and total.
 */
public interface FetchListener {
    /** Added. */
    void onAdded(Download download);

    /** Queued. */
    void onQueued(Download download, boolean waitingOnNetwork);

    /** Progress: bytes so far and total bytes (-1 when unknown). */
    void onProgress(Download download, long downloaded, long total);

    /** Completed. */
    void onCompleted(Download download);

    /** Failed. */
    void onError(Download download, Error error, Throwable throwable);

    /** Paused. */
    void onPaused(Download download);

    /** Resumed. */
    void onResumed(Download download);

    /** Cancelled. */
    void onCancelled(Download download);

    /** Removed (record only). */
    void onRemoved(Download download);

    /** Deleted (record and file). */
    void onDeleted(Download download);
}
