package studios.crown.allinone.api.service;

import java.util.Optional;
import java.util.Set;

/**
 * Typed declaration point for cross-module services.
 *
 * <p>Consumers either depend on the producing module in {@code ModuleDescriptor.dependsOn()} and
 * {@link #require} the service, or use {@link #get} for optional integrations.
 */
public interface ServiceRegistry {

  /**
   * Registers an implementation for the given service type.
   *
   * @param serviceType interface the implementation fulfils
   * @param implementation the implementation
   * @param priority rank across implementations of the same type
   */
  <T> void register(Class<T> serviceType, T implementation, ServicePriority priority);

  /** Registers at {@link ServicePriority#NORMAL}. */
  default <T> void register(Class<T> serviceType, T implementation) {
    // Implementations only need the three-argument form. This overload always passes NORMAL, so
    // two plain registrations of one type tie on priority.
    register(serviceType, implementation, ServicePriority.NORMAL);
  }

  /**
   * Resolves an implementation of a type.
   *
   * @throws ServiceUnavailableException when nothing is registered for the type
   */
  <T> T require(Class<T> serviceType);

  /** Optional resolution for soft dependencies. */
  <T> Optional<T> get(Class<T> serviceType);

  /** Whether an implementation of the type is registered. */
  boolean isRegistered(Class<?> serviceType);

  /** Types that currently have an implementation. */
  Set<Class<?>> registeredTypes();
}
