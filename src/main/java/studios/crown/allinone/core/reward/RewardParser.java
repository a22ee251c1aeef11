package studios.crown.allinone.core.reward;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import org.bukkit.Particle;
import org.bukkit.inventory.ItemStack;

import studios.crown.allinone.api.config.ModuleConfig;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.reward.Reward;
import studios.crown.allinone.core.item.ItemParser;
import studios.crown.allinone.util.Sounds;

/**
 * Parses the shared reward block once, so that every configured reward in the plugin reads the same
 * YAML shape and converges on the one {@link Reward}.
 *
 * <p>Item parsing delegates to {@code ItemParser}, one entry per child of the {@code items:} key.
 */
public final class RewardParser {

    private final ItemParser items;
    private final ModuleLogger logger;

    /**
     * @param items   the shared item builder
     * @param logger  module logger for config diagnostics
     */
    public RewardParser(ItemParser items, ModuleLogger logger) {
        this.items = items;
        this.logger = logger;
    }

    /**
     * Parses every reward under {@code path}, in id order. Invalid entries are reported and skipped.
     *
     * @param config the module config
     * @param path   the rewards section, its children being reward ids
     * @return rewards keyed by id
     */
    public Map<String, Reward> parseAll(ModuleConfig config, String path) {
        Map<String, Reward> rewards = new LinkedHashMap<>();
        // Sorting the ids, with the LinkedHashMap keeping insertion order, gives the same result
        // whatever order the config returns keys in.
        for (String id : new TreeSet<>(config.childKeys(path))) {
            // Keyed by the lower-cased id, so config ids differing only in case collapse to one
            // entry; the later one in sort order wins, e.g. "daily" over "Daily".
            parse(config, path + "." + id, id).ifPresent(reward -> rewards.put(reward.id(), reward));
        }
        return rewards;
    }

    /**
     * Parses one reward block.
     *
     * @param config the module config
     * @param path   the reward's own section
     * @param rawId  the configured id, normalised to lower case
     * @return the reward, empty when invalid or granting nothing
     */
    public Optional<Reward> parse(ModuleConfig config, String path, String rawId) {
        // Lower-casing comes before the check, so upper-case ids are accepted; unlike placeholder
        // keys, hyphens are allowed.
        String id = rawId.toLowerCase(Locale.ROOT);
        if (!id.matches("[a-z0-9_-]{1,64}")) {
            logger.warn("{}: reward id must be letters, digits, hyphen or underscore, up to 64 characters; skipping it.", path);
            return Optional.empty();
        }
        List<ItemStack> stacks = new ArrayList<>();
        // Items are added in sorted key order; an entry ItemParser rejects is simply left out.
        for (String key : new TreeSet<>(config.childKeys(path + ".items"))) {
            items.parse(config, path + ".items." + key).ifPresent(stacks::add);
        }
        double chance = config.getDouble(path + ".chance", 100.0);
        // Out-of-range values are replaced by 100, not clamped: 150 and -5 both become 100.
        if (chance < 0.0 || chance > 100.0) {
            logger.warn("{}.chance: {} is not between 0 and 100; using 100.", path, chance);
            chance = 100.0;
        }
        Optional<Particle> particle = Optional.empty();
        String particleName = config.getString(path + ".particle", "");
        if (!particleName.isBlank()) {
            try {
                // Names match the Particle constants case-insensitively, e.g. "flame" becomes
                // FLAME; an unknown name leaves no particle but keeps the reward.
                particle = Optional.of(Particle.valueOf(particleName.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                logger.warn("{}.particle: '{}' is not a particle; none will be shown.", path, particleName);
            }
        }
        // Blank strings for currency, kit, message, broadcast and permission become empty
        // Optionals rather than blank values.
        Reward reward = new Reward(
                id,
                chance,
                stacks,
                money(config, path + ".money"),
                Optional.ofNullable(config.getString(path + ".currency", null)).filter(value -> !value.isBlank()),
                config.getStringList(path + ".commands"),
                config.getInt(path + ".xp-levels", 0, 0, 10_000),
                config.getInt(path + ".xp-points", 0, 0, 10_000_000),
                config.getStringList(path + ".permissions"),
                Optional.ofNullable(config.getString(path + ".kit", null)).filter(value -> !value.isBlank()),
                config.getStringList(path + ".actions"),
                Optional.ofNullable(config.getString(path + ".message", null)).filter(value -> !value.isBlank()),
                Optional.ofNullable(config.getString(path + ".broadcast", null)).filter(value -> !value.isBlank()),
                Sounds.parse(config.getString(path + ".sound", ""), 1f, 1f),
                particle,
                config.getInt(path + ".particle-count", 20, 1, 500),
                config.getSeconds(path + ".cooldown-seconds", Duration.ZERO),
                Optional.ofNullable(config.getString(path + ".permission", null)).filter(value -> !value.isBlank()));

        // Checked after building, so parseAll never maps an id to a reward that grants nothing.
        if (!reward.grantsSomething()) {
            logger.warn("{}: reward '{}' gives nothing (no items, money, commands, experience, permissions, kit or actions); skipping it.", path, id);
            return Optional.empty();
        }
        return Optional.of(reward);
    }

    private Optional<BigDecimal> money(ModuleConfig config, String path) {
        String raw = config.getString(path, null);
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            // Trimmed before parsing; BigDecimal also accepts exponent form, so "1e3" reads as
            // 1000.
            BigDecimal value = new BigDecimal(raw.trim());
            // Zero is rejected along with negatives.
            if (value.signum() <= 0) {
                logger.warn("{}: '{}' must be positive; ignoring it.", path, raw);
                return Optional.empty();
            }
            return Optional.of(value);
        } catch (NumberFormatException e) {
            logger.warn("{}: '{}' is not a number; ignoring it.", path, raw);
            return Optional.empty();
        }
    }
}
