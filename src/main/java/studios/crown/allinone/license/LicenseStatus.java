package studios.crown.allinone.license;

import java.time.Instant;
import java.util.Optional;

/**
 * The outcome of a licence check, as the licence command and the startup log show it.
 *
 * @param state     whether the licence was accepted
 * @param channel   the edition the check was made for ({@code free} or {@code premium})
 * @param keyMask   the key with all but its ends hidden, safe to print
 * @param message   why the licence is in this state, in words for the operator
 * @param checkedAt when the licence server was asked; empty before any check
 */
public record LicenseStatus(State state, String channel, String keyMask, String message,
                            Optional<Instant> checkedAt) {

    /** Where a licence stands. */
    public enum State {
        /** The licence server accepted the key. */
        ACTIVE,
        /** The key is missing, was refused, or could not be checked. */
        BLOCKED,
        /** No check has run yet (or startup stopped before it). */
        UNCHECKED
    }

    /**
     * The status shown before validation has run. Nothing gates on it; it still counts as
     * {@linkplain #blocked() blocked}, since no key has been accepted.
     */
    public static LicenseStatus dev() {
        return new LicenseStatus(State.UNCHECKED, "-", "-",
                "The licence has not been checked yet; startup has not reached the licence check.",
                Optional.empty());
    }

    /** A key the licence server accepted, checked just now. */
    static LicenseStatus active(String channel, String key, String message) {
        return new LicenseStatus(State.ACTIVE, channel, mask(key), message, Optional.of(Instant.now()));
    }

    /** A key that is missing, was refused, or could not be checked, as of now. */
    static LicenseStatus refused(String channel, String key, String message) {
        return new LicenseStatus(State.BLOCKED, channel, mask(key), message, Optional.of(Instant.now()));
    }

    /** True unless the licence server accepted the key. */
    public boolean blocked() {
        return state != State.ACTIVE;
    }

    /**
     * Shows the first and last four characters of a long key, e.g. {@code ABCD****WXYZ}; a key of
     * eight characters or fewer is hidden entirely, and no key reads {@code (none)}.
     */
    static String mask(String key) {
        if (key.isBlank()) {
            return "(none)";
        }
        String trimmed = key.trim();
        if (trimmed.length() <= 8) {
            return "*".repeat(trimmed.length());
        }
        return trimmed.substring(0, 4) + "****" + trimmed.substring(trimmed.length() - 4);
    }
}
