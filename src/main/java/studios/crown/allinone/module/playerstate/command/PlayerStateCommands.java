/*
 * Builds the Paper Brigadier command trees that change a player's state: fly and god toggles, heal
 * and feed actions, repair, hat, clear and suicide. Executors resolve a target through
 * resolveTarget or requirePlayer. A per-command cooldown is checked only when players act on
 * themselves, the change is applied, target and actor are messaged, and an audit record is written
 * when someone else was affected. Cooldowns start only after a successful run, so a rejected or
 * no-op attempt does not consume one. Config values such as the repair blacklist, confirmation
 * flag, heal options and cooldown lengths are read on every invocation, so reloads apply without
 * rebuilding the trees.
 */
package studios.crown.allinone.module.playerstate.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectTypeCategory;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.api.collection.CollectionBoxService;
import studios.crown.allinone.api.config.ModuleConfig;
import studios.crown.allinone.api.gui.MenuService;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.playerstate.PlayerStateService;
import studios.crown.allinone.api.task.TaskService;
import studios.crown.allinone.core.cache.Cooldowns;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.command.Suggestions;
import studios.crown.allinone.core.gui.ConfirmationMenu;
import studios.crown.allinone.core.gui.ItemBuilder;
import studios.crown.allinone.core.gui.MenuStyle;
import studios.crown.allinone.module.playerstate.service.PlayerStateServiceImpl;

/**
 * All player state commands: toggles, actions, repair, hat, clear and suicide. Each is built as an
 * independent tree so subcommands can have their own permissions for "without argument" and
 * "for others".
 */
public final class PlayerStateCommands {

    /**
     * Used directly for isEnabled and setEnabled in toggle.
     */
    private final PlayerStateServiceImpl states;
    private final MessageService messages;
    private final MenuService menus;
    private final MenuStyle style;
    private final PlayerLookup lookup;
    private final AuditService audit;
    /**
     * Keyed by player UUID and a command key: the literal name for actions, repair, hat and
     * suicide, and state.settingKey() for toggles.
     */
    private final Cooldowns cooldowns;
    private final ModuleConfig config;

    /**
     * Receives helmets that no longer fit in the inventory after /hat.
     */
    private final CollectionBoxService collection;
    private final TaskService tasks;
    private final ModuleLogger logger;

    public PlayerStateCommands(PlayerStateServiceImpl states, MessageService messages, MenuService menus,
                               MenuStyle style, PlayerLookup lookup, AuditService audit,
                               Cooldowns cooldowns, ModuleConfig config,
                               CollectionBoxService collection, TaskService tasks, ModuleLogger logger) {
        this.collection = collection;
        this.tasks = tasks;
        this.logger = logger;
        this.states = states;
        this.messages = messages;
        this.menus = menus;
        this.style = style;
        this.lookup = lookup;
        this.audit = audit;
        this.cooldowns = cooldowns;
        this.config = config;
    }

    // --- Toggles ---------------------------------------------------------------------

    public LiteralArgumentBuilder<CommandSourceStack> fly() {
        // Yields /fly, /fly <player> and /fly <player> on|off. Cooldown, bypass permission and
        // message keys come from the state's settingKey, not from the literal "fly".
        return toggleTree("fly", "crownstudios.fly.use", "crownstudios.fly.use.others", PlayerStateService.State.FLY);
    }

    public LiteralArgumentBuilder<CommandSourceStack> god() {
        return toggleTree("god", "crownstudios.god.use", "crownstudios.god.use.others", PlayerStateService.State.GOD);
    }

    // --- Actions ---------------------------------------------------------------------

    public LiteralArgumentBuilder<CommandSourceStack> heal() {
        // The literal "heal" doubles as cooldown key, message prefix and audit detail, because act
        // and notifyBoth use the name passed here.
        return actionTree("heal", "crownstudios.heal.use", "crownstudios.heal.use.others", this::applyHeal);
    }

    public LiteralArgumentBuilder<CommandSourceStack> feed() {
        return actionTree("feed", "crownstudios.feed.use", "crownstudios.feed.use.others", this::applyFeed);
    }

    // --- repair ----------------------------------------------------------------------

    public LiteralArgumentBuilder<CommandSourceStack> repair() {
        // The bare /repair only needs one of the two permissions but always repairs the main hand.
        // A player holding only repair.all who types /repair gets a hand repair, not a full one.
        return Commands.literal("repair")
                .requires(source -> Senders.hasAny(source, "crownstudios.repair.hand", "crownstudios.repair.all"))
                .executes(c -> repair(c, false))
                .then(Commands.literal("hand")
                        .requires(source -> Senders.has(source, "crownstudios.repair.hand"))
                        .executes(c -> repair(c, false)))
                .then(Commands.literal("all")
                        .requires(source -> Senders.has(source, "crownstudios.repair.all"))
                        .executes(c -> repair(c, true)));
    }

    /**
     * Three outcomes let the caller tell "blocked by config" apart from "nothing to do", which
     * drive different messages.
     */
    private enum RepairOutcome { REPAIRED, SKIPPED, BLACKLISTED }

    /**
     * Repairs an item that is <b>not</b> on the blacklist. Empty slots, non-damageable,
     * unbreakable and undamaged items are skipped, so that it is reported truthfully whether
     * something was actually repaired.
     */
    private static RepairOutcome repairStack(ItemStack stack, Set<String> blacklist) {
        // getContents reports empty slots as null or air, so both must be skipped before touching
        // the type.
        if (stack == null || stack.getType().isAir()) {
            return RepairOutcome.SKIPPED;
        }
        // Compared against the Material enum name; the caller upper-cases the config list, so
        // "diamond_sword" matches DIAMOND_SWORD. The check runs before the damage test, so an
        // undamaged blacklisted item still reports BLACKLISTED.
        if (blacklist.contains(stack.getType().name())) {
            return RepairOutcome.BLACKLISTED;
        }
        ItemMeta meta = stack.getItemMeta();
        if (!(meta instanceof Damageable damageable) || meta.isUnbreakable() || !damageable.hasDamage()) {
            return RepairOutcome.SKIPPED;
        }
        // Bukkit hands out a copy of the meta, so the change only takes effect once it is written
        // back with setItemMeta.
        damageable.setDamage(0);
        stack.setItemMeta(meta);
        return RepairOutcome.REPAIRED;
    }

    private int repair(CommandContext<CommandSourceStack> context, boolean all) {
        Optional<Player> found = requirePlayer(context);
        if (found.isEmpty()) {
            return 0;
        }
        Player player = found.get();
        if (onCooldown(player, "repair")) {
            return 0;
        }

        // Rebuilt on each call. Upper-casing and Set.copyOf fold entries like "Elytra" and
        // "ELYTRA" into one element.
        Set<String> blacklist = Set.copyOf(config.getStringList("repair.blacklist")
                .stream().map(name -> name.toUpperCase(Locale.ROOT)).toList());
        PlayerInventory inventory = player.getInventory();
        int repaired = 0;
        boolean blockedByBlacklist = false;

        if (all) {
            // Walks every slot getContents returns; each outcome is tallied and nothing stops
            // early.
            for (ItemStack stack : inventory.getContents()) {
                RepairOutcome outcome = repairStack(stack, blacklist);
                if (outcome == RepairOutcome.REPAIRED) {
                    repaired++;
                } else if (outcome == RepairOutcome.BLACKLISTED) {
                    // The flag only matters when nothing was repaired. With two damaged items, one
                    // blacklisted, the count is 1 and the success message is sent without any
                    // blacklist notice.
                    blockedByBlacklist = true;
                }
            }
        } else {
            // Hand mode answers the blacklist at once, before the shared "nothing repaired" branch
            // below.
            RepairOutcome outcome = repairStack(inventory.getItemInMainHand(), blacklist);
            if (outcome == RepairOutcome.BLACKLISTED) {
                messages.send(player, "repair.blacklisted");
                return 0;
            }
            repaired = outcome == RepairOutcome.REPAIRED ? 1 : 0;
        }

        if (repaired == 0) {
            // If something was blocked by the blacklist, say so instead of "no damage".
            messages.send(player, blockedByBlacklist ? "repair.blacklisted" : "repair.nothing-to-repair");
            return 0;
        }
        // In hand mode the count is always 1; in all mode it is the number of REPAIRED outcomes.
        messages.send(player, all ? "repair.all" : "repair.hand", Placeholders.number("count", repaired));
        startCooldown(player, "repair");
        return 1;
    }

    // --- hat -------------------------------------------------------------------------

    public LiteralArgumentBuilder<CommandSourceStack> hat() {
        return Commands.literal("hat")
                .requires(source -> Senders.has(source, "crownstudios.hat.use"))
                .executes(this::hatSelf);
    }

    /**
     * Any non-air held item can become a helmet, not just wearable ones. Hat has no others form,
     * so the player is always the actor.
     */
    private int hatSelf(CommandContext<CommandSourceStack> context) {
        Optional<Player> found = requirePlayer(context);
        if (found.isEmpty()) {
            return 0;
        }
        Player player = found.get();
        if (onCooldown(player, "hat")) {
            return 0;
        }

        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItemInMainHand();
        if (held.getType().isAir()) {
            messages.send(player, "hat.nothing-held");
            return 0;
        }

        // May be null or air when no helmet is worn; both cases are handled below.
        ItemStack previous = inventory.getHelmet();

        // 1. Build the new helmet (a single item) and the held remainder.
        ItemStack newHat = held.clone();
        // Example: holding 16 blocks gives a 1-item helmet and a remaining stack of 15.
        newHat.setAmount(1);

        ItemStack remaining = held.clone();
        remaining.setAmount(held.getAmount() - 1);

        // 2. Apply the hat change; the old helmet goes to the hand if it is now empty.
        inventory.setHelmet(newHat);
        // When the hand held exactly one item, the old helmet moves into the freed hand slot. This
        // plain swap needs no inventory space, so only the stack case can overflow.
        if (remaining.getAmount() <= 0) {
            inventory.setItemInMainHand(previous != null ? previous : new ItemStack(Material.AIR));
        } else {
            inventory.setItemInMainHand(remaining);
            // With items left in hand, the old helmet needs a free slot. addItem returns what did
            // not fit, keyed by argument index.
            if (previous != null && !previous.getType().isAir()) {
                // 3. A full inventory must NOT lead to item loss: overflow into the collection box.
                Map<Integer, ItemStack> overflow = inventory.addItem(previous);
                // Each leftover stack is deposited asynchronously. The confirmation goes back
                // through tasks.mainExecutor() before messaging the player. On failure the stack
                // is dropped at the player's feet instead, and the player still gets "hat.done" below.
                overflow.values().forEach(item -> collection
                        .deposit(player.getUniqueId(), item, "HAT_OVERFLOW")
                        .thenRunAsync(() -> messages.send(player, "hat.to-collection"),
                                tasks.mainExecutor())
                        .exceptionally(ex -> {
                            // Runs when the deposit future completes exceptionally, in which case
                            // the "hat.to-collection" message stage is skipped.
                            logger.error("Could not send the previous helmet of " + player.getName()
                                    + " to the collection box; dropping it at their feet", ex);
                            // The callback may run on whichever thread completed the future, so
                            // the drop is pushed onto the main thread through runSync.
                            tasks.runSync(() -> player.getWorld().dropItemNaturally(player.getLocation(), item));
                            return null;
                        }));
            }
        }

        // Sent right away, so any collection-box message from the asynchronous deposit arrives
        // after it.
        messages.send(player, "hat.done");
        startCooldown(player, "hat");
        return 1;
    }

    // --- clear -----------------------------------------------------------------------

    public LiteralArgumentBuilder<CommandSourceStack> clear() {
        // /clear has no cooldown. Brigadier only reaches the player argument when the parent
        // literal's requirement also passes, so clearing others needs both clear.use and
        // clear.use.others.
        return Commands.literal("clear")
                .requires(source -> Senders.has(source, "crownstudios.clear.use"))
                .executes(this::clearSelf)
                .then(Commands.argument("player", StringArgumentType.word())
                        .requires(source -> Senders.has(source, "crownstudios.clear.use.others"))
                        .suggests(Suggestions.of(source -> lookup.visibleNames(source.getSender())))
                        .executes(this::clearOther));
    }

    private int clearSelf(CommandContext<CommandSourceStack> context) {
        Optional<Player> found = requirePlayer(context);
        if (found.isEmpty()) {
            return 0;
        }
        Player player = found.get();
        // The confirmation defaults to on when the key is missing. The menu runs applyClear or the
        // cancel message later, so returning 1 here means "menu opened", not "cleared".
        if (config.getBoolean("clear.requires-confirmation", true)) {
            menus.open(player, new ConfirmationMenu(
                    messages.component("clear.confirm-title"),
                    messages.component("clear.confirm-question"),
                    ItemBuilder.of(Material.LAVA_BUCKET).hideDetails().build(),
                    messages, style,
                    () -> applyClear(player, player),
                    () -> messages.send(player, "clear.cancelled")));
            return 1;
        }
        applyClear(player, player);
        return 1;
    }

    private int clearOther(CommandContext<CommandSourceStack> context) {
        CommandSender actor = context.getSource().getSender();
        // Clearing another player skips both the confirmation and the cooldown. Naming oneself is
        // allowed and behaves like the unconfirmed self clear, with no audit entry.
        Optional<Player> target = resolveTarget(context, StringArgumentType.getString(context, "player"));
        if (target.isEmpty()) {
            return 0;
        }
        applyClear(actor, target.get());
        return 1;
    }

    private void applyClear(CommandSender actor, Player player) {
        // The open view is closed first. The cursor item is not part of the inventory contents, so
        // it is cleared separately or it would survive.
        player.closeInventory();
        player.getInventory().clear();
        player.setItemOnCursor(null);
        messages.send(player, "clear.done");
        if (!player.equals(actor)) {
            messages.send(actor, "clear.done-other", Placeholders.text("player", player.getName()));
            // Only clears done on someone else are audited, with no extra detail.
            audit.record(actor, "INVENTORY_CLEAR", player.getName(), null);
        }
    }

    // --- suicide ---------------------------------------------------------------------

    public LiteralArgumentBuilder<CommandSourceStack> suicide() {
        // Killed by setting health to zero; the cooldown is checked before and started only after
        // the kill.
        return Commands.literal("suicide")
                .requires(source -> Senders.has(source, "crownstudios.suicide.use"))
                .executes(c -> {
                    Optional<Player> player = requirePlayer(c);
                    if (player.isEmpty() || onCooldown(player.get(), "suicide")) {
                        return 0;
                    }
                    player.get().setHealth(0.0);
                    messages.send(player.get(), "suicide.done");
                    startCooldown(player.get(), "suicide");
                    return 1;
                });
    }

    // --- shared trees ----------------------------------------------------------------

    private LiteralArgumentBuilder<CommandSourceStack> toggleTree(String name, String usePermission,
                                                                  String othersPermission,
                                                                  PlayerStateService.State state) {
        // The on/off argument exists only after a player name. To force a value on yourself you
        // name yourself, which still counts as self and keeps the cooldown. Both argument forms
        // also need usePermission, because the parent literal's requirement applies to them.
        return Commands.literal(name)
                .requires(source -> Senders.has(source, usePermission))
                .executes(c -> toggle(c, state, null, null))
                .then(Commands.argument("player", StringArgumentType.word())
                        .requires(source -> Senders.has(source, othersPermission))
                        .suggests(Suggestions.of(source -> lookup.visibleNames(source.getSender())))
                        .executes(c -> toggle(c, state, StringArgumentType.getString(c, "player"), null))
                        .then(Commands.argument("state", StringArgumentType.word())
                                .suggests(Suggestions.literals("on", "off"))
                                .executes(c -> toggle(c, state,
                                        StringArgumentType.getString(c, "player"),
                                        StringArgumentType.getString(c, "state")))));
    }

    /**
     * Shared executor for all three toggle forms. targetName and wanted are null when those
     * arguments were not typed.
     */
    private int toggle(CommandContext<CommandSourceStack> context, PlayerStateService.State state,
                       String targetName, String wanted) {
        CommandSender actor = context.getSource().getSender();
        Optional<Player> target = resolveTarget(context, targetName);
        if (target.isEmpty()) {
            return 0;
        }
        Player player = target.get();
        // A console sender never equals a Player, so console-driven toggles are never "self" and
        // never hit cooldowns.
        boolean self = player.equals(actor);
        String key = state.settingKey();

        // Cooldown applies only to self-toggles; acting on another player ignores it entirely.
        if (self && onCooldown(player, key)) {
            return 0;
        }

        boolean value;
        // No explicit state means invert. With fly currently off, /fly resolves to value = true.
        if (wanted == null) {
            value = !states.isEnabled(player, state);
        } else if ("on".equalsIgnoreCase(wanted)) {
            value = true;
        } else if ("off".equalsIgnoreCase(wanted)) {
            value = false;
        } else {
            // word() accepts any single token, so values like "yes" reach here and are rejected
            // without changing anything.
            messages.send(actor, "common.invalid-toggle", Placeholders.text("value", wanted));
            return 0;
        }

        // Only CHANGED returns 1; every other result sends a message and falls through to return
        // 0.
        PlayerStateService.StateResult result = states.setEnabled(player, state, value);
        switch (result) {
            case CHANGED -> {
                // The target is always told under "<settingKey>.enabled" or ".disabled", even when
                // someone else made the change.
                messages.send(player, key + (value ? ".enabled" : ".disabled"));
                if (!self) {
                    messages.send(actor, key + (value ? ".enabled-other" : ".disabled-other"),
                            Placeholders.text("player", player.getName()));
                    // The audit detail records the key and the new value, e.g. "<settingKey> =
                    // true".
                    audit.record(actor, "PLAYER_STATE_OTHERS", player.getName(), key + " = " + value);
                }
                if (self) {
                    startCooldown(player, key);
                }
                return 1;
            }
            // Goes to the actor, with the player placeholder, so one key serves both self and
            // others.
            case UNCHANGED -> messages.send(actor, key + (value ? ".already-enabled" : ".already-disabled"),
                    Placeholders.text("player", player.getName()));
            case WORLD_DISABLED -> messages.send(actor, key + ".world-disabled",
                    Placeholders.text("world", player.getWorld().getName()));
            case CANCELLED -> messages.send(actor, "common.cancelled"); // "cancelled" is not an "error"
            // Any other StateResult constant is reported as a storage error.
            default -> messages.send(actor, "common.storage-error");
        }
        return 0;
    }

    private LiteralArgumentBuilder<CommandSourceStack> actionTree(String name, String usePermission,
                                                                  String othersPermission,
                                                                  BiConsumer<CommandSender, Player> action) {
        // Same shape as toggleTree without the state argument; the name is reused as cooldown key,
        // message prefix and audit detail.
        return Commands.literal(name)
                .requires(source -> Senders.has(source, usePermission))
                .executes(c -> act(c, name, null, action))
                .then(Commands.argument("player", StringArgumentType.word())
                        .requires(source -> Senders.has(source, othersPermission))
                        .suggests(Suggestions.of(source -> lookup.visibleNames(source.getSender())))
                        .executes(c -> act(c, name, StringArgumentType.getString(c, "player"), action)));
    }

    /**
     * Unlike toggle, the action cannot fail here, so every resolved target ends in a success
     * return.
     */
    private int act(CommandContext<CommandSourceStack> context, String name, String targetName,
                    BiConsumer<CommandSender, Player> action) {
        CommandSender actor = context.getSource().getSender();
        Optional<Player> target = resolveTarget(context, targetName);
        if (target.isEmpty()) {
            return 0;
        }
        Player player = target.get();
        boolean self = player.equals(actor);
        // Cooldown applies only to self use; acting on others is audited instead.
        if (self && onCooldown(player, name)) {
            return 0;
        }
        // The action runs before the cooldown starts or the audit entry is written.
        action.accept(actor, player);
        if (self) {
            startCooldown(player, name);
        } else {
            audit.record(actor, "PLAYER_STATE_OTHERS", player.getName(), name);
        }
        return 1;
    }

    private void applyHeal(CommandSender actor, Player player) {
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        // The attribute may be absent; 20.0 is the vanilla default maximum of ten hearts.
        player.setHealth(maxHealth == null ? 20.0 : maxHealth.getValue());
        // 20 is the vanilla food cap. Saturation is set to the same value, and exhaustion is left
        // as is.
        player.setFoodLevel(20);
        player.setSaturation(20f);
        if (config.getBoolean("heal.extinguish-fire", true)) {
            player.setFireTicks(0);
        }
        if (config.getBoolean("heal.clear-effects", true)) {
            for (PotionEffect effect : player.getActivePotionEffects()) {
                // Only effects in the HARMFUL category go; beneficial and neutral ones stay.
                if (effect.getType().getCategory() == PotionEffectTypeCategory.HARMFUL) {
                    player.removePotionEffect(effect.getType());
                }
            }
        }
        notifyBoth(actor, player, "heal");
    }

    private void applyFeed(CommandSender actor, Player player) {
        // Exhaustion is reset too, so saturation does not start draining from leftover exhaustion.
        player.setFoodLevel(20);
        player.setSaturation(20f);
        player.setExhaustion(0f);
        notifyBoth(actor, player, "feed");
    }

    /**
     * Messages only; auditing for others happens in act.
     */
    private void notifyBoth(CommandSender actor, Player player, String key) {
        messages.send(player, key + ".done");
        if (!player.equals(actor)) {
            messages.send(actor, key + ".done-other", Placeholders.text("player", player.getName()));
        }
    }

    // --- Helpers ---------------------------------------------------------------------

    private Optional<Player> resolveTarget(CommandContext<CommandSourceStack> context, String targetName) {
        // A null name means the sender targets themselves; a non-player sender then gets the
        // players-only message.
        CommandSender actor = context.getSource().getSender();
        if (targetName == null) {
            return requirePlayer(context);
        }
        // The name is resolved relative to the actor; a miss is reported here, so callers just
        // return 0.
        Optional<Player> target = lookup.online(actor, targetName);
        if (target.isEmpty()) {
            messages.send(actor, "common.player-not-found", Placeholders.text("player", targetName));
        }
        return target;
    }

    private Optional<Player> requirePlayer(CommandContext<CommandSourceStack> context) {
        // Empty for any source without a player sender, such as the console.
        Optional<Player> player = Senders.player(context.getSource());
        if (player.isEmpty()) {
            messages.send(context.getSource().getSender(), "common.players-only");
        }
        return player;
    }

    private boolean onCooldown(Player player, String command) {
        // The bypass permission is built from the same key as the cooldown, e.g.
        // "crownstudios.repair.bypass.cooldown".
        if (player.hasPermission("crownstudios." + command + ".bypass.cooldown")) {
            return false;
        }
        // A present value means the player is still cooling down; they are told the remaining time
        // and the command is refused.
        Optional<Duration> remaining = cooldowns.remaining(player.getUniqueId(), command);
        remaining.ifPresent(left -> messages.send(player, "common.cooldown", Placeholders.duration("time", left)));
        return remaining.isPresent();
    }

    private void startCooldown(Player player, String command) {
        // The length is read from "cooldowns.<command>" on each start and defaults to zero when
        // the key is absent. For example, "cooldowns.heal" set to 30 blocks self-heals for 30
        // seconds.
        cooldowns.start(player.getUniqueId(), command, config.getSeconds("cooldowns." + command, Duration.ZERO));
    }
}
