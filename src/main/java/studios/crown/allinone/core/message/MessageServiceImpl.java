package studios.crown.allinone.core.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.slf4j.Logger;

import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.placeholder.PlaceholderService;
import studios.crown.allinone.core.config.ConfigManager;

/**
 * The MiniMessage / Adventure component pipeline for the platform.
 *
 * <p>Modules call {@link #component}, {@link #components} or {@link #send} with a <b>key</b> from
 * {@code messages.yml}, which gives the platform one prefix, one colour scheme and one editable
 * wording.
 *
 * <p>The prefix is injected automatically as the {@code <prefix>} tag on every message, so a module
 * writes {@code lang.send(player, "chat.message", ...)} and never prepends it. {@link #parse} and
 * {@link #prefix} are exposed for building components outside {@code messages.yml}.
 *
 * <p>A missing key does not throw; it renders {@code <key: <path>>} in red and logs a one-time
 * WARNING naming the path. The backing {@link FileConfiguration} is held in a {@code volatile}
 * field that {@link #reload} swaps as a single reference.
 */
public final class MessageServiceImpl implements MessageService {

    private static final String PREFIX_KEY = "prefix";

    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    private final ConfigManager configManager;
    private final PlaceholderService placeholders;
    private final Logger logger;

    /** Swapped as a single reference by {@link #reload}. */
    private volatile FileConfiguration messages;
    /** The {@code prefix} key pre-parsed to a component, rebuilt on reload. */
    private volatile Component prefix;

    /** Keys that have already produced a "missing key" warning (one line per key, not per call). */
    private final Set<String> missingKeys = ConcurrentHashMap.newKeySet();

    public MessageServiceImpl(ConfigManager configManager, PlaceholderService placeholders, Logger logger) {
        this.configManager = configManager;
        this.placeholders = placeholders;
        this.logger = logger;
        adopt(configManager.messages());
    }

    /**
     * Re-reads the {@code messages.yml} handle from the {@link ConfigManager} and rebuilds the
     * cached prefix. The {@link #missingKeys warning set} is cleared so a still-broken key warns
     * once more.
     */
    public void reload() {
        adopt(configManager.messages());
        missingKeys.clear();
    }

    /** Takes a loaded messages tree and re-parses the prefix against it. */
    private void adopt(FileConfiguration configuration) {
        this.messages = configuration;
        this.prefix = miniMessage.deserialize(configuration.getString(PREFIX_KEY, ""));
    }

    @Override
    public Component component(String key, TagResolver... resolvers) {
        List<Component> lines = components(key, resolvers);
        return lines.size() == 1 ? lines.getFirst() : Component.join(JoinConfiguration.newlines(), lines);
    }

    @Override
    public List<Component> components(String key, TagResolver... resolvers) {
        return render(null, key, resolvers);
    }

    /** The lines for a key; for a player, %...% placeholders in the text are filled in before parsing. */
    private List<Component> render(Player player, String key, TagResolver... resolvers) {
        List<String> raw = rawLines(key);
        if (raw.isEmpty()) {
            return List.of(missingKeyMarker(key));
        }

        // Combine the caller's resolvers with the always-on {@code <prefix>} so any string a module
        // pulls from messages.yml can reference the shared prefix without anyone threading it through.
        TagResolver combined = TagResolver.resolver(
                TagResolver.resolver(resolvers),
                Placeholder.component("prefix", prefix));

        List<Component> rendered = new ArrayList<>(raw.size());
        for (String line : raw) {
            rendered.add(miniMessage.deserialize(player == null ? line : placeholders.apply(player, line), combined));
        }
        return List.copyOf(rendered);
    }

    @Override
    public void send(Audience target, String key, TagResolver... resolvers) {
        for (Component line : render(target instanceof Player player ? player : null, key, resolvers)) {
            target.sendMessage(line);
        }
    }

    @Override
    public Component prefix() {
        return prefix;
    }

    @Override
    public Component parse(String miniMessageSource, TagResolver... resolvers) {
        TagResolver combined = TagResolver.resolver(
                TagResolver.resolver(resolvers),
                Placeholder.component("prefix", prefix));
        return miniMessage.deserialize(miniMessageSource, combined);
    }

    @Override
    public boolean contains(String key) {
        return messages.contains(key);
    }

    @Override
    public Set<String> missingKeys() {
        return Set.copyOf(missingKeys);
    }

    /**
     * The raw MiniMessage lines for a key: a single string becomes one line, a YAML list becomes
     * one entry per line.
     */
    private List<String> rawLines(String key) {
        FileConfiguration current = messages;
        if (current.isList(key)) {
            List<String> list = current.getStringList(key);
            return list.isEmpty() ? List.of() : List.copyOf(list);
        }
        String single = current.getString(key);
        return single == null ? List.of() : List.of(single);
    }

    /**
     * The visible placeholder for a missing key. Logs a WARNING only the first time each key is
     * seen, so repeated lookups do not flood the console.
     */
    private Component missingKeyMarker(String key) {
        if (missingKeys.add(key)) {
            logger.warn("Missing message key '{}'. Add it to messages.yml.", key);
        }
        return Component.text("<key: " + key + ">", NamedTextColor.RED);
    }
}
