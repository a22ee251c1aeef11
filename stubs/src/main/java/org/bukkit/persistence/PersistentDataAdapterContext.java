// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataAdapterContext); not the real library.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {

    PersistentDataContainer newPersistentDataContainer();
}
