package studios.crown.allinone.api.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.List;
import java.util.function.Supplier;

/**
 * One top-level command, declared as data by the module that owns it.
 *
 * <p>The spec carries its own tree as a {@link Supplier}, so the tree is built when it is asked for
 * rather than when the spec is created.</p>
 */
public record CommandSpec(
        String name,
        String description,
        List<String> aliases,
        Supplier<LiteralArgumentBuilder<CommandSourceStack>> tree) {

    public CommandSpec(
            String name,
            String description,
            List<String> aliases,
            Supplier<LiteralArgumentBuilder<CommandSourceStack>> tree) {
        // The name must be one non-blank word without spaces, so "home set" is rejected.
        if (name == null || name.isBlank() || name.contains(" ")) {
            throw new IllegalArgumentException("Command name must be a single word: " + name);
        }
        if (description == null || description.isBlank()) {
            throw new IllegalArgumentException("Command " + name + " needs a description");
        }
        // The supplier is only checked for null here and is not called, so the tree is built
        // later.
        if (tree == null) {
            throw new NullPointerException("Command " + name + " needs a tree supplier");
        }
        this.name = name;
        this.description = description;
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // show. A null list or a null alias throws NullPointerException.
        this.aliases = List.copyOf(aliases);
        this.tree = tree;
    }

    public static CommandSpec of(
            String name,
            String description,
            Supplier<LiteralArgumentBuilder<CommandSourceStack>> tree) {
        // A command declared this way has no aliases.
        return new CommandSpec(name, description, List.of(), tree);
    }
}
