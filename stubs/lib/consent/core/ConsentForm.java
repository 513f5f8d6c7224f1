// Stand-in for a consent library's form settings (not served here): which choices the consent dialog offers.
package lib.consent.core;

import java.util.ArrayList;
import java.util.List;

public class ConsentForm {

    final String appId, publisher, platform, region, locale, store;
    final List<ConsentPermission> permissions = new ArrayList<>();
    String privacyPolicyUrl;
    String publisherId;
    boolean personalizedAdsEnabled;
    boolean nonPersonalizedAdsEnabled;
    boolean adsEnabled;
    boolean tagForChildDirected;

    public ConsentForm(String appId, String publisher, String platform, String region, String locale, String store) {
        this.appId = appId;
        this.publisher = publisher;
        this.platform = platform;
        this.region = region;
        this.locale = locale;
        this.store = store;
    }

    public void addPermission(ConsentPermission permission) {
        permissions.add(permission);
    }

    public void setPrivacyPolicyUrl(String url) {
        privacyPolicyUrl = url;
    }

    public void setPublisherId(String id) {
        publisherId = id;
    }

    public void setPersonalizedAdsEnabled(boolean enabled) {
        personalizedAdsEnabled = enabled;
    }

    public void setNonPersonalizedAdsEnabled(boolean enabled) {
        nonPersonalizedAdsEnabled = enabled;
    }

    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }

    public void setTagForChildDirected(boolean tag) {
        tagForChildDirected = tag;
    }

    boolean offersPersonalized() {
        return adsEnabled && personalizedAdsEnabled;
    }

    boolean offersNonPersonalized() {
        return adsEnabled && nonPersonalizedAdsEnabled;
    }
}
