// Stand-in host: an online player driven by the host (no client); everything it is sent is recorded as plain text.
package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;
import net.kyori.adventure.title.TitlePart;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class StandinPlayer extends StandinSender implements Player {

    private static final AtomicInteger ENTITY_IDS = new AtomicInteger(1000);

    private final StandinOfflinePlayer record;
    private final UUID uuid;
    private final String name;
    private final int entityId = ENTITY_IDS.incrementAndGet();
    private final InetSocketAddress address;
    private final boolean playedBefore;

    private volatile Location location;
    private volatile boolean online;
    private volatile boolean dead;
    private volatile double health;
    private final StandinAttributeInstance maxHealth = new StandinAttributeInstance(Attribute.MAX_HEALTH, 20);
    private volatile int food;
    private volatile float saturation;
    private volatile float exhaustion;
    private volatile int fireTicks;
    private volatile boolean invulnerable;
    private volatile GameMode gameMode;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private Component displayName;
    private Component listName;
    private final Map<UUID, Set<Plugin>> hidden = new HashMap<>();

    private final PlayerInventory inventory;
    private final Inventory enderChest;
    private final PersistentDataContainer data;
    private final StandinView craftingView;
    private volatile StandinView view;
    private volatile ItemStack cursor;
    private boolean closing;

    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private Component pendingTitle = Component.empty();
    private Component pendingSubtitle = Component.empty();

    StandinPlayer(StandinServer server, StandinOfflinePlayer record, boolean playedBefore, Location spawn) {
        super(server);
        this.record = record;
        this.uuid = record.getUniqueId();
        this.name = record.getName();
        this.playedBefore = playedBefore;
        // getAddress reports the loopback address with a port made from the entity id, e.g. id
        // 1001 gives 40000 + 1001 % 20000 = 41001, while a real player reports the address the
        // client connected from.
        this.address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 40000 + entityId % 20000);
        this.inventory = new StandinPlayerInventory(this);
        this.enderChest = new StandinInventory(this, InventoryType.ENDER_CHEST, 27, Component.text("Ender Chest"));
        this.data = record.data != null ? record.data : new StandinDataContainer();
        record.data = this.data;
        this.craftingView = new StandinView(new StandinInventory(this, InventoryType.CRAFTING, 5, Component.text("Crafting")), this,
                Component.text("Crafting"), InventoryType.CRAFTING);
        this.view = craftingView;
        this.location = record.location != null && record.location.getWorld() != null ? record.location.clone() : spawn.clone();
        if (record.inventory != null) {
            inventory.setContents(record.inventory);
        }
        if (record.enderChest != null) {
            enderChest.setContents(record.enderChest);
        }
        this.health = record.health;
        this.food = record.food;
        this.saturation = record.saturation;
        this.gameMode = record.gameMode;
        this.allowFlight = record.allowFlight;
        this.flying = record.flying;
        super.setOp(record.op);
    }

    /** Saves what the server keeps between sessions back into the offline record. */
    void save() {
        record.location = location.clone();
        record.inventory = inventory.getContents();
        record.enderChest = enderChest.getContents();
        record.health = dead ? maxHealth.getValue() : health;
        record.food = food;
        record.saturation = saturation;
        record.gameMode = gameMode;
        record.allowFlight = allowFlight;
        record.flying = flying;
        record.lastSeen = System.currentTimeMillis();
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    protected String label() {
        return name;
    }

    // ================= host API =================

    /** The boss bars now shown to this player. */
    public Set<BossBar> bossBars() {
        synchronized (bossBars) {
            return Set.copyOf(bossBars);
        }
    }

    /**
     * Types a chat line (not a command): fires AsyncChatEvent (asynchronous when called off the main thread, as
     * chat from a client is) and, unless cancelled, delivers the rendered line to every viewer. Returns whether
     * it was delivered. A line starting with '/' runs as a command instead.
     */
    public boolean sendChat(String text) {
        if (text.startsWith("/")) {
            server.sync(() -> command(text.substring(1)));
            return true;
        }
        Set<Audience> viewers = new LinkedHashSet<>(server.getOnlinePlayers());
        viewers.add(server.console());
        Component message = Component.text(text);
        AsyncChatEvent event = new AsyncChatEvent(!server.isPrimaryThread(), this, viewers,
                ChatRenderer.defaultRenderer(), message, message, null);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        for (Audience viewer : event.viewers()) {
            viewer.sendMessage(event.renderer().render(this, displayName(), event.message(), viewer));
        }
        return true;
    }

    /**
     * Runs a command line typed by this player (without the leading '/'): fires PlayerCommandPreprocessEvent,
     * then dispatches unless cancelled. Any thread (runs on the main thread).
     */
    public boolean command(String line) {
        if (!server.isPrimaryThread()) {
            return server.sync(() -> command(line));
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, "/" + line);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        String message = event.getMessage().startsWith("/") ? event.getMessage().substring(1) : event.getMessage();
        return server.dispatch(event.getPlayer(), message);
    }

    /** Walks to {@code to}: fires PlayerMoveEvent; a cancelled move leaves the player where it was. Runs on the main thread. */
    public boolean move(Location to) {
        if (!server.isPrimaryThread()) {
            return server.sync(() -> move(to));
        }
        if (to.getWorld() != null && to.getWorld() != location.getWorld()) {
            return teleport(to, PlayerTeleportEvent.TeleportCause.UNKNOWN);
        }
        Location from = location.clone();
        Location target = to.clone();
        if (target.getWorld() == null) {
            target.setWorld(from.getWorld());
        }
        PlayerMoveEvent event = new PlayerMoveEvent(this, from, target);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        location = event.getTo().clone();
        return true;
    }

    /** The top inventory of the open window, or null when only the player's own inventory is open. */
    public Inventory openInventoryTop() {
        StandinView current = view;
        return current.isDefault() ? null : current.getTopInventory();
    }

    /** A click on raw slot {@code rawSlot} of the open window (top inventory first). Runs on the main thread. */
    public boolean click(int rawSlot, ClickType type) {
        return click(rawSlot, type, -1);
    }

    /**
     * A click as the client sends it: fires InventoryClickEvent; a cancelled click changes nothing, otherwise the
     * plain pickup / place / swap / shift-move / hotbar swap is done. Returns whether the click went through. Runs on the main thread.
     */
    public boolean click(int rawSlot, ClickType type, int hotbarKey) {
        if (!server.isPrimaryThread()) {
            return server.sync(() -> click(rawSlot, type, hotbarKey));
        }
        StandinView current = view;
        InventoryType.SlotType slotType = current.getSlotType(rawSlot);
        ItemStack item = slotType == InventoryType.SlotType.OUTSIDE ? null : current.getItem(rawSlot);
        InventoryAction action = actionFor(type, item, cursor, hotbarKey);
        InventoryClickEvent event = type == ClickType.NUMBER_KEY
                ? new InventoryClickEvent(current, slotType, rawSlot, type, action, hotbarKey)
                : new InventoryClickEvent(current, slotType, rawSlot, type, action);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        if (view != current) {
            return true; // a listener closed or replaced the window; the click has nothing left to act on
        }
        apply(current, rawSlot, action, hotbarKey);
        return true;
    }

    /** Drags the cursor stack evenly over the given raw slots: fires InventoryDragEvent. Runs on the main thread. */
    public boolean drag(int... rawSlots) {
        if (!server.isPrimaryThread()) {
            return server.sync(() -> drag(rawSlots));
        }
        StandinView current = view;
        ItemStack old = cursor;
        if (empty(old) || rawSlots.length == 0) {
            throw new IllegalStateException("Nothing on the cursor to drag");
        }
        int each = Math.max(1, old.getAmount() / rawSlots.length);
        Map<Integer, ItemStack> slots = new LinkedHashMap<>();
        int used = 0;
        for (int raw : rawSlots) {
            if (used + each > old.getAmount()) {
                break;
            }
            ItemStack placed = old.clone();
            ItemStack existing = current.getItem(raw);
            placed.setAmount(each + (empty(existing) ? 0 : existing.getAmount()));
            slots.put(raw, placed);
            used += each;
        }
        ItemStack rest = null;
        if (old.getAmount() - used > 0) {
            rest = old.clone();
            rest.setAmount(old.getAmount() - used);
        }
        InventoryDragEvent event = new InventoryDragEvent(current, rest, old.clone(), false, slots);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        if (view == current) {
            event.getNewItems().forEach(current::setItem);
            cursor = event.getCursor();
        }
        return true;
    }

    /** Damage from the host, e.g. a fall: fires EntityDamageEvent and, when health reaches 0, the death. Runs on the main thread. */
    public boolean damage(double amount, EntityDamageEvent.DamageCause cause) {
        if (!server.isPrimaryThread()) {
            return server.sync(() -> damage(amount, cause));
        }
        if (dead) {
            return false;
        }
        boolean bypass = cause == EntityDamageEvent.DamageCause.VOID || cause == EntityDamageEvent.DamageCause.KILL;
        if (!bypass && (invulnerable || gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR)) {
            return false;
        }
        // The event gets the raw amount with no armor, resistance or absorption modifiers, and
        // health drops by its final damage directly, unlike the server, which applies those
        // reductions first.
        EntityDamageEvent event = new EntityDamageEvent(this, cause, amount);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        health = Math.max(0, health - event.getFinalDamage());
        if (health <= 0) {
            die();
        }
        return true;
    }

    private void die() {
        health = 0;
        dead = true;
        closeInventory(InventoryCloseEvent.Reason.DEATH);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack stack : inventory.getContents()) {
            if (!empty(stack)) {
                drops.add(stack);
            }
        }
        // The drops are only listed in the event and then cleared with the inventory, so no item
        // is spawned in the world, and dropped experience is fixed at 0, whereas the server drops
        // both at the death spot.
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, 0,
                Component.text(name + " died"));
        server.getPluginManager().callEvent(event);
        if (!event.getKeepInventory()) {
            inventory.clear();
        }
        if (event.deathMessage() != null) {
            server.broadcastRaw(event.deathMessage());
        }
    }

    /** Respawns a dead player: fires PlayerRespawnEvent and moves it to the chosen spot. Runs on the main thread. */
    public boolean respawn() {
        if (!server.isPrimaryThread()) {
            return server.sync(this::respawn);
        }
        if (!dead) {
            return false;
        }
        World before = location.getWorld();
        // The spot offered is the first world's spawn, with the bed and anchor flags false; beds
        // and respawn anchors are not looked up as the server does.
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, server.getWorlds().get(0).getSpawnLocation(), false,
                false, PlayerRespawnEvent.RespawnReason.DEATH);
        server.getPluginManager().callEvent(event);
        dead = false;
        health = maxHealth.getValue();
        food = 20;
        saturation = 5;
        fireTicks = 0;
        synchronized (effects) {
            effects.clear();
        }
        location = event.getRespawnLocation().clone();
        if (location.getWorld() != before) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, before));
        }
        return true;
    }

    /** Main thread, each tick. */
    void tick() {
        // Ticking only counts fire down: burning deals no damage, exhaustion and hunger change
        // nothing and potion effects never expire, all of which the server handles each tick.
        if (fireTicks > 0) {
            fireTicks--;
        }
    }

    // ================= identity =================

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public void setOp(boolean value) {
        record.op = value;
        super.setOp(value);
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public Component displayName() {
        Component shown = displayName;
        return shown == null ? Component.text(name) : shown;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public Component playerListName() {
        Component shown = listName;
        return shown == null ? Component.text(name) : shown;
    }

    @Override
    public void playerListName(Component name) {
        this.listName = name;
    }

    // ================= audience =================

    @Override
    public void sendActionBar(Component message) {
        String text = plain(message);
        server.echo("[" + name + "] (action bar) " + text);
    }

    @Override
    public void showTitle(Title title) {
        String text = plain(title.title()) + " | " + plain(title.subtitle());
        server.echo("[" + name + "] (title) " + text);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void sendTitlePart(TitlePart<T> part, T value) {
        // Only TITLE shows anything: a SUBTITLE is held until the next TITLE and TIMES is dropped,
        // whereas Paper sends each part to the client as soon as it is given.
        if (part == TitlePart.TITLE) {
            pendingTitle = (Component) value;
            showTitle(Title.title(pendingTitle, pendingSubtitle));
        } else if (part == TitlePart.SUBTITLE) {
            pendingSubtitle = (Component) value;
        }
    }

    @Override
    public void playSound(Sound sound) {
        String key = sound.name().asString();
        server.echo("[" + name + "] (sound) " + key);
    }

    @Override
    public void playSound(Sound sound, double x, double y, double z) {
        // The coordinates are ignored and the sound is recorded as if played at the player, while
        // Paper plays it at x, y, z.
        playSound(sound);
    }

    @Override
    public void playSound(Sound sound, Sound.Emitter emitter) {
        // The emitter is ignored too; the server plays the sound from the emitter's position.
        playSound(sound);
    }

    @Override
    public void showBossBar(BossBar bar) {
        boolean added;
        synchronized (bossBars) {
            added = bossBars.add(bar);
        }
        if (added) {
            server.echo("[" + name + "] (boss bar) " + plain(bar.name()));
        }
    }

    @Override
    public void hideBossBar(BossBar bar) {
        synchronized (bossBars) {
            bossBars.remove(bar);
        }
    }

    // ================= commands, chat, kick =================

    @Override
    public void chat(String msg) {
        sendChat(msg);
    }

    @Override
    public void kick(Component message) {
        kick(message, PlayerKickEvent.Cause.PLUGIN);
    }

    @Override
    public void kick(Component message, PlayerKickEvent.Cause cause) {
        server.checkMain("kick");
        if (!online) {
            return;
        }
        Component reason = message == null ? Component.text("Kicked by an operator.") : message;
        PlayerKickEvent event = new PlayerKickEvent(this, reason,
                Component.text(name + " left the game", NamedTextColor.YELLOW), cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        record("(kicked) " + plain(event.reason()));
        server.disconnect(this, PlayerQuitEvent.QuitReason.KICKED, event.leaveMessage());
    }

    // ================= location, teleport =================

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location location) {
        return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    @Override
    public boolean teleport(Location destination, PlayerTeleportEvent.TeleportCause cause) {
        server.checkMain("teleport");
        if (destination == null || destination.getWorld() == null) {
            throw new IllegalArgumentException("location and its world cannot be null");
        }
        if (dead || !online) {
            return false;
        }
        Location from = location.clone();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, destination.clone(), cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        Location to = event.getTo().clone();
        if (!view.isDefault()) {
            closeInventory(InventoryCloseEvent.Reason.TELEPORT);
        }
        location = to;
        if (to.getWorld() != from.getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));
        }
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location loc, PlayerTeleportEvent.TeleportCause cause) {
        if (server.isPrimaryThread()) {
            return CompletableFuture.completedFuture(teleport(loc, cause));
        }
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        server.post(() -> {
            try {
                future.complete(teleport(loc, cause));
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    // ================= health, food, effects =================

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Only MAX_HEALTH has an instance here and every other attribute gives null, while a real
        // player has one for each player attribute, such as movement speed.
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        double max = maxHealth.getValue();
        if (health < 0 || health > max) {
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + max);
        }
        this.health = health;
        if (health == 0 && !dead) {
            server.checkMain("setHealth(0)");
            die();
        }
    }

    @Override
    public int getFoodLevel() {
        return food;
    }

    @Override
    public void setFoodLevel(int value) {
        this.food = value;
    }

    @Override
    public void setSaturation(float value) {
        this.saturation = Math.min(value, (float) food);
    }

    @Override
    public void setExhaustion(float value) {
        this.exhaustion = value;
    }

    @Override
    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        this.invulnerable = flag;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        synchronized (effects) {
            // A new effect replaces any of the same type outright, whereas the server keeps the
            // higher amplifier or the longer duration when the two clash.
            effects.put(effect.getType(), effect);
        }
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        synchronized (effects) {
            effects.remove(type);
        }
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        synchronized (effects) {
            return List.copyOf(effects.values());
        }
    }

    // ================= game mode, flight, visibility =================

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        if (!flight) {
            flying = false;
        }
        this.allowFlight = flight;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = value;
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        if (player == this) {
            return;
        }
        synchronized (hidden) {
            hidden.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>()).add(plugin);
        }
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        synchronized (hidden) {
            Set<Plugin> by = hidden.get(player.getUniqueId());
            if (by != null) {
                by.remove(plugin);
                if (by.isEmpty()) {
                    hidden.remove(player.getUniqueId());
                }
            }
        }
    }

    @Override
    public boolean canSee(Player player) {
        synchronized (hidden) {
            return !hidden.containsKey(player.getUniqueId());
        }
    }

    // ================= inventories =================

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        server.checkMain("openInventory");
        if (!online) {
            return null;
        }
        if (!view.isDefault()) {
            closeInventory(InventoryCloseEvent.Reason.OPEN_NEW);
        }
        StandinView replaced = view;
        if (!replaced.isDefault() && replaced.getTopInventory() instanceof AbstractStandinInventory standin) {
            // A close listener opened another window meanwhile: as on the real server, it is dropped unannounced.
            standin.viewerList().remove(this);
        }
        InventoryType type = inventory.getType();
        Component title = inventory instanceof StandinInventory standin ? standin.title() : type.defaultTitle();
        StandinView opened = new StandinView(inventory, this, title, type);
        view = opened;
        if (inventory instanceof AbstractStandinInventory standin) {
            standin.viewerList().add(this);
        }
        server.echo("[" + name + "] (opened) " + plain(title) + " (" + inventory.getSize() + " slots)");
        return opened;
    }

    @Override
    public void closeInventory() {
        closeInventory(InventoryCloseEvent.Reason.PLUGIN);
    }

    @Override
    public void closeInventory(InventoryCloseEvent.Reason reason) {
        server.checkMain("closeInventory");
        StandinView current = view;
        if (current.isDefault() || closing) {
            return;
        }
        closing = true;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(current, reason));
        } finally {
            closing = false;
        }
        if (current.getTopInventory() instanceof AbstractStandinInventory standin) {
            standin.viewerList().remove(this);
        }
        if (view == current) {
            view = craftingView;
        }
        ItemStack held = cursor;
        cursor = null;
        if (!empty(held)) {
            // The leftover map from addItem is ignored, so whatever does not fit is lost, where
            // the server drops it at the player's feet.
            inventory.addItem(held);
        }
    }

    @Override
    public ItemStack getItemOnCursor() {
        ItemStack held = cursor;
        return held == null ? new ItemStack(org.bukkit.Material.AIR) : held;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        this.cursor = empty(item) ? null : item.clone();
    }

    // ================= click helpers =================

    private static boolean empty(ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }

    private static InventoryAction actionFor(ClickType type, ItemStack item, ItemStack cursor, int key) {
        boolean noItem = empty(item);
        boolean noCursor = empty(cursor);
        switch (type) {
            case LEFT, RIGHT -> {
                if (noItem && noCursor) {
                    return InventoryAction.NOTHING;
                }
                if (noCursor) {
                    return type == ClickType.LEFT ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
                }
                if (noItem) {
                    return type == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
                }
                if (item.isSimilar(cursor)) {
                    return type == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
                }
                return InventoryAction.SWAP_WITH_CURSOR;
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                return noItem ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            }
            case NUMBER_KEY -> {
                return key < 0 || key > 8 ? InventoryAction.NOTHING : InventoryAction.HOTBAR_SWAP;
            }
            case DROP, CONTROL_DROP -> {
                return noItem ? InventoryAction.NOTHING
                        : type == ClickType.DROP ? InventoryAction.DROP_ONE_SLOT : InventoryAction.DROP_ALL_SLOT;
            }
            case DOUBLE_CLICK -> {
                return noCursor ? InventoryAction.NOTHING : InventoryAction.COLLECT_TO_CURSOR;
            }
            // Click types not listed, such as MIDDLE or SWAP_OFFHAND, become UNKNOWN and move
            // nothing, while the server clones the stack or swaps with the off hand.
            default -> {
                return InventoryAction.UNKNOWN;
            }
        }
    }

    private void apply(StandinView current, int raw, InventoryAction action, int key) {
        ItemStack item = current.getItem(raw);
        switch (action) {
            case PICKUP_ALL -> {
                cursor = item.clone();
                current.setItem(raw, null);
            }
            case PICKUP_HALF -> {
                int take = (item.getAmount() + 1) / 2;
                ItemStack taken = item.clone();
                taken.setAmount(take);
                cursor = taken;
                ItemStack left = item.clone();
                left.setAmount(item.getAmount() - take);
                current.setItem(raw, left.getAmount() > 0 ? left : null);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int moving = action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount();
                int there = empty(item) ? 0 : item.getAmount();
                int room = Math.max(0, cursor.getMaxStackSize() - there);
                int placed = Math.min(moving, room);
                ItemStack now = cursor.clone();
                now.setAmount(there + placed);
                current.setItem(raw, now);
                int rest = cursor.getAmount() - placed;
                if (rest > 0) {
                    ItemStack left = cursor.clone();
                    left.setAmount(rest);
                    cursor = left;
                } else {
                    cursor = null;
                }
            }
            case SWAP_WITH_CURSOR -> {
                ItemStack held = cursor;
                cursor = item.clone();
                current.setItem(raw, held);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory from = current.getInventory(raw);
                Inventory to = from == current.getTopInventory() ? current.getBottomInventory() : current.getTopInventory();
                Map<Integer, ItemStack> left = to.addItem(item.clone());
                current.setItem(raw, left.isEmpty() ? null : left.values().iterator().next());
            }
            case HOTBAR_SWAP -> {
                ItemStack hotbar = inventory.getItem(key);
                inventory.setItem(key, empty(item) ? null : item.clone());
                current.setItem(raw, empty(hotbar) ? null : hotbar);
            }
            // Dropped items just leave the slot and no item entity is spawned, unlike the server,
            // which throws them out from the player.
            case DROP_ONE_SLOT -> {
                ItemStack left = item.clone();
                left.setAmount(item.getAmount() - 1);
                current.setItem(raw, left.getAmount() > 0 ? left : null);
            }
            case DROP_ALL_SLOT -> current.setItem(raw, null);
            // COLLECT_TO_CURSOR lands here with UNKNOWN and NOTHING, so a double click never
            // gathers matching stacks onto the cursor as it does on the server.
            default -> {
                // nothing moves
            }
        }
    }

    // ================= object =================

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Player other && other.getUniqueId().equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "StandinPlayer{name=" + name + "}";
    }
}
