/*
 * Checks the start path and the main screen's settings under Robolectric. The splash waits, then
 * routes to the intro or the main screen by permissions and new-user state, and passes a shared
 * intent on. The intro asks for both storage permissions with request code 732 and handles grant,
 * partial grant, denial and permanent denial. On the main screen, toolbar menu items open links,
 * fall back to the in-app browser, reset consent and show the rate prompt. Consent answers decide
 * which SDKs start, and a remote-config popup appears 10 s after start. Helpers find dialogs and
 * views by their visible text, and tearDown clears the remote-config values so one test's values
 * do not carry into the next.
 */
package cysania.android.activities;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.util.UserPrefs;
import cysania.android.R;
import lib.consent.core.error.ConsentError;

/** Start, intro, menus and links, consent and remote config, and their branches. */
@RunWith(AndroidJUnit4.class)
public class StartAndSettingsTest {

    /**
     * The order matters: answer() reports its results in this same order.
     */
    private static final String[] PERMS = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
    private static final String SHARED = "https://www.facebook.com/watch/?v=1";
    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void tearDown() {
        // The default Fetch instance is shared across tests and is closed after each one.
        com.tonyodev.fetch2.Fetch.Impl.getDefaultInstance().close();
        FirebaseRemoteConfig.setServerValues(new HashMap<>());
    }

    @Test
    public void splashOpensIntroForNewUserAfterItsTime() throws Exception {
        shadowOf(app).grantPermissions(PERMS);
        Activity splash = splash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), false);
        // Nothing has started at 1400 ms, but by 1600 ms the intro has, so the splash delay falls
        // between the two.
        idle(1400);
        assertNull(next(splash));
        idle(200);
        Intent next = next(splash);
        assertEquals(ActividadAyuda.class.getName(), cls(next));
        assertTrue(next.getBooleanExtra("comenzarActividad", false));
        // The launcher action is not passed on to the intro.
        assertNull(next.getAction());
        assertTrue(splash.isFinishing());

        // No ad manager: the next screen opens once.
        java.lang.reflect.Field ad = cysania.android.app.AppClass.class.getDeclaredField("ad");
        ad.setAccessible(true);
        ad.set(app, null);
        splash = splash(new Intent(Intent.ACTION_MAIN), true);
        assertNotNull(next(splash));
        assertNull(next(splash));
    }

    @Test
    public void splashRoutesByPermissionAndHandsOnSharedIntent() {
        UserPrefs.setNewUser(app, false);
        // A returning user without storage permissions is still sent to the intro, with
        // comenzarActividad set.
        Activity splash = splash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), true);
        Intent next = next(splash);
        assertEquals(ActividadAyuda.class.getName(), cls(next));
        assertTrue(next.getBooleanExtra("comenzarActividad", false));

        shadowOf(app).grantPermissions(PERMS);
        // With permissions granted, a shared link goes to MainActivity with its action and text
        // unchanged.
        splash = splash(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, SHARED), true);
        next = next(splash);
        assertEquals(MainActivity.class.getName(), cls(next));
        assertEquals(Intent.ACTION_SEND, next.getAction());
        assertEquals(SHARED, next.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(next.hasExtra("comenzarActividad"));
    }

    @Test
    public void introDoneAsksPermissionsThenOpensMain() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, SHARED).putExtra("comenzarActividad", true);
        ActividadAyuda intro = Robolectric.buildActivity(ActividadAyuda.class, intent).setup().get();
        View root = intro.getWindow().getDecorView();
        // Launched with comenzarActividad, the intro hides SKIP and starts on page 1 of 3.
        assertEquals(View.GONE, byText(root, "SKIP").getVisibility());
        assertNotNull(byText(root, "1/3"));
        done(intro);
        assertFalse(UserPrefs.isNewUser(app));
        assertEquals(732, shadowOf(intro).getLastRequestedPermission().requestCode);

        // One of the two granted: the intro stays.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Only one of the two permissions is granted, so the intro neither finishes nor moves on.
        intro.onRequestPermissionsResult(732, PERMS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFalse(intro.isFinishing());

        shadowOf(app).grantPermissions(PERMS);
        // Both granted: the main screen opens with the shared text, but without comenzarActividad.
        answer(intro, PackageManager.PERMISSION_GRANTED);
        Intent next = next(intro);
        assertEquals(MainActivity.class.getName(), cls(next));
        assertEquals(SHARED, next.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(next.hasExtra("comenzarActividad"));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void introDeniedIsRememberedAndPermanentDenialOpensAppSettings() {
        UserPrefs.setNewUser(app, false);
        ActividadAyuda intro = Robolectric.buildActivity(ActividadAyuda.class).setup().get();
        View skip = byText(intro.getWindow().getDecorView(), "SKIP");
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        idle(0);
        // Robolectric records the permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next(intro).getAction());
        answer(intro, PackageManager.PERMISSION_DENIED);
        assertTrue(UserPrefs.isPermissionsDeniedBefore(app));
        assertFalse(intro.isFinishing());

        // Denied, not for good: the rationale comes before asking again.
        PackageManager pm = app.getPackageManager();
        // With a rationale due, SKIP shows the rationale dialog first and starts nothing.
        for (String p : PERMS) shadowOf(pm).setShouldShowRequestPermissionRationale(p, true);
        skip.performClick();
        idle(0);
        assertNotNull(dialogWith(app.getString(R.string.permission_rationale)));
        assertNull(next(intro));

        // Denied for good: app settings; back with access granted, it finishes.
        for (String p : PERMS) shadowOf(pm).setShouldShowRequestPermissionRationale(p, false);
        done(intro);
        Intent settings = next(intro);
        assertEquals("pub.devrel.easypermissions.AppSettingsDialogHolderActivity", cls(settings));
        // Resolving the settings intent confirms that the manifest declares its holder activity.
        assertNotNull(pm.resolveActivity(settings, 0));
        shadowOf(app).grantPermissions(PERMS);
        // The result comes back with both permissions now held, so the intro finishes without
        // starting anything.
        shadowOf(intro).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(intro.isFinishing());
        assertNull(next(intro));
    }

    @Test
    public void shareMenuOpensChooserWithStoreLink() {
        MainActivity main = main();
        click(main, R.id.action_share);
        Intent chooser = next(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a send intent whose text is the app's store page.
        assertEquals("https://play.google.com/store/apps/details?id=cysania.android", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuLinksOpenViewElseInAppBrowserAndResetConsentOnlyForEea() {
        MainActivity main = main();
        int[] ids = {R.id.web_version, R.id.action_more_apps, R.id.action_privacy_policy};
        String[] urls = {"https://www.video-site.example/facebook-video-downloader",
                "https://play.google.com/store/apps/developer?id=SampleDeveloper",
                "https://policy-host.example/privacy_policy.html"};
        for (int i = 0; i < ids.length; i++) {
            // With resolution unchecked, the plain ACTION_VIEW intent is recorded as started.
            shadowOf(app).checkActivities(false);
            click(main, ids[i]);
            Intent view = next(main);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
            // No app for ACTION_VIEW: the in-app browser.
            shadowOf(app).checkActivities(true);
            click(main, ids[i]);
            Intent inApp = next(main);
            assertEquals("com.thefinestartist.finestwebview.FinestWebViewActivity", cls(inApp));
            assertEquals(urls[i], inApp.getStringExtra("url"));
        }
        // The page: the app link, else the web page.
        click(main, R.id.action_fanpage);
        assertEquals("https://www.facebook.com/000000000000000", next(app).getDataString());
        shadowOf(app).checkActivities(false);
        click(main, R.id.action_fanpage);
        assertEquals("fb://page/000000000000000", next(app).getDataString());
        click(main, R.id.action_rate);
        assertEquals("market://details?id=cysania.android", next(main).getDataString());
        click(main, R.id.action_help);
        assertEquals(ActividadAyuda.class.getName(), cls(next(main)));

        // Refused: nothing starts. The stored EEA flag 1 shows the reset item.
        press("Your privacy", "No ads");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("User does NOT accept ANY ads"));
        assertFalse(consentGiven());
        assertTrue(menu(main).findItem(R.id.action_reset_consent).isVisible());
        SharedPreferences gdpr = app.getSharedPreferences(app.getString(R.string.gdpr_preference_file), Context.MODE_PRIVATE);
        assertTrue(gdpr.contains("gdpr_consent_status"));
        // Reset consent removes the stored status.
        click(main, R.id.action_reset_consent);
        assertFalse(gdpr.contains("gdpr_consent_status"));
        // With the EEA flag set to 0 and the menu rebuilt, the reset item is hidden.
        gdpr.edit().putInt(app.getString(R.string.gdpr_preference_is_in_eea_or_unknown), 0).commit();
        main.invalidateOptionsMenu();
        idle(0);
        assertFalse(menu(main).findItem(R.id.action_reset_consent).isVisible());
    }

    @Test
    public void ratePromptNeedsFiveLaunchesAndFourDays() {
        SharedPreferences prefs = app.getSharedPreferences("cysania.android_preferences", Context.MODE_PRIVATE);
        // Per launch: {first launch set to n hours ago (-1: kept), rate dialog shown}.
        long[][] launches = {{-1, 0}, {97, 0}, {-1, 0}, {-1, 0}, {95, 0}, {97, 1}, {97, 0}};
        for (int i = 0; i < launches.length; i++) {
            if (launches[i][0] >= 0) {
                prefs.edit().putLong("app_first_launch", System.currentTimeMillis() - launches[i][0] * 3600000L).commit();
            }
            // Clearing recorded dialogs means only this launch's rate dialog can be found.
            ShadowDialog.reset();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            boolean shown = dialogWith(app.getString(R.string.rate_title)) != null;
            assertEquals(launches[i][1] == 1, shown);
            // show_rate_prompt is true from the sixth launch (index 5) onward, including the
            // seventh.
            assertEquals(i >= 5, prefs.getBoolean("show_rate_prompt", false));
            if (shown) {
                press(app.getString(R.string.rate_title), app.getString(R.string.rate_now));
                assertEquals("market://details?id=cysania.android", next(main).getDataString());
            }
        }
    }

    @Test
    public void consentStartsSdksAndRemoteConfigShowsUpdatePopup() {
        server("210040104", "true");
        MainActivity main = main();
        // Personalized ads turn on the SDK's auto init and activate event logging for the app.
        press("Your privacy", "Personalized ads");
        assertTrue(consentGiven());
        assertTrue(FacebookSdk.autoInit);
        assertEquals(app, AppEventsLogger.activatedApp);

        // No popup at 9900 ms, but one by 10000 ms. Its update button opens link_url.
        idle(9900);
        assertNull(popup());
        idle(100);
        popup().findViewById(R.id.btn_update).performClick();
        Intent link = next(main);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://update.example/app.apk", link.getDataString());
    }

    @Test
    public void consentStoredComesBackAsNotNewAndFailureShowsFormAndPopupRule() {
        server("210040103", "true");
        MainActivity main = main();
        // Non-personalized ads record consent but leave auto init off.
        press("Your privacy", "Non-personalized ads");
        assertTrue(consentGiven());
        assertFalse(FacebookSdk.autoInit);
        // Even with the app's consent prefs cleared, the relaunch shows no privacy dialog and
        // consent_given is true again.
        consentPrefs().edit().clear().commit();
        ShadowDialog.reset();
        main = main();
        assertNull(dialogWith("Your privacy"));
        assertTrue(consentGiven());

        // A failed consent update shows a dialog with the error text and the full set of choices.
        main.onConsentUpdateFailed(new ConsentError("Consent server unreachable"));
        assertNotNull(byText(dialogWith("Consent server unreachable").getWindow().getDecorView(), "Personalized ads"));

        // Popup only for a version above 210040103 with enable_popup true.
        idle(10000);
        assertNull(popup());
        server("210040104", "false");
        main.fetchRemoteConfig();
        idle(0);
        assertNull(popup());
        server("210040104", "true");
        main.fetchRemoteConfig();
        idle(0);
        assertNotNull(popup());
    }

    /**
     * wait=true runs 1500 ms of looper time, which is past the splash delay, so the next screen
     * has been started.
     */
    private static Activity splash(Intent intent, boolean wait) {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        idle(wait ? 1500 : 0);
        return splash;
    }

    /**
     * Grants both permissions, marks the user as not new and installs a WebView package, so the
     * main screen opens on its tabs rather than redirecting.
     */
    private MainActivity main() {
        shadowOf(app).grantPermissions(PERMS);
        UserPrefs.setNewUser(app, false);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.google.android.webview";
        ShadowWebView.setCurrentWebViewPackage(pi);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return main;
    }

    private static Intent next(ContextWrapper context) {
        // Each call removes the intent it returns, so a second call sees the next start, or null.
        return shadowOf(context).getNextStartedActivity();
    }

    private static String cls(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * The popup reads version_code, enable_popup and link_url from these values on its next fetch.
     */
    private static void server(String version, String popup) {
        Map<String, String> values = new HashMap<>();
        values.put("version_code", version);
        values.put("enable_popup", popup);
        values.put("link_url", "https://update.example/app.apk");
        FirebaseRemoteConfig.setServerValues(values);
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.mainToolBar)).getMenu();
    }

    private static void click(Activity activity, int id) {
        // Runs the item's handler as if it were tapped, then idles so that any posted work
        // completes.
        menu(activity).performIdentifierAction(id, 0);
        idle(0);
    }

    /**
     * Two NEXT presses reach the third page, where DONE appears.
     */
    private static void done(ActividadAyuda intro) {
        View root = intro.getWindow().getDecorView();
        byText(root, "NEXT").performClick();
        byText(root, "NEXT").performClick();
        byText(root, "DONE").performClick();
        idle(0);
    }

    private static void answer(Activity activity, int result) {
        // Both permissions get the same result, under the intro's request code 732.
        activity.onRequestPermissionsResult(732, PERMS, new int[]{result, result});
        idle(0);
    }

    private boolean consentGiven() {
        return consentPrefs().getBoolean("consent_given", false);
    }

    private SharedPreferences consentPrefs() {
        return app.getSharedPreferences("EfigeniaStudiosVideoDownloaderEs", Context.MODE_PRIVATE);
    }

    private static void press(String dialogText, String button) {
        byText(dialogWith(dialogText).getWindow().getDecorView(), button).performClick();
        idle(0);
    }

    private static Dialog popup() {
        // The popup is whichever shown dialog contains an update button.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.btn_update) != null) return d;
        }
        return null;
    }

    private static Dialog dialogWith(String text) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The loop does not stop at a match, so the most recently shown dialog containing the
            // text wins; null means none contains it.
            if (d.getWindow() != null && byText(d.getWindow().getDecorView(), text) != null) found = d;
        }
        return found;
    }

    private static TextView byText(View view, String text) {
        // Depth-first over the view tree, matching on substring, and returning the first TextView
        // found in child order.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
