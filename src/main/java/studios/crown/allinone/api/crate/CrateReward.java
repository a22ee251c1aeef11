/*
 * Defines an immutable weighted crate reward that validates its fields and copies the display
 * stack both when it is built and when it is read.
 */
package studios.crown.allinone.api.crate;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;

/**
 * One weighted reward: a display plus the payload granted when it is won.
 */
public record CrateReward(
        String id,
        long weight,
        RarityTier rarity,
        ItemStack display,
        List<ItemStack> items,
        List<String> commands,
        Optional<BigDecimal> money,
        boolean broadcast
) {
    public CrateReward {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(rarity, "rarity");
        Objects.requireNonNull(display, "display");
        Objects.requireNonNull(money, "money");
        // Zero weight is accepted; only negative values are rejected.
        if (weight < 0) throw new IllegalArgumentException(
                "Reward " + id + " has a negative weight");
        // Cloning here and again in copyDisplay keeps edits to the caller's or the returned stack
        // from changing the stored one.
        display = display.clone();
        items = List.copyOf(items);
        commands = List.copyOf(commands);
    }

    /**
     * The items list is copied but its stacks are not cloned at construction, so this clones each
     * one on read.
     */
    public List<ItemStack> copyItems() { return items.stream().map(ItemStack::clone).toList(); }
    public ItemStack copyDisplay() { return display.clone(); }
    /**
     * A reward with only a display and no items, commands or money grants nothing.
     */
    public boolean grantsSomething() {
        return !items.isEmpty() || !commands.isEmpty() || money.isPresent();
    }
}
