// Stand-in for a consent library's error (not served here): why a consent update failed.
package lib.consent.core.error;

public class ConsentError extends Exception {

    public ConsentError(String message) {
        super(message);
    }
}
