// Stand-in for the download library's error enum (not served here); u() is the numeric code.
package d.i.a;

public enum i_2 {
    NONE(0), UNKNOWN(-1), CONNECTION_FAILED(1), HTTP_NOT_FOUND(2), REQUEST_NOT_SUCCESSFUL(3),
    FILE_NOT_FOUND(4), FILE_ALREADY_EXISTS(5), INVALID_STATUS(6), DOWNLOAD_NOT_FOUND(7);

    private final int code;

    i_2(int code) {
        this.code = code;
    }

    public int u() {
        return code;
    }
}
