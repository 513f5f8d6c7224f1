package app.util;

import android.app.Activity;

public class RatePromptHelper {

    public static int minLaunchCount = 5; // Initial launch count threshold
    /**
     * The delay is computed in int milliseconds. 4 days is 345,600,000. At 25 or more the product
     * overflows past 2,147,483,647.
     */
    public static int minDaysSinceFirstLaunch = 4; // Days since the first launch

    public static void maybeShowRatePrompt(Activity activity) {
        // If the user had seen the rate prompt before, don't show again.
        if (AppHelper.getBoolean(activity, "dont_show_rate_dialog_again", false))
            return;
        // The count only grows while "dont_show_rate_dialog_again" is unset, because the early
        // return skips it.
        long appLaunchCount = AppHelper.getLong(activity, "app_launch_count", 0L);
        appLaunchCount++;
        AppHelper.putLong(activity, "app_launch_count", appLaunchCount);
        long firstLaunch = AppHelper.getLong(activity, "app_first_launch", 0L);
        // 0 means never stored, so the first call records the current time once.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            AppHelper.putLong(activity, "app_first_launch", firstLaunch);
        }

        // Wait until the user has launched at least few times, then consider prompting them to rate the app.
        // Then wait for a few more days, and then prompt.
        if (appLaunchCount >= minLaunchCount && System.currentTimeMillis() >= firstLaunch +
                (minDaysSinceFirstLaunch * 24 * 60 * 60 * 1000)) {
            // This only raises the flag. Nothing here clears it or sets
            // "dont_show_rate_dialog_again".
            AppHelper.setShowRatePrompt(activity, true);
        }
    }
}
