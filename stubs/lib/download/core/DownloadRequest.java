// Stand-in for the download library's request for an already downloaded file (not served here).
package lib.download.core;

public class DownloadRequest {
    private int id;
    private String filePath;

    /** The group the download is added to. */
    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
