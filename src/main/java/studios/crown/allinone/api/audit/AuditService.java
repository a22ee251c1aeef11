package studios.crown.allinone.api.audit;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Records staff actions and reads them back for moderators.
 */
public interface AuditService {

    /**
     * The string values, not the constant names, are passed as the action, and several differ from
     * their names. For example, ACTION_NICKNAME records NICKNAME_OTHERS.
     */
    String ACTION_SUDO = "SUDO";
    String ACTION_VANISH = "VANISH";
    String ACTION_BROADCAST = "BROADCAST";
    String ACTION_INVENTORY_VIEW = "INVSEE_VIEW";
    String ACTION_INVENTORY_MODIFY = "INVSEE_MODIFY";
    String ACTION_INVENTORY_CLEAR = "INVENTORY_CLEAR";
    String ACTION_NICKNAME = "NICKNAME_OTHERS";
    String ACTION_PLAYER_STATE = "PLAYER_STATE_OTHERS";

    String ACTION_WARP = "WARP";
    String ACTION_SPAWN = "SPAWN_SET";
    String ACTION_KIT_GIVE = "KIT_GIVE";
    String ACTION_HOME_DELETE = "HOME_DELETE_OTHERS";

    /** One row of the ledger, as read back for a moderator. */
    record AuditEntry(
            long id,
            Optional<UUID> actorId,
            String actorName,
            String action,
            Optional<String> target,
            Optional<String> details,
            long createdAt) {}

    /**
     * Appends an entry.
     *
     * @param actorId who did it, or {@code null} for the console.
     */
    void record(UUID actorId, String actorName, String action, String target, String details);

    /**
     * Reads back recent entries, one page at a time.
     */
    CompletableFuture<List<AuditEntry>> recent(int limit, long beforeId, Optional<String> actorName);

    /** Convenience for command senders: attributes {@code null} to a non-player sender. */
    default void record(CommandSender actor, String action, String target, String details) {
        // Any sender that is not a Player, such as the console or a command block, is recorded
        // with a null actor id but keeps its sender name.
        UUID actorId = actor instanceof Player player ? player.getUniqueId() : null;
        record(actorId, actor.getName(), action, target, details);
    }
}
