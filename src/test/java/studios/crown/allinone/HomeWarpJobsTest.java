/*
 * Plays the home and warp commands and menus as players would, on one server started for the class
 * with teleport warm-ups and cooldowns set to zero so teleports and repeated commands go through
 * at once. The shared admin is op and joins in start; each test joins its own player and uses
 * distinct home and warp names, since these live on for the rest of the class. slotOf finds menu
 * buttons by their displayed name and awaitAt checks where a player ends up, so the tests depend
 * on item names rather than slot numbers.
 */
package studios.crown.allinone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;
import standin.StandinSender;

/** The home and warp jobs, with their menus, run behind the licence gate. */
class HomeWarpJobsTest {

    @TempDir
    static Path root;
    static PluginHarness harness;
    static World world;
    static StandinPlayer admin;

    @BeforeAll
    static void start() {
        for (String cause : new String[] {"spawn", "home", "warp"}) {
            // Zero warm-up and cooldown for spawn, home and warp; otherwise the back-to-back
            // teleports below would be delayed or refused.
            PluginHarness.setting(root, "modules/teleport.yml", "warmups." + cause, 0);
            PluginHarness.setting(root, "modules/teleport.yml", "cooldowns." + cause, 0);
        }
        // Zero lets admin look up other players' homes more than once in a row.
        PluginHarness.setting(root, "modules/home.yml", "others-lookup-cooldown-seconds", 0);
        harness = PluginHarness.started(root);
        world = harness.server.getWorld("world");
        admin = harness.join("Admin");
        admin.setOp(true);
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    /** Waits for a window titled {@code title}, then returns the raw slot of the item named {@code name}, else -1. */
    static int slotOf(StandinPlayer player, String title, String name) {
        // The title is read on the server thread inside the await, so a window that opens a few
        // ticks later is still found.
        harness.await(() -> player.openInventoryTop() != null
                        && harness.server.sync(() -> StandinSender.plain(player.getOpenInventory().title())).contains(title),
                () -> player.getName() + " has no window '" + title + "'");
        return harness.server.sync(() -> {
            Inventory top = player.openInventoryTop();
            for (int slot = 0; slot < top.getSize(); slot++) {
                ItemStack item = top.getItem(slot);
                // Items without meta or a display name are passed over, so empty and filler slots
                // cannot match.
                if (item != null && item.hasItemMeta() && item.getItemMeta().displayName() != null
                        && StandinSender.plain(item.getItemMeta().displayName()).equals(name)) {
                    return slot;
                }
            }
            // -1 is what warpPermissionLockAndHiddenWarps relies on to show that a hidden warp is
            // not listed.
            return -1;
        });
    }

    @Test
    void homeJob() {
        StandinPlayer p = harness.join("Homer");
        p.move(new Location(world, 20.5, 65, 20.5));
        // The reply shows block coordinates: 20.5 becomes 20.
        harness.expect(p, "sethome base", "Home base set at 20, 65, 20");
        p.move(new Location(world, 30.5, 65, 30.5));
        harness.expect(p, "home base", "Teleported to home base");
        harness.awaitAt(p, 20, 20);
        harness.expect(p, "home nope", "You have no home named nope");

        // Overwrite after confirmation.
        p.move(new Location(world, 25.5, 65, 25.5));
        // Setting an existing name again opens a confirmation window instead of replying.
        harness.run(p, "sethome base");
        p.click(slotOf(p, "Replace this home?", "Confirm"), ClickType.LEFT);
        harness.awaitMessage(p, "Home base moved to 25, 65, 25");

        // Menu: click to teleport, shift-right to delete after confirmation.
        p.move(new Location(world, 0.5, 65, 0.5));
        harness.run(p, "homes");
        p.click(slotOf(p, "Your Homes", "base"), ClickType.LEFT);
        harness.awaitMessage(p, "Teleported to home base");
        harness.awaitAt(p, 25, 25);
        harness.run(p, "homes");
        // Shift-right opens the delete confirmation instead of teleporting.
        p.click(slotOf(p, "Your Homes", "base"), ClickType.SHIFT_RIGHT);
        p.click(slotOf(p, "Delete this home?", "Confirm"), ClickType.LEFT);
        harness.awaitMessage(p, "Home base deleted");
        harness.expect(p, "delhome base", "You have no home named base");

        // Another player's homes.
        harness.expect(p, "sethome shed", "Home shed set");
        // The extra argument names the owner, so admin uses Homer's home.
        harness.expect(admin, "home shed Homer", "Teleported to home shed");
        harness.expect(admin, "delhome shed Homer", "Deleted home shed of Homer");
        harness.expect(p, "home shed", "You have no home named shed");
    }

    @Test
    void homeNameAndLimitRules() {
        StandinPlayer p = harness.join("Limiter");
        // Seventeen letters, one more than the limit of 16.
        harness.expect(p, "sethome abcdefghijklmnopq", "is not a valid home name (at most 16");
        p.grant("crownstudios.home.limit.1");
        harness.expect(p, "sethome one", "Home one set");
        // limit.1 allows one home; granting limit.2 then lets the same sethome two go through.
        harness.expect(p, "sethome two", "You have reached your limit of 1 homes");
        p.grant("crownstudios.home.limit.2");
        harness.expect(p, "sethome two", "Home two set");
    }

    @Test
    void homesOfAnOfflineOwnerAndChatListWithTheMenuOff() {
        StandinPlayer owner = harness.join("Absent");
        harness.expect(owner, "sethome cabin", "Home cabin set");
        harness.quit(owner);
        harness.run(admin, "homes Absent");
        // Even for another player's homes, the menu title reads "Your Homes".
        assertTrue(slotOf(admin, "Your Homes", "cabin") >= 0, "the offline owner's home is not in the menu");
        harness.server.sync(() -> admin.closeInventory());

        PluginHarness.setting(root, "modules/home.yml", "gui.enabled", false);
        // The reload applies gui.enabled false, so homes is answered as a chat list.
        harness.expect(harness.server.console(), "crownstudios reload", "");
        try {
            harness.expect(admin, "homes Absent", "Homes of Absent (1)");
            // Cabin was set where Absent joined, at 0, 65, 0.
            harness.awaitMessage(admin, "- cabin (world 0, 65, 0)");
            harness.expect(owner = harness.join("Absent"), "homes", "Homes of Absent (1)");
        } finally {
            // Restored in finally, so the other tests get their menus back even if this one fails.
            PluginHarness.setting(root, "modules/home.yml", "gui.enabled", true);
            harness.run(harness.server.console(), "crownstudios reload");
        }
    }

    @Test
    void warpJob() {
        admin.move(new Location(world, -30.5, 65, 15.5));
        // Coordinates round down to blocks: -30.5 becomes -31 and 15.5 becomes 15.
        harness.expect(admin, "setwarp shop", "Warp shop created at -31, 65, 15");
        harness.expect(admin, "setwarp shop category market", "Set category of warp shop to market");
        harness.expect(admin, "setwarp shop icon DIAMOND", "Set icon of warp shop to DIAMOND");
        // A dot in the name is refused.
        harness.expect(admin, "setwarp a.b", "'a.b' is not a valid warp name");

        StandinPlayer p = harness.join("Traveler");
        harness.expect(p, "warp shop", "Teleported to warp shop");
        harness.awaitAt(p, -31, 15);
        harness.expect(p, "warp nope", "There is no warp named nope");

        p.move(new Location(world, 0.5, 65, 0.5));
        harness.run(p, "warps");
        int slot = slotOf(p, "Warps", "shop");
        // The icon set above is what the warp's button shows.
        assertEquals(Material.DIAMOND, harness.server.sync(() -> p.openInventoryTop().getItem(slot).getType()));
        p.click(slot, ClickType.LEFT);
        harness.awaitMessage(p, "Teleported to warp shop");
        harness.awaitAt(p, -31, 15);

        p.move(new Location(world, 0.5, 65, 0.5));
        // The console sends another player by adding their name.
        harness.expect(harness.server.console(), "warp shop Traveler", "Sent Traveler to warp shop");
        harness.awaitAt(p, -31, 15);
        harness.expect(admin, "delwarp shop", "Warp shop deleted");
        harness.expect(p, "warp shop", "There is no warp named shop");
    }

    @Test
    void warpPermissionLockAndHiddenWarps() {
        admin.move(new Location(world, 40.5, 65, -40.5));
        harness.expect(admin, "setwarp vault", "Warp vault created");
        harness.expect(admin, "setwarp vault permission crownstudios.warp.vault", "Set permission of warp vault");
        harness.expect(admin, "setwarp attic", "Warp attic created");
        harness.expect(admin, "setwarp attic hidden true", "Set hidden of warp attic to true");

        StandinPlayer p = harness.join("Visitor");
        // A locked warp names itself in its refusal, while a hidden one is reported as not
        // existing.
        harness.expect(p, "warp vault", "You do not have permission to use warp vault");
        harness.expect(p, "warp attic", "There is no warp named attic");
        harness.run(p, "warps");
        int slot = slotOf(p, "Warps", "vault");
        // The locked warp is listed, shown as a barrier.
        assertEquals(Material.BARRIER, harness.server.sync(() -> p.openInventoryTop().getItem(slot).getType()));
        assertEquals(-1, slotOf(p, "Warps", "attic"), "a hidden warp is listed");
        p.click(slot, ClickType.LEFT);
        // Five ticks give a teleport time to happen; X still at 0, where Visitor started, shows
        // that none did.
        harness.server.waitTicks(5);
        assertEquals(0, harness.server.sync(() -> p.getLocation().getBlockX()), "a locked warp teleported");

        p.grant("crownstudios.warp.vault");
        harness.expect(p, "warp vault", "Teleported to warp vault");
        // -40.5 rounds down to block -41.
        harness.awaitAt(p, 40, -41);
    }
}
