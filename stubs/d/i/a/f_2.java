// Stand-in for the download library's per-download notification data (not served here).
package d.i.a;

import java.io.File;

public class f_2 {
    /** Notification action types; code is the ACTION_TYPE extra. */
    public enum a {
        PAUSE(0), RESUME(1), CANCEL(2), RETRY(3), DELETE(4);

        public final int code;

        a(int code) {
            this.code = code;
        }
    }

    final int id;
    final int group;
    final String namespace;
    final String title;
    final a0 status;
    final long downloaded;
    final long total;

    f_2(e_2 d, long downloaded, long total, String namespace) {
        this.id = d.getId();
        this.group = d.getGroup();
        this.namespace = namespace;
        this.title = new File(d.l()).getName();
        this.status = d.m();
        this.downloaded = downloaded;
        this.total = total;
    }

    /** The status. */
    public a0 m() {
        return status;
    }

    /** Percent done, -1 when the total is unknown. */
    int progress() {
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }
}
