package studios.crown.allinone.core.placeholder;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.slf4j.Logger;

import studios.crown.allinone.api.placeholder.PlaceholderService;

/**
 * Central placeholder registry and substitution engine.
 *
 * <p>Own placeholders ({@code %crownstudios_<key>%}) are resolved here first. If the result still
 * contains a {@code %}, the text is handed to the {@code external} hook (e.g. PlaceholderAPI); by default
 * that hook returns the text unchanged.
 *
 * <p>Per-player values are memoised for the duration of one server tick, so repeated lines reuse the
 * result. Single pass, no recursion.
 */
public final class PlaceholderRegistry implements PlaceholderService {

    /**
     * Matches keys of any length, so a placeholder longer than the 64 characters register allows
     * never has a resolver and stays as written.
     */
    private static final Pattern OWN = Pattern.compile("%crownstudios_([a-z0-9_]+)%");
    private static final Pattern KEY = Pattern.compile("[a-z0-9_]{1,64}");

    /** Per-player memo, refreshed whenever the server tick moves on. */
    private record Memo(int tick, Map<String, Optional<String>> values) {}

    private final Map<String, Resolver> resolvers = new ConcurrentHashMap<>();
    private final Map<UUID, Memo> memos = new ConcurrentHashMap<>();
    private final IntSupplier currentTick;
    private final Logger log;

    /**
     * Volatile so a hook swapped in by external() is seen by threads already calling apply.
     */
    private volatile BiFunction<Player, String, String> external = (player, text) -> text;

    /**
     * @param currentTick the plugin's tick counter
     * @param log         for resolver exceptions
     */
    public PlaceholderRegistry(IntSupplier currentTick, Logger log) {
        this.currentTick = currentTick;
        this.log = log;
    }

    /** Wires the external placeholder hook, or clears it with {@code null}. */
    public void external(BiFunction<Player, String, String> resolver) {
        // Null restores the identity hook instead of being stored, so apply never needs a null
        // check.
        this.external = resolver == null ? (player, text) -> text : resolver;
    }

    /** Forgets a player's memoised values. */
    public void forget(UUID playerId) {
        memos.remove(playerId);
    }

    @Override
    public void register(String key, Resolver resolver) {
        if (!KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Placeholder key '" + key
                    + "' must be lowercase letters, digits and underscores, up to 64 characters");
        }
        // Registering an existing key replaces the earlier resolver.
        resolvers.put(key, resolver);
    }

    @Override
    public void unregister(String key) {
        resolvers.remove(key);
    }

    @Override
    public Optional<String> resolve(Player player, String key) {
        Resolver resolver = resolvers.get(key);
        if (resolver == null) {
            return Optional.empty();
        }
        int tick = currentTick.getAsInt();
        Memo memo = memos.get(player.getUniqueId());
        // The first lookup in a new tick discards every value memoised for that player in earlier
        // ticks.
        if (memo == null || memo.tick() != tick) {
            // Concurrent, as async chat and the main thread may resolve for one player at once.
            memo = new Memo(tick, new ConcurrentHashMap<>());
            memos.put(player.getUniqueId(), memo);
        }
        Optional<String> cached = memo.values().get(key);
        // Null here means "not yet resolved"; a cached Optional.empty is still returned without
        // calling the resolver again.
        if (cached != null) {
            return cached;
        }
        Optional<String> value;
        try {
            value = resolver.resolve(player);
        } catch (RuntimeException e) {
            log.error("Placeholder crownstudios_{} threw for {}", key, player.getName(), e);
            value = Optional.empty();
        }
        memo.values().put(key, value);
        return value;
    }

    @Override
    public String apply(Player player, String text) {
        if (text.indexOf('%') < 0) {
            return text; // the hot path: most lines carry no placeholder at all
        }
        // Own placeholders first; unknown ones are left as written.
        Matcher matcher = OWN.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // Unknown keys and empty results put back the whole %crownstudios_key% text.
            String replacement = resolve(player, matcher.group(1)).orElse(matcher.group());
            // Quoted because resolved values may contain $ or \, which appendReplacement would
            // otherwise read as group references or escapes.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        String own = result.toString();
        // The external hook runs only when a % survives own substitution, including one left by an
        // unresolved own placeholder.
        return own.indexOf('%') < 0 ? own : external.apply(player, own);
    }

    @Override
    public Set<String> keys() {
        // Sorted copy, so callers get a stable order and cannot change the registry through it.
        return new TreeSet<>(resolvers.keySet());
    }
}
