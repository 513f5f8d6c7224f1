// Stand-in for Firebase Crashlytics (not served here): recorded errors are logged and kept in memory.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private final List<Throwable> recorded = Collections.synchronizedList(new ArrayList<>());

    public static FirebaseCrashlytics getInstance() { return instance; }

    /** Records a non-fatal error. */
    public void recordException(Throwable error) {
        recorded.add(error);
        Log.w("Crashlytics", "recorded", error);
    }

    public List<Throwable> getRecorded() { return recorded; }
}
