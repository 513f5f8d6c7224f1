// Stand-in for the download library's network type enum (not served here); stored, not enforced.
package d.i.a;

public enum t {
    ALL
}
