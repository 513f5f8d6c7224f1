// Stand-in for the download library's callback type (not served here); called on the main thread.
package com.tonyodev.fetch2core;

public interface Func<T> {
    void call(T value);
}
