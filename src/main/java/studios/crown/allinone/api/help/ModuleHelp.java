package studios.crown.allinone.api.help;

import java.util.List;
import java.util.Objects;

/**
 * Immutable, display-ready documentation for one module. Every list is copied.
 */
public record ModuleHelp(String moduleId, String displayName, String summary,
        List<CommandHelp> commands, List<PermissionHelp> permissions) {

    /**
     * Ids, names and summaries must be non-null. Both lists are copied with List.copyOf, so later
     * changes to the caller's lists do not show, and a null list or null element throws
     * NullPointerException.
     */
    public ModuleHelp {
        Objects.requireNonNull(moduleId, "moduleId");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(summary, "summary");
        commands = List.copyOf(commands);
        permissions = List.copyOf(permissions);
    }

    /** One typeable command line. */
    public record CommandHelp(String usage, String description) {

        /**
         * Both fields are required; a command with nothing to say still needs a non-null
         * description.
         */
        public CommandHelp {
            Objects.requireNonNull(usage, "usage");
            Objects.requireNonNull(description, "description");
        }
    }

    /** One permission: its exact node, what it allows, and its default grant. */
    public record PermissionHelp(String node, String description, String defaultValue) {

        /**
         * All three fields are required.
         */
        public PermissionHelp {
            Objects.requireNonNull(node, "node");
            Objects.requireNonNull(description, "description");
            Objects.requireNonNull(defaultValue, "defaultValue");
        }
    }
}
