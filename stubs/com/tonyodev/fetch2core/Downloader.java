// Stand-in for the download library's downloader interface (not served here): the engine asks it
// for the downloader type, slice count and buffer size, and has it execute each HTTP request.
package com.tonyodev.fetch2core;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public interface Downloader {

    /** Downloader type: one stream, or ranged parts fetched at once. */
    enum FileDownloaderType { SEQUENTIAL, PARALLEL }

    /** A request: the download id, url, file, and extra headers (e.g. Range). */
    final class ServerRequest {
        public final int id;
        public final String url;
        public final String file;
        public final Map<String, String> headers;

        public ServerRequest(int id, String url, String file, Map<String, String> headers) {
            this.id = id;
            this.url = url;
            this.file = file;
            this.headers = headers;
        }
    }

    /** A response: status code, whole-file length (-1 unknown), range support, and the body. */
    final class Response {
        public final int code;
        public final long total;
        public final boolean ranges;
        public final InputStream stream;
        private final Runnable canceller;

        public Response(int code, long total, boolean ranges, InputStream stream, Runnable canceller) {
            this.code = code;
            this.total = total;
            this.ranges = ranges;
            this.stream = stream;
            this.canceller = canceller;
        }

        /** Aborts the request from any thread. */
        public void cancel() {
            canceller.run();
        }

        /** Closes the body (on the reading thread). */
        public void close() {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** Slice count for a PARALLEL download of totalBytes. */
    Integer getFileSlicingCount(ServerRequest request, long totalBytes);

    /** Executes the request; IO failures are thrown unchecked (cause kept). */
    Response execute(ServerRequest request, InterruptMonitor interruptMonitor);

    /** Downloader type for the request. */
    FileDownloaderType getRequestFileDownloaderType(ServerRequest request, Set<? extends FileDownloaderType> allowed);

    /** Buffer size in bytes. */
    int getRequestBufferSize(ServerRequest request);
}
