package studios.crown.allinone.core.module;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Resolves the start order of the plugin's modules from their declared dependencies
 * with a depth-first topological sort. The sort is deterministic: modules are visited
 * in identifier order.
 *
 * <p>Hard dependencies form the ordering edges. Optional dependencies only order the
 * start when the named module will also run; they never pull an absent, disabled or
 * failed module back into the schedule. A hard dependency that cannot be satisfied
 * makes the module unschedulable, which can in turn make other hard dependents
 * unschedulable, so that is resolved by fixed-point iteration before ordering.</p>
 */
public final class DependencyGraph {

    private DependencyGraph() {
        throw new AssertionError("Utility class");
    }

    /**
     * A candidate module and its declared dependencies.
     *
     * @param id identifier of the module
     * @param hard hard dependencies, which must all be running before it starts
     * @param soft optional dependencies, which only order the start when present
     */
    public record Node(String id, Set<String> hard, Set<String> soft) {
    }

    /**
     * The resolved start order together with the modules that could not be scheduled.
     *
     * @param order schedulable module identifiers, dependencies strictly before dependents
     * @param skipped unschedulable modules mapped to a reason describing why
     */
    public record Result(List<String> order, Map<String, String> skipped) {
    }

    /**
     * Resolves the start order for the given candidate modules.
     *
     * @param nodes candidate modules keyed by identifier, in registration order
     * @return the resolved order and the modules that were pruned
     */
    public static Result resolve(Map<String, Node> nodes) {
        // Order of entries here does not carry into the result, because Map.copyOf gives no
        // iteration order.
        Map<String, String> skipped = new LinkedHashMap<>();
        // A hard dependency that is not a candidate key counts as missing from the start.
        Set<String> available = new HashSet<>(nodes.keySet());

        removeUnsatisfiable(nodes, available, skipped);
        List<String> order = topologicalSort(nodes, available, skipped);
        return new Result(List.copyOf(order), Map.copyOf(skipped));
    }

    private static void removeUnsatisfiable(Map<String, Node> nodes, Set<String> available,
            Map<String, String> skipped) {
        // Repeats until a full pass removes nothing. Each pass that changes anything removes at
        // least one id, so the loop ends. Removals take effect within the same pass: with "b"
        // requiring "a" and "a" requiring an absent "x", one pass drops "a" and then "b", and the
        // next pass stops.
        boolean changed = true;
        while (changed) {
            changed = false;
            // Iterates a sorted copy, so removing from the live set inside the loop is allowed and
            // the order of removals is deterministic.
            for (String id : new TreeSet<>(available)) {
                Node node = nodes.get(id);
                // Sorted so the reason lists missing ids in a stable order, e.g. "requires a, b
                // which are missing, disabled or failed".
                Set<String> missing = new TreeSet<>();
                for (String dep : node.hard()) {
                    if (!available.contains(dep)) {
                        missing.add(dep);
                    }
                }
                if (!missing.isEmpty()) {
                    available.remove(id);
                    skipped.put(id, "requires " + String.join(", ", missing)
                            + " which " + (missing.size() == 1 ? "is" : "are")
                            + " missing, disabled or failed");
                    changed = true;
                }
            }
        }
    }

    private static List<String> topologicalSort(Map<String, Node> nodes, Set<String> available,
            Map<String, String> skipped) {
        Map<String, Mark> marks = new HashMap<>();
        List<String> order = new ArrayList<>();
        // Roots are visited in identifier order, so equal input always yields the same order.
        for (String id : new TreeSet<>(available)) {
            visit(id, nodes, available, marks, order, skipped, new ArrayList<>());
        }
        return order;
    }

    private enum Mark {
        VISITING,
        DONE
    }

    private static void visit(String id, Map<String, Node> nodes, Set<String> available,
            Map<String, Mark> marks, List<String> order, Map<String, String> skipped, List<String> path) {
        if (marks.get(id) == Mark.DONE || skipped.containsKey(id)) {
            return;
        }
        // Reaching a node that is still on the current path is a back edge, which means a cycle.
        if (marks.get(id) == Mark.VISITING) {
            recordCycle(id, path, skipped);
            return;
        }
        marks.put(id, Mark.VISITING);
        path.add(id);

        Node node = nodes.get(id);
        // Sorted so dependencies are visited in a fixed order. After pruning, every hard
        // dependency of an available node is itself available.
        Set<String> dependencies = new TreeSet<>(node.hard());
        // Optional dependencies join the ordering only when they survived pruning.
        node.soft().stream().filter(available::contains).forEach(dependencies::add);
        for (String dependency : dependencies) {
            if (available.contains(dependency)) {
                visit(dependency, nodes, available, marks, order, skipped, path);
            }
        }

        // Pops this id so sibling branches do not see it on the path.
        path.removeLast();
        marks.put(id, Mark.DONE);
        // A hard dependency that a cycle left out leaves this module out too.
        dependencies.stream().filter(node.hard()::contains).filter(skipped::containsKey).findFirst()
                .ifPresent(dependency -> skipped.putIfAbsent(id, "requires " + dependency
                        + " which is skipped (" + skipped.get(dependency) + ")"));
        // Cycle members were marked skipped while still on the path and stay out of the order, as
        // do their hard dependents. DONE still stops them being visited again.
        if (!skipped.containsKey(id)) {
            order.add(id);
        }
    }

    private static void recordCycle(String id, List<String> path, Map<String, String> skipped) {
        // A path of [a, b, c] that revisits b yields "b -> c -> b". distinct drops the repeated b,
        // so each member is recorded once.
        int start = path.indexOf(id);
        List<String> cycle = new ArrayList<>(path.subList(start, path.size()));
        cycle.add(id);
        String description = String.join(" -> ", cycle);
        cycle.stream().distinct().sorted(Comparator.naturalOrder())
                .forEach(member -> skipped.put(member, "dependency cycle: " + description));
    }
}
