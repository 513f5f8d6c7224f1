// Stand-in for a consent library's permission list (not served here): permissions the form needs.
package lib.consent.core;

public enum ConsentPermission {
    INTERNET
}
