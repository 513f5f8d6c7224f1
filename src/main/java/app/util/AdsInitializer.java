/*
 * Initializes the Audience Network SDK only when it reports it is not yet initialized, and turns
 * on the SDK debugger first in debug builds. A fresh AdsInitializer receives the init result and
 * logs its message.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;

public class AdsInitializer implements AudienceNetworkAds.InitListener {
    @Override
    public void onInitialized(@NonNull AudienceNetworkAds.InitResult result) {
        // Logged under its own tag whether or not AppHelper.DEBUG is set.
        Log.d("FBAudienceNetwork", result.getMessage());

    }
    public static void initAds(Context context) {

        // Once the SDK is initialized, further calls do nothing.
        if (!AudienceNetworkAds.isInitialized(context)) {
            if (AppHelper.DEBUG)
                AdSettings.turnOnSDKDebugger(context);
            AudienceNetworkAds
                    .buildInitSettings(context)
                    .withInitListener(new AdsInitializer())
                    .initialize();
        }

    }
}
