// Stand-in host: the server's UnsafeValues (data version and the stand-in item byte form).
package standin;

import org.bukkit.UnsafeValues;
import org.bukkit.inventory.ItemStack;

public final class StandinUnsafe implements UnsafeValues {

    public StandinUnsafe() {
    }

    @Override
    public int getDataVersion() {
        return StandinItemCodec.DATA_VERSION;
    }

    @Override
    public byte[] serializeItem(ItemStack item) {
        return StandinItemCodec.serialize(item);
    }

    @Override
    public ItemStack deserializeItem(byte[] data) {
        return StandinItemCodec.deserialize(data);
    }
}
