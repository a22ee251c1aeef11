package studios.crown.allinone.util;

import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for duration strings.
 *
 * <p>Accepted forms: a plain number of seconds ({@code 3600}), a number followed by a unit
 * ({@code 10m}, {@code 4h}, {@code 7d}), or a concatenation of such terms ({@code 2h30m}). "Permanent"
 * spellings ({@code perm}, {@code forever}, {@code -1}, ...) are NOT handled here —
 * callers must check {@link #isPermanent(String)} first so permanence is never conflated with a
 * parse failure.
 */
public final class Durations {

    /** One {@code <number><unit>} term, e.g. {@code 2h} or the {@code 1mo} month unit. */
    private static final Pattern PART = Pattern.compile("([0-9]{1,9})(mo|[smhdwy])");
    /** A whole component: one or more consecutive terms and nothing else. */
    private static final Pattern WHOLE = Pattern.compile("(?:[0-9]{1,9}(?:mo|[smhdwy]))+");

    private static final Set<String> PERMANENT = Set.of("perm", "permanent", "forever", "never", "-1");

    private Durations() {
        throw new AssertionError("Utility class");
    }

    /** True for the spellings that mean "never expires", including the bare {@code -1} sentinel. */
    public static boolean isPermanent(String input) {
        return input != null && PERMANENT.contains(input.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Parses a duration string. Returns empty for anything that is not a positive, well-formed
     * duration — callers report that distinctly from a permanent request via
     * {@link #isPermanent(String)}.
     */
    public static Optional<Duration> parse(String input) {
        if (input == null) {
            return Optional.empty();
        }
        // Lowercasing with Locale.ROOT keeps unit letters stable under locales such as Turkish, so
        // "4H" still reads as hours.
        final String text = input.trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            return Optional.empty();
        }
        if (text.chars().allMatch(Character::isDigit)) {
            // A bare positive integer is a count of seconds.
            if (text.length() > 9) {
                // More than nine digits is rejected, matching the term limit, which keeps
                // Long.parseLong from overflowing.
                return Optional.empty();
            }
            final long seconds = Long.parseLong(text);
            return seconds > 0 ? Optional.of(Duration.ofSeconds(seconds)) : Optional.empty();
        }
        // The full-string check must come first: find() alone would skip stray text, so "2hx30m"
        // would parse as 2h30m.
        if (!WHOLE.matcher(text).matches()) {
            return Optional.empty();
        }
        final Matcher matcher = PART.matcher(text);
        long seconds = 0L;
        final Set<String> seen = new HashSet<>();
        while (matcher.find()) {
            // Reject repeated units like "1h2h" rather than silently summing them.
            if (!seen.add(matcher.group(2))) {
                return Optional.empty();
            }
            final long amount = Long.parseLong(matcher.group(1));
            final long factor = switch (matcher.group(2)) {
                case "s" -> 1L;
                case "m" -> 60L;
                case "h" -> 3_600L;
                case "d" -> 86_400L;
                case "w" -> 604_800L;
                case "mo" -> 2_592_000L; // 30 days
                // Only "y" reaches here, since WHOLE admits no other unit.
                default -> 31_536_000L;
            };
            // Cannot overflow: at most 999,999,999 × 31,536,000 per term and seven distinct units.
            // "2h30m" gives 2×3,600 + 30×60 = 9,000 seconds.
            seconds += amount * factor;
        }
        // All-zero input such as "0h" sums to 0 and is rejected.
        return seconds > 0 ? Optional.of(Duration.ofSeconds(seconds)) : Optional.empty();
    }
}
