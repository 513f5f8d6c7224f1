// Stand-in for the download library's request for an already downloaded file (not served here).
package com.tonyodev.fetch2;

public class CompletedDownload {
    private int group;
    private String file;

    /** The group the download is added to. */
    public void setGroup(int group) {
        this.group = group;
    }

    public int getGroup() {
        return group;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }
}
