/*
 * Turns a sound identifier into an Adventure Sound on the MASTER source, returning empty for null,
 * blank or malformed keys.
 */
package studios.crown.allinone.util;

import java.util.Optional;

import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

/** Centralized parsing for sound identifiers. */
public final class Sounds {

    private Sounds() {
        throw new AssertionError("Utility class");
    }

    public static Optional<Sound> parse(String key, float volume, float pitch) {
        if (key == null || key.isBlank()) {
            return Optional.empty();
        }
        // A malformed key makes Key.key throw InvalidKeyException, which becomes empty here
        // instead of reaching the caller.
        try {
            return Optional.of(Sound.sound(Key.key(key), Sound.Source.MASTER, volume, pitch));
        } catch (final InvalidKeyException exception) {
            return Optional.empty();
        }
    }
}
