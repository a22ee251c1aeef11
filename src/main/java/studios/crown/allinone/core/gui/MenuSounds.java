/*
 * Holds four optional sound cues and plays one only when the player has not switched menu sounds
 * off. The preference is a byte under the gui_sounds key in the player's persistent data
 * container. setWanted writes it, and each play method reads it. SILENT carries no cues, and from
 * builds all four cues from config with one shared volume and pitch.
 */
package studios.crown.allinone.core.gui;

import java.util.Optional;

import net.kyori.adventure.sound.Sound;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

import studios.crown.allinone.api.config.ModuleConfig;
import studios.crown.allinone.util.Sounds;

/**
 * The four menu cues behind the per-player sound opt-out.
 */
public record MenuSounds(
    Optional<Sound> open,
    Optional<Sound> click,
    Optional<Sound> success,
    Optional<Sound> failure
) {

    private static final NamespacedKey GUI_SOUNDS = new NamespacedKey("crownstudios", "gui_sounds");

    /** All four cues absent - every play is a silent no-op. */
    public static final MenuSounds SILENT = new MenuSounds(
        Optional.empty(),
        Optional.empty(),
        Optional.empty(),
        Optional.empty()
    );

    /** Reads the four cue keys plus {@code volume} and {@code pitch} under {@code path}. */
    public static MenuSounds from(final ModuleConfig config, final String path) {
        // Volume defaults to 0.8 and pitch to 1.0 when unset; both are read once and applied to
        // all four cues.
        final float volume = (float) config.getDouble(path + ".volume", 0.8);
        final float pitch = (float) config.getDouble(path + ".pitch", 1.0);
        return new MenuSounds(
            Sounds.parse(config.getString(path + ".open", "block.chest.open"), volume, pitch),
            Sounds.parse(config.getString(path + ".click", "ui.button.click"), volume, pitch),
            Sounds.parse(config.getString(path + ".success", "entity.experience_orb.pickup"), volume, pitch),
            Sounds.parse(config.getString(path + ".failure", "entity.villager.no"), volume, pitch)
        );
    }

    public void playOpen(final Player player) {
        // The preference is checked first, so an opted-out player hears nothing even for a
        // configured cue, and an absent cue is silent for everyone.
        if (wantsSounds(player)) {
            this.open.ifPresent(player::playSound);
        }
    }

    public void playClick(final Player player) {
        if (wantsSounds(player)) {
            this.click.ifPresent(player::playSound);
        }
    }

    public void playSuccess(final Player player) {
        if (wantsSounds(player)) {
            this.success.ifPresent(player::playSound);
        }
    }

    public void playFailure(final Player player) {
        if (wantsSounds(player)) {
            this.failure.ifPresent(player::playSound);
        }
    }

    /** Records {@code player}'s preference. Default is on. */
    public static void setWanted(final Player player, final boolean enabled) {
        player.getPersistentDataContainer().set(GUI_SOUNDS, PersistentDataType.BYTE, (byte) (enabled ? 1 : 0));
    }

    private static boolean wantsSounds(final Player player) {
        // A player who never chose gets the default 1 and hears sounds; any nonzero byte counts as
        // on, though setWanted writes only 1 or 0.
        return player.getPersistentDataContainer()
            .getOrDefault(GUI_SOUNDS, PersistentDataType.BYTE, (byte) 1) != 0;
    }
}
