/*
 * Shows a three-slide intro and, on Done or Skip, makes sure both external storage permissions are
 * held before closing. Done, Skip, a permission grant and the return from the system settings
 * screen each recheck both permissions. When the launching intent carried "comenzarActividad",
 * each of them then restarts MainActivity with that same intent. Permission results arrive through
 * onRequestPermissionsResult, which hands them to EasyPermissions and from there to
 * onPermissionsGranted or onPermissionsDenied. A stored "denied before" flag decides whether a
 * later press opens the settings dialog instead of asking again.
 */
package cysania.android.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro2;
import com.github.appintro.AppIntroCustomLayoutFragment;
import com.github.appintro.AppIntroPageTransformerType;

import java.util.Arrays;
import java.util.List;

import app.util.AppHelper;
import app.util.UserPrefs;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import cysania.android.R;

public class ActividadAyuda extends AppIntro2 implements EasyPermissions.PermissionCallbacks {


    /**
     * Read once in onCreate. It is true only when MainActivity sent the user here for lacking
     * storage permissions, so finishing must relaunch it.
     */
    private boolean openMainWhenDone = false;


    @Override
    public void onPermissionsGranted(int i, List<String> list) {
        // Also called when only one of the two was granted: stay until both are.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        if (openMainWhenDone) {
            // The launching intent is reused with its class swapped, so the action, data and
            // extras MainActivity first received reach it again; the redirect flag is removed
            // before it goes back.
            Intent i2 = getIntent();
            i2.setClass(ActividadAyuda.this, MainActivity.class);
            i2.removeExtra("comenzarActividad");
            startActivity(i2);
        }
        finish();
    }

    @Override
    public void onPermissionsDenied(int i, List<String> list) {
        // Remembered so the next Done or Skip press can open the settings dialog, once the system
        // also reports a permanent denial.
        UserPrefs.setPermissionsDeniedBefore(this, true);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the return from the screen opened by AppSettingsDialog is handled here. If the user
        // comes back without granting both permissions, the activity stays on the slides.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (openMainWhenDone) {
                    Intent i2 = getIntent();
                    i2.setClass(ActividadAyuda.this, MainActivity.class);
                    i2.removeExtra("comenzarActividad");
                    startActivity(i2);
                }
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainActivity sets this extra to true when it redirects here. A launch without it just
        // finishes after the slides and starts nothing.
        openMainWhenDone = getIntent().getBooleanExtra("comenzarActividad", false);

        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_aaa));

        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_bbb));

        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_ccc));

        // Done stores setNewUser(false) below, so Skip is offered only after a run that ended with
        // Done.
        if (UserPrefs.isNewUser(this)) {
            setSkipButtonEnabled(false);
        } else {
            setSkipButtonEnabled(true);
        }
        setProgressIndicator();
        setTransformer(new AppIntroPageTransformerType.Parallax());
    }


    @Override
    protected void onDestroy() {
        // Exceptions from the superclass teardown are swallowed and logged only in debug builds.
        try {
            super.onDestroy();
        } catch (Exception e3) {
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, e3.toString());
            }
        }
    }


    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // Stored before the permission check, so a user who is then refused still stops counting
        // as new.
        UserPrefs.setNewUser(this, false);

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            if (openMainWhenDone) {
                Intent i2 = getIntent();
                i2.setClass(this, MainActivity.class);
                i2.removeExtra("comenzarActividad");
                AppHelper.logEvent(ActividadAyuda.this, "Tutorial_Finished", "finished_tutorial", "Completed");
                startActivity(i2);
            }
            finish();
        } else if (EasyPermissions.somePermissionPermanentlyDenied(this, Arrays.asList(perms)) && UserPrefs.isPermissionsDeniedBefore(this)) {
            new AppSettingsDialog.Builder(this).build().show();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_rationale), 732, perms);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the first intent, and the forwarded
        // MainActivity launch would carry stale data.
        setIntent(intent);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions call onPermissionsGranted or onPermissionsDenied on this
        // activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Same flow as onDonePressed, except that it leaves the new-user flag untouched and logs a
        // skip event instead.
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            if (openMainWhenDone) {
                Intent i2 = getIntent();
                i2.setClass(this, MainActivity.class);
                i2.removeExtra("comenzarActividad");
                AppHelper.logEvent(ActividadAyuda.this, "Tutorial_Skipped", "skipped_tutorial", "Skipped");
                startActivity(i2);
            }
            finish();
        } else if (EasyPermissions.somePermissionPermanentlyDenied(this, Arrays.asList(perms)) && UserPrefs.isPermissionsDeniedBefore(this)) {
            new AppSettingsDialog.Builder(this).build().show();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_rationale), 732, perms);
        }
    }
}
