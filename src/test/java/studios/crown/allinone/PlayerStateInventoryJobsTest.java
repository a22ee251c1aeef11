/*
 * Drives the player-state and inventory commands end to end on one test server that start launches
 * once for the whole class. start writes the kit, fly and repair overrides before the server
 * starts, so every test sees them. Each test joins players under its own names and issues commands
 * through harness.expect or run. It then checks the reply, the player's state or the audit log.
 * Players joined in one test stay online on the shared server. The helpers build worn tools, read
 * their wear and read audit details once the queue is flushed.
 */
package studios.crown.allinone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinConsole;
import standin.StandinPlayer;
import studios.crown.allinone.api.CrownAllInOne;
import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.module.audit.service.AuditServiceImpl;

/** The playerstate and inventory jobs run in the stand-in host behind the licence gate. */
class PlayerStateInventoryJobsTest {

    /**
     * Static, so JUnit creates the folder before the static start method runs and all tests share
     * it.
     */
    @TempDir
    static Path root;
    /**
     * Set in start and closed in stop; every test in the class runs against this one server.
     */
    static PluginHarness harness;
    static StandinConsole console;

    @BeforeAll
    static void start() {
        // Settings must be written before started, because the plugin reads its module files at
        // startup; with the starter kit off, a join adds no items to the inventories these tests
        // inspect.
        PluginHarness.setting(root, "modules/kit.yml", "kits.starter.first-join", false);
        // Written as World_Nether while the tests move players to world_nether, so the
        // disabled-world check in flyDisabledWorldGodKeptAndRepairBlacklist depends on the names
        // matching regardless of case.
        PluginHarness.setting(root, "modules/playerstate.yml", "fly.disabled-worlds", List.of("World_Nether"));
        // With persistence off, flight granted in one session is taken away on the next join, as
        // flyAndGodForOthersAreReconciledOnJoin checks.
        PluginHarness.setting(root, "modules/playerstate.yml", "fly.persist-across-sessions", false);
        // The blacklisted diamond sword makes repair hand refuse it and makes repair all skip it
        // while still mending other items.
        PluginHarness.setting(root, "modules/playerstate.yml", "repair.blacklist", List.of("diamond_sword"));
        harness = PluginHarness.started(root);
        console = harness.server.console();
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    /**
     * Builds a tool with wear 100 for the repair checks; the edited meta must be written back with
     * setItemMeta, because getItemMeta hands out a copy.
     */
    private static ItemStack damaged(Material material) {
        ItemStack stack = new ItemStack(material);
        Damageable meta = (Damageable) stack.getItemMeta();
        meta.setDamage(100);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Reads the wear of a stack: 0 after a successful repair, 100 if the item was left alone; the
     * cast expects a damageable item such as those made by damaged.
     */
    private static int damage(ItemStack stack) {
        return ((Damageable) stack.getItemMeta()).getDamage();
    }

    /** The details of the audit entries for {@code action} on {@code target}, once the queue is written. */
    private static List<String> audited(String action, String target) throws Exception {
        // Waiting on the future from drain before querying makes entries queued by the click just
        // performed visible to recent.
        AuditService audit = CrownAllInOne.get().services().get(AuditService.class).orElseThrow();
        ((AuditServiceImpl) audit).drain().get();
        // Asks for up to 200 entries of the action with no upper time bound, keeps those whose
        // target equals the player name, and maps a missing target or details to the empty string,
        // keeping the order recent returns.
        return audit.recent(200, Long.MAX_VALUE, Optional.of(action)).get().stream()
                .filter(entry -> entry.target().orElse("").equals(target))
                .map(entry -> entry.details().orElse("")).toList();
    }

    /**
     * One op player runs heal, feed, hat, repair, clear and suicide in order; ci empties what
     * earlier steps filled, and suicide must come last because it kills ada.
     */
    @Test
    void healFeedHatRepairClearAndSuicide() {
        StandinPlayer ada = harness.join("ada");
        ada.setOp(true);
        // Lowering health and setting food to 3 first gives heal and feed something to restore;
        // the food change runs on the main thread through sync.
        ada.damage(5, DamageCause.FALL);
        harness.server.sync(() -> ada.setFoodLevel(3));
        harness.expect(ada, "heal", "You have been healed.");
        assertEquals(20.0, ada.getHealth());
        harness.expect(ada, "feed", "Your hunger has been filled.");
        assertEquals(20, ada.getFoodLevel());
        harness.expect(console, "heal zed", "No player named zed is online.");

        // With an empty hand, hat refuses; with a helmet in hand, the helmet moves to the head and
        // the hand becomes air.
        harness.expect(ada, "hat", "Hold the item you want to wear.");
        harness.server.sync(() -> ada.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_HELMET)));
        harness.expect(ada, "hat", "Enjoy your new hat.");
        assertEquals(Material.DIAMOND_HELMET, ada.getInventory().getHelmet().getType());
        assertTrue(ada.getInventory().getItemInMainHand().getType().isAir());
        // A full inventory while the collection box cannot be written: the old helmet is dropped.
        harness.server.sync(() -> {
            // Filling slots 0 to 35 also puts dirt in the main hand, so the next hat wears a dirt
            // stack, and the diamond helmet finds no free slot.
            for (int slot = 0; slot < 36; slot++) {
                ada.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
            }
        });
        // Renaming the table makes collection-box writes fail, leaving dropping the helmet as the
        // only outcome; the finally block restores the name so later tests have a working table.
        PluginHarness.execute(root, "ALTER TABLE collection_box RENAME TO collection_box_off");
        try {
            harness.expect(ada, "hat", "Enjoy your new hat.");
            // Polls for exactly one diamond helmet item within two blocks of ada, because the drop
            // need not exist yet when the reply arrives.
            harness.await(() -> ada.getWorld().getNearbyEntities(BoundingBox.of(ada.getLocation(), 2, 2, 2),
                    entity -> entity instanceof Item item && item.getItemStack().getType() == Material.DIAMOND_HELMET)
                    .size() == 1, () -> "the old helmet was not dropped");
        } finally {
            PluginHarness.execute(root, "ALTER TABLE collection_box_off RENAME TO collection_box");
        }

        // An iron pickaxe is not blacklisted, so the command brings its wear from 100 to 0.
        harness.server.sync(() -> ada.getInventory().setItemInMainHand(damaged(Material.IRON_PICKAXE)));
        harness.expect(ada, "fix", "Repaired the item in your hand.");
        assertEquals(0, damage(ada.getInventory().getItemInMainHand()));

        // ci does not clear at once: it opens a menu, and the click on slot 11 leads to the
        // cleared message and an empty inventory.
        harness.run(ada, "ci");
        harness.await(() -> ada.openInventoryTop() != null, () -> "no confirmation menu");
        ada.click(11, ClickType.LEFT);
        harness.awaitMessage(ada, "Your inventory was cleared.");
        assertTrue(ada.getInventory().isEmpty());

        harness.expect(ada, "suicide", "Goodbye, cruel world.");
        assertTrue(ada.isDead());
    }

    /** Fly and god for another player; god blocks void damage; flight not kept across sessions ends on join. */
    @Test
    void flyAndGodForOthersAreReconciledOnJoin() {
        // Every command here comes from the console and names eve as the target.
        StandinPlayer eve = harness.join("eve");
        harness.expect(console, "fly eve", "Flight turned on for eve.");
        assertTrue(eve.getAllowFlight());
        harness.expect(console, "god eve on", "God mode turned on for eve.");
        // A second on reports the existing state instead of toggling; an argument other than on or
        // off is rejected by name.
        harness.expect(console, "god eve on", "God mode is already on for eve.");
        harness.expect(console, "god eve maybe", "'maybe' is not valid.");
        harness.expect(console, "god zed", "No player named zed is online.");
        // With god mode on, even 100 void damage leaves health at the full 20.
        eve.damage(100, DamageCause.VOID);
        assertEquals(20.0, eve.getHealth());

        // The host keeps the flight across the rejoin; it is not kept across sessions, so the join takes it,
        // even from an op.
        eve.setOp(true);
        harness.quit(eve);
        StandinPlayer again = harness.join("eve");
        // The rejoin returns a new player object, and flight is off on it because persistence was
        // disabled in start.
        assertFalse(again.getAllowFlight());
    }

    /** Rules: on a world change flight obeys the disabled worlds (bypass permission) and god mode stays; the repair blacklist. */
    @Test
    void flyDisabledWorldGodKeptAndRepairBlacklist() {
        // Only the use permissions are granted, not the world bypass, so entering the nether takes
        // flight away.
        StandinPlayer fay = harness.join("fay");
        fay.grant("crownstudios.fly.use");
        fay.grant("crownstudios.god.use");
        harness.expect(fay, "fly", "Flight turned on.");
        harness.expect(fay, "god", "God mode turned on.");
        // The move into world_nether is handled as a world change; the await polls because flight
        // removal need not be done when move returns.
        fay.move(new Location(harness.server.getWorld("world_nether"), 0, 70, 0));
        harness.await(() -> !fay.getAllowFlight(), () -> "flight kept in world_nether");
        // God mode is not kept across sessions by default, yet the world change leaves it on.
        fay.damage(5, DamageCause.ENTITY_ATTACK);
        assertEquals(20.0, fay.getHealth());
        // Without the bypass, fly refuses and names the world; once crownstudios.fly.bypass.world
        // is granted, the same command turns flight on there.
        harness.expect(fay, "fly", "Flight is not allowed in world_nether.");
        fay.grant("crownstudios.fly.bypass.world");
        harness.expect(fay, "fly", "Flight turned on.");

        fay.grant("crownstudios.repair.hand");
        fay.grant("crownstudios.repair.all");
        harness.server.sync(() -> {
            fay.getInventory().setItemInMainHand(damaged(Material.DIAMOND_SWORD));
            fay.getInventory().setItem(5, damaged(Material.IRON_SHOVEL));
        });
        harness.expect(fay, "repair hand", "That item cannot be repaired.");
        // The reply counts 1 item because the blacklisted sword is skipped: the sword keeps wear
        // 100 and the shovel in slot 5 drops to 0.
        harness.expect(fay, "repair all", "Repaired 1 item(s).");
        assertEquals(100, damage(fay.getInventory().getItemInMainHand()));
        assertEquals(0, damage(fay.getInventory().getItem(5)));
    }

    @Test
    void enderChestInvseeAndArmourMenu() throws Exception {
        // vic, as an op, inspects tom, who holds 5 gold ingots in slot 0 and wears an iron helmet.
        StandinPlayer vic = harness.join("vic");
        StandinPlayer tom = harness.join("tom");
        vic.setOp(true);
        harness.server.sync(() -> {
            tom.getInventory().setItem(0, new ItemStack(Material.GOLD_INGOT, 5));
            tom.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET));
        });
        // Each window is closed before the next command, as a client does before typing one.
        harness.run(vic, "ec");
        // assertSame shows that ec opens vic's own ender chest object, not a copy held by the
        // menu.
        assertSame(vic.getEnderChest(), harness.server.sync(vic::openInventoryTop));
        harness.server.sync(() -> vic.closeInventory());
        harness.expect(vic, "echest tom", "Opened the ender chest of tom.");
        assertSame(tom.getEnderChest(), harness.server.sync(vic::openInventoryTop));
        harness.server.sync(() -> vic.closeInventory());

        // inv opens tom's live inventory; the click moves the gold onto vic's cursor and records
        // an INVSEE_MODIFY entry naming the slot, click type and stack.
        harness.expect(vic, "inv tom", "Opened the inventory of tom.");
        assertSame(tom.getInventory(), harness.server.sync(vic::openInventoryTop));
        assertTrue(vic.click(0, ClickType.LEFT));
        assertEquals(Material.GOLD_INGOT, vic.getItemOnCursor().getType());
        assertTrue(audited("INVSEE_MODIFY", "tom").get(0).contains("slot 0 (LEFT) holding 5x GOLD_INGOT"));
        harness.server.sync(() -> vic.closeInventory());

        // In the armour view the helmet sits at index 1, and the click returns false, so the view
        // cannot be changed.
        harness.expect(vic, "invsee tom armor", "Opened the inventory of tom.");
        assertEquals(Material.IRON_HELMET, harness.server.sync(() -> vic.openInventoryTop().getItem(1)).getType());
        assertFalse(vic.click(1, ClickType.LEFT));
        // recent returns the newest entries first, so the three views of tom come back in the
        // reverse of the order this test opened them; vic's own ec view targets vic and is
        // filtered out.
        assertEquals(List.of("armour", "inventory", "ender chest"), audited("INVSEE_VIEW", "tom"));

        // Refusals follow: an unknown name, the viewer's own name, ec from a non-op player, and a
        // target who has quit.
        harness.expect(vic, "invsee zed", "No player named zed is online.");
        harness.expect(vic, "invsee vic", "Open your own inventory with E.");
        harness.expect(tom, "ec", "Unknown command");
        harness.quit(tom);
        harness.expect(vic, "invsee tom", "tom is offline");
    }

    /** Rule: without crownstudios.invsee.modify a click or a drag in the viewed inventory changes nothing. */
    @Test
    void invseeChangesNeedTheModifyPermission() throws Exception {
        // una is an op, but setting crownstudios.invsee.modify to false overrides that for this
        // one permission.
        StandinPlayer una = harness.join("una");
        StandinPlayer val = harness.join("val");
        una.setOp(true);
        una.set("crownstudios.invsee.modify", false);
        harness.server.sync(() -> val.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 3)));
        harness.expect(una, "invsee val", "Opened the inventory of val.");
        // A click and a drag with 4 stone on the cursor are both refused: slot 0 keeps 3 diamonds,
        // slot 1 stays empty, and no modify entry for val is written.
        assertFalse(una.click(0, ClickType.LEFT));
        harness.server.sync(() -> una.setItemOnCursor(new ItemStack(Material.STONE, 4)));
        assertFalse(una.drag(1, 2));
        assertEquals(3, val.getInventory().getItem(0).getAmount());
        assertTrue(val.getInventory().getItem(1) == null || val.getInventory().getItem(1).getType().isAir());
        assertTrue(audited("INVSEE_MODIFY", "val").isEmpty());
    }
}
