// Stand-in for Google Mobile Ads' LoadAdError (not served here). Ads never fill here.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** Runs a report on the main thread (every load here ends in "no fill", code 3). */
    static void onMain(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }

    static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.");
    }
}
