// Stand-in host: the biome values behind org.bukkit.block.Biome's constants.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Biome;

public final class StandinBiome implements Biome {

    private static final List<Biome> ALL = new ArrayList<>();

    private final NamespacedKey key;
    private final int ordinal;

    private StandinBiome(NamespacedKey key, int ordinal) {
        this.key = key;
        this.ordinal = ordinal;
    }

    /** Creates and records one biome; called only from Biome's constants. */
    public static synchronized Biome of(String path) {
        StandinBiome biome = new StandinBiome(NamespacedKey.minecraft(path), ALL.size());
        ALL.add(biome);
        return biome;
    }

    /** Every biome constant, in declaration order. */
    public static synchronized List<Biome> all() {
        Biome.PLAINS.getKey(); // makes sure the constants exist
        return List.copyOf(ALL);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String name() {
        return key.getKey().toUpperCase(Locale.ROOT);
    }

    @Override
    public int ordinal() {
        return ordinal;
    }

    @Override
    public int compareTo(Biome other) {
        return Integer.compare(ordinal, other.ordinal());
    }

    @Override
    public String toString() {
        return name();
    }
}
