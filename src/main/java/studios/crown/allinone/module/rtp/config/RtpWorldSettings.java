/*
 * Reads per-world random-teleport settings from the "worlds" config section into an
 * insertion-ordered map keyed by the lower-cased world name. loadAll walks each child key and
 * clamps each numeric value into a fixed range. It drops any world whose max radius is not above
 * its min radius, and lower-cases blocked biome names so later lookups can compare them
 * case-insensitively. The compact constructor copies the biome set, so every record holds an
 * unmodifiable set.
 */
package studios.crown.allinone.module.rtp.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import studios.crown.allinone.api.config.ModuleConfig;
import studios.crown.allinone.api.logging.ModuleLogger;

public record RtpWorldSettings(
        String worldName,
        int minRadius,
        int maxRadius,
        int centreX,
        int centreZ,
        boolean useWorldBorder,
        Set<String> blockedBiomes,
        int minY,
        int maxY,
        int maxAttempts,
        int poolSize
) {
    /**
     * Set.copyOf makes an unmodifiable copy, so later changes to the caller's set never reach the
     * record; a null set or null element throws NullPointerException.
     */
    public RtpWorldSettings {
        blockedBiomes = Set.copyOf(blockedBiomes);
    }

    public static Map<String, RtpWorldSettings> loadAll(ModuleConfig config, ModuleLogger logger) {
        Map<String, RtpWorldSettings> worlds = new LinkedHashMap<>();
        for (String worldName : config.childKeys("worlds")) {
            String path = "worlds." + worldName;
            int min = config.getInt(path + ".min-radius", 100, 0, 1_000_000);
            // Example: min-radius 500 with max-radius 400 trips the check below, and equal values
            // are rejected too, because sampling needs a ring of positive width.
            int max = config.getInt(path + ".max-radius", 2000, 1, 1_000_000);
            // A misconfigured ring cannot be sampled, so the world is skipped.
            if (max <= min) {
                logger.warn("{}: max-radius ({}) must be larger than min-radius ({}); "
                        + "skipping random teleport for this world.", path, max, min);
                continue;
            }
            List<String> biomes = config.getStringList(path + ".blocked-biomes");
            // Keys are lower-cased with Locale.ROOT to match how the service looks worlds up,
            // while the record keeps the configured spelling for Bukkit.getWorld; two config keys
            // differing only in case end up as one entry, with the later one overwriting the
            // earlier.
            worlds.put(worldName.toLowerCase(Locale.ROOT), new RtpWorldSettings(
                    worldName,
                    min,
                    max,
                    config.getInt(path + ".centre-x", 0),
                    config.getInt(path + ".centre-z", 0),
                    config.getBoolean(path + ".use-world-border", true),
                    biomes.stream().map(name -> name.toLowerCase(Locale.ROOT))
                            .collect(Collectors.toUnmodifiableSet()),
                    config.getInt(path + ".min-y", -64, -2048, 2048),
                    config.getInt(path + ".max-y", 320, -2048, 2048),
                    config.getInt(path + ".max-attempts", 25, 1, 500),
                    config.getInt(path + ".pool-size", 8, 0, 256)
            ));
        }
        return worlds;
    }
}
