// Stand-in host: the server's UnsafeValues (data version and the stand-in item byte form).
package standin;

import org.bukkit.UnsafeValues;

public final class StandinUnsafe implements UnsafeValues {

    public StandinUnsafe() {
    }

    @Override
    public int getDataVersion() {
        return StandinItemCodec.DATA_VERSION;
    }
}
