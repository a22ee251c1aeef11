/*
 * Defines an immutable crate definition whose compact constructor rejects null fields and copies
 * the reward list, plus a lookup that finds a reward by id.
 */
package studios.crown.allinone.api.crate;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.Material;

/** Immutable crate definition. */
public record Crate(
        String id,
        String displayName,
        Material blockType,
        boolean virtualKeysEnabled,
        Optional<String> permission,
        Duration cooldown,
        AnimationType animation,
        List<CrateReward> rewards
) {

    public enum AnimationType { INSTANT, SPIN, ROULETTE }

    public Crate {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(blockType, "blockType");
        Objects.requireNonNull(permission, "permission");
        Objects.requireNonNull(cooldown, "cooldown");
        Objects.requireNonNull(animation, "animation");
        // List.copyOf gives an unmodifiable list detached from the caller's list. It throws
        // NullPointerException on a null list or null elements, so rewards needs no separate null
        // check.
        rewards = List.copyOf(rewards);
    }

    public Optional<CrateReward> reward(String rewardId) {
        // Linear scan in list order. With duplicate ids the first match wins, and an unknown id
        // yields an empty Optional.
        return rewards.stream().filter(reward -> reward.id().equals(rewardId)).findFirst();
    }
}
