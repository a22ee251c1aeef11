/*
 * Defines a reward rarity tier whose ordering and comparisons use only rank, ignoring id and
 * display name.
 */
package studios.crown.allinone.api.crate;

import java.util.Objects;

/**
 * Reward rarity, ordered by rank.
 */
public record RarityTier(String id, String displayName, int rank)
        implements Comparable<RarityTier> {

    public RarityTier {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
    }

    @Override
    public int compareTo(RarityTier other) {
        return Integer.compare(rank, other.rank);
    }

    public boolean isAtLeast(RarityTier other) {
        // Inclusive: a rank 3 tier is at least another rank 3 tier.
        return rank >= other.rank;
    }
}
