// Stand-in for PlaceholderAPI (me.clip.placeholderapi.expansion.PlaceholderExpansion); not the real library.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderHook;

import org.jetbrains.annotations.NotNull;

/** A set of placeholders {@code %identifier_params%}, resolved by {@link PlaceholderAPI#setPlaceholders}. */
public abstract class PlaceholderExpansion extends PlaceholderHook {

    public abstract @NotNull String getIdentifier();

    public abstract @NotNull String getAuthor();

    public abstract @NotNull String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** Registers this expansion; false if it may not register or its identifier is taken. */
    public boolean register() {
        if (!canRegister()) {
            return false;
        }
        return PlaceholderAPI.registerExpansion(this);
    }

    /** Unregisters this expansion; false if it was not registered. */
    public boolean unregister() {
        return PlaceholderAPI.unregisterExpansion(this);
    }
}
