// Stand-in for PlaceholderAPI (me.clip.placeholderapi.PlaceholderAPI); not the real library.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Resolves {@code %identifier_params%} in text through the registered expansions. */
public final class PlaceholderAPI {
    /**
     * Unlike PlaceholderAPI's, this stub has no list overloads, bracket or relational placeholders
     * or containsPlaceholders, and keeps expansions in its own static map.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    public static @NotNull String setPlaceholders(@Nullable OfflinePlayer player, @NotNull String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String replacement = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement == null ? matcher.group() : replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static @NotNull String setPlaceholders(@Nullable Player player, @NotNull String text) {
        return setPlaceholders((OfflinePlayer) player, text);
    }

    public static boolean isRegistered(@NotNull String identifier) {
        return EXPANSIONS.containsKey(identifier.toLowerCase(Locale.ROOT));
    }

    /** Stand-in registry, used by {@link PlaceholderExpansion#register()}. */
    public static boolean registerExpansion(@NotNull PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    /** Stand-in registry, used by {@link PlaceholderExpansion#unregister()}. */
    public static boolean unregisterExpansion(@NotNull PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    /** Host helper: forgets every expansion (a fresh server in the same JVM starts empty). */
    public static void unregisterAll() {
        EXPANSIONS.clear();
    }
}
