package studios.crown.allinone.module.home.config;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import studios.crown.allinone.api.config.ModuleConfig;
import studios.crown.allinone.api.logging.ModuleLogger;

/**
 * Typed, validated view of the Homes module's configuration.
 *
 * @param defaultLimit     homes allowed by default
 * @param maxNameLength    longest accepted home name
 * @param namePattern      characters a home name may contain
 * @param reservedNames    lowercase names that cannot be used
 * @param disabledWorlds   lowercase world names where homes may not be set or used
 * @param allowCrossWorld  whether {@code /home} from another world is permitted
 * @param confirmOverwrite whether re-using an existing name requires confirmation
 * @param guiEnabled       whether the home browser is offered
 * @param guiTitle         title of the home browser
 * @param guiLayout        the browser's row pattern
 */
public record HomeSettings(
        int defaultLimit,
        int maxNameLength,
        Pattern namePattern,
        Set<String> reservedNames,
        Set<String> disabledWorlds,
        boolean allowCrossWorld,
        boolean confirmOverwrite,
        boolean guiEnabled,
        String guiTitle,
        List<String> guiLayout) {

    private static final String FALLBACK_PATTERN = "[A-Za-z0-9_-]+";

    /** The default home-browser layout. */
    public static final List<String> DEFAULT_LAYOUT = List.of(
            "#########",
            "#.......#",
            "#.......#",
            "#.......#",
            "##<#x#>##");

    public HomeSettings {
        // The copies keep the record's collections unmodifiable. Set.copyOf tolerates duplicates,
        // but a null element makes it throw.
        reservedNames = Set.copyOf(reservedNames);
        disabledWorlds = Set.copyOf(disabledWorlds);
        guiLayout = List.copyOf(guiLayout);
    }

    /** Reads the module configuration, falling back to the default name pattern if the configured one is invalid. */
    public static HomeSettings from(ModuleConfig config, ModuleLogger logger) {
        // FALLBACK_PATTERN is used both when the key is absent and when the configured value does
        // not compile.
        String rawPattern = config.getString("naming.pattern", FALLBACK_PATTERN);
        Pattern pattern;
        try {
            pattern = Pattern.compile(rawPattern);
        } catch (PatternSyntaxException e) {
            logger.warn("naming.pattern is not a valid regular expression ({}); using {} instead.",
                    e.getDescription(), FALLBACK_PATTERN);
            // The fallback is a fixed literal, so this second compile cannot throw.
            pattern = Pattern.compile(FALLBACK_PATTERN);
        }

        return new HomeSettings(
                config.getInt("default-limit", 3, 0, 1000),
                config.getInt("naming.max-length", 16, 1, 32),
                pattern,
                lowercase(config.getStringList("naming.reserved")),
                lowercase(config.getStringList("disabled-worlds")),
                config.getBoolean("allow-cross-world", true),
                config.getBoolean("confirm-overwrite", true),
                config.getBoolean("gui.enabled", true),
                config.getString("gui.title", "<dark_gray>Your Homes"),
                config.getStringList("gui.layout"));
    }

    /** Whether homes may be set and used in the named world (compared case-insensitively). */
    public boolean allowsWorld(String worldName) {
        // Lowercases with Locale.ROOT, the same way lowercase() stored the entries. A
        // locale-sensitive lowercase could turn "I" into a dotless "ı" and miss a match.
        return !disabledWorlds.contains(worldName.toLowerCase(Locale.ROOT));
    }

    /** Whether {@code name} is a structurally valid, unreserved home name. */
    public boolean isValidName(String name) {
        // Names are trimmed first, so surrounding spaces count toward neither the length nor the
        // pattern. matches() requires the whole trimmed name to fit the pattern. For example, "
        // base " passes as "base" if "base" is not reserved.
        String trimmed = name.trim();
        return !trimmed.isEmpty()
                && trimmed.length() <= maxNameLength
                && namePattern.matcher(trimmed).matches()
                && !reservedNames.contains(trimmed.toLowerCase(Locale.ROOT));
    }

    /**
     * Entries that differ only in case collapse into one. For example, "Spawn" and "spawn" give
     * {"spawn"}. A null entry would throw.
     */
    private static Set<String> lowercase(List<String> values) {
        return values.stream()
                .map(value -> value.toLowerCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
    }
}
