package studios.crown.allinone.module.inventory;

import java.util.List;
import java.util.Set;

import org.bukkit.Server;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.staff.VanishService;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.gui.MenuStyle;
import studios.crown.allinone.module.inventory.command.InventoryCommands;
import studios.crown.allinone.module.inventory.listener.InventoryViewListener;

/**
 * Ender chest access for owners and staff, and inventory inspection for staff.
 *
 * <p>Every inspection of another player's inventory, and every change made to a viewed inventory,
 * is written to the audit log, and both are gated behind permissions. The view is real-time because
 * the viewer holds the subject's own inventory.
 */
public final class InventoryModule implements studios.crown.allinone.api.module.Module {

    private InventoryViewListener views;

    @Override
    public ModuleDescriptor descriptor() {
        return new ModuleDescriptor("inventory", "Inventory Tools",
                Set.of("audit"), Set.of("staff"),
                true);
    }

    @Override
    public void onLoad(ModuleContext ctx) {
        ctx.help().permissionPrefix("crownstudios.enderchest.");
        ctx.help().permissionPrefix("crownstudios.invsee.");

        // One listener is shared by the commands and the event system, so views recorded by
        // track() are the ones the click handlers look up.
        views = new InventoryViewListener(
                ctx.services().require(AuditService.class),
                ctx.config().getBoolean("invsee.allow-modify", true));

        Server server = ctx.plugin().getServer();
        // The vanish service is fetched through a supplier with get rather than require, so it is
        // looked up on each use and is not required at load.
        PlayerLookup players = new PlayerLookup(server,
                () -> ctx.services().get(VanishService.class));

        InventoryCommands commands = new InventoryCommands(
                ctx.messages(), ctx.menus(), MenuStyle.standard(ctx.messages()),
                players, ctx.services().require(AuditService.class),
                views, server);

        ctx.commands().declare(new CommandSpec(
                "enderchest", "Open an ender chest.", List.of("ec", "echest"),
                commands::enderChest));

        ctx.commands().declare(new CommandSpec(
                "invsee", "View another player's inventory.", List.of("inv"),
                commands::invsee));
    }

    @Override
    public void onEnable(ModuleContext ctx) {
        // Views can be tracked from onLoad onward, but their clicks are only policed once this
        // registration has run.
        ctx.registerListener(views);
    }
}
