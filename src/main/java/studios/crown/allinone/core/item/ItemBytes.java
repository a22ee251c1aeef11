package studios.crown.allinone.core.item;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * The binary item codec, wrapping Paper's own {@link ItemStack#serializeAsBytes()} format.
 *
 * <p>It is a server-version snapshot, not a portable format: the bytes may not load on another
 * server version.
 *
 * <p>Any failure while reading yields {@link Optional#empty} instead of an exception.
 */
public final class ItemBytes {

    private ItemBytes() {
    }

    /** Serializes one stack. A clone is taken so the caller's stack is never touched. */
    @SuppressWarnings("deprecation")
    public static byte[] serialize(ItemStack item) {
        return item.clone().serializeAsBytes();
    }

    /** Restores one stack, empty when the bytes cannot be deserialized. */
    @SuppressWarnings("deprecation")
    public static Optional<ItemStack> deserialize(byte[] bytes) {
        try {
            return Optional.of(ItemStack.deserializeBytes(bytes));
        } catch (RuntimeException ex) {
            return Optional.empty();
        }
    }

    /** Serializes every slot, including the empty ones, so positions survive the round trip. */
    @SuppressWarnings("deprecation")
    public static byte[] serializeAll(ItemStack[] contents) {
        ItemStack[] copy = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            copy[i] = contents[i] == null ? ItemStack.empty() : contents[i].clone();
        }
        return ItemStack.serializeItemsAsBytes(copy);
    }

    /**
     * Restores a full inventory of {@code expectedSlots} slots. Slot order is preserved; empty
     * slots come back as {@code null}, and the whole result is empty when the bytes cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static Optional<ItemStack[]> deserializeAll(byte[] bytes, int expectedSlots) {
        try {
            ItemStack[] loaded = ItemStack.deserializeItemsFromBytes(bytes);
            ItemStack[] result = new ItemStack[expectedSlots];
            for (int i = 0; i < Math.min(expectedSlots, loaded.length); i++) {
                result[i] = loaded[i] == null || loaded[i].isEmpty() ? null : loaded[i];
            }
            return Optional.of(result);
        } catch (RuntimeException ex) {
            return Optional.empty();
        }
    }

    /** The DataVersion of the running server, under which new bytes are written. */
    public static int dataVersion() {
        return Bukkit.getUnsafe().getDataVersion();
    }
}
