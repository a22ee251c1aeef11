package studios.crown.allinone.api.kit;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A loadout a player claims once, on a cooldown or on a price.
 *
 * <p>{@code items} and {@code slots} are parallel lists of equal size.
 */
public record Kit(
        /** Stable id, e.g. {@code starter}. */
        String id,

        /** Display name. */
        String displayName,

        /** Lore. */
        List<String> description,

        /** Wait between claims. */
        Duration cooldown,

        /** Claim once, ever. */
        boolean oneTime,

        /** Required to claim the kit. */
        String permission,

        /** Icon material. */
        Optional<String> icon,

        /** The prize. */
        List<ItemStack> items,

        /** Slot for the item at the matching index. Same size as {@code items}. */
        List<Integer> slots,

        /** Commands run after a successful claim. */
        List<String> commands,

        /** Claimable on first join. */
        boolean firstJoin,

        /** What claiming it costs. Empty or zero means free. */
        Optional<BigDecimal> price) {

    /**
     * @param id          stable id
     * @param displayName display name
     * @param description lore
     * @param cooldown    wait between claims
     * @param oneTime     claim once, ever
     * @param permission  required permission
     * @param icon        icon material
     * @param items       prize
     * @param slots       slot for the item at the matching index
     * @param commands    commands after a successful claim
     * @param firstJoin   claimable on first join
     * @param price       what claiming costs, empty when it is free
     */
    public Kit {
        // Every reference field except the lists must be non-null; an absent icon or price is
        // Optional.empty().
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(cooldown, "cooldown");
        Objects.requireNonNull(permission, "permission");
        Objects.requireNonNull(icon, "icon");
        Objects.requireNonNull(price, "price");
        // A negative price is rejected outright.
        if (price.isPresent() && price.get().signum() < 0) {
            throw new IllegalArgumentException("Kit " + id + " has a negative price");
        }
        // The copies are taken before the size check, so the check runs on the lists the record
        // keeps. A null list or null element throws NullPointerException.
        description = List.copyOf(description);
        items = List.copyOf(items);
        slots = List.copyOf(slots);
        commands = List.copyOf(commands);
        // items and slots pair up by index, so a kit with 3 items needs exactly 3 slot entries;
        // any other count is rejected.
        if (items.size() != slots.size()) {
            throw new IllegalArgumentException("Kit " + id + " has " + items.size()
                    + " item(s) but " + slots.size() + " slot assignment(s)");
        }
    }

    /** A free kit. */
    public Kit(String id, String displayName, List<String> description, Duration cooldown,
            boolean oneTime, String permission, Optional<String> icon, List<ItemStack> items,
            List<Integer> slots, List<String> commands, boolean firstJoin) {
        // Passes an empty price, which isPriced reads as free.
        this(id, displayName, description, cooldown, oneTime, permission, icon, items, slots,
                commands, firstJoin, Optional.empty());
    }

    /** Whether claiming this kit costs anything. */
    public boolean isPriced() {
        // A zero price passes construction but is not priced; only a strictly positive amount
        // counts, e.g. 0.00 is free and 0.01 is not.
        return price.isPresent() && price.get().signum() > 0;
    }

    /** Whether the player holds this kit's permission. */
    public boolean isPermittedFor(Player player) {
        // permission is never null here; the constructor rejects null.
        return player.hasPermission(permission);
    }

    /** Fresh copies of the prize for one claim; never hand out the stored items. */
    public List<ItemStack> copyItems() {
        // List.copyOf copies only the list, and ItemStack is mutable, so each claim gets clones.
        // Handing out the stored stacks would let a change to one alter the kit for every later
        // claim.
        return items.stream().map(ItemStack::clone).toList();
    }
}
