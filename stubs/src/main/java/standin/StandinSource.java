// Stand-in host: the command source (Paper's CommandSourceStack) for one sender.
package standin;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.jetbrains.annotations.Nullable;

/** Wraps the sender of a command; the executor is the sender when it is an entity. */
public final class StandinSource implements CommandSourceStack {
    private final CommandSender sender;

    public StandinSource(CommandSender sender) {
        this.sender = sender;
    }

    @Override
    public CommandSender getSender() {
        return sender;
    }

    @Override
    public @Nullable Entity getExecutor() {
        return sender instanceof Entity entity ? entity : null;
    }

    /** The entity's location, else the first world's spawn. */
    @Override
    public Location getLocation() {
        if (sender instanceof Entity entity) {
            return entity.getLocation();
        }
        return Bukkit.getWorlds().get(0).getSpawnLocation();
    }

    @Override
    public String toString() {
        return "StandinSource{" + sender.getName() + "}";
    }
}
