// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataHolder); not the real library.
package org.bukkit.persistence;

public interface PersistentDataHolder {
}
