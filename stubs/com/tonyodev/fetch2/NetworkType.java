// Stand-in for the download library's network type enum (not served here); stored, not enforced.
package com.tonyodev.fetch2;

public enum NetworkType {
    /**
     * The library has more types, such as WIFI_ONLY.
     */
    ALL
}
