package studios.crown.allinone.api.service;

/**
 * Thrown when a service is required that has no registered implementation.
 *
 * <p>Fix it by declaring the providing module in {@code ModuleDescriptor.dependsOn()}, or resolve
 * with {@link ServiceRegistry#get} for an optional integration.
 */
public class ServiceUnavailableException extends RuntimeException {

  /**
   * Needed because RuntimeException is Serializable.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The message names the fully qualified type and both remedies: declare the dependency or
   * resolve optionally.
   */
  public ServiceUnavailableException(final Class<?> serviceType) {
    super(
        "No implementation registered for service "
            + serviceType.getName()
            + ". Declare the providing module in ModuleDescriptor.dependsOn() so it is"
            + " started first, or use ServiceRegistry.get() if the dependency is optional.");
  }

  /**
   * For callers whose failure is not a single missing type.
   */
  public ServiceUnavailableException(final String message) {
    super(message);
  }
}
