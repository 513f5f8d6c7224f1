// Stand-in for a consent library's entry point (not served here): asks for ads consent in a dialog and
// keeps the answer in the app's consent preferences.
package lib.consent.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.util.Linkify;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import lib.consent.core.error.ConsentError;

public class ConsentHelper {

    public interface Listener {
        void onConsentUpdated(ConsentInfo consentInfo, boolean isNewState);

        void onConsentUpdateFailed(ConsentError error);
    }

    // The app reads these through R.string.gdpr_preference_file and R.string.gdpr_preference_is_in_eea_or_unknown.
    static final String PREFS_FILE = "gdpr_preferences";
    static final String KEY_EEA_OR_UNKNOWN = "gdpr_is_in_eea_or_unknown";
    static final String KEY_STATUS = "gdpr_consent_status";

    private static ConsentHelper instance;
    private Context context;

    public static synchronized ConsentHelper getInstance() {
        if (instance == null) {
            instance = new ConsentHelper();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        // No location service can be reached: the location is unknown, which counts as in the EEA.
        prefs(this.context).edit().putInt(KEY_EEA_OR_UNKNOWN, 1).apply();
    }

    /** Hands a stored answer to the listener, or shows the consent form when there is none. */
    public <A extends Activity & Listener> void requestUpdate(A activity, ConsentForm form) {
        if (form.adsEnabled && !form.offersPersonalized() && !form.offersNonPersonalized()) {
            activity.onConsentUpdateFailed(new ConsentError("The consent form enables ads but no kind of ads"));
            return;
        }
        String stored = prefs(activity).getString(KEY_STATUS, null);
        if (stored != null) {
            activity.onConsentUpdated(new ConsentInfo(ConsentStatus.valueOf(stored)), false);
        } else {
            showConsentForm(activity, form, null);
        }
    }

    /** Shows the consent dialog; the answer is stored and handed to the listener as a new state. */
    public <A extends Activity & Listener> void showConsentForm(A activity, ConsentForm form, String message) {
        TextView text = new TextView(activity);
        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad / 2, pad, 0);
        text.setAutoLinkMask(Linkify.WEB_URLS);
        StringBuilder body = new StringBuilder();
        if (message != null) {
            body.append(message).append("\n\n");
        }
        body.append("This app shows ads to stay free. Choose which ads you agree to see.");
        if (form.privacyPolicyUrl != null) {
            body.append("\n\nPrivacy policy: ").append(form.privacyPolicyUrl);
        }
        text.setText(body);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setTitle("Your privacy")
                .setView(text)
                .setCancelable(false)
                .setNegativeButton("No ads", (d, w) -> answer(activity, ConsentStatus.NO_CONSENT));
        if (form.offersPersonalized()) {
            builder.setPositiveButton("Personalized ads", (d, w) -> answer(activity, ConsentStatus.PERSONAL_CONSENT));
        }
        if (form.offersNonPersonalized()) {
            builder.setNeutralButton("Non-personalized ads", (d, w) -> answer(activity, ConsentStatus.NON_PERSONAL_CONSENT_ONLY));
        }
        builder.show();
    }

    /** Forgets the stored answer, so the next update shows the form again. */
    public void resetConsent() {
        prefs(context).edit().remove(KEY_STATUS).apply();
    }

    private <A extends Activity & Listener> void answer(A activity, ConsentStatus status) {
        prefs(activity).edit().putString(KEY_STATUS, status.name()).apply();
        activity.onConsentUpdated(new ConsentInfo(status), true);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }
}
