package studios.crown.allinone.core.module;

import java.util.Optional;

import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.module.ModuleState;

/**
 * Bookkeeping for one module: the instance, its descriptor, current state and the context it
 * was built with.
 */
public final class RegisteredModule {

    private final studios.crown.allinone.api.module.Module module;
    private final ModuleDescriptor descriptor;
    /**
     * volatile makes each single write visible to other threads. The reason and cause in failure()
     * are still two separate writes.
     */
    private volatile ModuleState state = ModuleState.REGISTERED;
    private volatile ModuleContextImpl context;
    /**
     * Zero until the first successful enable. A later failure leaves the previous value in place.
     */
    private volatile long enableMillis;
    private volatile String failureReason;
    private volatile Throwable failureCause;

    public RegisteredModule(studios.crown.allinone.api.module.Module module) {
        this.module = module;
        // The descriptor is read once, so id() stays fixed for the life of this record.
        this.descriptor = module.descriptor();
    }

    /**
     * @return the module implementation
     */
    public studios.crown.allinone.api.module.Module module() {
        return module;
    }

    /**
     * @return the module's descriptor
     */
    public ModuleDescriptor descriptor() {
        return descriptor;
    }

    /**
     * @return the module identifier
     */
    public String id() {
        return descriptor.id();
    }

    /**
     * @return current lifecycle state
     */
    public ModuleState state() {
        return state;
    }

    public void state(ModuleState state) {
        this.state = state;
    }

    /**
     * @return the context built for the module, present once it has been loaded
     */
    public Optional<ModuleContextImpl> context() {
        return Optional.ofNullable(context);
    }

    public void context(ModuleContextImpl context) {
        this.context = context;
    }

    /**
     * @return milliseconds the last successful onEnable took, or zero
     */
    public long enableMillis() {
        return enableMillis;
    }

    public void enableMillis(long millis) {
        this.enableMillis = millis;
    }

    /**
     * Passing null for both arguments clears a recorded failure.
     */
    public void failure(String reason, Throwable cause) {
        this.failureReason = reason;
        this.failureCause = cause;
    }

    public Optional<String> failureReason() {
        return Optional.ofNullable(failureReason);
    }

    public Optional<Throwable> failureCause() {
        return Optional.ofNullable(failureCause);
    }
}
