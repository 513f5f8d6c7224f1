// Stand-in for the download library's interrupt monitor (not served here).
package d.i.b;

public interface r {
    /** True once the download was stopped (paused, cancelled, removed or the manager closed). */
    boolean a();
}
