// Stand-in for the download library's request for an already downloaded file (not served here).
package com.tonyodev.fetch2;

public class CompletedDownload {
    private int id;
    private String filePath;

    /** The group the download is added to. */
    public void setGroup(int id) {
        this.id = id;
    }

    public int getGroup() {
        return id;
    }

    public void setFile(String filePath) {
        this.filePath = filePath;
    }

    public String getFile() {
        return filePath;
    }
}
