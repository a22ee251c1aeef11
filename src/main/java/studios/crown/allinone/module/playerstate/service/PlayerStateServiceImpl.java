package studios.crown.allinone.module.playerstate.service;

import java.util.Locale;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import studios.crown.allinone.api.event.PlayerStateChangeEvent;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.playerstate.PlayerStateService;
import studios.crown.allinone.core.event.Events;

/**
 * Fly/god behaviour over the player's own flags, with the player's stored
 * enable flags (fly, god) kept in {@link PlayerDataService} for persistence.
 *
 * <p>The enabled state itself lives in the player; {@link #reconcile(Player)}
 * restores the stored flags when the player still holds the permission (and,
 * for fly, the world allows it), and clears a stored flag the player may no
 * longer use. A state that is not persisted starts off on join and when the
 * module starts; a world change keeps it, within the same rules.
 */
public final class PlayerStateServiceImpl implements PlayerStateService {

    /** Applied on switching flight off, so a falling player eases down. */
    private static final int SLOW_FALL_TICKS = 160; // 8 seconds

    private final PlayerDataService playerData;
    private final Set<String> flyDisabledWorlds;
    private final boolean persistFly;
    private final boolean persistGod;

    public PlayerStateServiceImpl(PlayerDataService playerData,
                                  Set<String> flyDisabledWorlds,
                                  boolean persistFly,
                                  boolean persistGod) {
        this.playerData = playerData;
        // An unmodifiable copy, so later changes to the caller's set have no effect. Lookups use
        // lower-cased names, so entries must be lower case to match.
        this.flyDisabledWorlds = Set.copyOf(flyDisabledWorlds);
        this.persistFly = persistFly;
        this.persistGod = persistGod;
    }

    @Override
    public boolean isEnabled(Player player, State state) {
        return switch (state) {
            // Creative and spectator flight does not count as enabled fly.
            case FLY -> player.getAllowFlight()
                && player.getGameMode() != GameMode.CREATIVE
                && player.getGameMode() != GameMode.SPECTATOR;
            case GOD -> player.isInvulnerable();
        };
    }

    @Override
    public StateResult setEnabled(Player player, State state, boolean enabled) {
        // Checked first, so a request that changes nothing fires no event and writes no flag.
        if (isEnabled(player, state) == enabled) {
            return StateResult.UNCHANGED;
        }
        if (state == State.FLY && enabled && !allowsFlight(player)) {
            return StateResult.WORLD_DISABLED;
        }
        // Listeners may veto the change; a cancelled change leaves both the player and the stored
        // flag untouched.
        if (Events.cancelled(new PlayerStateChangeEvent(player, state, enabled))) {
            return StateResult.CANCELLED;
        }
        apply(player, state, enabled);
        boolean persist = state == State.FLY ? persistFly : persistGod;
        // Without persistence the change lives only on the player: a world change keeps it (within
        // the permission and world rules), a join or the module's start turns it off.
        if (persist) {
            playerData.setFlag(player.getUniqueId(), state.settingKey(), enabled);
        }
        return StateResult.CHANGED;
    }

    @Override
    public void reconcile(Player player) {
        reconcile(player, false);
    }

    /**
     * As {@link #reconcile(Player)}; with {@code keepUnpersisted} (a world change) a state that
     * is not persisted stays as the player has it.
     */
    public void reconcile(Player player, boolean keepUnpersisted) {
        GameMode mode = player.getGameMode();
        // Returns before any stored flag is read, so god is not reconciled in these modes either.
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
            return; // creative and spectator flight are not ours to judge
        }
        boolean wantFly = persistFly ? playerData.flag(
            player.getUniqueId(), State.FLY.settingKey(), false)
            : keepUnpersisted && player.getAllowFlight();
        boolean allowFly = wantFly
            && player.hasPermission("crownstudios.fly.use")
            && allowsFlight(player);
        // Compares the raw allow-flight flag, not isEnabled, since creative and spectator were
        // already excluded.
        if (player.getAllowFlight() != allowFly) {
            apply(player, State.FLY, allowFly);
        }
        // Clearing it means the flag stays off even if the permission or the world later allows it
        // again.
        if (persistFly && wantFly && !allowFly) {
            // Clear the stored flag the player may no longer use.
            playerData.setFlag(player.getUniqueId(), State.FLY.settingKey(), false);
        }
        boolean wantGod = persistGod ? playerData.flag(
            player.getUniqueId(), State.GOD.settingKey(), false)
            : keepUnpersisted && player.isInvulnerable();
        boolean allowGod = wantGod && player.hasPermission("crownstudios.god.use");
        if (player.isInvulnerable() != allowGod) {
            player.setInvulnerable(allowGod);
        }
        if (persistGod && wantGod && !allowGod) {
            playerData.setFlag(player.getUniqueId(), State.GOD.settingKey(), false);
        }
    }

    public boolean allowsFlight(Player player) {
        // Lower-cased with Locale.ROOT so matching ignores case, e.g. "World_Nether" matches
        // "world_nether". The bypass permission overrides the list.
        return !flyDisabledWorlds.contains(player.getWorld().getName().toLowerCase(Locale.ROOT))
            || player.hasPermission("crownstudios.fly.bypass.world");
    }

    private static void apply(Player player, State state, boolean enabled) {
        switch (state) {
            case FLY -> {
                // Read before setAllowFlight(false), which may already stop flight, so the slow
                // fall goes only to players who were actually flying.
                boolean wasFlying = player.isFlying();
                player.setAllowFlight(enabled);
                if (!enabled) {
                    player.setFlying(false);
                    if (wasFlying) {
                        player.addPotionEffect(new PotionEffect(
                            PotionEffectType.SLOW_FALLING, SLOW_FALL_TICKS, 0, true, false));
                    }
                }
            }
            case GOD -> player.setInvulnerable(enabled);
        }
    }
}
