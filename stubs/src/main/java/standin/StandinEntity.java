// Stand-in host: non-player entities (a mob, a dropped item) and the physical contacts the host fires (mob targeting, pickup, pressure plate).
package standin;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public abstract class StandinEntity extends StandinSender implements Entity {

    private final UUID uuid = UUID.randomUUID();
    private final String name;
    private final PersistentDataContainer data = new StandinDataContainer();
    private volatile Location location;

    StandinEntity(StandinServer server, String name, Location location) {
        super(server);
        this.name = name;
        this.location = location.clone();
    }

    /** A mob next to {@code target} chooses it as its target: fires EntityTargetLivingEntityEvent; true unless cancelled. */
    public static boolean mobTargets(StandinPlayer target) {
        StandinServer server = (StandinServer) target.getServer();
        server.checkMain("mob targeting");
        Mob mob = new Mob(server, target.getLocation().add(2, 0, 0));
        EntityTargetLivingEntityEvent event =
                new EntityTargetLivingEntityEvent(mob, target, EntityTargetEvent.TargetReason.CLOSEST_PLAYER);
        server.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    /** {@code player} walks over a dropped stack: fires EntityPickupItemEvent; unless cancelled the stack goes into the inventory. */
    public static boolean pickUp(StandinPlayer player, ItemStack stack) {
        StandinServer server = (StandinServer) player.getServer();
        server.checkMain("item pickup");
        DroppedItem item = new DroppedItem(server, player.getLocation(), stack);
        EntityPickupItemEvent event = new EntityPickupItemEvent(player, item, 0);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        player.getInventory().addItem(item.getItemStack());
        return true;
    }

    /** {@code player} steps on a pressure plate at its feet: fires a PHYSICAL PlayerInteractEvent; true when the plate triggers. */
    public static boolean stepOnPlate(StandinPlayer player) {
        StandinServer server = (StandinServer) player.getServer();
        server.checkMain("pressure plate");
        Block block = player.getWorld().getBlockAt(player.getLocation());
        block.setType(Material.STONE_PRESSURE_PLATE);
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.PHYSICAL, null, block, BlockFace.SELF);
        server.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    @Override
    protected String label() {
        return name;
    }

    @Override
    public String getName() {
        return name;
    }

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
        this.location = location.clone();
        return true;
    }

    @Override
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        return teleport(location);
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location loc, PlayerTeleportEvent.TeleportCause cause) {
        // Completes at once; Paper's teleportAsync may complete later, after loading the target
        // chunk.
        return CompletableFuture.completedFuture(teleport(loc));
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    /**
     * Ignored; on the server this sets the entity burning for that many ticks.
     */
    @Override
    public void setFireTicks(int ticks) {
    }

    @Override
    public boolean isInvulnerable() {
        return false;
    }

    /**
     * Ignored, and isInvulnerable stays false, whereas the server keeps the flag.
     */
    @Override
    public void setInvulnerable(boolean flag) {
    }

    /**
     * Always false, even after setHealth(0), which on the server kills the mob.
     */
    @Override
    public boolean isDead() {
        return false;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** A hostile mob; only what targeting needs. */
    public static final class Mob extends StandinEntity implements LivingEntity {

        private final StandinAttributeInstance maxHealth = new StandinAttributeInstance(Attribute.MAX_HEALTH, 20);
        private volatile double health = 20;

        Mob(StandinServer server, Location location) {
            super(server, "Zombie", location);
        }

        /**
         * Null for every attribute but max health, though a real zombie has others such as
         * movement speed.
         */
        @Override
        public AttributeInstance getAttribute(Attribute attribute) {
            return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
        }

        @Override
        public double getHealth() {
            return health;
        }

        /**
         * No range check, unlike the server, which throws IllegalArgumentException for health
         * below zero or above the maximum.
         */
        @Override
        public void setHealth(double health) {
            this.health = health;
        }

        /**
         * Applies nothing and returns false; the server applies the effect.
         */
        @Override
        public boolean addPotionEffect(PotionEffect effect) {
            return false;
        }

        @Override
        public void removePotionEffect(PotionEffectType type) {
        }

        @Override
        public Collection<PotionEffect> getActivePotionEffects() {
            return List.of();
        }
    }

    /** A dropped item stack lying on the ground. */
    public static final class DroppedItem extends StandinEntity implements Item {

        private volatile ItemStack stack;

        DroppedItem(StandinServer server, Location location, ItemStack stack) {
            super(server, "Item", location);
            this.stack = stack.clone();
        }

        @Override
        public ItemStack getItemStack() {
            return stack.clone();
        }
    }
}
