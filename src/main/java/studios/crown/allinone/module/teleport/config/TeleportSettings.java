/*
 * Turns the module config into an immutable record. It holds a warmup and a cooldown Duration per
 * TeleportCause, the cancel-on-move and cancel-on-damage switches, the safe-spot scan limits and
 * two optional sounds. from reads one key per cause under "warmups." and "cooldowns.", falling
 * back to per-cause defaults, so every enum constant ends up with an entry. The compact
 * constructor copies both maps, so later edits to the caller's maps don't show through. Callers
 * read durations through warmup and cooldown rather than the maps.
 */
package studios.crown.allinone.module.teleport.config;

import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.sound.Sound;

import studios.crown.allinone.api.config.ModuleConfig;
import studios.crown.allinone.api.teleport.TeleportCause;
import studios.crown.allinone.util.Sounds;

/** Immutable snapshot of the {@code teleport} module's config, rebuilt wholesale on reload. */
public record TeleportSettings(
        Map<TeleportCause, Duration> warmups,
        Map<TeleportCause, Duration> cooldowns,
        boolean cancelOnMove,
        boolean cancelOnDamage,
        boolean safeScan,
        int scanRadius,
        int scanHeight,
        Optional<Sound> warmupSound,
        Optional<Sound> arriveSound) {

    private static final Duration DEFAULT_WARMUP = Duration.ofSeconds(3);
    private static final Duration DEFAULT_COOLDOWN = Duration.ofSeconds(5);

    public TeleportSettings {
        // Map.copyOf rejects null keys and values, so every cause passed in must map to a real
        // Duration.
        warmups = Map.copyOf(warmups);
        cooldowns = Map.copyOf(cooldowns);
    }

    public static TeleportSettings from(ModuleConfig config) {
        Map<TeleportCause, Duration> warmups = new EnumMap<>(TeleportCause.class);
        Map<TeleportCause, Duration> cooldowns = new EnumMap<>(TeleportCause.class);
        for (TeleportCause cause : TeleportCause.values()) {
            // For each cause the key is the prefix plus the cause's configKey, and the per-cause
            // default applies when that key is absent.
            warmups.put(cause, config.getSeconds("warmups." + cause.configKey(), defaultWarmup(cause)));
            cooldowns.put(cause, config.getSeconds("cooldowns." + cause.configKey(), defaultCooldown(cause)));
        }

        // The same volume and pitch apply to both sounds; the config doubles are narrowed to float
        // for the sound API.
        float volume = (float) config.getDouble("sounds.volume", 0.7D);
        float pitch = (float) config.getDouble("sounds.pitch", 1.0D);

        // The last two getInt arguments bound the radius to 0..16 and the height to 0..64.
        return new TeleportSettings(
                warmups,
                cooldowns,
                config.getBoolean("cancel-on-move", true),
                config.getBoolean("cancel-on-damage", true),
                config.getBoolean("safe-location-scan", true),
                config.getInt("safe-scan-radius", 4, 0, 16),
                config.getInt("safe-scan-height", 8, 0, 64),
                Sounds.parse(config.getString("sounds.warmup-start", "block.note_block.hat"), volume, pitch),
                Sounds.parse(config.getString("sounds.arrive", "entity.enderman.teleport"), volume, pitch));
    }

    public Duration warmup(TeleportCause cause) {
        // from puts every cause into the map, so this fallback only matters for a record built
        // through the constructor with a partial map.
        return warmups.getOrDefault(cause, DEFAULT_WARMUP);
    }

    public Duration cooldown(TeleportCause cause) {
        return cooldowns.getOrDefault(cause, DEFAULT_COOLDOWN);
    }

    /** Cause-appropriate defaults, so a missing config key still means something sensible. */
    private static Duration defaultWarmup(TeleportCause cause) {
        // TOP, REQUEST, STAFF and PLUGIN start instantly unless configured. RANDOM waits five
        // seconds, and any other cause gets DEFAULT_WARMUP of three seconds.
        return switch (cause) {
            case RANDOM -> Duration.ofSeconds(5);
            case TOP -> Duration.ZERO;
            case REQUEST -> Duration.ZERO;
            case STAFF, PLUGIN -> Duration.ZERO;
            default -> DEFAULT_WARMUP;
        };
    }

    /** Cause-appropriate default cooldowns. */
    private static Duration defaultCooldown(TeleportCause cause) {
        // REQUEST isn't listed here, so it falls to the five-second default cooldown, while STAFF
        // and PLUGIN get none.
        return switch (cause) {
            case RANDOM -> Duration.ofSeconds(60);
            case TOP -> Duration.ofSeconds(10);
            case STAFF, PLUGIN -> Duration.ZERO;
            default -> DEFAULT_COOLDOWN;
        };
    }
}
