// Stand-in for the download library's provider (not served here): get() is the default manager.
package lib.download.core;

import d.i.a.j_2;

public enum DownloadProvider {
    INSTANCE;

    public j_2 get() {
        return j_2.a_4.a();
    }
}
