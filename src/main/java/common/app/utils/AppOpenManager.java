/*
 * Keeps at most one loaded app-open ad and the activity most recently created or resumed, which it
 * learns through lifecycle callbacks registered in the constructor. refresh starts a load unless
 * an ad is already held or a load is running. showAdIfAvailable shows the held ad over that
 * activity, and on dismissal drops it and asks for the next. The held ad and the loading flag
 * change only in the load callbacks, so a show finds an ad only after onAdLoaded has run.
 */
package common.app.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import app.util.AppHelper;

/**
 * App-open ads: asks for one at start and on refresh, and shows it through showAdIfAvailable
 * over the activity in front when one has loaded.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    private final Application application;
    private final String adUnitId;
    private final int orientation;
    /**
     * Null until a load succeeds, and null again after the ad is dismissed.
     */
    private AppOpenAd appOpenAd;
    /**
     * Blocks a second load while one is in flight. It is cleared on success and on failure, so the
     * next refresh can retry after a failed load.
     */
    private boolean loading = false;
    /**
     * The activity the ad is shown over, or null when there is none or it has been destroyed.
     */
    private Activity currentActivity;

    public AppOpenManager(Application application, String adUnitId, int orientation) {
        this.application = application;
        this.adUnitId = adUnitId;
        this.orientation = orientation;
        application.registerActivityLifecycleCallbacks(this);
        // Starts loading at once so an ad may be ready for the first show.
        refresh();
    }

    /**
     * Asks for a new ad unless one is loaded or on its way.
     */
    public void refresh() {
        if (appOpenAd != null || loading) {
            return;
        }
        loading = true;
        AppOpenAd.load(application, adUnitId, new AdRequest.Builder().build(), orientation,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        loading = false;
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError error) {
                        loading = false;
                        if (AppHelper.DEBUG) {
                            Log.d(AppHelper.TAG, "App open ad not loaded: " + error.getMessage());
                        }
                    }
                });
    }

    /**
     * Shows the loaded ad, reporting to callback; without one, asks for the next and returns.
     */
    public void showAdIfAvailable(FullScreenContentCallback callback) {
        // With no ad or no activity, the caller's callback is never called, so the caller must
        // carry on by itself after this returns.
        if (appOpenAd == null || currentActivity == null) {
            refresh();
            return;
        }
        // Wraps the caller's callback so that a dismissal also clears the ad and starts the next
        // load before passing the event on.
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // A shown ad is discarded; clearing it lets the refresh on the next line start a
                // new load instead of returning early.
                appOpenAd = null;
                refresh();
                callback.onAdDismissedFullScreenContent();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                callback.onAdFailedToShowFullScreenContent(adError);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                callback.onAdShowedFullScreenContent();
            }
        });
        appOpenAd.show(currentActivity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Both creation and resume record the activity, so the one in front is the one the ad
        // appears over.
        currentActivity = activity;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Clears only when the recorded activity is the one destroyed, so destroying a background
        // activity keeps the front one.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
