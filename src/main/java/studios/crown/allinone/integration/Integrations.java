package studios.crown.allinone.integration;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.slf4j.Logger;

import studios.crown.allinone.api.service.ServiceRegistry;
import studios.crown.allinone.api.vote.VoteService;
import studios.crown.allinone.core.placeholder.PlaceholderRegistry;
import studios.crown.allinone.integration.placeholderapi.PlaceholderApiBridge;
import studios.crown.allinone.integration.votifier.VotifierBridge;

/**
 * Optional, soft-dependency bindings. None of these plugins is required: each bridge is bound only
 * when its plugin or service is available.
 */
public final class Integrations {

    private final Plugin plugin;
    private final ServiceRegistry services;
    private final PlaceholderRegistry placeholders;
    private final Logger log;
    /**
     * A name is added only after its bridge binds successfully. unbindAll relies on this to decide
     * what to tear down.
     */
    private final List<String> bound = new ArrayList<>();

    public Integrations(Plugin plugin, ServiceRegistry services, PlaceholderRegistry placeholders, Logger log) {
        this.plugin = plugin;
        this.services = services;
        this.placeholders = placeholders;
        this.log = log;
    }

    /** Detects and wires up every supported optional dependency that is present. */
    public void bindAll() {
        // PLUGIN_NAME is a compile-time constant and is inlined, so reading it does not load the
        // bridge class. The short-circuit && calls bind only when PlaceholderAPI is enabled.
        if (isEnabled(PlaceholderApiBridge.PLUGIN_NAME)
                && PlaceholderApiBridge.bind(plugin, placeholders, log)) {
            bound.add(PlaceholderApiBridge.PLUGIN_NAME);
        }

        // The vote bridge is attempted only when a VoteService is registered. It is recorded under
        // the literal name "Votifier".
        services.get(VoteService.class).ifPresent(votes -> {
            if (VotifierBridge.bind(plugin, votes, log)) {
                bound.add("Votifier");
            }
        });
    }

    /** Tears down the bindings made by {@link #bindAll()}. */
    public void unbindAll() {
        if (bound.contains(PlaceholderApiBridge.PLUGIN_NAME)) {
            PlaceholderApiBridge.unbind(placeholders);
        }
        // Clearing lets a later bindAll start from an empty record.
        bound.clear();
    }

    private boolean isEnabled(String pluginName) {
        Plugin other = plugin.getServer().getPluginManager().getPlugin(pluginName);
        return other != null && other.isEnabled();
    }

    /** The dependencies that were bound. */
    public List<String> bound() {
        // Callers receive an unmodifiable copy and cannot alter the internal list.
        return List.copyOf(bound);
    }
}
