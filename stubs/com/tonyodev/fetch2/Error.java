// Stand-in for the download library's error enum (not served here); getValue() is the numeric code.
package com.tonyodev.fetch2;

public enum Error {
    NONE(0), UNKNOWN(-1), CONNECTION_FAILED(1), HTTP_NOT_FOUND(2), REQUEST_NOT_SUCCESSFUL(3),
    FILE_NOT_FOUND(4), FILE_ALREADY_EXISTS(5), INVALID_STATUS(6), DOWNLOAD_NOT_FOUND(7);

    private final int code;

    Error(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }
}
