// Stand-in for Google Mobile Ads' InterstitialAd (not served here): loads never fill.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        LoadAdError.onMain(() -> {
            if (listener != null) listener.onAdFailedToLoad(LoadAdError.noFill());
        });
    }

    /**
     * Always false, so show() never displays anything, unlike the SDK once an ad has loaded.
     */
    public boolean isLoaded() { return false; }

    /** Nothing is ever loaded, so there is nothing to show. */
    public void show() {}
}
