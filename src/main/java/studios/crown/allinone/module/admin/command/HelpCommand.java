/*
 * Builds the Brigadier tree for the help command and answers each branch by sending message keys
 * through the message service. The bare command and the modules branch list every module from the
 * help service. The module branch looks up one module by its id, and an unknown id gets a message
 * and result 0. A known id gets either an overview with the first page of both commands and
 * permissions, or one chosen page of a single section. Paging lives in printPage, which clamps the
 * requested page and adds a hint naming the next page when more remain.
 */
package studios.crown.allinone.module.admin.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.Optional;

import org.bukkit.command.CommandSender;

import studios.crown.allinone.api.help.HelpService;
import studios.crown.allinone.api.help.ModuleHelp;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.command.Suggestions;

/**
 * The {@code /help} command: lists the modules known to the help service and
 * pages through each module's commands and permissions.
 *
 * Only senders with {@link #PERMISSION} can see or run it.
 */
public final class HelpCommand {

    public static final String PERMISSION = "crownstudios.help.use";
    /**
     * Entries per page; printPage derives the page count and the sublist bounds from it, so
     * changing it changes which entries every page number shows.
     */
    private static final int PAGE_SIZE = 10;

    private final HelpService help;
    private final MessageService messages;

    public HelpCommand(HelpService help, MessageService messages) {
        this.help = help;
        this.messages = messages;
    }

    /**
     * Shape: help and help modules list modules, help module <id> shows the overview, and help
     * module <id> commands|permissions [page] shows one section. The requires check sits on the
     * root node, so it gates every branch beneath it. Page arguments below 1 are rejected by the
     * integer(1) bound before section runs, and leaving the page out means page 1. The suggestion
     * lambda calls help.modules() each time it is invoked, so suggested ids follow the current
     * module list.
     */
    public LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("help")
                .requires(source -> Senders.has(source, PERMISSION))
                .executes(this::modules)
                .then(Commands.literal("modules").executes(this::modules))
                .then(Commands.literal("module")
                        .then(Commands.argument("module", StringArgumentType.word())
                                .suggests(Suggestions.of(
                                        () -> help.modules().stream().map(ModuleHelp::moduleId).toList()))
                                .executes(this::overview)
                                .then(Commands.literal("commands")
                                        .executes(context -> section(context, Section.COMMANDS, 1))
                                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                                .executes(context -> section(context, Section.COMMANDS,
                                                        IntegerArgumentType.getInteger(context, "page")))))
                                .then(Commands.literal("permissions")
                                        .executes(context -> section(context, Section.PERMISSIONS, 1))
                                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                                .executes(context -> section(context, Section.PERMISSIONS,
                                                        IntegerArgumentType.getInteger(context, "page")))))));
    }

    /**
     * Sends a header with the module count, one entry per module with its id, display name and
     * command count, then a hint. With no modules only the header (count 0) and the hint go out.
     * The result is always success.
     */
    private int modules(CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        List<ModuleHelp> modules = help.modules();
        messages.send(sender, "help.modules.header", Placeholders.number("count", modules.size()));
        for (ModuleHelp module : modules) {
            messages.send(sender, "help.modules.entry",
                    Placeholders.text("id", module.moduleId()),
                    Placeholders.text("name", module.displayName()),
                    Placeholders.number("commands", module.commands().size()));
        }
        messages.send(sender, "help.modules.hint");
        return Command.SINGLE_SUCCESS;
    }

    /**
     * When resolve finds nothing, the only output is its unknown-module message and the result is
     * 0. Otherwise it prints the header and summary, then page 1 of commands and page 1 of
     * permissions with overview set, so any further-pages hint uses the overview key.
     */
    private int overview(CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        Optional<ModuleHelp> found = resolve(context);
        if (found.isEmpty()) {
            return 0;
        }
        ModuleHelp module = found.get();
        header(sender, module);
        messages.send(sender, "help.module.summary", Placeholders.formatted("summary", module.summary()));
        printPage(sender, module, Section.COMMANDS, 1, true);
        printPage(sender, module, Section.PERMISSIONS, 1, true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * The page is at least 1 because of the argument bound; a page past the last one is clamped in
     * printPage rather than rejected.
     */
    private int section(CommandContext<CommandSourceStack> context, Section section, int page) {
        CommandSender sender = context.getSource().getSender();
        Optional<ModuleHelp> found = resolve(context);
        if (found.isEmpty()) {
            return 0;
        }
        header(sender, found.get());
        printPage(sender, found.get(), section, page, false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Reads the module word argument, so it only works from nodes under that argument. Sending the
     * unknown-module message here lets both callers stop on a plain empty check.
     */
    private Optional<ModuleHelp> resolve(CommandContext<CommandSourceStack> context) {
        String id = StringArgumentType.getString(context, "module");
        Optional<ModuleHelp> found = help.module(id);
        if (found.isEmpty()) {
            messages.send(context.getSource().getSender(), "help.unknown-module", Placeholders.text("id", id));
        }
        return found;
    }

    private void header(CommandSender sender, ModuleHelp module) {
        messages.send(sender, "help.module.header",
                Placeholders.text("name", module.displayName()),
                Placeholders.text("id", module.moduleId()));
    }

    private void printPage(CommandSender sender, ModuleHelp module, Section section, int page, boolean overview) {
        int total = section == Section.COMMANDS ? module.commands().size() : module.permissions().size();
        String key = section == Section.COMMANDS ? "commands" : "permissions";
        if (total == 0) {
            messages.send(sender, "help." + key + ".none");
            return;
        }
        // Ceiling division: 23 entries with PAGE_SIZE 10 gives (23 + 9) / 10 = 3 pages. total is
        // at least 1 here, so pages is at least 1 and the clamp bounds below are valid.
        int pages = (total + PAGE_SIZE - 1) / PAGE_SIZE;
        // A request for page 7 of 3 shows page 3, which then spans from 20 to min(23, 30) = 23,
        // the last three entries.
        int shown = Math.clamp(page, 1, pages);
        int from = (shown - 1) * PAGE_SIZE;
        int to = Math.min(total, from + PAGE_SIZE);
        messages.send(sender, "help." + key + ".header",
                Placeholders.number("page", shown),
                Placeholders.number("pages", pages),
                Placeholders.number("count", total));
        if (section == Section.COMMANDS) {
            for (ModuleHelp.CommandHelp command : module.commands().subList(from, to)) {
                // Commands whose description is blank or only whitespace use a separate key, so
                // that template can leave the description out.
                messages.send(sender, command.description().isBlank() ? "help.commands.entry-plain" : "help.commands.entry",
                        Placeholders.text("usage", command.usage()),
                        Placeholders.formatted("description", command.description()));
            }
        } else {
            for (ModuleHelp.PermissionHelp permission : module.permissions().subList(from, to)) {
                messages.send(sender, "help.permissions.entry",
                        Placeholders.text("node", permission.node()),
                        Placeholders.text("description", permission.description()),
                        Placeholders.text("default", permission.defaultValue()));
            }
        }
        // The hint is sent only when a later page exists; it carries the module id, the section
        // key and shown + 1 so the player can ask for exactly that page.
        if (pages > shown) {
            messages.send(sender, overview ? "help.more-overview" : "help.more",
                    Placeholders.text("id", module.moduleId()),
                    Placeholders.text("section", key),
                    Placeholders.number("next", shown + 1));
        }
    }

    /**
     * Chooses which list of the module printPage reads and the key fragment it uses; the ternaries
     * and the else treat every constant other than COMMANDS as PERMISSIONS.
     */
    private enum Section {
        COMMANDS, PERMISSIONS
    }
}
