package studios.crown.allinone.util;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Small string helpers shared by commands, services and repositories. */
public final class Text {

    private Text() {
        throw new AssertionError("Utility class");
    }

    /**
     * The lookup key of a name: MiniMessage tags removed, trimmed, lower-cased with
     * {@link Locale#ROOT}.
     *
     * <p>Removing the tags first makes a formatted value and its plain text share one key:
     * {@code "<red> Bob</red>"} and {@code "bob"} both give {@code "bob"}. Locale.ROOT keeps the
     * key the same under any server locale (a Turkish locale would turn {@code I} into a dotless
     * i).
     */
    public static String normalise(String value) {
        return MiniMessage.miniMessage().stripTags(value).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Whether {@code value} starts with what was typed, ignoring case.
     *
     * @param typedLower the typed text, already lower-cased (as Brigadier's
     *                   {@code getRemainingLowerCase} gives it)
     */
    public static boolean matchesPrefix(String value, String typedLower) {
        return value.toLowerCase(Locale.ROOT).startsWith(typedLower);
    }

    /** The visible text of a component, without any styling. */
    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** {@code value} cut to at most {@code maxLength} characters. */
    public static String truncate(String value, int maxLength) {
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /** The values joined with {@code ", "}, or {@code "-"} when there are none. */
    public static String joinOrDash(List<String> values) {
        return values.isEmpty() ? "-" : String.join(", ", values);
    }
}
