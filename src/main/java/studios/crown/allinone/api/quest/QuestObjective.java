package studios.crown.allinone.api.quest;

import java.util.Objects;

/**
 * One measurable goal inside a {@link Quest}: reach {@code amount} of a statistic.
 *
 * @param id          stable key inside its quest
 * @param displayName shown with progress
 * @param statistic   the statistic being counted
 * @param amount      required total, at least 1
 */
public record QuestObjective(String id, String displayName, String statistic, long amount) {

    public QuestObjective {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(statistic, "statistic");
        // Zero or a negative amount is rejected. An amount of 1 means a single count of the
        // statistic is enough.
        if (amount < 1) {
            throw new IllegalArgumentException("Objective " + id + " needs an amount of at least 1");
        }
    }
}
