package studios.crown.allinone.api.economy;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * One row of the balance leaderboard. The username may be empty.
 */
public record BalanceEntry(int rank, UUID playerId, Optional<String> username,
                           BigDecimal balance) {
    /**
     * username is never null; an unknown name is Optional.empty(). rank is not validated.
     */
    public BalanceEntry {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(username, "username");
        Objects.requireNonNull(balance, "balance");
    }
}
