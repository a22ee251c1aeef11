package studios.crown.allinone.api.crate;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

/** Crate registry, opening and previews. */
public interface CrateService {

    List<Crate> crates();

    Optional<Crate> crate(String id);

    /** Reward chance within the crate, expressed in percent. */
    double chancePercent(Crate crate, CrateReward reward);

    /** Opens one crate for a player after cooldown, key and permission checks. */
    CompletableFuture<OpenResult> open(Player player, String crateId);

    /** Shows the possible rewards of a crate without opening it. */
    boolean preview(Player player, String crateId);

    boolean isOpening(UUID playerId);

    /**
     * Check status before reading reward: failure always leaves the reward empty, whatever the
     * status.
     */
    record OpenResult(Status status, Optional<CrateReward> reward) {
        public enum Status {
            OPENED, UNKNOWN_CRATE, NO_PERMISSION, NO_KEY, COOLDOWN, ALREADY_OPENING,
            BUSY, NO_REWARDS, CANCELLED, FAILED
        }

        /**
         * Use this for every non-OPENED status so no failed open carries a reward.
         */
        public static OpenResult failure(Status status) {
            return new OpenResult(status, Optional.empty());
        }
    }
}
