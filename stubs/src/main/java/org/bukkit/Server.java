// Stand-in for the Bukkit API (org.bukkit.Server); not the real library.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.audience.ForwardingAudience;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.Nullable;

/**
 * Declares only a few of the many methods of the Paper Server interface, so code compiled against
 * it can call nothing else on the server.
 */
public interface Server extends ForwardingAudience {

    String getVersion();

    Collection<? extends Player> getOnlinePlayers();

    @Nullable Player getPlayerExact(String name);

    @Nullable Player getPlayer(UUID id);

    @Nullable OfflinePlayer getOfflinePlayerIfCached(String name);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    List<World> getWorlds();

    @Nullable World getWorld(String name);

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException;

    CommandMap getCommandMap();

    Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title) throws IllegalArgumentException;

    boolean isPrimaryThread();

    int getCurrentTick();

    boolean isStopping();

    UnsafeValues getUnsafe();
}
