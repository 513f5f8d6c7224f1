/*
 * Plain data holder for a media entry: a title, a url, a path and a Bitmap thumbnail. Each field
 * is read and replaced through its own getter and setter with no checks, so any of them can be
 * null.
 */
package app.model;

import android.graphics.Bitmap;

public class MediaItem {
    private String title;
    private String url;
    private String path;
    private Bitmap thumbnail;

    public Bitmap getThumbnail() {
        return this.thumbnail;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }

    public String getPath() {
        return this.path;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    public void setUrl(String str) {
        this.url = str;
    }

    public void setPath(String str) {
        this.path = str;
    }

    public void setThumbnail(Bitmap bitmap) {
        this.thumbnail = bitmap;
    }
}
