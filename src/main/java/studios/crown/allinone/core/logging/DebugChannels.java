package studios.crown.allinone.core.logging;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The set of modules currently emitting debug output.
 *
 * <p>{@link #enable(String) enable} and {@link #disable(String) disable} switch a single module's
 * channel; {@link #enableAll(java.util.Collection) enableAll} switches on every listed module, and
 * {@link #clear() clear} switches them all back off.
 *
 * <p>{@link #enabled} uses a concurrent key set so channels can be flipped from one thread while
 * others read them. A channel is keyed by <b>module id</b>.
 */
public final class DebugChannels {

    private final Set<String> enabled = ConcurrentHashMap.newKeySet();

    /** Turns a channel on for every listed module. */
    public void enableAll(Collection<String> moduleIds) {
        enabled.addAll(moduleIds);
    }

    /** Switches one channel on. Returns {@code true} when it was off before and is now on. */
    public boolean enable(String moduleId) {
        return enabled.add(moduleId);
    }

    /** Switches one channel off. Returns {@code true} when it was on before and is now off. */
    public boolean disable(String moduleId) {
        return enabled.remove(moduleId);
    }

    /** True while the channel for this module id is enabled. */
    public boolean isEnabled(String moduleId) {
        return enabled.contains(moduleId);
    }

    /** The currently-enabled module ids, alphabetised for stable status output. */
    public List<String> enabledModules() {
        return enabled.stream().sorted().toList();
    }

    /** Switches every channel off at once. */
    public void clear() {
        enabled.clear();
    }
}
