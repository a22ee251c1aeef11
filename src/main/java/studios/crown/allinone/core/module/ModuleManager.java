package studios.crown.allinone.core.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.slf4j.Logger;

import studios.crown.allinone.api.event.ModuleStateChangeEvent;
import studios.crown.allinone.api.module.ModuleState;
import studios.crown.allinone.core.config.ConfigManager;

/**
 * Drives module lifecycle: dependency-ordered load and enable at startup, deterministic
 * reverse-order disable at shutdown, and on-demand enable, disable and reload. Not thread-safe.
 *
 * <p>Faults are isolated per module. A module that throws during load or enable becomes
 * {@link ModuleState#FAILED} with a recorded reason and cause, its partial registrations are
 * cleaned up, and every other module keeps its state. A module whose dependency could not start
 * is skipped rather than started into a broken situation.</p>
 */
public final class ModuleManager {

    private final Map<String, RegisteredModule> modules = new LinkedHashMap<>();
    private final ModuleContextFactory contextFactory;
    private final ConfigManager configManager;
    private final Logger logger;
    /**
     * Empty until loadAll runs, so enableAll, disableAll and reloadAll do nothing before it.
     */
    private List<String> loadOrder = List.of();

    public ModuleManager(ModuleContextFactory contextFactory, ConfigManager configManager, Logger logger) {
        this.contextFactory = contextFactory;
        this.configManager = configManager;
        this.logger = logger;
    }

    /**
     * Registers a module instance.
     *
     * @param module module to register
     * @throws IllegalStateException if another module already uses the identifier
     */
    public void register(studios.crown.allinone.api.module.Module module) {
        RegisteredModule registered = new RegisteredModule(module);
        // putIfAbsent keeps the first module, so a duplicate is rejected without replacing it.
        RegisteredModule existing = modules.putIfAbsent(registered.id(), registered);
        if (existing != null) {
            throw new IllegalStateException("Duplicate module id: " + registered.id());
        }
    }

    /**
     * Applies modules.yml, resolves the dependency order and runs every module's onLoad.
     * A module disabled in the configuration is left
     * {@link ModuleState#DISABLED_BY_CONFIG}; a dependency problem leaves it
     * {@link ModuleState#SKIPPED}; a throwing onLoad leaves it {@link ModuleState#FAILED}.
     * None of these affect any other module.
     */
    public void loadAll() {
        Map<String, DependencyGraph.Node> candidates = new LinkedHashMap<>();
        for (RegisteredModule registered : modules.values()) {
            if (!configManager.isModuleEnabled(registered.id(), registered.descriptor().enabledByDefault())) {
                transition(registered, ModuleState.DISABLED_BY_CONFIG);
                logger.info("Module '{}' is disabled in modules.yml.", registered.id());
                continue;
            }
            // Config-disabled modules are not candidates, so their hard dependents are pruned as
            // missing.
            candidates.put(registered.id(), new DependencyGraph.Node(
                    registered.id(), registered.descriptor().dependsOn(), registered.descriptor().softDependsOn()));
        }

        DependencyGraph.Result result = DependencyGraph.resolve(candidates);
        this.loadOrder = result.order();
        result.skipped().forEach((id, reason) -> {
            // Every skipped id came from the candidates, so this lookup is never null.
            RegisteredModule registered = modules.get(id);
            // The reason is set before the transition so listeners of the state event can read it.
            // A scheduling problem has no cause.
            registered.failure(reason, null);
            transition(registered, ModuleState.SKIPPED);
            logger.warn("Module '{}' skipped: {}", id, reason);
        });

        for (String id : loadOrder) {
            RegisteredModule registered = modules.get(id);
            // The context is stored before onLoad runs, so fail() can release whatever onLoad
            // registered before it threw.
            ModuleContextImpl context = contextFactory.create(registered.descriptor());
            registered.context(context);
            try {
                registered.module().onLoad(context);
                transition(registered, ModuleState.LOADED);
            } catch (Exception e) {
                // Only Exception is caught. An Error escapes and stops the remaining loads.
                fail(registered, "onLoad threw " + e.getClass().getSimpleName(), e);
            }
        }
    }

    /**
     * Enables all loaded modules in dependency order. A module whose dependency failed to
     * enable this run is skipped rather than enabled into a broken situation.
     */
    public void enableAll() {
        for (String id : loadOrder) {
            RegisteredModule registered = modules.get(id);
            // Modules left FAILED or SKIPPED by loading are passed over.
            if (registered.state() != ModuleState.LOADED) {
                continue;
            }
            // The load order puts dependencies first, so each hard dependency has already been
            // enabled, failed or skipped in this run. Only hard dependencies are checked, so a
            // failed optional one does not block.
            Optional<String> blocker = firstUnavailableDependency(registered);
            if (blocker.isPresent()) {
                registered.failure("depends on '" + blocker.get() + "' which is not running", null);
                // What its onLoad registered is released, as for a failed module.
                registered.context().ifPresent(ModuleContextImpl::releaseResources);
                transition(registered, ModuleState.SKIPPED);
                logger.warn("Module '{}' skipped: {}", id, registered.failureReason().orElse(""));
                continue;
            }
            enableOne(registered);
        }
        long enabled = modules.values().stream().filter(m -> m.state().isRunning()).count();
        long problems = modules.values().stream().filter(m -> m.state().isProblem()).count();
        logger.info("Modules ready: {} enabled, {} skipped or failed.", enabled, problems);
    }

    private void enableOne(RegisteredModule registered) {
        ModuleContextImpl context = registered.context().orElseThrow(
                () -> new IllegalStateException("Module " + registered.id() + " has no context"));
        long started = System.nanoTime();
        try {
            registered.module().onEnable(context);
            // Converts nanoseconds to whole milliseconds by truncation: 2_700_000 ns becomes 2 ms.
            registered.enableMillis((System.nanoTime() - started) / 1_000_000L);
            transition(registered, ModuleState.ENABLED);
            logger.debug("Module '{}' enabled in {}ms.", registered.id(), registered.enableMillis());
        } catch (Exception e) {
            fail(registered, "onEnable threw " + e.getClass().getSimpleName(), e);
        }
    }

    /**
     * Disables every running module in reverse dependency order, isolating per-module failures.
     */
    public void disableAll() {
        // Reversing the load order stops dependents before their dependencies. Only ids in
        // loadOrder are visited.
        List<String> reversed = new ArrayList<>(loadOrder);
        Collections.reverse(reversed);
        for (String id : reversed) {
            RegisteredModule registered = modules.get(id);
            if (registered.state().isRunning()) {
                disableOne(registered);
            }
        }
    }

    /**
     * Disables one module on demand, refusing when a running module still depends on it.
     *
     * @param moduleId identifier of the module to disable
     * @return empty on success, otherwise the reason the request was refused
     */
    public Optional<String> disable(String moduleId) {
        RegisteredModule registered = modules.get(moduleId);
        if (registered == null) {
            return Optional.of("unknown module");
        }
        if (!registered.state().isRunning()) {
            return Optional.of("not running");
        }
        // Only hard dependencies count. A module that lists this one as optional does not block
        // the disable.
        List<String> dependents = runningDependentsOf(moduleId);
        if (!dependents.isEmpty()) {
            return Optional.of("still required by " + String.join(", ", dependents));
        }
        disableOne(registered);
        return Optional.empty();
    }

    /**
     * Enables one module on demand. The module must not already be running, and every hard
     * dependency must be running. The module is loaded fresh before it is enabled, so a
     * module that was disabled can be brought back.
     *
     * @param moduleId identifier of the module to enable
     * @return empty on success, otherwise the reason the request was refused or failed
     */
    public Optional<String> enable(String moduleId) {
        RegisteredModule registered = modules.get(moduleId);
        if (registered == null) {
            return Optional.of("unknown module");
        }
        if (registered.state().isRunning()) {
            return Optional.of("already enabled");
        }
        Optional<String> blocker = firstUnavailableDependency(registered);
        if (blocker.isPresent()) {
            return Optional.of("depends on '" + blocker.get() + "' which is not running");
        }

        // A fresh context replaces the old one, whose resources were released when the module was
        // disabled or failed.
        ModuleContextImpl context = contextFactory.create(registered.descriptor());
        registered.context(context);
        // Clears any earlier failure so a successful enable leaves no stale reason.
        registered.failure(null, null);
        try {
            // On this path the state goes straight to ENABLED without passing through LOADED.
            registered.module().onLoad(context);
        } catch (Exception e) {
            fail(registered, "onLoad threw " + e.getClass().getSimpleName(), e);
            return Optional.of("onLoad failed: " + e.getMessage());
        }
        enableOne(registered);
        // A module that was not in the startup order joins its end, so a reload reaches it and
        // the shutdown disables it first.
        if (registered.state().isRunning() && !loadOrder.contains(moduleId)) {
            List<String> order = new ArrayList<>(loadOrder);
            order.add(moduleId);
            loadOrder = List.copyOf(order);
        }
        // Success is read from the resulting state, because enableOne reports failure only through
        // fail().
        return registered.state().isRunning()
                ? Optional.empty()
                : Optional.of(registered.failureReason().orElse("enable failed"));
    }

    /**
     * Invokes every running module's {@code onReload}. A module that throws keeps its
     * previous state; its failure is logged and does not affect the others.
     *
     * @return the number of modules that were notified
     */
    public int reloadAll() {
        int notified = 0;
        for (String id : loadOrder) {
            RegisteredModule registered = modules.get(id);
            if (!registered.state().isRunning()) {
                continue;
            }
            Optional<ModuleContextImpl> context = registered.context();
            if (context.isEmpty()) {
                continue;
            }
            try {
                registered.module().onReload(context.get());
                notified++;
            } catch (RuntimeException e) {
                logger.error("Module '{}' failed to reload; its previous settings remain active.", id, e);
            }
        }
        return notified;
    }

    private void disableOne(RegisteredModule registered) {
        ModuleContextImpl context = registered.context().orElse(null);
        try {
            if (context != null) {
                registered.module().onDisable(context);
            }
        } catch (RuntimeException e) {
            // Only RuntimeException is caught. An Error still runs the finally block, then
            // propagates.
            logger.error("Module '{}' threw while disabling; releasing its resources anyway.", registered.id(), e);
        } finally {
            // Always release, whatever onDisable did.
            if (context != null) {
                String released = context.releaseResources();
                logger.debug("Module '{}' released {}", registered.id(), released);
            }
            // The module ends DISABLED even when onDisable threw.
            transition(registered, ModuleState.DISABLED);
        }
    }

    private void fail(RegisteredModule registered, String reason, Exception cause) {
        // The failure is recorded before release and transition, so the FAILED event carries the
        // reason.
        registered.failure(reason, cause);
        registered.context().ifPresent(ModuleContextImpl::releaseResources);
        transition(registered, ModuleState.FAILED);
        logger.error("Module '{}' failed to start ({}). Other modules are unaffected; "
                + "features from this module will be unavailable.", registered.id(), reason, cause);
    }

    private Optional<String> firstUnavailableDependency(RegisteredModule registered) {
        return registered.descriptor().dependsOn().stream()
                .filter(dependency -> {
                    RegisteredModule target = modules.get(dependency);
                    // An unregistered identifier counts as not running. The first match in
                    // dependsOn's iteration order is returned.
                    return target == null || !target.state().isRunning();
                })
                .findFirst();
    }

    /**
     * Sorted so the refusal message is stable.
     */
    private List<String> runningDependentsOf(String moduleId) {
        return modules.values().stream()
                .filter(m -> m.state().isRunning())
                .filter(m -> m.descriptor().dependsOn().contains(moduleId))
                .map(RegisteredModule::id)
                .sorted()
                .toList();
    }

    private void transition(RegisteredModule registered, ModuleState newState) {
        ModuleState previous = registered.state();
        // No event is fired for a transition to the same state.
        if (previous == newState) {
            return;
        }
        registered.state(newState);
        // Bukkit.getServer() is null when no server has been set. The state still changes; only
        // the event is skipped.
        if (Bukkit.getServer() != null) {
            Bukkit.getPluginManager().callEvent(new ModuleStateChangeEvent(registered.descriptor(), previous, newState));
        }
    }

    /**
     * @return identifiers of modules currently in a running state
     */
    public Set<String> runningModuleIds() {
        return modules.values().stream()
                .filter(m -> m.state().isRunning())
                .map(RegisteredModule::id)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * @return all registered modules in registration order
     */
    public List<RegisteredModule> all() {
        return List.copyOf(modules.values());
    }

    /**
     * @param moduleId module identifier
     * @return the module, if registered
     */
    public Optional<RegisteredModule> find(String moduleId) {
        return Optional.ofNullable(modules.get(moduleId));
    }

    /**
     * @return number of modules currently enabled
     */
    public long enabledCount() {
        return modules.values().stream().filter(m -> m.state().isRunning()).count();
    }

    /**
     * @return number of modules skipped or failed
     */
    public long problemCount() {
        return modules.values().stream().filter(m -> m.state().isProblem()).count();
    }
}
