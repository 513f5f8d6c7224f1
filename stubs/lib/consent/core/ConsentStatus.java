// Stand-in for a consent library's status (not served here): the user's ads consent.
package lib.consent.core;

public enum ConsentStatus {
    NO_CONSENT,
    NON_PERSONAL_CONSENT_ONLY,
    AUTOMATIC_PERSONAL_CONSENT,
    PERSONAL_CONSENT;

    public boolean isPersonalized() {
        return this == AUTOMATIC_PERSONAL_CONSENT || this == PERSONAL_CONSENT;
    }
}
