// Stand-in host: Bukkit's command map, one Command per root name registered in the Brigadier tree.
package standin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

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

    @Override
    public Map<String, Command> getKnownCommands() {
        Map<String, Command> known = new LinkedHashMap<>();
        for (String name : server.commands().names()) {
            known.put(name, new Root(name));
        }
        return known;
    }

    /** A Brigadier root as Bukkit sees it: no permission of its own (the tree's requires() decide). */
    private final class Root extends Command {
        Root(String name) {
            super(name);
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            String line = args.length == 0 ? commandLabel : commandLabel + " " + String.join(" ", args);
            return server.commands().execute(sender, line) > 0;
        }
    }
}
