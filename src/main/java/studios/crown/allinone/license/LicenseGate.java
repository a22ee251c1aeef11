package studios.crown.allinone.license;

import org.slf4j.Logger;

/**
 * Edition detection and the startup log lines around the licence check.
 */
public final class LicenseGate {

    /** Present only in the paid build. */
    private static final String PREMIUM_MARKER = "studios.crown.allinone.premium.PremiumModules";

    /** Edition of the paid build. */
    private static final String PREMIUM = "premium";
    /** Edition of the free build. */
    private static final String FREE = "free";

    private static final String PRODUCT = "CrownStudios AllInOne";

    private LicenseGate() {
        throw new AssertionError("Utility class");
    }

    /**
     * The edition of this build: {@code premium} when the premium modules are on the class path,
     * otherwise {@code free}. Never throws, since it runs before startup's own error handling.
     */
    public static String channel(ClassLoader classLoader) {
        try {
            // false: only look the class up, do not run its static initialiser.
            Class.forName(PREMIUM_MARKER, false, classLoader);
            return PREMIUM;
        } catch (ClassNotFoundException | LinkageError | RuntimeException absent) {
            return FREE;
        }
    }

    /** The product name for log lines, naming the edition; a null channel reads as free. */
    public static String productName(String channel) {
        return PREMIUM.equals(channel) ? PRODUCT + " Premium" : PRODUCT;
    }

    /** Explains a refused licence and what the operator can do. */
    public static void logBlocked(Logger log, LicenseStatus status) {
        log.error("Licence check failed: {}", status.message());
        log.error("Edition: {}, key: {}. No features are enabled; only /license is available.",
                status.channel(), status.keyMask());
        log.error("Set a valid key as license.key in config.yml and restart the server.");
    }

    /** Confirms an accepted licence. */
    public static void logActive(Logger log, LicenseStatus status) {
        log.info("Licence active ({} edition, key {}): {}", status.channel(), status.keyMask(), status.message());
    }
}
