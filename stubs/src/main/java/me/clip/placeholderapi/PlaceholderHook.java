// Stand-in for PlaceholderAPI (me.clip.placeholderapi.PlaceholderHook); not the real library.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PlaceholderHook {

    /** Resolves {@code params} for a player; null leaves the placeholder as written. */
    public @Nullable String onRequest(@Nullable OfflinePlayer player, @NotNull String params) {
        return onPlaceholderRequest(player instanceof Player online ? online : null, params);
    }

    public @Nullable String onPlaceholderRequest(@Nullable Player player, @NotNull String params) {
        return null;
    }
}
