// Stand-in host: Paper's command registrar (Commands) over the stand-in Brigadier dispatcher.
package standin;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's command tree. Registered nodes become root children; each alias becomes a literal
 * that redirects to the command (and runs its command when given alone). {@link #clear()} drops
 * everything, so every COMMANDS firing rebuilds the tree.
 */
public final class StandinCommands implements Commands {
    private static final Logger LOG = LoggerFactory.getLogger("StandinCommands");

    private volatile CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<String, String> descriptions = new LinkedHashMap<>();
    private final Set<String> aliases = new LinkedHashSet<>();

    public StandinCommands() {
    }

    @Override
    public synchronized Set<String> register(LiteralCommandNode<CommandSourceStack> node, @Nullable String description,
            Collection<String> aliasList) {
        RootCommandNode<CommandSourceStack> root = dispatcher.getRoot();
        Set<String> labels = new LinkedHashSet<>();
        String name = node.getName();
        if (aliases.remove(name)) {
            root.removeChild(name); // a real command takes the place of an alias
        }
        root.addChild(node);
        labels.add(name);
        if (description != null) {
            descriptions.put(name, description);
        }
        for (String alias : aliasList) {
            CommandNode<CommandSourceStack> existing = root.getChild(alias);
            if (alias.equals(name) || (existing != null && !aliases.contains(alias))) {
                LOG.warn("Alias '{}' of '{}' is already a command; skipped.", alias, name);
                continue;
            }
            root.removeChild(alias);
            root.addChild(new LiteralCommandNode<>(alias, node.getCommand(), node.getRequirement(), node));
            aliases.add(alias);
            if (description != null) {
                descriptions.put(alias, description);
            }
            labels.add(alias);
        }
        return Collections.unmodifiableSet(labels);
    }

    /** Drops every command and alias. */
    public synchronized void clear() {
        dispatcher = new CommandDispatcher<>();
        descriptions.clear();
        aliases.clear();
    }

    /**
     * Runs one command line (a leading '/' is ignored). Unknown, incomplete or invalid input and a
     * command that throws are reported to the sender in red; the result is then 0.
     */
    public int execute(CommandSender sender, String line) {
        String input = strip(line).stripTrailing();
        CommandDispatcher<CommandSourceStack> current = dispatcher;
        try {
            ParseResults<CommandSourceStack> parse = current.parse(input, new StandinSource(sender));
            return current.execute(parse);
        } catch (CommandSyntaxException e) {
            sender.sendMessage(Component.text(describe(e), NamedTextColor.RED));
            return 0;
        } catch (RuntimeException | Error e) {
            LOG.error("Command '{}' from {} failed", input, sender.getName(), e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command: "
                    + e, NamedTextColor.RED));
            return 0;
        }
    }

    /** The completions offered for the last word of {@code line} (a leading '/' is ignored). */
    public List<String> complete(CommandSender sender, String line) {
        String input = strip(line);
        CommandDispatcher<CommandSourceStack> current = dispatcher;
        ParseResults<CommandSourceStack> parse = current.parse(input, new StandinSource(sender));
        return current.getCompletionSuggestions(parse).join().getList().stream().map(Suggestion::getText).toList();
    }

    /** Whether a root command or alias of that name exists. */
    public boolean has(String rootName) {
        return dispatcher.getRoot().getChild(rootName) != null;
    }

    /** The names of all root commands and aliases, in registration order. */
    public Set<String> names() {
        Set<String> names = new LinkedHashSet<>();
        for (CommandNode<CommandSourceStack> child : dispatcher.getRoot().getChildren()) {
            names.add(child.getName());
        }
        return names;
    }

    /** E.g. {@code Unknown command at position 0: nope<--[HERE]}: the whole input, marked where parsing stopped. */
    private static String describe(CommandSyntaxException e) {
        String text = e.getRawMessage().getString();
        String input = e.getInput();
        if (input == null || e.getCursor() < 0) {
            return text;
        }
        int cursor = Math.min(e.getCursor(), input.length());
        int from = Math.max(0, cursor - CommandSyntaxException.CONTEXT_AMOUNT);
        return text + " at position " + cursor + ": " + (from > 0 ? "..." : "") + input.substring(from) + "<--[HERE]";
    }

    private static String strip(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }
}
