/*
 * Declares nickname lookups by UUID and display names for online players, plus asynchronous set
 * and clear operations whose futures complete once the work is done.
 */
package studios.crown.allinone.api.nick;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** Nickname lookup, display and validation. */
public interface NicknameService {

    Optional<String> nickname(UUID uuid);

    Component displayName(Player player);

    /** Validates and applies a nickname, completing with the outcome. */
    CompletableFuture<NicknameResult> setNickname(Player actor, UUID target, String nickname);

    CompletableFuture<Void> clearNickname(UUID target);

    /**
     * The outcomes that the future returned by setNickname can complete with.
     */
    enum NicknameResult {
        SET, TOO_SHORT, TOO_LONG, INVALID_CHARACTERS, ALREADY_TAKEN, IMPERSONATION, BLACKLISTED,
        NO_PERMISSION_FORMAT, CANCELLED, FAILED
    }
}
