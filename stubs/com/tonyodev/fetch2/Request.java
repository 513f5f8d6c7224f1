// Stand-in for the download library's request (not served here): url and file path, with
// priority, network type, auto-retry attempts and group.
package com.tonyodev.fetch2;

public class Request {
    final String url;
    final String file;
    Priority priority = Priority.NORMAL;
    NetworkType network = NetworkType.ALL;
    int retries;
    int group;

    public Request(String url, String filePath) {
        this.url = url;
        this.file = filePath;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setNetworkType(NetworkType networkType) {
        this.network = networkType;
    }

    public void setAutoRetryMaxAttempts(int autoRetryAttempts) {
        this.retries = autoRetryAttempts;
    }

    public void setGroupId(int group) {
        this.group = group;
    }
}
