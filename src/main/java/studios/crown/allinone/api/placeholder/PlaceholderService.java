package studios.crown.allinone.api.placeholder;

import java.util.Optional;
import java.util.Set;

import org.bukkit.entity.Player;

/**
 * Placeholder registration and resolution. Values are supplied by the modules that own state
 * through registered resolvers.
 */
public interface PlaceholderService {

    /**
     * The key is what resolve and apply look up, and what keys() lists.
     */
    void register(String key, Resolver resolver);

    void unregister(String key);

    /** Resolves a single placeholder for the player, empty if it cannot be resolved. */
    Optional<String> resolve(Player player, String key);

    /** Replaces the placeholders in {@code text} for the player. */
    String apply(Player player, String text);

    Set<String> keys();

    @FunctionalInterface
    interface Resolver {
        /**
         * Return empty when there is no value for this player.
         */
        Optional<String> resolve(Player player);
    }
}
