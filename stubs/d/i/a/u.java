// Stand-in for the download library's priority enum (not served here): higher runs first.
package d.i.a;

public enum u {
    LOW, NORMAL, HIGH
}
