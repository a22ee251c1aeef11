package studios.crown.allinone.core.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

import studios.crown.allinone.util.Text;

/**
 * The predicate a menu searches and filters with. Kept separate from the menu so several views can
 * share one definition of "matches".
 *
 * <p>The two halves are independent: the query is free text a player typed, the filters are typed
 * predicates over fields the caller already has.
 *
 * <p>Matching is substring, not fuzzy: every word of the query must appear in one of the entry's
 * texts.
 *
 * @param <T> the kind of entry being filtered
 */
public final class SearchFilter<T> {

  /** Queries longer than this are cut to this length. */
  public static final int MAX_QUERY_LENGTH = 48;

  private final Function<T, List<String>> texts;
  private final List<Predicate<T>> filters = new ArrayList<>();
  private String query = "";

  public SearchFilter(Function<T, List<String>> texts) {
    this.texts = texts;
  }

  /** Normalises, trims and caps the query; {@code null} clears it. */
  public SearchFilter<T> query(String raw) {
    // Trimming first means the split on whitespace never yields a leading empty word.
    String cleaned = raw == null ? "" : Text.normalise(raw).trim();
    this.query = cleaned.length() > MAX_QUERY_LENGTH ? cleaned.substring(0, MAX_QUERY_LENGTH) : cleaned;
    return this;
  }

  public String query() {
    return query;
  }

  /** Adds a structural filter. Filters are ANDed with each other and with the free-text query. */
  public SearchFilter<T> filter(Predicate<T> filter) {
    filters.add(filter);
    return this;
  }

  public SearchFilter<T> clearFilters() {
    filters.clear();
    return this;
  }

  /** Whether anything is narrowing the list at all. */
  public boolean isActive() {
    return !query.isEmpty() || !filters.isEmpty();
  }

  /** The entries that survive every filter and match the query, in their original order. */
  public List<T> apply(List<T> entries) {
    if (!isActive()) {
      // The caller's own list is returned, not a copy, when nothing narrows it.
      return entries;
    }
    // An empty query must give no words, because splitting an empty string gives one empty word.
    String[] words = query.isEmpty() ? new String[0] : query.split("\\s+");
    List<T> matching = new ArrayList<>();
    for (T entry : entries) {
      if (matches(entry, words)) {
        matching.add(entry);
      }
    }
    return matching;
  }

  /** Whether one entry survives every filter and matches the query. */
  public boolean test(T entry) {
    return matches(entry, query.isEmpty() ? new String[0] : query.split("\\s+"));
  }

  private boolean matches(T entry, String[] words) {
    // Filters run first; an entry failing one is rejected before any text is examined.
    for (Predicate<T> filter : filters) {
      if (!filter.test(entry)) {
        return false;
      }
    }
    if (words.length == 0) {
      return true;
    }
    List<String> haystack = new ArrayList<>();
    for (String text : texts.apply(entry)) {
      // Both sides are lowercased with the root locale, so matching ignores case regardless of the
      // server's locale.
      haystack.add(Text.normalise(text).toLowerCase(Locale.ROOT));
    }
    // Each word may match a different text: "red wool" matches the texts "Red Banner" and "wool
    // block".
    for (String word : words) {
      boolean found = false;
      for (String text : haystack) {
        if (text.contains(word.toLowerCase(Locale.ROOT))) {
          found = true;
          break;
        }
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }
}
