package studios.crown.allinone.api.achievement;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.Material;

import studios.crown.allinone.api.reward.Reward;

/** An achievement definition. */
public record Achievement(String id, String name, List<String> description, String category,
        Material icon, boolean hidden, Type type, Optional<String> key, long target,
        List<Reward> rewards, boolean broadcast) {

    /** How progress is measured. */
    public enum Type {
        /** Tracks a statistic; target is the required value. */
        STATISTIC,
        /** Tracks the player's balance; target is the required amount. */
        BALANCE,
        /** Completed through the API; never progressive. */
        CUSTOM
    }

    public Achievement {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(icon, "icon");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(key, "key");
        // List.copyOf throws on a null list or null elements and makes the lists unmodifiable, so
        // later changes by the caller do not show here.
        description = List.copyOf(description);
        rewards = List.copyOf(rewards);
    }

    /** Whether this achievement has a progress bar at all. */
    public boolean isProgressive() {
        // A target of 1 or less is done or not done in one step, so there is no bar. CUSTOM never
        // has one, whatever its target.
        return type != Type.CUSTOM && target > 1;
    }
}
