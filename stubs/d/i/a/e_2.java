// Stand-in for the download library's download record (not served here): what listeners and
// callbacks receive (a snapshot taken when the event happened).
package d.i.a;

public interface e_2 {
    int getId();

    String getUrl();

    int getGroup();

    /** The file path. */
    String l();

    /** The status. */
    a0 m();

    /** Created time, epoch millis. */
    long V();
}
