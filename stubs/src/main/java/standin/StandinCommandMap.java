// Stand-in host: Bukkit's command map, one Command per root name registered in the Brigadier tree.
package standin;

import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;

final class StandinCommandMap implements CommandMap {

    private final StandinServer server;

    StandinCommandMap(StandinServer server) {
        this.server = server;
    }

    @Override
    public Command getCommand(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        int colon = key.indexOf(':');
        if (colon >= 0) {
            key = key.substring(colon + 1);
        }
        return server.commands().has(key) ? new Root(key) : null;
    }

    /** A Brigadier root as Bukkit sees it: no permission of its own (the tree's requires() decide). */
    private final class Root extends Command {
        Root(String name) {
            super(name);
        }
    }
}
