package studios.crown.allinone.module.info;

import java.util.Set;

import studios.crown.allinone.api.afk.AfkService;
import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.nick.NicknameService;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.player.ProfileService;
import studios.crown.allinone.api.playerstate.PlayerStateService;
import studios.crown.allinone.api.staff.VanishService;
import studios.crown.allinone.api.teleport.TeleportService;
import studios.crown.allinone.core.cache.Cooldowns;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.module.info.command.InfoCommands;

/**
 * Player Info — {@code /near}, {@code /whois}, and {@code /top}.
 *
 * <p>The module carries the services it renders from (profiles, teleport, player data)
 * and a {@link Cooldowns} for the commands that throttle themselves. {@code /whois}
 * reads the AFK, nickname and player state services when those modules are present,
 * and skips them when they are not.
 */
public final class InfoModule implements studios.crown.allinone.api.module.Module {

    @Override
    public ModuleDescriptor descriptor() {
        // The first set lists modules whose services are required in onLoad. The second lists the
        // modules read through get, which may be absent. /whois and player lookups skip those when
        // they are missing.
        return new ModuleDescriptor(
                "info",
                "Player Info",
                Set.of("profile", "teleport"),
                Set.of("staff", "afk", "nick", "playerstate"),
                true);
    }

    @Override
    public void onLoad(ModuleContext context) {
        context.help().permissionPrefix("crownstudios.near.");
        context.help().permissionPrefix("crownstudios.whois.");
        context.help().permissionPrefix("crownstudios.top.");

        // Lookups consult the vanish service, so vanished players are hidden from
        // suggestions, /near, and /whois.
        // The vanish service is fetched each time the supplier is called, not once at load, so
        // lookups follow whether it is present at that moment.
        PlayerLookup lookup = new PlayerLookup(context.plugin().getServer(),
                () -> context.services().get(VanishService.class));

        // Hard dependencies go through require. AFK, nickname and player state are passed as
        // suppliers, so each command call checks again whether they exist.
        InfoCommands commands = new InfoCommands(
                context.services().require(TeleportService.class),
                context.services().require(ProfileService.class),
                context.services().require(PlayerDataService.class),
                context.messages(),
                lookup,
                context.tasks(),
                new Cooldowns(System::currentTimeMillis),
                context.config(),
                () -> context.services().get(AfkService.class),
                () -> context.services().get(NicknameService.class),
                () -> context.services().get(PlayerStateService.class));

        // Each spec pairs a name and description with the builder method that defines its
        // arguments and permissions.
        context.commands().declare(CommandSpec.of("near", "List players nearby.", commands::near));
        context.commands().declare(CommandSpec.of("whois", "Show information about a player.", commands::whois));
        context.commands().declare(CommandSpec.of("top", "Teleport to the highest block above you.", commands::top));
    }

    @Override
    public void onEnable(ModuleContext context) {
        // Stateless: nothing to start up.
    }
}
