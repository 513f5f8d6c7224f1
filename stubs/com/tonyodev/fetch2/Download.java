// Stand-in for the download library's download record (not served here): what listeners and
// callbacks receive (a snapshot taken when the event happened).
package com.tonyodev.fetch2;

public interface Download {
    int getId();

    String getUrl();

    int getGroup();

    /** The file path. */
    String getFile();

    /** The status. */
    Status getStatus();

    /** Created time, epoch millis. */
    long getCreated();
}
