// Stand-in for Firebase Remote Config (not served here): defaults plus the values a run sets as
// the "server" side (setServerValues); a fetch copies the server's values into the active ones.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private static volatile Map<String, String> serverValues = new HashMap<>();

    private final Map<String, String> active = new HashMap<>();
    private final Map<String, Object> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() { return instance; }

    /** The stand-in's server side: the values the next fetch will get. */
    public static void setServerValues(Map<String, String> values) {
        serverValues = new HashMap<>(values);
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return new Task<>(true, null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
        return new Task<>(true, null);
    }

    /** True when the server's values changed the active ones. */
    public synchronized Task<Boolean> fetchAndActivate() {
        // The stored settings are never read, so the minimum fetch interval never holds back a
        // fetch as it does in the real client.
        Map<String, String> server = serverValues;
        boolean changed = !active.equals(server);
        active.clear();
        active.putAll(server);
        return new Task<>(true, changed);
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) return active.get(key);
        Object value = defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
