// Stand-in for the download library's per-download notification data (not served here).
package com.tonyodev.fetch2;

import java.io.File;

public class DownloadNotification {
    /** Notification action types; code is the ACTION_TYPE extra. */
    public enum ActionType {
        PAUSE(0), RESUME(1), CANCEL(2), RETRY(3), DELETE(4);

        public final int code;

        ActionType(int code) {
            this.code = code;
        }
    }

    final int id;
    final int group;
    final String namespace;
    final String title;
    final Status status;
    final long downloaded;
    final long total;

    DownloadNotification(Download d, long downloaded, long total, String namespace) {
        this.id = d.getId();
        this.group = d.getGroup();
        this.namespace = namespace;
        this.title = new File(d.getFile()).getName();
        this.status = d.getStatus();
        this.downloaded = downloaded;
        this.total = total;
    }

    /** The status. */
    public Status getStatus() {
        return status;
    }

    /** Percent done, -1 when the total is unknown. */
    int progress() {
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }
}
