// Stand-in for the download library's listener (not served here); events arrive on the main thread.
package d.i.a;

public interface q {
    /** Added. */
    void h(e_2 download);

    /** Queued. */
    void y(e_2 download, boolean waitingOnNetwork);

    /** Progress: bytes so far and total bytes (-1 when unknown). */
    void c(e_2 download, long downloaded, long total);

    /** Completed. */
    void x(e_2 download);

    /** Failed. */
    void b(e_2 download, i_2 error, Throwable throwable);

    /** Paused. */
    void q(e_2 download);

    /** Resumed. */
    void u(e_2 download);

    /** Cancelled. */
    void n(e_2 download);

    /** Removed (record only). */
    void o(e_2 download);

    /** Deleted (record and file). */
    void s(e_2 download);
}
