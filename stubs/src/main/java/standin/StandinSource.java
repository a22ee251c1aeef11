// Stand-in host: the command source (Paper's CommandSourceStack) for one sender.
package standin;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import org.bukkit.command.CommandSender;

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
    public String toString() {
        return "StandinSource{" + sender.getName() + "}";
    }
}
