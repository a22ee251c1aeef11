// Stand-in for the Paper API (io.papermc.paper.registry.RegistryAccess); not the real library.
package io.papermc.paper.registry;

import java.util.Map;
import java.util.NoSuchElementException;

import org.bukkit.Keyed;
import org.bukkit.Registry;

public interface RegistryAccess {

    static RegistryAccess registryAccess() {
        return RegistryAccessHolder.INSTANCE;
    }

    <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> registryKey);
}

/** The one stand-in instance. */
final class RegistryAccessHolder {

        static final RegistryAccess INSTANCE = new RegistryAccess() {
            // Only these four keys resolve, each to a static Bukkit Registry. Any other key throws
            // NoSuchElementException, whereas Paper serves every registry the server has.
            private final Map<RegistryKey<?>, Registry<?>> registries = Map.of(
                    RegistryKey.ENCHANTMENT, Registry.ENCHANTMENT,
                    RegistryKey.BIOME, Registry.BIOME,
                    RegistryKey.MOB_EFFECT, Registry.EFFECT,
                    RegistryKey.PARTICLE_TYPE, Registry.PARTICLE_TYPE);

            @Override
            @SuppressWarnings("unchecked")
            public <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> registryKey) {
                Registry<?> registry = registries.get(registryKey);
                if (registry == null) {
                    throw new NoSuchElementException("No registry " + registryKey.key().asString());
                }
                return (Registry<T>) registry;
            }
        };

        private RegistryAccessHolder() {
        }
}
