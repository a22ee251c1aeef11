package studios.crown.allinone.core.command;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Questions commands ask about who ran them.
 *
 * <p>Everything here reads the source's <em>sender</em>, the one who typed the command, so the
 * permission that was checked and the player that acts are always the same.
 */
public final class Senders {

    private Senders() {
        throw new AssertionError("Utility class");
    }

    /** Whether the sender holds {@code node}; the console holds every node. */
    public static boolean has(CommandSourceStack source, String node) {
        return source.getSender().hasPermission(node);
    }

    /** Whether the sender holds at least one of {@code nodes}; false when none are given. */
    public static boolean hasAny(CommandSourceStack source, String... nodes) {
        for (String node : nodes) {
            if (source.getSender().hasPermission(node)) {
                return true;
            }
        }
        return false;
    }

    /** The sender as a player, or empty for the console and other non-player senders. */
    public static Optional<Player> player(CommandSourceStack source) {
        return source.getSender() instanceof Player player ? Optional.of(player) : Optional.empty();
    }

    /** The sending player's id, or empty for non-player senders. */
    public static Optional<UUID> playerId(CommandSourceStack source) {
        return player(source).map(Player::getUniqueId);
    }
}
