// Stand-in for the download library's empty listener base (not served here).
package com.tonyodev.fetch2;

public abstract class AbstractFetchListener implements FetchListener {
    public void onAdded(Download download) { }

    public void onQueued(Download download, boolean waitingOnNetwork) { }

    /**
     * Fetch passes the time left in milliseconds and the bytes per second as these two longs.
     */
    public void onProgress(Download download, long downloaded, long total) { }

    public void onCompleted(Download download) { }

    public void onError(Download download, Error error, Throwable throwable) { }

    public void onPaused(Download download) { }

    public void onResumed(Download download) { }

    public void onCancelled(Download download) { }

    public void onRemoved(Download download) { }

    public void onDeleted(Download download) { }
}
