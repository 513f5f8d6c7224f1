// Stand-in for a consent library's result (not served here): the consent state handed to the listener.
package lib.consent.core;

public class ConsentInfo {

    private final ConsentStatus status;

    public ConsentInfo(ConsentStatus status) {
        this.status = status;
    }

    public ConsentStatus getStatus() {
        return status;
    }
}
