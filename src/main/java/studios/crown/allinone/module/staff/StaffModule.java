/*
 * Wires vanish, broadcast and sudo into the module context around one shared VanishServiceImpl.
 * onLoad builds and registers the service first, because the placeholders, the player lookup and
 * StaffCommands all hold it. onEnable attaches the vanish listener with its config switches and
 * reapplies vanish to everyone already online. onDisable reveals everyone still hidden. The vanish
 * field is set only in onLoad, which is why onDisable checks it for null.
 */
package studios.crown.allinone.module.staff;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bukkit.entity.Player;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.placeholder.PlaceholderService;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.staff.VanishService;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.module.staff.command.StaffCommands;
import studios.crown.allinone.module.staff.listener.VanishListener;
import studios.crown.allinone.module.staff.service.VanishServiceImpl;
import studios.crown.allinone.util.Sounds;

/** Vanish, sudo, and broadcast: the lightweight operator tooling. */
public final class StaffModule implements studios.crown.allinone.api.module.Module {

    private VanishServiceImpl vanish;

    @Override
    public ModuleDescriptor descriptor() {
        return new ModuleDescriptor(
                "staff",
                "Staff Utilities",
                Set.of("profile", "audit"),
                Set.of(),
                true);
    }

    @Override
    public void onLoad(ModuleContext context) {
        context.help().permissionPrefix("crownstudios.broadcast.");
        context.help().permissionPrefix("crownstudios.sudo.");
        context.help().permissionPrefix("crownstudios.vanish.");
        vanish = new VanishServiceImpl(context.plugin().getServer(), context.plugin(),
                context.services().require(PlayerDataService.class));
        // Registering it under the VanishService interface makes it available to others through
        // context.services().
        context.services().register(VanishService.class, vanish);

        // Both placeholders read vanish state, so neither can exist until the
        // service does.
        PlaceholderService placeholders = context.services().require(PlaceholderService.class);
        // Both placeholders are computed for the requesting player. "vanished" reports that
        // player's own state as "true" or "false", while "online" passes the player to
        // visibleCount, so the count depends on who is asking.
        placeholders.register("vanished", player -> Optional.of(Boolean.toString(vanish.isVanished(player.getUniqueId()))));
        placeholders.register("online", player -> Optional.of(Integer.toString(vanish.visibleCount(player))));

        // Player lookups consult vanish state.
        PlayerLookup lookup = new PlayerLookup(context.plugin().getServer(), () -> Optional.of(vanish));
        StaffCommands commands = new StaffCommands(
                vanish,
                context.messages(),
                context.services().require(AuditService.class),
                lookup,
                context.plugin().getServer(),
                Sounds.parse(
                        context.config().getString("broadcast.sound", "block.note_block.pling"),
                        (float) context.config().getDouble("broadcast.sound-volume", 1.0),
                        (float) context.config().getDouble("broadcast.sound-pitch", 1.0)),
                context.config().getBoolean("sudo.require-actor-permission", true));

        // broadcast and vanish get the aliases bc and v. sudo is declared through CommandSpec.of,
        // with no alias list given here.
        context.commands().declare(new CommandSpec("broadcast", "Send a message to everyone online.", List.of("bc"), commands::broadcast));
        context.commands().declare(CommandSpec.of("sudo", "Run a command or speak as another player.", commands::sudo));
        context.commands().declare(new CommandSpec("vanish", "Hide from other players.", List.of("v"), commands::vanish));
    }

    @Override
    public void onEnable(ModuleContext context) {
        // Each flag is read from config when the module is enabled. All default to true except
        // auto-vanish-staff-on-join, which defaults to false.
        context.registerListener(new VanishListener(
                vanish,
                context.messages(),
                context.config().getBoolean("vanish.hide-join-quit-messages", true),
                context.config().getBoolean("vanish.suppress-mob-targeting", true),
                context.config().getBoolean("vanish.disable-item-pickup", true),
                context.config().getBoolean("vanish.silent-pressure-plates", true),
                context.config().getBoolean("vanish.auto-vanish-staff-on-join", false)));
        // Re-hide anyone who was vanished before a reload.
        for (Player online : context.plugin().getServer().getOnlinePlayers()) {
            vanish.applyOnJoin(online);
        }
    }

    @Override
    public void onDisable(ModuleContext context) {
        // A disabled module must not leave people hidden.
        if (vanish == null) {
            return;
        }
        // revealAll reports how many players were shown again, and nothing is logged when that is
        // zero.
        int revealed = vanish.revealAll();
        if (revealed > 0) {
            context.logger().info("Revealed {} vanished player(s).", revealed);
        }
    }
}
