/*
 * Shows the splash layout while a 1.5-second countdown and an app-open ad run side by side, then
 * opens the next screen. The ad callback sets adShowed and adDismissed and the timer sets
 * timerFinished, and these flags decide which of the two calls openNextScreen. If an ad was shown,
 * the timer's finish waits for the dismissal, and the dismiss callback in turn waits for the
 * timer. If no ad is reported as shown by the time the countdown ends, the timer opens the next
 * screen itself.
 */
package cysania.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import common.app.utils.AppOpenManager;
import app.util.UserPrefs;

import pub.devrel.easypermissions.EasyPermissions;

import cysania.android.R;
import cysania.android.app.AppClass;

public class SplashScreenActivity extends AppCompatActivity {
    AppOpenManager appOpenManager;
    private boolean adShowed = false;
    private boolean adDismissed = false;

    private boolean timerFinished = false;
    private CountDownTimer timer;

    private void startTimer(){
        // A restart replaces the running countdown, so the next screen opens once.
        if (timer != null) {
            timer.cancel();
        }
        // The countdown runs 1500 ms with 1000 ms ticks, and the tick handler is empty, so only
        // onFinish has an effect.
        timer = new CountDownTimer(1500, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                timerFinished = true;
                // While a shown ad is still on screen, the finish only records timerFinished. The
                // dismiss callback then sees that flag and opens the next screen.
                if (adShowed) {
                    if (adDismissed) {
                        openNextScreen();
                    } else {
                        Log.d("AppOpenManager", "Waiting for ad to be dismissed...");
                    }
                } else {
                    openNextScreen();
                }

            }
        }.start();
    }

    void openNextScreen(){
        // Primera ejecución o sin permisos de almacenamiento: se abre la ayuda
        Intent intent = getIntent();
        // A launcher start gets a fresh intent. Any other start reuses the incoming intent, so its
        // action, data and extras travel on to the next screen, with only the target class
        // changed.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            intent = new Intent();
        }
        // The new-user check comes first, so a new user sees the help screen even with permissions
        // granted. The main screen needs both storage permissions.
        if (UserPrefs.isNewUser(SplashScreenActivity.this)) {
            intent.setClass(SplashScreenActivity.this, ActividadAyuda.class);
            intent.putExtra("comenzarActividad", true);
        } else if (EasyPermissions.hasPermissions(SplashScreenActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            intent.setClass(SplashScreenActivity.this, MainActivity.class);
        } else {
            intent.setClass(SplashScreenActivity.this, ActividadAyuda.class);
            intent.putExtra("comenzarActividad", true);
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_splash);

        appOpenManager = ((AppClass) getApplication()).getAd();
        try {
            startTimer(); //Tiempo del Splash limitado a 1.5s, del counter
            appOpenManager.showAdIfAvailable(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            adDismissed = true;
                            if (timerFinished) {
                                openNextScreen();
                            } else {
                                Log.d("AppOpenManager", "Waiting resources to be loaded...");
                            }
                        }

                        // A failed ad leaves adShowed false, so the timer's finish opens the next
                        // screen on its own.
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            adShowed = true;
                        }

                }
            );
        } catch(Exception e) {
            // If the ad call throws, the countdown is restarted, and startTimer cancels the
            // earlier one so only one timer can open the next screen.
            startTimer(); //Tiempo del Splash limitado a 1.5s, del counter
        }
    }

    @Override
    protected void onDestroy() { super.onDestroy(); }
    @Override
    protected void onPause() { super.onPause(); }
    @Override
    protected void onResume() { super.onResume(); }

}
