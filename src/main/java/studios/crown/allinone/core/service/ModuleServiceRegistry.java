package studios.crown.allinone.core.service;

import java.util.Optional;
import java.util.Set;

import studios.crown.allinone.api.service.ServicePriority;
import studios.crown.allinone.api.service.ServiceRegistry;

/**
 * A {@link ServiceRegistry} decorator scoped to a single module.
 *
 * <p>It forwards lookups to the shared core registry and rejects publishing a concrete
 * implementation class. The owning module id is captured here so that unloading can clean up
 * precisely its own services.
 */
public final class ModuleServiceRegistry implements ServiceRegistry {

    private final ServiceRegistryImpl delegate;
    private final String moduleId;

    public ModuleServiceRegistry(ServiceRegistryImpl delegate, String moduleId) {
        this.delegate = delegate;
        this.moduleId = moduleId;
    }

    @Override
    public <T> void register(Class<T> serviceType, T implementation, ServicePriority priority) {
        // The four-argument delegate method does not check the type itself, so the interface rule
        // is enforced here too; without it a module could publish under a class.
        if (!serviceType.isInterface()) {
            throw new IllegalArgumentException("Module '" + moduleId + "' tried to publish "
                    + serviceType.getName() + ", which is a class. Services must be interfaces from the api "
                    + "package so consumers cannot depend on module internals.");
        }
        // Registering with an explicit owner is what makes unload cleanup possible; the bare
        // register() leaves the owner unknown.
        delegate.register(serviceType, implementation, priority, moduleId);
    }

    @Override
    public <T> T require(Class<T> serviceType) {
        // Lookups are not scoped to this module: it sees every module's services and the core's,
        // and gets the best-priority one.
        return delegate.require(serviceType);
    }

    @Override
    public <T> Optional<T> get(Class<T> serviceType) {
        return delegate.get(serviceType);
    }

    @Override
    public boolean isRegistered(Class<?> serviceType) {
        return delegate.isRegistered(serviceType);
    }

    @Override
    public Set<Class<?>> registeredTypes() {
        return delegate.registeredTypes();
    }
}
