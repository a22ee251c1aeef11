package studios.crown.allinone.api.reward;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.sound.Sound;

import org.bukkit.Particle;
import org.bukkit.inventory.ItemStack;

/**
 * An immutable reward definition: the full set of things granted together, a chance, an optional
 * cooldown and requirement.
 *
 * <p>All collection values are defensively copied. {@link ItemStack}s are cloned on the way in and
 * by {@link #copyItems()} on the way out.
 *
 * @param id stable identifier
 * @param chance probability in percent (0-100)
 * @param items items handed to the player
 * @param money currency amount, empty for none
 * @param currency currency id override; empty for none
 * @param commands commands to run
 * @param experienceLevels levels granted
 * @param experiencePoints experience points granted
 * @param permissions permissions granted
 * @param kit kit id to grant
 * @param actions registered action keys, e.g. {@code fly:60}
 * @param message chat message
 * @param broadcast broadcast message
 * @param sound sound played to the recipient
 * @param particle particle played at the recipient
 * @param particleCount particle count
 * @param cooldown per-player cooldown
 * @param requiredPermission permission needed to receive it, empty for none
 */
public record Reward(
    String id,
    double chance,
    List<ItemStack> items,
    Optional<BigDecimal> money,
    Optional<String> currency,
    List<String> commands,
    int experienceLevels,
    int experiencePoints,
    List<String> permissions,
    Optional<String> kit,
    List<String> actions,
    Optional<String> message,
    Optional<String> broadcast,
    Optional<Sound> sound,
    Optional<Particle> particle,
    int particleCount,
    Duration cooldown,
    Optional<String> requiredPermission) {

  /**
   * Optional and Duration fields are null-checked explicitly. The lists are not, but the stream
   * and List.copyOf calls below throw on a null list or a null element.
   */
  public Reward {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(money, "money");
    Objects.requireNonNull(currency, "currency");
    Objects.requireNonNull(kit, "kit");
    Objects.requireNonNull(message, "message");
    Objects.requireNonNull(broadcast, "broadcast");
    Objects.requireNonNull(sound, "sound");
    Objects.requireNonNull(particle, "particle");
    Objects.requireNonNull(cooldown, "cooldown");
    Objects.requireNonNull(requiredPermission, "requiredPermission");

    // Both ends are inclusive, so 0 and 100 are accepted and 100.5 is rejected.
    if (chance < 0 || chance > 100) {
      throw new IllegalArgumentException("Reward " + id + " chance must be 0-100, was " + chance);
    }

    // Each stack is cloned because ItemStack is mutable. Later edits to the caller's stacks then
    // cannot change this reward, and toList makes the list unmodifiable.
    items = items.stream().map(ItemStack::clone).toList();
    commands = List.copyOf(commands);
    permissions = List.copyOf(permissions);
    actions = List.copyOf(actions);
  }

  /** Returns cloned copies of the items, safe to hand directly to an inventory. */
  public List<ItemStack> copyItems() {
    // Cloned again on the way out, so an inventory that changes amounts or meta never touches the
    // stored stacks.
    return items.stream().map(ItemStack::clone).toList();
  }

  /** True when the reward grants at least one tangible thing. */
  public boolean grantsSomething() {
    // Message, broadcast, sound, particle and currency alone do not count. Money counts whenever
    // present, even at zero. Zero or negative experience does not count.
    return !items.isEmpty()
        || money.isPresent()
        || !commands.isEmpty()
        || experienceLevels > 0
        || experiencePoints > 0
        || !permissions.isEmpty()
        || kit.isPresent()
        || !actions.isEmpty();
  }

  /** True when at least one component can only be applied to an online player. */
  public boolean needsOnline() {
    // Items, money, broadcast, sound and particle are not listed, so a reward of only items and
    // money returns false.
    return !commands.isEmpty()
        || experienceLevels > 0
        || experiencePoints > 0
        || !permissions.isEmpty()
        || kit.isPresent()
        || !actions.isEmpty()
        || message.isPresent();
  }
}
