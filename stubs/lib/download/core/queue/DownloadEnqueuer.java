// Stand-in for the download library's enqueuer (not served here), implemented by the manager.
package lib.download.core.queue;

import java.util.List;

import d.i.a.e_2;
import d.i.a.i_2;
import d.i.b.n;
import lib.download.core.DownloadRequest;

public interface DownloadEnqueuer {
    /**
     * Adds COMPLETED downloads for existing files (group = request id, total = file length) and,
     * when alertListeners, reports each as ADDED (h). ok gets the added ones; err gets
     * FILE_NOT_FOUND / FILE_ALREADY_EXISTS per skipped file. Callbacks may be null.
     */
    void enqueue(List<DownloadRequest> list, boolean alertListeners, n<List<e_2>> ok, n<i_2> err);
}
