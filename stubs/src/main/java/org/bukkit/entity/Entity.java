// Stand-in for the Bukkit API (org.bukkit.entity.Entity); not the real library.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;

public interface Entity extends CommandSender {

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    boolean teleport(Entity destination);

    default CompletableFuture<Boolean> teleportAsync(Location loc) {
        return teleportAsync(loc, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    CompletableFuture<Boolean> teleportAsync(Location loc, PlayerTeleportEvent.TeleportCause cause);

    List<Entity> getNearbyEntities(double x, double y, double z);

    int getEntityId();

    UUID getUniqueId();

    int getFireTicks();

    int getMaxFireTicks();

    void setFireTicks(int ticks);

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    boolean isDead();

    boolean isValid();

    BoundingBox getBoundingBox();

    PersistentDataContainer getPersistentDataContainer();
}
