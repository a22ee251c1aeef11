/*
 * Holds one authored notification as a record of six optional parts: chat line, action bar, title,
 * sound, particle burst and boss bar. The constructor requires each Optional to be non-null, so an
 * absent part is Optional.empty() rather than null. Building starts from empty(), and each with
 * method returns a new record with one part set and the other five carried over. The nested
 * records group the settings of the title, particle and boss bar parts.
 */
package studios.crown.allinone.api.notification;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.Particle;

/** The six surfaces supported by a single authored notification. */
public record Notification(
        Optional<Component> chat,
        Optional<Component> actionBar,
        Optional<Notification.Title> title,
        Optional<Sound> sound,
        Optional<Notification.ParticleBurst> particle,
        Optional<Notification.TimedBossBar> bossBar) {

    public record Title(Component title, Optional<Component> subtitle,
                        Duration fadeIn, Duration stay, Duration fadeOut) {}

    public record ParticleBurst(Particle particle, int count) {}

    public record TimedBossBar(Component text, BossBar.Color color,
                               BossBar.Overlay overlay,
                               float progress, Duration duration) {}

    /**
     * Rejects a null Optional for any part; pass Optional.empty() to leave a part out.
     */
    public Notification {
        Objects.requireNonNull(chat, "chat");
        Objects.requireNonNull(actionBar, "actionBar");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(sound, "sound");
        Objects.requireNonNull(particle, "particle");
        Objects.requireNonNull(bossBar, "bossBar");
    }

    public static Notification empty() {
        return new Notification(Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * Optional.of throws on null, so each with method needs a non-null value; calling one again
     * replaces that part's earlier value.
     */
    public Notification withChat(Component line) { return new Notification(Optional.of(line), actionBar, title, sound, particle, bossBar); }
    public Notification withActionBar(Component line) { return new Notification(chat, Optional.of(line), title, sound, particle, bossBar); }
    public Notification withTitle(Title value) { return new Notification(chat, actionBar, Optional.of(value), sound, particle, bossBar); }
    public Notification withSound(Sound value) { return new Notification(chat, actionBar, title, Optional.of(value), particle, bossBar); }
    public Notification withParticle(ParticleBurst value) { return new Notification(chat, actionBar, title, sound, Optional.of(value), bossBar); }
    public Notification withBossBar(TimedBossBar value) { return new Notification(chat, actionBar, title, sound, particle, Optional.of(value)); }
}
