/*
 * Static helpers used across screens: a single private preferences file read and written by key,
 * the rate prompt with its two stored flags, and opening the app's store page. It also logs
 * one-parameter analytics events and loads banner and interstitial ads. Every preference call
 * opens the same file, named after the package, so a value written here is seen by any other
 * reader of that file.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import cysania.android.R;

/**
 * App-wide constants and helpers: preferences, analytics events, ads and the rate prompt.
 */
public class AppHelper {

    public static final String TAG = "VideoDownloader";

    /**
     * Only gates debug logging.
     */
    public static boolean DEBUG = false;

    /**
     * Local broadcast sent by ServicioDescargas when a file is saved; BaseActivity listens for it.
     */
    public static final String ACTION_DOWNLOAD_COMPLETE = "cysania.android.action.DOWNLOAD_COMPLETE";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right afterwards already sees the new value.
        prefs(context).edit().putLong(key, value).apply();
    }

    /**
     * Stores the prompt flag; when raised, the rate prompt is shown. Rating or "don't ask again"
     * sets "dont_show_rate_dialog_again", which RatePromptHelper reads.
     */
    public static void setShowRatePrompt(Activity activity, boolean show) {
        // The flag is stored even when no dialog follows.
        prefs(activity).edit().putBoolean("show_rate_prompt", show).apply();
        // Lowering the flag only stores it, and no dialog is built over an activity that is
        // finishing.
        if (!show || activity.isFinishing()) {
            return;
        }
        // "Rate now" sets the don't-ask flag and opens the store with the web fallback. "Later"
        // closes without changing any flag, and "never" sets the flag without opening anything.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (dialog, which) -> {
                    dontAskAgain(activity);
                    rateApp(activity, true);
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, (dialog, which) -> dontAskAgain(activity))
                .show();
    }

    private static void dontAskAgain(Context context) {
        prefs(context).edit().putBoolean("dont_show_rate_dialog_again", true).apply();
    }

    /**
     * Opens the store page of this app; without a store app, the web page when fallbackToWeb.
     */
    public static void rateApp(Activity activity, boolean fallbackToWeb) {
        String id = activity.getPackageName();
        try {
            // The market scheme needs a store app to handle it; without one, startActivity throws
            // ActivityNotFoundException.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            // Without the fallback the failure is swallowed and nothing opens.
            if (fallbackToWeb) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
            }
        }
    }

    public static void logEvent(Context context, String event, String param, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(param, value);
        // Logs one event carrying a single string parameter under the name given.
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }

    public static void loadBanner(Activity activity, LinearLayout container, AdView adView, String adUnitId) {
        // Unit id and size are set before the load, and the view is added to the container first
        // so it shows once the ad arrives.
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.BANNER);
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Sets the unit id once and loads. reloadInterstitial alone asks again with the same unit, for
     * example after one has been shown.
     */
    public static void loadInterstitial(InterstitialAd interstitialAd, String adUnitId) {
        interstitialAd.setAdUnitId(adUnitId);
        reloadInterstitial(interstitialAd);
    }

    public static void reloadInterstitial(InterstitialAd interstitialAd) {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
