package studios.crown.allinone.api.help;

import java.util.List;
import java.util.Optional;

/**
 * Aggregates documentation declared by modules.
 */
public interface HelpService {

    /** Snapshot of the module overviews. */
    List<ModuleHelp> modules();

    /** Looks up a module by id or display name. */
    Optional<ModuleHelp> module(String idOrName);
}
