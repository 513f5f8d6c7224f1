// Stand-in for Firebase Crashlytics (not served here): recorded errors are logged and kept in memory.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class c_2 {
    private static final c_2 instance = new c_2();
    private final List<Throwable> recorded = Collections.synchronizedList(new ArrayList<>());

    public static c_2 a() { return instance; }

    /** Records a non-fatal error. */
    public void c(Throwable error) {
        recorded.add(error);
        Log.w("Crashlytics", "recorded", error);
    }

    public List<Throwable> getRecorded() { return recorded; }
}
