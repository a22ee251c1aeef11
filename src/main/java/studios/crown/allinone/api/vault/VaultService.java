package studios.crown.allinone.api.vault;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The vault module's exported opening service, so other modules can open vaults and carried
 * backpacks.
 */
public interface VaultService {

    /** The amount of vaults {@code player} is currently allowed to own. */
    int vaultCount(Player player);

    /** The row count {@code player}'s vaults currently have. */
    int vaultRows(Player player);

    /**
     * Opens one of {@code ownerId}'s vaults for {@code player} with the given number and row count.
     */
    CompletableFuture<OpenResult> openVault(
        Player player,
        UUID ownerId,
        int vaultNumber,
        int rows
    );

    /** Whether {@code item} is this module's own backpack item, and if so which vault it opens. */
    Optional<UUID> backpackId(ItemStack item);

    /**
     * Creates a backpack item bound to {@code ownerId}'s {@code vaultNumber}th vault.
     */
    CompletableFuture<ItemStack> createBackpack(UUID ownerId, int vaultNumber);

    /**
     * Opens the vault a specific carried backpack item refers to for {@code player}.
     */
    CompletableFuture<OpenResult> openBackpack(Player player, ItemStack backpack);

/**
 * Because this enum is nested in an interface it is implicitly public and static. Each returned
 * future completes with one of these values, so callers can switch on the result without handling
 * exceptions for the listed cases.
 */
enum OpenResult {
	/** The vault was opened for the player. */
    OPENED,
	/** The player is not allowed to open that vault. */
    NO_ACCESS,
	/** That vault is already open. */
    ALREADY_OPEN,
	/** The backpack item is not one this module created. */
    NOT_A_BACKPACK,
	/** The vault could not be opened. */
    FAILED,
}
}
