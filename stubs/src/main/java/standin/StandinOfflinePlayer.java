// Stand-in host: a player the server has seen (cached by name and UUID), with what the server keeps between sessions.
package standin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

public final class StandinOfflinePlayer implements OfflinePlayer {

    private final UUID uuid;
    volatile String name;
    volatile long firstPlayed;
    volatile long lastSeen;
    volatile boolean op;

    // What the server saves of a player between sessions.
    Location location;
    ItemStack[] inventory;
    ItemStack[] enderChest;
    PersistentDataContainer data;
    double health = 20;
    int food = 20;
    float saturation = 5;
    org.bukkit.GameMode gameMode = org.bukkit.GameMode.SURVIVAL;
    boolean allowFlight;
    boolean flying;

    StandinOfflinePlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Player getPlayer() {
        return Bukkit.getPlayer(uuid);
    }

    @Override
    public boolean hasPlayedBefore() {
        // Here a player counts as having played before once firstPlayed is above zero, whereas
        // Bukkit's server answers by whether saved player data exists.
        return firstPlayed > 0;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        this.op = value;
        Player online = getPlayer();
        if (online != null) {
            online.setOp(value);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OfflinePlayer other && other.getUniqueId().equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "StandinOfflinePlayer{name=" + name + "}";
    }
}
