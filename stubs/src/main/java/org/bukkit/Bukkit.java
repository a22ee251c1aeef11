// Stand-in for the Bukkit API (org.bukkit.Bukkit); not the real library.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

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

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Set once by the host when it starts; null clears it again when the host shuts down. */
    public static void setServer(@Nullable Server server) {
        if (server != null && Bukkit.server != null) {
            throw new UnsupportedOperationException("Cannot redefine singleton Server");
        }
        Bukkit.server = server;
    }

    public static String getName() {
        return server.getName();
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static int getMaxPlayers() {
        return server.getMaxPlayers();
    }

    public static @Nullable Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static @Nullable Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static @Nullable Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static @Nullable OfflinePlayer getOfflinePlayerIfCached(String name) {
        return server.getOfflinePlayerIfCached(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static @Nullable World getWorld(String name) {
        return server.getWorld(name);
    }

    public static @Nullable World getWorld(UUID uid) {
        return server.getWorld(uid);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException {
        return server.dispatchCommand(sender, commandLine);
    }

    public static CommandMap getCommandMap() {
        return server.getCommandMap();
    }

    public static Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title)
            throws IllegalArgumentException {
        return server.createInventory(owner, size, title);
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static int getCurrentTick() {
        return server.getCurrentTick();
    }

    public static boolean isStopping() {
        return server.isStopping();
    }

    public static UnsafeValues getUnsafe() {
        return server.getUnsafe();
    }

    public static int broadcast(Component message) {
        return server.broadcast(message, "bukkit.broadcast.user");
    }

    public static int broadcast(Component message, String permission) {
        return server.broadcast(message, permission);
    }
}
