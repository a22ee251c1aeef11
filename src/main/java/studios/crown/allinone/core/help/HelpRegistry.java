package studios.crown.allinone.core.help;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import studios.crown.allinone.api.help.HelpRegistrar;

/**
 * What each module has told the help screen, accumulated through the registrar from {@link
 * #registrarFor(String)}.
 *
 * <p>Kept separate from {@link HelpServiceImpl} because registration and querying run at different
 * times: a module declares while it is enabled, a player queries at any time.
 */
public final class HelpRegistry {

  /** A snapshot of what a module said about itself. */
  public record Declared(
      Optional<String> summary, Map<String, String> usages, List<String> prefixes) {
    public static final Declared EMPTY = new Declared(Optional.empty(), Map.of(), List.of());
  }

  private final Map<String, MutableDeclared> byModule = new ConcurrentHashMap<>();

  /** The write side, scoped to one module. */
  public HelpRegistrar registrarFor(String moduleId) {
    // Repeated calls for one module share the same state. After clear, a registrar obtained
    // earlier writes to state no longer in the map, so those writes are not seen.
    MutableDeclared declared = byModule.computeIfAbsent(moduleId, id -> new MutableDeclared());
    return new HelpRegistrar() {
      @Override
      public void summary(String summary) {
        declared.summary = summary;
      }

      @Override
      public void usage(String usage, String description) {
        // Keys are normalised so they match the derived usages HelpServiceImpl looks up. A
        // repeated usage replaces its description but keeps its first position.
        declared.usages.put(normalise(usage), description);
      }

      @Override
      public void permissionPrefix(String prefix) {
        // The trailing dot keeps a prefix from matching a longer sibling: "x.home." does not match
        // "x.homes.set".
        declared.prefixes.add(prefix.endsWith(".") ? prefix : prefix + ".");
      }
    };
  }

  /** What the module declared, or {@link Declared#EMPTY} if it never called the registrar. */
  public Declared declared(String moduleId) {
    MutableDeclared declared = byModule.get(moduleId);
    if (declared == null) {
      return Declared.EMPTY;
    }
    // Copies, so the snapshot does not change with later registrations.
    return new Declared(Optional.ofNullable(declared.summary),
        Collections.unmodifiableMap(new LinkedHashMap<>(declared.usages)),
        List.copyOf(declared.prefixes));
  }

  /** Forgets everything the module declared. */
  public void clear(String moduleId) {
    byModule.remove(moduleId);
  }

  /** One leading slash, single spaces. */
  public static String normalise(String usage) {
    // Only spaces are collapsed: "  home   set " becomes "/home set".
    String trimmed = usage.trim().replaceAll(" +", " ");
    return trimmed.startsWith("/") ? trimmed : "/" + trimmed;
  }

  private static final class MutableDeclared {
    private volatile String summary;
    private final Map<String, String> usages = new LinkedHashMap<>();
    private final List<String> prefixes = new ArrayList<>();
  }
}
