/*
 * Implements the collection box: items are serialised to bytes and stored through the repository
 * on the storage provider, then handed back to their owner on claim. Database work goes through
 * storage.query or storage.execute, which return futures. Claim continues on the task service's
 * main executor for every step that touches the player or the inventory. A claim marks the row
 * taken before the item is deserialised or delivered, and if delivery cannot go ahead (unreadable
 * data, player offline, no room) the row is unclaimed again. The clock supplies the timestamps
 * written to rows, and opening the menu is delegated to the injected consumer.
 */
package studios.crown.allinone.module.collection.service;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studios.crown.allinone.api.collection.CollectionBoxService;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.storage.StorageProvider;
import studios.crown.allinone.api.task.TaskService;
import studios.crown.allinone.core.item.ItemBytes;
import studios.crown.allinone.module.collection.repository.CollectionRepository;

public final class CollectionBoxServiceImpl implements CollectionBoxService {

    private final StorageProvider storage;
    private final CollectionRepository repository;
    private final TaskService tasks;
    private final ModuleLogger logger;
    private final LongSupplier clock;
    /**
     * Menu opening is supplied from outside, so this class holds no UI code.
     */
    private final Consumer<Player> opener;

    public CollectionBoxServiceImpl(
            StorageProvider storage,
            CollectionRepository repository,
            TaskService tasks,
            ModuleLogger logger,
            LongSupplier clock,
            Consumer<Player> opener) {
        this.storage = storage;
        this.repository = repository;
        this.tasks = tasks;
        this.logger = logger;
        this.clock = clock;
        this.opener = opener;
    }

    @Override
    public CompletableFuture<Long> deposit(UUID ownerId, ItemStack item, String reason) {
        // The item is serialised on the calling thread before any storage work. whenComplete only
        // logs, so a storage failure still reaches the caller through the returned future.
        return depositSerialized(ownerId, ItemBytes.serialize(item), ItemBytes.dataVersion(), reason)
                .whenComplete((id, error) -> {
                    if (error != null) {
                        logger.error("Could not store " + item.getAmount() + "x " + item.getType()
                                + " for " + ownerId + " (" + reason + "); the item is LOST and"
                                + " needs a manual replacement", error);
                    }
                });
    }

    @Override
    public CompletableFuture<Long> depositSerialized(
            UUID ownerId, byte[] itemData, int dataVersion, String reason) {

        // The copy means later changes to the caller's array cannot alter the bytes that are
        // written when the query runs.
        byte[] data = itemData.clone();
        // The clock is read inside the lambda, so created_at is the time the query body runs.
        return storage.query(connection -> repository.insert(
                connection, ownerId, data, dataVersion, reason, clock.getAsLong()));
    }

    @Override
    public void openMenu(Player player) {
        opener.accept(player);
    }

    @Override
    public CompletableFuture<Integer> pendingCount(UUID ownerId) {
        return storage.query(connection -> repository.countPending(connection, ownerId));
    }

    @Override
    public CompletableFuture<List<CollectionEntry>> pending(UUID ownerId, int limit) {
        // Rows are turned into entries after the query, so an unreadable item becomes an entry
        // with an empty item instead of failing the whole list.
        return storage.query(connection -> repository.pending(connection, ownerId, limit))
                .thenApply(rows -> rows.stream().map(this::toEntry).toList());
    }

    @Override
    public CompletableFuture<ClaimResult> claim(Player player, long entryId) {
        // The owner comes from the player, so a claim can only reach that player's own rows.
        UUID ownerId = player.getUniqueId();

        // 1. Atomically take ownership. After this line nobody else can claim the
        //    entry, and nobody can duplicate it.
        return storage.query(connection -> {
                    // The row is read first because the UPDATE returns no columns. If another
                    // claim wins between find and claim, claim returns false and this caller gets
                    // empty.
                    Optional<CollectionRepository.Row> row = repository.find(connection, entryId, ownerId);
                    if (row.isEmpty()) {
                        return Optional.<CollectionRepository.Row>empty();
                    }
                    return repository.claim(connection, entryId, ownerId, clock.getAsLong()) ? row : Optional.<CollectionRepository.Row>empty();
                })
                .thenComposeAsync(claimed -> {
                    if (claimed.isEmpty()) {
                        // GONE covers a missing row, a row of another owner, and a row someone
                        // else claimed first.
                        return CompletableFuture.completedFuture(ClaimResult.GONE);
                    }

                    // 2. Only now touch the item itself.
                    Optional<ItemStack> item = deserialise(claimed.get());
                    if (item.isEmpty()) {
                        // Not readable on this server version. Hand it back.
                        return release(entryId, ClaimResult.UNREADABLE);
                    }
                    // Checked after the database round trip, since the player may have left while
                    // it ran.
                    if (!player.isOnline()) {
                        return release(entryId, ClaimResult.GONE);
                    }
                    if (!fits(player, item.get())) {
                        return release(entryId, ClaimResult.NO_ROOM);
                    }

                    // 3. Deliver on the main thread. The row is already claimed, so a
                    //    duplicate is impossible whatever happens next.
                    player.getInventory().addItem(item.get());
                    return CompletableFuture.completedFuture(ClaimResult.CLAIMED);
                }, tasks.mainExecutor())
                .exceptionally(error -> {
                    logger.error("Could not claim collection box entry " + entryId
                            + " for " + player.getName(), error);
                    return ClaimResult.FAILED;
                });
    }

    /**
     * Unclaims the row, then reports the given outcome; if the unclaim itself fails, the result is
     * FAILED instead.
     */
    private CompletableFuture<ClaimResult> release(long entryId, ClaimResult outcome) {
        // execute is used because the unclaim produces no value; thenApply swaps the outcome in.
        return storage.execute(connection -> repository.unclaim(connection, entryId))
                .thenApply(ignored -> outcome)
                .exceptionally(error -> {
                    // The row stays claimed.
                    logger.error("Could not return collection box entry " + entryId
                            + " to the box after a failed claim", error);
                    return ClaimResult.FAILED;
                });
    }

    private CollectionEntry toEntry(CollectionRepository.Row row) {
        // Deserialisation happens here, not in SQL, so an incompatible row simply
        // comes back empty instead of making the whole query fail.
        return new CollectionEntry(row.id(), row.ownerId(), deserialise(row), row.reason(), row.createdAt());
    }

    private Optional<ItemStack> deserialise(CollectionRepository.Row row) {
        Optional<ItemStack> item = ItemBytes.deserialize(row.itemData());
        if (item.isEmpty()) {
            // Logged as a warning with placeholders; the row itself is left untouched.
            logger.warn("Collection box entry {} (data version {}) cannot be read on this server"
                            + " version. It is kept, not deleted.",
                    row.id(), row.dataVersion());
        }
        return item;
    }

    /**
     * Estimates room from the main storage slots only. Example: 40 items with max stack 64 and one
     * empty slot gives 40 − 64 = −24, so it fits; a similar stack holding 50 of 64 frees only 14.
     */
    private static boolean fits(Player player, ItemStack item) {
        // Counts empty slots and the free space left in similar stacks.
        ItemStack[] storage = player.getInventory().getStorageContents();
        int remaining = item.getAmount();

        for (ItemStack slot : storage) {
            if (slot == null || slot.getType().isAir()) {
                // An empty slot can take a full stack of the item.
                remaining -= item.getMaxStackSize();
            } else if (slot.isSimilar(item)) {
                remaining -= slot.getMaxStackSize() - slot.getAmount();
            }

            if (remaining <= 0) {
                return true;
            }
        }
        // Reached after every slot is checked, or at once if the storage array is empty.
        return remaining <= 0;
    }
}
