package studios.crown.allinone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinConsole;
import standin.StandinPlayer;
import studios.crown.allinone.api.CrownAllInOne;
import studios.crown.allinone.api.collection.CollectionBoxService;

/** The kit job (/kit, /kits, first-join kits) run in the stand-in host behind the licence gate. */
class KitJobsTest {

    @TempDir
    static Path root;
    static PluginHarness harness;
    static StandinConsole console;

    @BeforeAll
    static void start() {
        // A one-time kit beside the shipped ones; it needs its own permission.
        PluginHarness.setting(root, "modules/kit.yml", "kits.once.one-time", true);
        PluginHarness.setting(root, "modules/kit.yml", "kits.once.items.apple.material", "APPLE");
        // A stored item cut short is skipped, not the whole kit file.
        byte[] gem = new ItemStack(Material.DIAMOND).serializeAsBytes();
        PluginHarness.setting(root, "modules/kit.yml", "kits.once.items.gem.bytes",
                Base64.getEncoder().encodeToString(Arrays.copyOf(gem, gem.length - 4)));
        harness = PluginHarness.started(root);
        console = harness.server.console();
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    /** A first join hands out the starter kit, whose command runs as the console. */
    @Test
    void firstJoinKitIsGivenAndItsCommandRunsAsTheConsole() {
        StandinPlayer ann = harness.join("ann");
        String claimed = harness.awaitMessage(ann, "You received the");
        assertTrue(claimed.contains("the Starter Kit kit."), claimed);
        harness.awaitMessage(console, "Fed ann.");
        harness.await(() -> ann.getInventory().contains(Material.STONE_SWORD)
                && ann.getInventory().contains(Material.BREAD, 16), () -> "no starter items");
    }

    /** The console lists the kits; a player gets the menu and claims from it with a click. */
    @Test
    void kitMenuClaimsAndTheConsoleGetsAList() {
        harness.expect(console, "kits", "Kits: builder, once, starter");
        StandinPlayer bob = harness.join("bob");
        harness.awaitMessage(bob, "You received the");
        bob.grant("crownstudios.kit.use.once");
        harness.run(bob, "kit");
        // Sorted by display name: Builder Kit, once, Starter Kit from the first kit slot (10).
        ItemStack icon = harness.server.sync(() -> bob.openInventoryTop().getItem(11));
        assertEquals(Material.CHEST, icon.getType());
        bob.click(11, ClickType.LEFT);
        harness.awaitMessage(bob, "You received the once kit.");
        harness.await(() -> bob.getInventory().contains(Material.APPLE), () -> "no apple");
        assertNull(harness.server.sync(bob::openInventoryTop));
    }

    /** Cooldown, one-time, unknown kit, unknown player, priced kit without an economy, kit.give. */
    @Test
    void claimsAreRefusedByTheirRules() {
        StandinPlayer cyd = harness.join("cyd");
        harness.awaitMessage(cyd, "You received the");
        harness.expect(cyd, "kit starter", "You can claim the Starter Kit kit again in ");
        harness.expect(cyd, "kit nope", "There is no kit named nope.");
        harness.expect(cyd, "kit once", "There is no kit named once.");
        cyd.grant("crownstudios.kit.use.once");
        harness.expect(cyd, "kit once", "You received the once kit.");
        harness.expect(cyd, "kit once", "You have already claimed the once kit.");
        harness.expect(cyd, "kit builder", "has a price, but no economy is available");
        assertFalse(cyd.getInventory().contains(Material.BRICKS));
        harness.expect(cyd, "kit starter cyd", "Incorrect argument");
        harness.expect(console, "kit starter zed", "No player named zed is online.");
        // kit.give skips cooldowns: the console hands the starter kit over again.
        harness.expect(console, "kit starter cyd", "Gave the Starter Kit kit to cyd.");
        harness.awaitMessage(cyd, "You received the Starter Kit kit.");
    }

    /** A priced kit with a cooldown, claimed again while its payment runs, is paid for and given once. */
    @Test
    void pricedKitClaimedAgainWhilePayingIsPaidOnce() {
        List<String> ledger = new CopyOnWriteArrayList<>();
        PluginHarness.withEconomy(ledger, Duration.ofMillis(500), () -> {
            StandinPlayer eve = harness.join("eve");
            harness.awaitMessage(eve, "You received the");
            harness.run(eve, "kit builder");
            harness.expect(eve, "kit builder", "You can claim the Builder Kit kit again in");
            harness.awaitMessage(eve, "You received the Builder Kit kit.");
            assertEquals(List.of("withdraw 250"), ledger);
        });
    }

    /** A full inventory: refused under "refuse"; under "collect" the rest goes to the collection box. */
    @Test
    void fullInventoryIsRefusedOrOverflowsIntoTheCollectionBox() throws Exception {
        StandinPlayer dia = harness.join("dia");
        harness.awaitMessage(dia, "You received the");
        harness.await(() -> dia.getInventory().contains(Material.STONE_SWORD), () -> "no starter items");
        harness.server.sync(() -> {
            dia.getInventory().clear();
            for (int slot = 0; slot < 35; slot++) {
                dia.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
            }
        });
        harness.expect(console, "kit starter dia", "Your inventory is too full for the Starter Kit kit.");
        assertFalse(dia.getInventory().contains(Material.STONE_AXE));

        PluginHarness.setting(root, "modules/kit.yml", "full-inventory", "collect");
        harness.expect(console, "crownstudios reload", "Reloaded");
        harness.expect(console, "kit starter dia", "Gave the Starter Kit kit to dia.");
        harness.await(() -> dia.getInventory().getItem(35) != null, () -> "the free slot stayed empty");
        CollectionBoxService box = CrownAllInOne.get().services().get(CollectionBoxService.class).orElseThrow();
        long end = System.nanoTime() + 5_000_000_000L;
        while (box.pendingCount(dia.getUniqueId()).get() != 4) {
            assertTrue(System.nanoTime() < end, "the four other items never reached the collection box");
            Thread.sleep(20);
        }
        PluginHarness.setting(root, "modules/kit.yml", "full-inventory", "refuse");
        harness.expect(console, "crownstudios reload", "Reloaded");
    }
}
