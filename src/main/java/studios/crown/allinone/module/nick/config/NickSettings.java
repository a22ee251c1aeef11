package studios.crown.allinone.module.nick.config;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import studios.crown.allinone.api.config.ModuleConfig;
import studios.crown.allinone.api.logging.ModuleLogger;

/**
 * {@code nick} policy, read from the module config.
 *
 * <ul>
 *   <li>{@code allowed-characters} &mdash; a regex the <em>plain</em> text of a
 *       nickname must fully match. Default {@code [A-Za-z0-9_ ]+}.</li>
 *   <li>{@code require-unique} &mdash; when true no two players may share a
 *       nickname.</li>
 *   <li>{@code blacklist} &mdash; fragments a nick may not contain.</li>
 * </ul>
 */
public record NickSettings(
    int minLength,
    int maxLength,
    Pattern allowed,
    boolean requireUnique,
    List<String> blacklist,
    String prefix,
    boolean applyToTab) {

  private static final String FALLBACK_PATTERN = "[A-Za-z0-9_ ]+";

  public NickSettings {
    // The copy makes the blacklist immutable. List.copyOf rejects a null list or a null element.
    blacklist = List.copyOf(blacklist);
  }

  public static NickSettings from(ModuleConfig config, ModuleLogger logger) {
    String rawPattern = config.getString("allowed-characters", FALLBACK_PATTERN);
    Pattern pattern;
    try {
      pattern = Pattern.compile(rawPattern);
    } catch (PatternSyntaxException e) {
      logger.warn(
          "allowed-characters is not a valid regular expression ({}); using {} instead.",
          e.getDescription(), FALLBACK_PATTERN);
      // A bad pattern in the config never stops loading. The default character set is used
      // instead.
      pattern = Pattern.compile(FALLBACK_PATTERN);
    }

    int min = config.getInt("min-length", 3, 1, 64);
    // The maximum is raised to at least the minimum. With min-length 5 and max-length 2, both end
    // up as 5.
    int max = Math.max(min, config.getInt("max-length", 16, 1, 64));

    return new NickSettings(
        min,
        max,
        pattern,
        config.getBoolean("require-unique", true),
        config.getStringList("blacklist").stream().map(word -> word.toLowerCase(Locale.ROOT)).toList(),
        config.getString("prefix", "<gray>~</gray>"),
        config.getBoolean("apply-to-tab", true));
  }

  public boolean isBlacklisted(String plain) {
    // Entries were lower-cased with Locale.ROOT when loaded. Lower-casing here the same way makes
    // "ADMIN" hit the entry "admin".
    String lower = plain.toLowerCase(Locale.ROOT);
    return blacklist.stream().anyMatch(lower::contains);
  }
}
