/*
 * Checks the profile, audit, cooldown, boss bar and collection box modules through the services
 * another plugin would fetch and through player commands, on one server started for the whole
 * class. Short flush and purge intervals are written into the module files before start, so rows
 * in players, player_settings, audit_log and cooldowns can be awaited by querying the database
 * under root. Each test joins its own core_ players, so tests sharing the server do not disturb
 * each other's data.
 */
package studios.crown.allinone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static studios.crown.allinone.PluginHarness.query;
import static studios.crown.allinone.PluginHarness.service;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;
import standin.StandinSender;
import studios.crown.allinone.api.collection.CollectionBoxService;
import studios.crown.allinone.api.cooldown.CooldownService;
import studios.crown.allinone.api.placeholder.PlaceholderService;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.player.ProfileService;
import studios.crown.allinone.api.ui.BossBarService;

/** The profile, audit, cooldown, notification and collection jobs, as players and other plugins reach them. */
class CoreServicesJobsTest {

    @TempDir
    static Path root;
    static PluginHarness harness;

    @BeforeAll
    static void start() {
        // All three intervals must be in place before started, because the modules read them when
        // they start.
        PluginHarness.setting(root, "modules/profile.yml", "flush-interval-seconds", 1);
        PluginHarness.setting(root, "modules/audit.yml", "flush-interval-seconds", 1);
        PluginHarness.setting(root, "modules/cooldown.yml", "purge-interval-seconds", 1);
        harness = PluginHarness.started(root);
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    /** A setting whose flush failed, while its table was away, is written by a later flush. */
    @Test
    void settingIsWrittenByAFlushAfterOneThatFailed() {
        UUID id = harness.join("core_fay").getUniqueId();
        // With the table renamed, a flush of the pending setting fails.
        PluginHarness.execute(root, "ALTER TABLE player_settings RENAME TO player_settings_off");
        try {
            service(PlayerDataService.class).setSetting(id, "test.key", "on");
            // Fifty ticks give the 1-second flush time to run, and fail, at least once while the
            // table is gone.
            harness.server.waitTicks(50);
        } finally {
            // Restored in finally, so a failed call above cannot leave the table renamed for the
            // rest of the class.
            PluginHarness.execute(root, "ALTER TABLE player_settings_off RENAME TO player_settings");
        }
        // Only a flush after the rename back can write this row, so finding "on" shows the setting
        // was kept after the failed write.
        harness.await(() -> query(root, "SELECT value FROM player_settings WHERE uuid = '" + id
                + "' AND setting_key = 'test.key'").equals(List.of("on")), () -> "the setting was never written");
    }

    @Test
    void profileRowIsFlushedSavedOnQuitAndLoadedOnRejoin() {
        StandinPlayer erin = harness.join("core_erin");
        UUID id = erin.getUniqueId();
        // The three columns are joined into one string such as "world_nether|3|<millis>", so one
        // query checks the world, the playtime and the first join.
        String row = "SELECT last_world || '|' || playtime_seconds || '|' || first_join FROM players WHERE uuid = '" + id + "'";
        // The periodic flush writes the row of a player still online.
        harness.await(() -> query(root, row).size() == 1, () -> "no players row for core_erin");
        PlaceholderService placeholders = service(PlaceholderService.class);
        assertEquals(Optional.of("core_erin"), harness.server.sync(() -> placeholders.resolve(erin, "nickname")));
        assertTrue(harness.server.sync(() -> placeholders.resolve(erin, "first_join")).isPresent());
        // Waits until the cached profile counts at least one second of playtime, so that the saved
        // playtime cannot be 0.
        harness.await(() -> placeholders.resolve(erin, "playtime").isPresent()
                && service(ProfileService.class).cached(id).orElseThrow().playtime().toSeconds() >= 1,
                () -> "no playtime");
        // Moving to the nether before quitting lets the saved last_world show that the quit saved
        // the row.
        harness.server.sync(() -> erin.teleport(harness.server.getWorld("world_nether").getSpawnLocation()));
        harness.quit(erin);
        // A row like "world_nether|3|<millis>" passes: it starts with world_nether| and has no
        // "|0|" field, which would mean zero playtime.
        harness.await(() -> query(root, row).get(0).startsWith("world_nether|") && !query(root, row).get(0).contains("|0|"),
                () -> "quit did not save: " + query(root, row));
        // The third field is first_join in epoch millis; after rejoining, the cached profile must
        // carry this same value and not a new first join.
        long firstJoin = Long.parseLong(query(root, row).get(0).split("\\|")[2]);
        harness.join("core_erin");
        harness.await(() -> service(ProfileService.class).cached(id).isPresent(), () -> "not loaded");
        assertEquals(firstJoin, service(ProfileService.class).cached(id).orElseThrow().firstJoin().toEpochMilli());
        assertTrue(service(ProfileService.class).cached(id).orElseThrow().playtime().toSeconds() >= 1);
    }

    @Test
    void auditEntriesFromOtherModulesReachTheTable() {
        harness.join("core_finn");
        harness.expect(harness.server.console(), "feed core_finn", "Fed core_finn");
        // /feed on another player from the console has to arrive in audit_log with CONSOLE as
        // actor and PLAYER_STATE_OTHERS as action.
        harness.await(() -> query(root, "SELECT actor_name || ' ' || action FROM audit_log WHERE target = 'core_finn'")
                .contains("CONSOLE PLAYER_STATE_OTHERS"), () -> "no audit row for /feed core_finn");
    }

    @Test
    void persistentCooldownSurvivesQuitAndRejoinThenExpires() {
        StandinPlayer gus = harness.join("core_gus");
        UUID id = gus.getUniqueId();
        CooldownService cooldowns = service(CooldownService.class);
        // join waits until the persistent cooldown is stored, so it exists before the quit.
        cooldowns.startPersistent(id, "test.daily", Duration.ofSeconds(3)).join();
        cooldowns.start(id, "test.memory", Duration.ofSeconds(30));
        harness.quit(gus);
        // After the quit the cooldown is no longer held in memory, so remaining is empty even
        // though it is still stored.
        assertTrue(cooldowns.remaining(id, "test.daily").isEmpty());
        harness.join("core_gus");
        // Joining loads the stored cooldown again, while the memory-only one is gone despite its
        // 30 seconds.
        assertTrue(cooldowns.remaining(id, "test.daily").isPresent());
        assertTrue(cooldowns.remaining(id, "test.memory").isEmpty());
        // A 3-second cooldown runs out during the await, and then the 1-second purge deletes its
        // row.
        harness.await(() -> cooldowns.remaining(id, "test.daily").isEmpty(), () -> "cooldown never expired");
        harness.await(() -> query(root, "SELECT cooldown_key FROM cooldowns WHERE uuid = '" + id + "'").isEmpty(),
                () -> "expired cooldown not purged");
    }

    @Test
    void bossBarsFollowJoinQuitAndExpire() {
        BossBarService bars = service(BossBarService.class);
        // The global bar, shown before hana exists, must be added for her when she joins.
        harness.server.sync(() -> bars.showGlobal("test.global", Component.text("Event"), BossBar.Color.RED,
                BossBar.Overlay.PROGRESS, 1f, 10, Optional.empty()));
        StandinPlayer hana = harness.join("core_hana");
        assertEquals(Set.of("Event"), names(hana));
        harness.server.sync(() -> {
            bars.show(hana, "test.own", Component.text("Own"), BossBar.Color.BLUE, BossBar.Overlay.PROGRESS,
                    0.5f, 5, Optional.empty());
            // This bar gets a 1-second lifetime, so the await below sees it drop while the bar
            // without one stays.
            bars.show(hana, "test.short", Component.text("Short"), BossBar.Color.BLUE, BossBar.Overlay.PROGRESS,
                    0.5f, 5, Optional.of(Duration.ofSeconds(1)));
        });
        assertEquals(Set.of("Event", "Own", "Short"), names(hana));
        harness.await(() -> names(hana).equals(Set.of("Event", "Own")), () -> "short bar still shown: " + names(hana));
        harness.quit(hana);
        StandinPlayer again = harness.join("core_hana");
        // The player's own bars do not survive the quit; on rejoin only the global bar comes back.
        assertEquals(Set.of("Event"), names(again));
        // Removing the global bar leaves the rejoined player with none.
        harness.server.sync(() -> bars.remove("test.global", Optional.empty()));
        assertEquals(Set.of(), names(again));
    }

    private static Set<String> names(StandinPlayer player) {
        // Bar names as plain text, compared as a set, so the order of the bars does not matter.
        return player.bossBars().stream().map(bar -> StandinSender.plain(bar.name())).collect(Collectors.toSet());
    }

    @Test
    void collectionBoxClaimsIntoTheInventory() {
        // The offline-mode UUID of core_ivy, built from "OfflinePlayer:" plus the name, lets the
        // item be deposited before the player first joins.
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:core_ivy".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        service(CollectionBoxService.class).deposit(id, new ItemStack(Material.DIAMOND, 3), "TEST").join();
        StandinPlayer ivy = harness.join("core_ivy");
        harness.awaitMessage(ivy, "You have 1 item(s) waiting.");
        harness.run(ivy, "collect");
        // The box window opens asynchronously; slot 10 is where it shows the first item.
        harness.await(() -> ivy.openInventoryTop() != null
                && ivy.openInventoryTop().getItem(10).getType() == Material.DIAMOND, () -> "box not open");
        harness.server.sync(() -> ivy.click(10, ClickType.LEFT));
        harness.awaitMessage(ivy, "Item moved to your inventory.");
        harness.awaitMessage(ivy, "Your collection box is empty.");
        // All three diamonds have to reach the inventory, not just one.
        assertTrue(harness.server.sync(() -> ivy.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 3)));
        harness.expect(ivy, "cb", "Your collection box is empty.");
        harness.expect(harness.server.console(), "collectionbox", "Only players can do that.");
    }
}
