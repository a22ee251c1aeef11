/*
 * Holds the loaded kits and each online player's claim history, decides whether a claim is
 * allowed, charges for priced kits and hands out items. hydrate fills the SessionCache for a
 * player and release drops that entry. claim runs its steps in a fixed order: limits, inventory
 * space, the cancellable event, then the economy. It then either records directly, or withdraws,
 * records, and refunds if recording fails. record updates the cache at once and writes through the
 * repository, and give hands out items and runs commands through the TaskService. kits and the
 * inventory policy are replaced together by reload.
 */
package studios.crown.allinone.module.kit.service;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import studios.crown.allinone.api.cache.SessionCache;
import studios.crown.allinone.api.collection.CollectionBoxService;
import studios.crown.allinone.api.economy.EconomyService;
import studios.crown.allinone.api.economy.TransactionResult;
import studios.crown.allinone.api.economy.TransactionType;
import studios.crown.allinone.api.event.KitClaimEvent;
import studios.crown.allinone.api.kit.Kit;
import studios.crown.allinone.api.kit.KitService;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.storage.StorageProvider;
import studios.crown.allinone.api.task.TaskService;
import studios.crown.allinone.core.event.Events;
import studios.crown.allinone.module.kit.model.KitClaim;
import studios.crown.allinone.module.kit.repository.KitClaimRepository;

/**
 * Records kits and delivers them.
 *
 * <p>A player's history is loaded when they join, so answering whether a kit may be claimed never
 * touches the database. A claim is written to the database first and delivered only if that write
 * succeeded; a failure gives nothing rather than handing out items that would not be remembered.
 */
public final class KitServiceImpl implements KitService {

  /** What happens when the items do not fit in the inventory. */
  public enum FullInventoryPolicy { REFUSE, COLLECT;
    /**
     * "collect" or "drop" in any case gives COLLECT; anything else, including null, gives REFUSE.
     */
    public static FullInventoryPolicy parse(String value) {
      return "collect".equalsIgnoreCase(value) || "drop".equalsIgnoreCase(value)
          ? COLLECT : REFUSE;
    }
  }

  private final SessionCache<Map<String, KitClaim>> claims;
  private final StorageProvider storage;
  private final KitClaimRepository repository;
  private final Server server;
  private final TaskService tasks;
  private final ModuleLogger logger;
  private final LongSupplier clock;
  private final CollectionBoxService collection;
  private final Supplier<Optional<EconomyService>> economy;
  /**
   * Each field is replaced as a whole, so a reader sees either the old map or the new one, never a
   * mix.
   */
  private volatile Map<String, Kit> kits;
  private volatile FullInventoryPolicy fullInventoryPolicy;
  /** "player:kit" of each charged claim of a limited kit whose withdrawal is still running. */
  private final Set<String> pending = ConcurrentHashMap.newKeySet();

  public KitServiceImpl(
      SessionCache<Map<String, KitClaim>> claims,
      StorageProvider storage,
      KitClaimRepository repository,
      Server server,
      TaskService tasks,
      ModuleLogger logger,
      LongSupplier clock,
      CollectionBoxService collection,
      Supplier<Optional<EconomyService>> economy,
      Map<String, Kit> kits,
      FullInventoryPolicy fullInventoryPolicy) {
    this.claims = claims;
    this.storage = storage;
    this.repository = repository;
    this.server = server;
    this.tasks = tasks;
    this.logger = logger;
    this.clock = clock;
    this.collection = collection;
    this.economy = economy;
    this.kits = Map.copyOf(kits);
    this.fullInventoryPolicy = fullInventoryPolicy;
  }

  public void reload(Map<String, Kit> reloaded, FullInventoryPolicy policy) {
    this.kits = Map.copyOf(reloaded);
    this.fullInventoryPolicy = policy;
  }

  public int hydrate(UUID playerId) {
    Map<String, KitClaim> loaded =
        storage.query(connection -> repository.findAll(connection, playerId)).join();
    // Each player's history is kept as an immutable map; every change replaces the whole map.
    claims.put(playerId, Map.copyOf(loaded));
    return loaded.size();
  }

  public void release(UUID playerId) {
    claims.release(playerId);
  }

  @Override
  public List<Kit> kits() {
    List<Kit> sorted = new ArrayList<>(kits.values());
    // Sorting is by lower-cased display name and is redone on every call.
    sorted.sort(Comparator.comparing(kit -> kit.displayName().toLowerCase(Locale.ROOT)));
    return List.copyOf(sorted);
  }

  @Override
  public Optional<Kit> kit(String id) {
    // The id is lower-cased to match the keys built by KitLoader and record.
    return Optional.ofNullable(kits.get(id.toLowerCase(Locale.ROOT)));
  }

  @Override
  public List<Kit> availableTo(Player player) {
    return kits().stream().filter(kit -> kit.isPermittedFor(player)).toList();
  }

  public List<Kit> firstJoinKits() {
    return kits().stream().filter(Kit::firstJoin).toList();
  }

  @Override
  public Optional<Duration> cooldownRemaining(UUID playerId, Kit kit) {
    // A zero or negative cooldown never makes a player wait.
    if (kit.cooldown().isZero() || kit.cooldown().isNegative()) {
      return Optional.empty();
    }
    KitClaim claim = claimOf(playerId, kit);
    if (claim == null) {
      return Optional.empty();
    }
    // Example: last claim at 1,000,000 ms with a 60 s cooldown gives readyAt 1,060,000. At
    // 1,030,000 the result is 30 s; from 1,060,000 on it is empty.
    long readyAt = claim.lastClaimMillis() + kit.cooldown().toMillis();
    long left = readyAt - clock.getAsLong();
    return left > 0 ? Optional.of(Duration.ofMillis(left)) : Optional.empty();
  }

  @Override
  public boolean hasUsedOneTime(UUID playerId, Kit kit) {
    // With no cached session, claimOf returns null, so a one-time kit counts as unused.
    return kit.oneTime() && claimOf(playerId, kit) != null;
  }

  @Override
  public CompletableFuture<ClaimResult> claim(Player player, Kit kit, boolean ignoreLimits) {
    UUID playerId = player.getUniqueId();

    // ignoreLimits skips permission, one-time and cooldown checks, and charging below, but the
    // inventory check and the event still apply.
    if (!ignoreLimits) {
      if (!kit.isPermittedFor(player)) {
        return CompletableFuture.completedFuture(ClaimResult.NO_PERMISSION);
      }
      if (hasUsedOneTime(playerId, kit)) {
        return CompletableFuture.completedFuture(ClaimResult.ONE_TIME_USED);
      }
      if (cooldownRemaining(playerId, kit).isPresent()) {
        return CompletableFuture.completedFuture(ClaimResult.COOLDOWN);
      }
    }

    List<ItemStack> items = kit.copyItems();

    // Nothing may be taken for items that would not be delivered.
    if (fullInventoryPolicy == FullInventoryPolicy.REFUSE
        && !fits(player.getInventory(), items)) {
      return CompletableFuture.completedFuture(ClaimResult.INVENTORY_FULL);
    }

    // A cancelled KitClaimEvent ends the claim before any money moves or anything is recorded.
    if (Events.cancelled(new KitClaimEvent(player, kit, ignoreLimits))) {
      return CompletableFuture.completedFuture(ClaimResult.CANCELLED);
    }

    // Charging is skipped when limits are ignored.
    boolean charge = !ignoreLimits && kit.isPriced();
    // The economy is looked up on each claim, so a module that starts or stops later is seen.
    Optional<EconomyService> bank = charge ? economy.get() : Optional.empty();
    if (charge && bank.isEmpty()) {
      // A priced kit is never given for free while the economy is unavailable.
      logger.warn(
          "Kit '{}' has a price but the economy module is not running; refusing the claim.",
          kit.id());
      return CompletableFuture.completedFuture(ClaimResult.NO_ECONOMY);
    }

    if (!charge) {
      return record(player, kit, items);
    }

    EconomyService money = bank.get();
    // charge is true only when isPriced() is, and this line expects price() to be present in that
    // case.
    BigDecimal price = kit.price().orElseThrow();
    // The checks above read the recorded claims, and a charged claim is recorded only after its
    // withdrawal: until then another claim of a limited kit is refused as the first would refuse it.
    String claimKey = playerId + ":" + kit.id().toLowerCase(Locale.ROOT);
    // Only one-time kits and kits with a positive cooldown use this guard; an unlimited priced kit
    // can have several withdrawals running at once. If add returns false, a charged claim for the
    // same player and kit is still in flight.
    if ((kit.oneTime() || kit.cooldown().isPositive()) && !pending.add(claimKey)) {
      return CompletableFuture.completedFuture(
          kit.oneTime() ? ClaimResult.ONE_TIME_USED : ClaimResult.COOLDOWN);
    }
    return money.withdraw(
            playerId, money.defaultCurrency(), price,
            TransactionType.KIT, "kit:" + kit.id())
        .thenCompose(result -> {
          // Any status other than SUCCESS or INSUFFICIENT_FUNDS becomes FAILED. Nothing was
          // recorded, so no refund is needed.
          if (result.status() != TransactionResult.Status.SUCCESS) {
            return CompletableFuture.completedFuture(
                result.status() == TransactionResult.Status.INSUFFICIENT_FUNDS
                    ? ClaimResult.INSUFFICIENT_FUNDS
                    : ClaimResult.FAILED);
          }
          // record completes with CLAIMED, or with FAILED when the database write failed; only
          // FAILED leads to a refund.
          return record(player, kit, items).thenCompose(claimed -> {
            if (claimed == ClaimResult.CLAIMED) {
              return CompletableFuture.completedFuture(claimed);
            }
            // Charged but not recorded: refund the price.
            return money.deposit(
                    playerId, money.defaultCurrency(), price,
                    TransactionType.KIT,
                    "kit-refund:" + kit.id())
                .thenApply(refund -> {
                  if (refund.status() != TransactionResult.Status.SUCCESS) {
                    logger.error(
                        "Could not refund {} for kit '{}' to {} after the claim failed to record "
                            + "({}); the ledger shows the withdrawal.",
                        price, kit.id(), player.getName(), refund.status());
                  }
                  // The caller gets FAILED whether or not the refund succeeded; a failed refund is
                  // only logged.
                  return claimed;
                });
          });
        })
        .whenComplete((result, error) -> pending.remove(claimKey));
  }

  /** Writes the claim, then hands over the items. */
  private CompletableFuture<ClaimResult> record(
      Player player, Kit kit, List<ItemStack> items) {

    UUID playerId = player.getUniqueId();
    String kitId = kit.id().toLowerCase(Locale.ROOT);

    // A player with no cached session is treated as having no earlier claim.
    Map<String, KitClaim> before = claims.get(playerId).orElse(Map.of());
    KitClaim previous = before.get(kitId);
    // Example: a previous entry (t0, 3) becomes (now, 4), and a first claim becomes (now, 1).
    KitClaim updated =
        previous == null
            ? new KitClaim(clock.getAsLong(), 1)
            : previous.claimedAgain(clock.getAsLong());
    Map<String, KitClaim> after = new HashMap<>(before);
    after.put(kitId, updated);
    // Visible at once, whatever the database is doing.
    if (claims.contains(playerId)) {
      claims.put(playerId, Map.copyOf(after));
    }

    return storage
        .execute(connection -> repository.save(connection, playerId, kitId, updated))
        .thenApply(
            ignored -> {
              // give only schedules the hand-out, so CLAIMED can complete before the items are in
              // the inventory.
              give(player, kit, items);
              return ClaimResult.CLAIMED;
            })
        .exceptionally(
            error -> {
              logger.error(
                  "Could not record kit '" + kit.id() + "' for " + player.getName()
                      + "; nothing was given",
                  error);
              // Puts back this kit's entry as it was before this claim, keeping any other claim
              // recorded meanwhile.
              claims.get(playerId).ifPresent(current -> {
                Map<String, KitClaim> restored = new HashMap<>(current);
                if (previous == null) {
                  restored.remove(kitId);
                } else {
                  restored.put(kitId, previous);
                }
                claims.put(playerId, Map.copyOf(restored));
              });
              return ClaimResult.FAILED;
            });
  }

  private KitClaim claimOf(UUID playerId, Kit kit) {
    // Returns null both when the player has no session and when the kit was never claimed.
    return claims.get(playerId).map(map -> map.get(kit.id().toLowerCase(Locale.ROOT))).orElse(null);
  }

  private void give(Player player, Kit kit, List<ItemStack> items) {
    Runnable handOut =
        () -> {
          // The online check happens when the task runs. An offline player gets every item in the
          // collection box, and the kit's commands are not run.
          if (!player.isOnline()) {
            // The claim is already recorded; the items go to the collection box instead.
            logger.warn(
                "Kit '{}' was recorded for {} but they disconnected before the items were "
                    + "given; sending it to their collection box.",
                kit.id(),
                player.getName());
            for (ItemStack item : items) {
              overflow(player.getUniqueId(), kit, item);
            }
            return;
          }

          PlayerInventory inventory = player.getInventory();
          List<ItemStack> loose = new ArrayList<>();

          for (int index = 0; index < items.size(); index++) {
            // Slot i belongs to item i, relying on copyItems keeping the order of the items
            // KitLoader parsed alongside the slots.
            int slot = kit.slots().get(index);
            ItemStack item = items.get(index);
            // A fixed slot is used only when it is within the inventory size and empty (null or
            // air); otherwise the item is placed like any other.
            if (slot >= 0
                && slot < inventory.getSize()
                && (inventory.getItem(slot) == null || inventory.getItem(slot).getType().isAir())) {
              inventory.setItem(slot, item);
            } else {
              loose.add(item);
            }
          }

          for (ItemStack item : loose) {
            // addItem returns the amounts it could not place. These go to the collection box,
            // which also covers an inventory that filled up after the fits check.
            for (ItemStack overflow : inventory.addItem(item).values()) {
              overflow(player.getUniqueId(), kit, overflow);
            }
          }

          // Each command runs as the console, with {player} replaced by the player's name.
          for (String command : kit.commands()) {
            server.dispatchCommand(
                server.getConsoleSender(), command.replace("{player}", player.getName()));
          }
        };

    // Inventory changes and commands go through runSync, not the thread that completed the
    // database write.
    tasks.runSync(handOut);
  }

  /** Sends an item that did not fit to the collection box. */
  private void overflow(UUID playerId, Kit kit, ItemStack item) {
    // A failed deposit is only logged; the -1 fallback value is not read anywhere here.
    collection.deposit(playerId, item, "KIT_OVERFLOW")
        .exceptionally(
            error -> {
              logger.error(
                  "Could not send " + item.getType() + " x" + item.getAmount() + " from kit '"
                      + kit.id() + "' to the collection box of " + playerId, error);
              return -1L;
            });
  }

  /** Could every item be placed in the inventory, merging with stacks that already exist? */
  private static boolean fits(PlayerInventory inventory, List<ItemStack> items) {
    ItemStack[] storage = inventory.getStorageContents();
    // Work on a copy, or the inventory would be half-filled by the simulation.
    ItemStack[] simulated = new ItemStack[storage.length];
    for (int i = 0; i < storage.length; i++) {
      simulated[i] = storage[i] == null ? null : storage[i].clone();
    }

    for (ItemStack item : items) {
      int remaining = item.getAmount();
      // Example: 20 arrows with a similar slot already holding 50 of 64 gives space 14, so 14 are
      // moved and 6 remain for the next empty slot.
      for (int index = 0; index < simulated.length && remaining > 0; index++) {
        ItemStack slot = simulated[index];
        if (slot == null || slot.getType().isAir()) {
          ItemStack placed = item.clone();
          // An amount above the stack limit is split over empty slots: 100 of a 64-stack item
          // fills 64, then 36.
          placed.setAmount(Math.min(remaining, item.getMaxStackSize()));
          simulated[index] = placed;
          remaining -= placed.getAmount();
        } else if (slot.isSimilar(item) && slot.getAmount() < slot.getMaxStackSize()) {
          int space = slot.getMaxStackSize() - slot.getAmount();
          int moved = Math.min(space, remaining);
          slot.setAmount(slot.getAmount() + moved);
          remaining -= moved;
        }
      }
      // Earlier items stay in simulated, so later items see the space they used; the first item
      // that cannot be fully placed returns false.
      if (remaining > 0) {
        return false;
      }
    }
    return true;
  }
}
