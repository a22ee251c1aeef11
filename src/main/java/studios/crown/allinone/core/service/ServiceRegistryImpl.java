package studios.crown.allinone.core.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;
import org.slf4j.Logger;

import studios.crown.allinone.api.service.ServicePriority;
import studios.crown.allinone.api.service.ServiceRegistry;
import studios.crown.allinone.api.service.ServiceUnavailableException;

/**
 * Authoritative service registry for the core and every module.
 *
 * <p>Registrations live in a concurrent map so reads take no lock. Bukkit's
 * {@code ServicesManager} receives a mirror of API-typed services, so external plugins that only
 * know Bukkit can still interoperate.
 */
public final class ServiceRegistryImpl implements ServiceRegistry {

    /** One published implementation plus the provenance needed to withdraw it later. */
    private record Registration(Object implementation, ServicePriority priority, String ownerModuleId) {
    }

    /**
     * Each value is an immutable list sorted best priority first, replaced but never mutated, so
     * readers need no lock.
     */
    private final Map<Class<?>, List<Registration>> registrations = new ConcurrentHashMap<>();
    private final Plugin plugin;
    private final Logger logger;

    public ServiceRegistryImpl(Plugin plugin, Logger logger) {
        this.plugin = plugin;
        this.logger = logger;
    }

    @Override
    public <T> void register(Class<T> serviceType, T implementation, ServicePriority priority) {
        if (!serviceType.isInterface()) {
            throw new IllegalArgumentException("Services must be published against an interface from the api "
                    + "package, but " + serviceType.getName() + " is a class. Publishing a concrete type "
                    + "lets consumers depend on module internals.");
        }
        // Registrations made this way carry the owner "unknown", so only withdrawAll("unknown")
        // removes them.
        register(serviceType, implementation, priority, "unknown");
    }

    /**
     * Register a module's implementation, tracking which module owns it for correct unload.
     *
     * <p>Called through {@link ModuleServiceRegistry} so that ownership is always explicit.
     */
    public <T> void register(Class<T> serviceType, T implementation, ServicePriority priority, String ownerModuleId) {
        // compute makes read-copy-replace atomic per type, so two concurrent registrations of one
        // type cannot lose each other.
        registrations.compute(serviceType, (type, existing) -> {
            List<Registration> updated = existing == null ? new ArrayList<>() : new ArrayList<>(existing);
            Registration incoming = new Registration(implementation, priority, ownerModuleId);

            // Two services at the same priority leaves the winner to registration order.
            // Surface it rather than guessing for anyone.
            updated.stream()
                    .filter(r -> r.priority() == priority)
                    .findFirst()
                    .ifPresent(clash -> logger.warn(
                            "Service {} registered by both '{}' and '{}' at priority {}; '{}' keeps precedence. "
                                    + "Give one a distinct priority.",
                            type.getSimpleName(), clash.ownerModuleId(), ownerModuleId, priority,
                            clash.ownerModuleId()));

            // List.sort is stable, so at equal priority the earlier registration stays ahead;
            // appending before sorting is what makes the warning above hold.
            updated.add(incoming);
            // Descending by the enum's declaration order.
            updated.sort(Comparator.comparing(Registration::priority).reversed());
            return List.copyOf(updated);
        });
        // The Bukkit mirror is registered under the core plugin, not the module, and outside
        // compute so no Bukkit call runs while the map entry is locked.
        mirrorToBukkit(serviceType, implementation, priority);
    }

    /**
     * Withdraw every service a module registered. Called on module unload so the core can never
     * hold a reference into a classloader that is about to be discarded.
     *
     * @return how many registrations were removed
     */
    public int withdrawAll(String ownerModuleId) {
        int removed = 0;
        // ConcurrentHashMap iteration tolerates the changes below; entries written
        // concurrently may or may not be visited.
        for (Map.Entry<Class<?>, List<Registration>> entry : registrations.entrySet()) {
            List<Registration> remaining = entry.getValue().stream()
                    .filter(r -> !r.ownerModuleId().equals(ownerModuleId))
                    .toList();
            int delta = entry.getValue().size() - remaining.size();
            // Types this module never registered are left alone, Bukkit mirror included.
            if (delta <= 0) {
                continue;
            }
            removed += delta;
            // unregister only removes the mirror when it matches, so this is safe even if another
            // module registered the same type and the mirror belongs to it, not to us.
            entry.getValue().stream()
                    .filter(r -> r.ownerModuleId().equals(ownerModuleId))
                    .forEach(r -> plugin.getServer().getServicesManager().unregister(r.implementation()));
            // An emptied type is dropped rather than kept with an empty list, so registeredTypes
            // lists only types that have a provider.
            // Filtered again from the current list, so a registration made meanwhile is kept.
            registrations.computeIfPresent(entry.getKey(), (type, current) -> {
                List<Registration> left = current.stream()
                        .filter(r -> !r.ownerModuleId().equals(ownerModuleId))
                        .toList();
                return left.isEmpty() ? null : left;
            });
        }
        return removed;
    }

    @Override
    public <T> T require(Class<T> serviceType) {
        return lookup(serviceType).orElseThrow(() -> new ServiceUnavailableException(serviceType));
    }

    @Override
    public <T> Optional<T> get(Class<T> serviceType) {
        return lookup(serviceType);
    }

    @Override
    public boolean isRegistered(Class<?> serviceType) {
        List<Registration> found = registrations.get(serviceType);
        return found != null && !found.isEmpty();
    }

    @Override
    public Set<Class<?>> registeredTypes() {
        // A snapshot; later registrations do not show up in the returned set.
        return Set.copyOf(registrations.keySet());
    }

    /** The modules currently providing a given service type, best priority first. */
    public List<String> ownersOf(Class<?> serviceType) {
        return registrations.getOrDefault(serviceType, List.of()).stream()
                .map(Registration::ownerModuleId)
                .toList();
    }

    /** Every service type a module currently has registered, for reporting and debugging. */
    public List<String> servicesOwnedBy(String ownerModuleId) {
        // Simple names only, so same-named types from different packages appear twice and look
        // identical.
        return registrations.entrySet().stream()
                .filter(e -> e.getValue().stream().anyMatch(r -> r.ownerModuleId().equals(ownerModuleId)))
                .map(e -> e.getKey().getSimpleName())
                .sorted()
                .toList();
    }

    /** Drop everything. */
    public void clear() {
        // Only the local map is cleared; mirrors in Bukkit's ServicesManager are not unregistered
        // here.
        registrations.clear();
    }

    @SuppressWarnings("unchecked")
    private <T> Optional<T> lookup(Class<T> serviceType) {
        List<Registration> found = registrations.get(serviceType);
        if (found == null || found.isEmpty()) {
            return Optional.empty();
        }
        // The list is sorted by descending priority when written, so the head is the winner.
        return Optional.of((T) found.getFirst().implementation());
    }

    private <T> void mirrorToBukkit(Class<T> serviceType, T implementation, ServicePriority priority) {
        plugin.getServer().getServicesManager()
                .register(serviceType, implementation, plugin, toBukkitPriority(priority));
    }

    private static org.bukkit.plugin.ServicePriority toBukkitPriority(ServicePriority priority) {
        return switch (priority) {
            case LOWEST -> org.bukkit.plugin.ServicePriority.Lowest;
            case LOW -> org.bukkit.plugin.ServicePriority.Low;
            case NORMAL -> org.bukkit.plugin.ServicePriority.Normal;
            case HIGH -> org.bukkit.plugin.ServicePriority.High;
            case HIGHEST -> org.bukkit.plugin.ServicePriority.Highest;
        };
    }
}
