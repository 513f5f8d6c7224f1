// Stand-in for the download library's status enum (not served here).
package d.i.a;

public enum a0 {
    NONE, QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED, ADDED
}
