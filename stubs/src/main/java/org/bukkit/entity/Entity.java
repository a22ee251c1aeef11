// Stand-in for the Bukkit API (org.bukkit.entity.Entity); not the real library.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;

public interface Entity extends CommandSender {

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    CompletableFuture<Boolean> teleportAsync(Location loc, PlayerTeleportEvent.TeleportCause cause);

    UUID getUniqueId();

    void setFireTicks(int ticks);

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    boolean isDead();

    PersistentDataContainer getPersistentDataContainer();
}
