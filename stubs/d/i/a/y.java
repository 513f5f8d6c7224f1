// Stand-in for the download library's request (not served here): url and file path, with
// priority, network type, auto-retry attempts and group.
package d.i.a;

public class y {
    final String url;
    final String file;
    u priority = u.NORMAL;
    t network = t.ALL;
    int retries;
    int group;

    public y(String url, String filePath) {
        this.url = url;
        this.file = filePath;
    }

    public void v(u priority) {
        this.priority = priority;
    }

    public void q(t networkType) {
        this.network = networkType;
    }

    public void c(int autoRetryAttempts) {
        this.retries = autoRetryAttempts;
    }

    public void i(int group) {
        this.group = group;
    }
}
