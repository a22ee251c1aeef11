/*
 * Runs the admin side of the plugin on one server started once for the whole class: the
 * /crownstudios command under its cs and aio aliases, enabling and disabling modules, the admin
 * panel's clicks, cache clearing and /help paging. The static harness, console and temp root are
 * shared by every test, so each test joins players under its own adm_ names. Each test that
 * toggles a module also turns it back on, because the module count at the end of
 * dependencyChecksOnDisableAndEnable expects all 21 running, whatever order JUnit picks. A short
 * audit flush interval, written before start, lets audit rows from panel toggles be awaited.
 */
package studios.crown.allinone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static studios.crown.allinone.PluginHarness.query;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinConsole;
import standin.StandinPlayer;
import standin.StandinSender;

/** The admin jobs: /crownstudios with its panel, and /help. */
class AdminJobsTest {

    /**
     * Static, so one directory holds the plugin's files and database for every test in the class;
     * query reads audit_log from it.
     */
    @TempDir
    static Path root;
    /**
     * Opened in start and closed in stop; every test runs against its live, shared state.
     */
    static PluginHarness harness;
    static StandinConsole console;

    @BeforeAll
    static void start() {
        // Has to be written under root before the harness starts so the audit module reads a
        // 1-second flush interval; the audit await in the panel test relies on it.
        PluginHarness.setting(root, "modules/audit.yml", "flush-interval-seconds", 1);
        harness = PluginHarness.started(root);
        console = harness.server.console();
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    @Test
    void crownstudiosSubcommandsAnswer() {
        // Each alias reaches the same command from the console. Debug for home is turned on and
        // then off again, so no module is left logging for later tests.
        harness.expect(console, "crownstudios", "/crownstudios database - database status");
        harness.expect(console, "cs version", "Version 1.0.0, API 2.0.0");
        harness.expect(console, "aio reload", "modules in");
        harness.expect(console, "cs database", "Type: sqlite, healthy: yes, schema version: 1");
        harness.expect(console, "cs modules info home", "Depends on: audit, profile, teleport");
        harness.expect(console, "cs debug home on", "Debug logging turned on for home.");
        harness.expect(console, "cs debug", "Debug logging is on for: home");
        harness.expect(console, "cs debug home off", "turned off for home");
        harness.expect(console, "cs debug stats", "Storage: ");
        // The panel is an inventory window, so the console is refused.
        harness.expect(console, "cs panel", "Only players can do that.");
        // Mistaken input the code checks.
        harness.expect(console, "cs modules info nope", "There is no module named nope.");
        harness.expect(console, "cs debug nope on", "There is no module named nope.");
        // Without admin.use the command is not there for the player.
        StandinPlayer plain = harness.join("adm_plain");
        harness.expect(plain, "cs version", "Unknown command");
    }

    @Test
    void disabledModuleEnablesAgainAndItsCommandWorks() {
        StandinPlayer ada = harness.join("adm_ada");
        harness.join("adm_abe");
        // Op is what lets ada run sethome and minecraft:reload; abe only adds a second online
        // player.
        harness.server.sync(() -> ada.setOp(true));
        harness.expect(ada, "sethome base", "Home base set");
        // The home was set where ada joined (block X 0, as the last await checks), so moving to
        // 40, 65, 40 makes the return to it visible.
        harness.server.sync(() -> ada.teleport(new Location(ada.getWorld(), 40, 65, 40)));
        // A confirmation opened over the home menu belongs to the module too: the disable closes it.
        harness.run(ada, "homes");
        // Slot 10 holds base in the home menu; shift-right asks to delete it, which opens the
        // confirmation window.
        harness.server.sync(() -> ada.click(10, ClickType.SHIFT_RIGHT));
        assertEquals("Delete this home?", title(ada));
        // The command tree is rebuilt by the server's /minecraft:reload: only running modules'
        // commands are registered, bound to the module's current instance.
        harness.expect(console, "cs modules disable home", "change after /minecraft:reload or a restart");
        // Once the disable has returned, the confirmation window must be gone.
        assertNotEquals("Delete this home?", title(ada));
        harness.expect(ada, "minecraft:reload", "Reloading!");
        // After the reload the disabled module's command is no longer in the tree.
        harness.expect(ada, "home base", "Unknown command");
        harness.expect(console, "cs modules enable home", "Module home enabled.");
        // A second reload is needed to register home's commands again against the new instance.
        harness.expect(console, "minecraft:reload", "Reloading!");
        // The enabled module loads the homes of players already online in the background.
        var homes = studios.crown.allinone.api.CrownAllInOne.get().services()
                .get(studios.crown.allinone.api.teleport.HomeService.class).orElseThrow();
        // The homes are loaded in the background, so the test waits for the service to list ada's
        // home before it sends the home command.
        harness.await(() -> !homes.homes(ada.getUniqueId()).isEmpty(), () -> "homes not loaded again");
        harness.expect(ada, "home base", "Teleported to home base");
        // The reply can arrive before the move, so the position is awaited rather than read once.
        harness.await(() -> ada.getLocation().getBlockX() == 0, () -> "not back home: " + ada.getLocation());
    }

    @Test
    void dependencyChecksOnDisableAndEnable() {
        // The order matters: collection can only stop once both kit and playerstate are stopped,
        // and kit can only start again once collection runs.
        harness.expect(console, "cs modules disable collection", "still required by kit, playerstate");
        harness.expect(console, "cs modules disable kit", "Module kit disabled.");
        harness.expect(console, "cs modules disable playerstate", "Module playerstate disabled.");
        harness.expect(console, "cs modules disable collection", "Module collection disabled.");
        // Disabling twice is refused, just as enabling kit twice is below.
        harness.expect(console, "cs modules disable collection", "not running");
        harness.expect(console, "cs modules enable kit", "depends on 'collection' which is not running");
        harness.expect(console, "cs modules enable collection", "Module collection enabled.");
        harness.expect(console, "cs modules enable kit", "Module kit enabled.");
        harness.expect(console, "cs modules enable playerstate", "Module playerstate enabled.");
        harness.expect(console, "cs modules enable kit", "already enabled");
        harness.expect(console, "cs modules enable nope", "unknown module");
        // All 21 running again confirms this test leaves the shared server as it found it.
        harness.expect(console, "cs modules", "21 enabled, 0 with problems");
    }

    @Test
    void panelTogglesAModuleAfterTwoConfirmationsAndAudits() throws Exception {
        StandinPlayer bea = harness.join("adm_bea");
        harness.server.sync(() -> bea.setOp(true));
        harness.run(bea, "cs panel");
        // The lore of slot 5 shows storage connections, and slot 7 shows cache statistics such as
        // "4 caches, 37 entries, 92% hits".
        assertTrue(lore(bea, 5).contains("Connections:"), lore(bea, 5));
        assertTrue(lore(bea, 7).matches("\\d+ caches, \\d+ entries, .*% hits"), lore(bea, 7));
        // Slot 20 is the ninth module, warp; 11 confirms twice.
        for (String expected : List.of("Module warp disabled.", "Module warp enabled.")) {
            // Slot 20 opens the toggle for warp and two clicks on slot 11 pass both confirmations;
            // the loop runs the same clicks twice, so the first pass disables warp and the second
            // enables it again.
            clicks(bea, 20, 11, 11);
            harness.awaitMessage(bea, expected);
            bea.clearMessages();
            // The panel comes back with slot 20 gray when warp is disabled and lime when it is
            // enabled.
            Material shown = harness.server.sync(() -> bea.openInventoryTop().getItem(20).getType());
            assertEquals(expected.endsWith("disabled.") ? Material.GRAY_CONCRETE : Material.LIME_CONCRETE, shown);
        }
        // The rows have to be in this order and carry bea as actor; the 1-second flush set in
        // start keeps the wait short.
        harness.await(() -> query(root, "SELECT action FROM audit_log WHERE target = 'warp' AND actor_name = 'adm_bea'")
                .equals(List.of("MODULE_DISABLE", "MODULE_ENABLE")), () -> "audit_log has no module toggles");
        console.clearMessages();
        // Slot 3, confirmed twice the same way, reloads the plugin, whose summary goes to the
        // console, so the console is cleared first.
        clicks(bea, 3, 11, 11);
        harness.awaitMessage(console, "modules in");
    }

    @Test
    void cacheClearReportsEntriesDroppedByNameAndInAll() {
        harness.join("adm_cid");
        harness.join("adm_cora");
        // Twenty ticks give the two joins time to put their profiles in the cache before its size
        // is read.
        harness.server.waitTicks(20);
        StandinSender sender = console;
        // The listing and both clears run in one sync block, so nothing can change the caches
        // between them and the counts compared below stay consistent.
        String[] clearAll = harness.server.sync(() -> {
            sender.clearMessages();
            harness.server.dispatch(console, "cs cache");
            List<String> listing = List.copyOf(sender.messages());
            sender.clearMessages();
            harness.server.dispatch(console, "cs cache clear profile:records");
            harness.server.dispatch(console, "cs cache clear");
            return new String[] {String.join("\n", listing), String.join("\n", sender.messages())};
        });
        // Each line " - name: N entries" is parsed: caches counts the lines, entries sums N, and
        // profiles keeps N for profile:records, staying -1 if that line is absent.
        Matcher sizes = Pattern.compile(" - ([\\w:]+): (\\d+) entries").matcher(clearAll[0]);
        int caches = 0;
        int entries = 0;
        int profiles = -1;
        while (sizes.find()) {
            caches++;
            entries += Integer.parseInt(sizes.group(2));
            profiles = sizes.group(1).equals("profile:records") ? Integer.parseInt(sizes.group(2)) : profiles;
        }
        // Needs at least the two joined profiles and more entries than caches.
        assertTrue(profiles >= 2 && entries > caches, clearAll[0]);
        assertTrue(clearAll[1].contains("Cleared " + profiles + " entries from profile:records."), clearAll[1]);
        // Clearing profile:records first means the clear-all reports the rest. For example, with
        // 10 entries in all and 2 in profile:records, the first clear reports 2 and the second
        // reports 8.
        assertTrue(clearAll[1].contains("Cleared " + (entries - profiles) + " entries from every cache."), clearAll[1]);
        harness.expect(console, "cs cache clear nope", "There is no cache named nope.");
    }

    @Test
    void helpListsModulesAndPagesCommandsAndPermissions() {
        StandinPlayer dan = harness.join("adm_dan");
        harness.expect(dan, "help", "Modules (21)");
        harness.expect(dan, "cshelp modules", " - Collection Box (collection, 3 commands)");
        harness.expect(dan, "help module collection", "/collect - Open your collection box");
        harness.expect(dan, "help module admin commands 2", "Commands (page 2/3");
        harness.awaitMessage(dan, "Next page: /help module admin commands 3");
        // A page past the end shows the last page, with no next-page hint.
        harness.expect(dan, "help module admin commands 9", "Commands (page 3/3");
        // After the last page, no message may offer a next page.
        assertTrue(dan.messages().stream().noneMatch(m -> m.contains("Next page")), dan.messages()::toString);
        harness.expect(dan, "help module home permissions",
                "crownstudios.home.use (default: true) - Teleport to your homes with /home.");
        harness.expect(dan, "help module nope", "There is no running module named nope.");
        // Page 0 is refused by the argument's lower bound of 1 before the help command runs.
        harness.expect(dan, "help module home commands 0", "Integer must not be less than 1");
    }

    /**
     * Each click gets its own sync call, so the server handles one click before the next is sent.
     */
    private static void clicks(StandinPlayer player, int... slots) {
        for (int slot : slots) {
            harness.server.sync(() -> player.click(slot, ClickType.LEFT));
        }
    }

    private static String title(StandinPlayer player) {
        // Read on the server thread and turned into plain text, so titles compare as strings
        // without styling.
        return harness.server.sync(() -> StandinSender.plain(player.getOpenInventory().title()));
    }

    private static String lore(StandinPlayer player, int slot) {
        // The first lore line of the item in that slot of the open top inventory, as plain text;
        // this throws if the slot is empty or the item has no lore.
        return harness.server.sync(() -> StandinSender.plain(
                player.openInventoryTop().getItem(slot).getItemMeta().lore().get(0)));
    }
}
