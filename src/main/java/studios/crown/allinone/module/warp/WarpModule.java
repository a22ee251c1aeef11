/*
 * Wires the warp feature into the module system. onLoad builds one WarpServiceImpl, registers it
 * as the WarpService, builds the command handlers with a menu layout parsed once, and declares
 * four commands. onEnable and onReload both call loadAll on that same service, so onLoad must run
 * first or the service field is still null.
 */
package studios.crown.allinone.module.warp;

import java.util.List;
import java.util.Set;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.staff.VanishService;
import studios.crown.allinone.api.teleport.TeleportService;
import studios.crown.allinone.api.teleport.WarpService;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.gui.LayoutParser;
import studios.crown.allinone.core.gui.MenuStyle;
import studios.crown.allinone.module.warp.command.WarpCommands;
import studios.crown.allinone.module.warp.repository.WarpRepository;
import studios.crown.allinone.module.warp.service.WarpServiceImpl;

/**
 * The Warps module: registers the warp service, its commands and the warp menu.
 */
public final class WarpModule implements studios.crown.allinone.api.module.Module {

    /** Fallback menu layout for the config's {@code gui.layout} key. */
    private static final List<String> DEFAULT_LAYOUT = List.of(
        "#########",
        "#.......#",
        "#.......#",
        "#.......#",
        "##<#x#>##"
    );

    /**
     * Assigned only in onLoad and read by onEnable and onReload, which is why those two depend on
     * onLoad having run.
     */
    private WarpServiceImpl service;

    @Override
    public ModuleDescriptor descriptor() {
        return new ModuleDescriptor(
            "warp",
            "Warps",
            Set.of("teleport", "audit"),
            Set.of("staff"),
            true
        );
    }

    @Override
    public void onLoad(final ModuleContext context) {
        // The clock is the wall time in milliseconds, passed as a supplier so the service reads it
        // at each use.
        this.service = new WarpServiceImpl(
            context.storage(),
            new WarpRepository(context.storage().dialect()),
            context.logger(),
            System::currentTimeMillis
        );
        // The handlers built below receive this same instance, so registry lookups and the
        // commands act on one service.
        context.services().register(WarpService.class, this.service);

        // The layout is parsed only here and handed to WarpCommands; onReload does not rebuild
        // either, so config layout edits take effect only on restart.
        final LayoutParser.Layout layout = LayoutParser.parse(
            context.config().getStringList("gui.layout"), DEFAULT_LAYOUT,
            "gui.layout", context.logger());
        // VanishService is looked up lazily through the supplier; it may be absent.
        final var commands = new WarpCommands(
            this.service,
            context.services().require(TeleportService.class),
            context.messages(),
            context.menus(),
            MenuStyle.standard(context.messages()),
            layout,
            new PlayerLookup(context.plugin().getServer(),
                () -> context.services().get(VanishService.class)),
            context.services().require(AuditService.class),
            context.tasks(),
            context.config().getBoolean("gui.enabled", true),
            context.config().getBoolean("gui.show-locked", true),
            context.config().getString("gui.title", "<dark_gray>Warps")
        );
        context.commands().declare(CommandSpec.of("warp", "Teleport to a warp.", commands::warp));
        context.commands().declare(
            CommandSpec.of("setwarp", "Create a warp or edit its settings.", commands::setWarp));
        context.commands().declare(CommandSpec.of("delwarp", "Delete a warp.", commands::delWarp));
        // Unlike the three commands above, this one uses the full constructor to give the alias
        // list containing warplist.
        context.commands().declare(new CommandSpec(
            "warps", "List the warps you can use.", List.of("warplist"), commands::warps));
    }

    @Override
    public void onEnable(final ModuleContext context) {
        // Load all warps at startup.
        this.service.loadAll().thenAccept(count ->
            context.logger().info("Loaded {} warp(s).", count));
    }

    @Override
    public void onReload(final ModuleContext context) {
        // The returned future is ignored, so the message below can be logged before loading
        // finishes, and no warp count is reported.
        this.service.loadAll();
        context.logger().info("Warps reloaded. Menu layout changes need a restart.");
    }
}
