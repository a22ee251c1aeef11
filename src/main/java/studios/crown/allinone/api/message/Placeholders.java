package studios.crown.allinone.api.message;

import java.time.Duration;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Builders for the {@code <key>} placeholders passed to {@link MessageService}.
 *
 * <p>Pick by where the value comes from:
 * <ul>
 *   <li>{@link #text} for anything a player or the world supplied (names, chat, reasons): inserted
 *       literally, never parsed, so {@code <red>} in a player's text stays visible text;</li>
 *   <li>{@link #formatted} for MiniMessage written by staff or the operator, parsed on its own so
 *       its styles cannot leak into the rest of the message;</li>
 *   <li>{@link #argument} for a value used <em>inside</em> another tag's argument, such as the
 *       command of a {@code <click:run_command:'/tpaccept <player>'>};</li>
 *   <li>{@link #number}, {@link #duration} and {@link #component} for typed values.</li>
 * </ul>
 */
public final class Placeholders {

    private Placeholders() {
        throw new AssertionError("Utility class");
    }

    /** A literal value. It is never parsed, so player-supplied text passes through it safely. */
    public static TagResolver text(String key, String value) {
        return Placeholder.unparsed(key, value);
    }

    /**
     * A MiniMessage value, parsed on its own and inserted as one component. Only for text the
     * operator or a permitted sender wrote.
     */
    public static TagResolver formatted(String key, String miniMessage) {
        return Placeholder.component(key, MiniMessage.miniMessage().deserialize(miniMessage));
    }

    /** A whole number, written without grouping, e.g. {@code 12345}. */
    public static TagResolver number(String key, long value) {
        return Placeholder.unparsed(key, Long.toString(value));
    }

    /**
     * A decimal number rounded to {@code decimals} places (half-up), with a {@code .} separator
     * whatever the server's locale, e.g. {@code number("avg", 2.345, 2)} gives {@code 2.35}.
     */
    public static TagResolver number(String key, double value, int decimals) {
        return Placeholder.unparsed(key, String.format(Locale.ROOT, "%." + decimals + "f", value));
    }

    /** A ready-made component, inserted as it is. */
    public static TagResolver component(String key, Component value) {
        return Placeholder.component(key, value);
    }

    /** A duration in the short form of {@link #formatDuration}, e.g. {@code 1h 5m}. */
    public static TagResolver duration(String key, Duration value) {
        return Placeholder.unparsed(key, formatDuration(value));
    }

    /**
     * A value for use inside another tag's argument, e.g. {@code '/tpaccept <player>'} in a click
     * tag. It is inserted into the message source before parsing, which is what lets it reach the
     * argument, so it is only for values such as a Minecraft name that hold no {@code < > ' " \}.
     */
    public static TagResolver argument(String key, String value) {
        return TagResolver.resolver(key, Tag.preProcessParsed(value));
    }

    /**
     * Writes a duration as days, hours, minutes and seconds, leaving out zero units:
     * {@code 1d 2h 5s}, {@code 3m}, {@code 0s}.
     *
     * <p>A part-second rounds <em>up</em>, so a cooldown with 400 ms left reads {@code 1s}, never
     * {@code 0s}. A negative duration reads {@code 0s}.
     */
    public static String formatDuration(Duration duration) {
        if (!duration.isPositive()) {
            return "0s";
        }
        long seconds = duration.getSeconds() + (duration.getNano() > 0 ? 1 : 0);
        long days = seconds / 86_400;
        long hours = seconds % 86_400 / 3_600;
        long minutes = seconds % 3_600 / 60;
        long rest = seconds % 60;

        StringBuilder out = new StringBuilder();
        append(out, days, "d");
        append(out, hours, "h");
        append(out, minutes, "m");
        append(out, rest, "s");
        return out.toString();
    }

    private static void append(StringBuilder out, long amount, String unit) {
        if (amount == 0) {
            return;
        }
        if (!out.isEmpty()) {
            out.append(' ');
        }
        out.append(amount).append(unit);
    }
}
