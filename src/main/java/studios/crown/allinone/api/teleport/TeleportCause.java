package studios.crown.allinone.api.teleport;

import java.util.Locale;

/**
 * Why a teleportation happened.
 */
public enum TeleportCause {

    SPAWN,

    HOME,

    WARP,

    BACK,

    RANDOM,

    REQUEST,

    TOP,

    STAFF,

    PLUGIN;

    /**
     * Lowercase name, used as this cause's configuration key.
     *
     * @return the configuration key for this cause
     */
    public String configKey() {
        // Locale.ROOT keeps keys the same on every server, e.g. PLUGIN stays "plugin" under a
        // Turkish default locale.
        return name().toLowerCase(Locale.ROOT);
    }
}
