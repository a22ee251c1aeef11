package studios.crown.allinone.core.command;

import io.papermc.paper.command.brigadier.Commands;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

import studios.crown.allinone.api.command.CommandSpec;

/**
 * Collects {@link CommandSpec}s from modules and hands them to Paper's
 * command graph.
 *
 * <p>Commands are declared first and flushed once; declaration order is
 * kept. A command name may only be declared by one module.
 */
public final class CommandRegistrarImpl {

    /**
     * A spec together with the module that declared it. The owner is needed
     * to drop commands whose module is not running.
     */
    private record Declaration(CommandSpec spec, String ownerModuleId) {
    }

    /**
     * Keyed by command name. Insertion order is the order flush registers in.
     */
    private final Map<String, Declaration> declarations = new LinkedHashMap<>();
    private final Logger logger;
    /**
     * Set by the first flush and never cleared, so every later declare warns.
     */
    private final java.util.concurrent.atomic.AtomicBoolean flushed = new java.util.concurrent.atomic.AtomicBoolean();

    public CommandRegistrarImpl(Logger logger) {
        this.logger = logger;
    }

    /**
     * Rejects a second declaration of a name by another module; the same module declaring it again
     * (a module enabled again after a disable) replaces its own. Aliases are not checked here.
     */
    public void declare(CommandSpec spec, String ownerModuleId) {
        Declaration existing = declarations.get(spec.name());
        if (existing != null && !existing.ownerModuleId().equals(ownerModuleId)) {
            throw new IllegalStateException("Command '" + spec.name() + "' is declared by both '"
                    + existing.ownerModuleId() + "' and '" + ownerModuleId + "'.");
        }
        // A command declared after the flush is stored but not registered until
        // the next restart, so warn about it.
        if (flushed.get() && existing == null) {
            logger.warn("Module '{}' declared command '{}' after registration had already happened. "
                    + "It will not be available until the next restart. Declare commands in onLoad.",
                    ownerModuleId, spec.name());
        }
        // Stored even after a flush, so declarationsOf still reports the command.
        declarations.put(spec.name(), new Declaration(spec, ownerModuleId));
    }

    /**
     * Registers every declared command with Paper.
     *
     * @param runningModules the modules that are running; commands declared
     *                       by anything else are skipped.
     * @return the number of commands registered.
     */
    public int flush(Commands commands, Set<String> runningModules) {
        // Set before the loop, so a declare made while registering is already treated as late.
        flushed.set(true);
        int registered = 0;
        for (Declaration declaration : declarations.values()) {
            if (!runningModules.contains(declaration.ownerModuleId())) {
                logger.debug("Skipping command '{}': module '{}' is not running.",
                        declaration.spec().name(), declaration.ownerModuleId());
                continue;
            }
            try {
                CommandSpec spec = declaration.spec();
                // The tree supplier is only called here, so only trees of running modules are ever
                // built. A throw from it is caught below like a registration failure.
                commands.register(spec.tree().get().build(), spec.description(), spec.aliases());
                registered++;
            } catch (RuntimeException e) {
                // A module's command failing to build must not take the others
                // down with it.
                logger.error("Could not register command '{}' from module '{}'",
                        declaration.spec().name(), declaration.ownerModuleId(), e);
            }
        }
        logger.info("Registered {} command(s).", registered);
        // Skipped and failed commands are not counted.
        return registered;
    }

    /**
     * Commands a single module declared.
     */
    public List<CommandSpec> declarationsOf(String moduleId) {
        // A fresh list in declaration order, empty for an unknown id. It includes commands of
        // modules that are not running.
        List<CommandSpec> owned = new java.util.ArrayList<>();
        for (Declaration declaration : declarations.values()) {
            if (declaration.ownerModuleId().equals(moduleId)) {
                owned.add(declaration.spec());
            }
        }
        return owned;
    }

    /** Whether registration has already happened this session. */
    public boolean isFlushed() {
        return flushed.get();
    }
}
