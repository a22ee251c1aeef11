package studios.crown.allinone.integration.placeholderapi;

import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import studios.crown.allinone.core.placeholder.PlaceholderRegistry;

/**
 * Soft bridge to {@code PlaceholderAPI}, in both directions:
 * <ul>
 *   <li>our {@link PlaceholderRegistry} placeholders are published as the {@code %crownstudios_<key>%}
 *       expansion, so other plugins can render them; and</li>
 *   <li>foreign placeholders (e.g. {@code %player_name%}) are resolved inside the text we render,
 *       via {@link PlaceholderAPI#setPlaceholders} used as the registry's external resolver.</li>
 * </ul>
 * This class imports {@code PlaceholderAPI} directly, so it must only be loaded when that plugin is
 * present.
 */
public final class PlaceholderApiBridge extends PlaceholderExpansion {

    /**
     * As a constant this value is inlined at use sites, so callers can check for the plugin
     * without loading this class.
     */
    public static final String PLUGIN_NAME = "PlaceholderAPI";

    /** The expansion that {@link #bind} registered, until {@link #unbind} unregisters it. */
    private static PlaceholderApiBridge registered;

    private final PlaceholderRegistry registry;
    private final String version;

    private PlaceholderApiBridge(PlaceholderRegistry registry, String version) {
        this.registry = registry;
        this.version = version;
    }

    /**
     * Registers the expansion and wires foreign-placeholder resolution. Returns false if
     * PlaceholderAPI is not enabled or the expansion could not be registered.
     */
    public static boolean bind(Plugin plugin, PlaceholderRegistry registry, Logger log) {
        Plugin papi = plugin.getServer().getPluginManager().getPlugin(PLUGIN_NAME);
        // Checked again here so a direct call returns false instead of touching an absent
        // PlaceholderAPI.
        if (papi == null || !papi.isEnabled()) {
            return false;
        }
        PlaceholderApiBridge bridge = new PlaceholderApiBridge(registry, plugin.getPluginMeta().getVersion());
        // If registration fails, the external resolver is not installed either. Both directions
        // are bound together or not at all.
        if (!bridge.register()) {
            log.warn("PlaceholderAPI is installed but the crownstudios expansion could not be registered; "
                    + "our placeholders are unavailable to other plugins.");
            return false;
        }
        registered = bridge;
        // Resolve foreign placeholders inside the strings we render.
        registry.external((player, text) -> PlaceholderAPI.setPlaceholders(player, text));
        log.info("PlaceholderAPI {} detected; %crownstudios_*% placeholders are published and "
                + "foreign placeholders resolve in our formats.", papi.getPluginMeta().getVersion());
        return true;
    }

    /** Stops resolving foreign placeholders and unregisters the expansion. */
    public static void unbind(PlaceholderRegistry registry) {
        // Passing null clears the external resolver, so foreign placeholders are no longer
        // expanded in our text.
        registry.external(null);
        if (registered != null) {
            registered.unregister();
            registered = null;
        }
    }

    @Override
    public @NotNull String getIdentifier() {
        // This identifier forms the %crownstudios_<key>% prefix. Changing it renames every
        // published placeholder.
        return "crownstudios";
    }

    @Override
    public @NotNull String getAuthor() {
        return "Acme";
    }

    @Override
    public @NotNull String getVersion() {
        return version;
    }

    @Override
    public boolean persist() {
        return true; // survive PlaceholderAPI reloads
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // Offline players always get null.
        if (player instanceof Player online) {
            // Keys are lowercased with Locale.ROOT, so %crownstudios_Balance% and
            // %crownstudios_balance% match without locale-specific casing. An unknown key yields
            // null, which PlaceholderAPI treats as unresolved.
            return registry.resolve(online, params.toLowerCase(Locale.ROOT)).orElse(null);
        }
        return null; // our placeholders are player-scoped
    }
}
