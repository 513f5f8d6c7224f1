// Stand-in for the download library's interrupt monitor (not served here).
package com.tonyodev.fetch2core;

public interface InterruptMonitor {
    /** True once the download was stopped (paused, cancelled, removed or the manager closed). */
    boolean isInterrupted();
}
