package studios.crown.allinone.core.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.staff.VanishService;

/**
 * Finds players for command arguments and tab completion, respecting
 * vanishing everywhere a command would otherwise leak a vanished player's
 * presence.
 */
public final class PlayerLookup {

    private final Server server;
    /**
     * Asked on every check, so a vanish service that appears or goes away later is picked up
     * without rebuilding this.
     */
    private final Supplier<Optional<VanishService>> vanish;

    public PlayerLookup(Server server, Supplier<Optional<VanishService>> vanish) {
        this.server = server;
        this.vanish = vanish;
    }

    /**
     * Whether {@code target} should be visible to {@code viewer}.
     *
     * <p>Non-player senders such as the console see everyone, as does anyone
     * when no vanish service is present.
     */
    public boolean isVisible(CommandSender viewer, Player target) {
        if (!(viewer instanceof Player playerViewer)) {
            return true;
        }
        return vanish.get()
                .map(service -> service.isVisibleTo(playerViewer, target))
                .orElse(true);
    }

    /**
     * Resolves an online player by name, but only if {@code viewer} can see
     * them. A vanished player's name therefore resolves as unknown.
     */
    public Optional<Player> online(CommandSender viewer, String name) {
        // Matches the whole name only; partial names do not resolve.
        Player found = server.getPlayerExact(name);
        // Offline and hidden give the same empty result, so callers cannot tell them apart.
        if (found == null || !isVisible(viewer, found)) {
            return Optional.empty();
        }
        return Optional.of(found);
    }

    /** All online players {@code viewer} can see. */
    public List<Player> visiblePlayers(CommandSender viewer) {
        List<Player> visible = new ArrayList<>();
        // Each player costs one vanish lookup. The result is a new list in the server's iteration
        // order.
        for (Player player : server.getOnlinePlayers()) {
            if (isVisible(viewer, player)) {
                visible.add(player);
            }
        }
        return visible;
    }

    /**
     * Names of all players {@code viewer} can see, for tab completion of
     * online-player arguments.
     */
    public Collection<String> visibleNames(CommandSender viewer) {
        List<String> names = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            if (isVisible(viewer, player)) {
                names.add(player.getName());
            }
        }
        return names;
    }
}
