package studios.crown.allinone.api.module;

import java.util.Locale;
import java.util.Set;

/**
 * Static identity and dependency metadata for a {@link Module}.
 *
 * @param id              stable, lowercase, dot-separated id (e.g. {@code crates}); also names
 *                        the module's config file ({@code crates.yml})
 * @param displayName     human-readable name used in admin UI and logs
 * @param dependsOn       hard dependencies
 * @param softDependsOn   optional dependencies
 * @param enabledByDefault whether the baseline config turns this module on
 */
public record ModuleDescriptor(
        String id,
        String displayName,
        Set<String> dependsOn,
        Set<String> softDependsOn,
        boolean enabledByDefault
) {

    /**
     * Lowercase alphanumeric segments joined by single dots. "crates" and "crates.admin" pass;
     * "Crates", ".crates", "crates." and "a..b" fail.
     */
    private static final String ID_PATTERN = "[a-z0-9]+(\\.[a-z0-9]+)*";

    /** Validates the id and display name, copies the dependency sets and rejects self-dependencies. */
    public ModuleDescriptor {
        // The null check comes first so a null id fails with this message rather than a
        // NullPointerException.
        if (id == null || !id.matches(ID_PATTERN)) {
            throw new IllegalArgumentException("Module id must match " + ID_PATTERN + " but was: " + id);
        }
        if (displayName == null || displayName.isBlank()) {
            throw new IllegalArgumentException("Module " + id + " has a blank display name");
        }
        // Set.copyOf gives immutable copies and throws on a null set or a null element.
        dependsOn = Set.copyOf(dependsOn);
        softDependsOn = Set.copyOf(softDependsOn);
        // This runs on the copies, so a self-reference in either set is rejected.
        if (dependsOn.contains(id) || softDependsOn.contains(id)) {
            throw new IllegalArgumentException("Module " + id + " depends on itself");
        }
    }

    /**
     * No dependencies, and enabled by default.
     */
    public static ModuleDescriptor of(String id, String displayName) {
        return new ModuleDescriptor(id, displayName, Set.of(), Set.of(), true);
    }

    /** The relative path of this module's config file, e.g. {@code crates.yml}. */
    public String configFileName() {
        // The pattern already forces lowercase, so "crates.admin" becomes "crates.admin.yml".
        return id.toLowerCase(Locale.ROOT) + ".yml";
    }
}
