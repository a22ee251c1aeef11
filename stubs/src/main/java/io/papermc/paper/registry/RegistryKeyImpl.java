// Stand-in for the Paper API (io.papermc.paper.registry, registry key values); not the real library.
package io.papermc.paper.registry;

import net.kyori.adventure.key.Key;

record RegistryKeyImpl<T>(Key key) implements RegistryKey<T> {

    static <T> RegistryKey<T> create(String path) {
        return new RegistryKeyImpl<>(Key.key(Key.MINECRAFT_NAMESPACE, path));
    }
}
