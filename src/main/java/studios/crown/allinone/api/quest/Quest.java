package studios.crown.allinone.api.quest;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.Material;

import studios.crown.allinone.api.reward.Reward;

/**
 * Declarative definition of a quest.
 *
 * @param id            stable identifier
 * @param displayName   display name
 * @param description   lore lines
 * @param category      free-form grouping
 * @param icon          menu icon
 * @param objectives    at least one objective
 * @param rewards       rewards granted on claim
 * @param repeatAfter   {@code empty} for one-shot quests; otherwise the cooldown after which the
 *                      quest can be run again
 * @param permission    optional permission the player must hold
 * @param autoAccept    active without acceptance
 */
public record Quest(
        String id,
        String displayName,
        List<String> description,
        String category,
        Material icon,
        List<QuestObjective> objectives,
        List<Reward> rewards,
        Optional<Duration> repeatAfter,
        Optional<String> permission,
        boolean autoAccept) {

    /**
     * The lists are copied, so later changes to the caller's lists are not seen. List.copyOf
     * throws on a null list or a null element.
     */
    public Quest {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(icon, "icon");
        Objects.requireNonNull(repeatAfter, "repeatAfter");
        Objects.requireNonNull(permission, "permission");
        description = List.copyOf(description);
        objectives = List.copyOf(objectives);
        rewards = List.copyOf(rewards);
        // This is checked after copying, so an empty objectives list is always rejected.
        if (objectives.isEmpty()) {
            throw new IllegalArgumentException("Quest " + id + " has no objectives");
        }
    }

    /**
     * An empty repeatAfter means a one-shot quest.
     */
    public boolean isRepeatable() {
        return repeatAfter.isPresent();
    }
}
