package studios.crown.allinone.api;

import studios.crown.allinone.api.service.ServiceRegistry;

/**
 * The static facade over the running core.
 *
 * <p>Everything a consumer needs is reached through the {@link ServiceRegistry} obtained
 * from {@link #services()}.
 *
 * <p>The instance is installed by the plugin on enable and cleared on disable, so it is never
 * handed out pointing at a dead plugin.
 */
public final class CrownAllInOne {

    /** The API's compatibility version. */
    private static final String API_VERSION = "2.0.0";

    /**
     * Volatile, so a thread calling get or isAvailable sees the latest install or clear without
     * locking.
     */
    private static volatile CrownAllInOne instance;

    private final ServiceRegistry services;

    private CrownAllInOne(ServiceRegistry services) {
        this.services = services;
    }

    /**
     * The running core.
     *
     * @throws IllegalStateException if the plugin is not enabled. Declare this plugin as a
     *     dependency so yours loads after it, or guard the call with {@link #isAvailable()}.
     */
    public static CrownAllInOne get() {
        // Read once into a local so the null check and the return act on the same value even if
        // shutdown runs in between.
        CrownAllInOne current = instance;
        if (current == null) {
            throw new IllegalStateException("CrownStudiosAllInOne is not enabled. "
                    + "Guard access with CrownAllInOne.isAvailable(), and declare it as a "
                    + "dependency so your plugin loads after it.");
        }
        return current;
    }

    /** Whether the core is up. False between its disable and the next enable. */
    public static boolean isAvailable() {
        return instance != null;
    }

    /** The API's semantic version. */
    public static String apiVersion() {
        return API_VERSION;
    }

    /** The service registry: every service a capability can use, by interface. */
    public ServiceRegistry services() {
        return services;
    }

    /** Install the running core. Called by the plugin on enable. */
    public static void initialise(ServiceRegistry services) {
        // Each enable builds a new instance. A reference kept from an earlier get() still points
        // at the old registry, which disable clears.
        instance = new CrownAllInOne(services);
    }

    /** Take the core out of service. Called by the plugin on disable, before its inside is emptied. */
    public static void shutdown() {
        instance = null;
    }
}
