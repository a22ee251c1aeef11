/*
 * Runs the plugin with MySQL storage against a local database and checks that data survives a
 * restart. The first start sets a home and a warp and claims a kit. The second start on the same
 * root must read each of these back, along with one audit entry for the warp. dropTables runs
 * before and after each test, so every run begins from an empty schema and leaves none behind. The
 * MySQL settings are written into config.yml before the first start and are reused unchanged by
 * the second.
 */
package studios.crown.allinone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;
import studios.crown.allinone.api.CrownAllInOne;
import studios.crown.allinone.api.audit.AuditService;

/** storage.type mysql against the MariaDB server on 127.0.0.1:3306 (database test), which .ci/run starts. */
class MySqlStorageTest {

    /**
     * These are all the tables dropped around each test. A table left out of this list would keep
     * its rows from an earlier run.
     */
    private static final String TABLES = "players, player_settings, audit_log, cooldowns, collection_box, spawns, "
            + "homes, warps, back_locations, kit_claims, ignores, schema_version";

    @TempDir
    Path root;

    @BeforeEach
    @AfterEach
    void dropTables() throws SQLException {
        // A plain JDBC connection drops the tables without going through the plugin.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
             Statement statement = connection.createStatement()) {
            // One DROP statement takes the whole comma-separated list, and IF EXISTS keeps it from
            // failing on a fresh database.
            statement.execute("DROP TABLE IF EXISTS " + TABLES);
        }
    }

    @Test
    void homeWarpKitClaimAndAuditSurviveARestart() {
        PluginHarness.setting(root, "config.yml", "storage.type", "mysql");
        PluginHarness.setting(root, "config.yml", "storage.mysql.host", "127.0.0.1");
        PluginHarness.setting(root, "config.yml", "storage.mysql.port", 3306);
        PluginHarness.setting(root, "config.yml", "storage.mysql.database", "test");
        PluginHarness.setting(root, "config.yml", "storage.mysql.username", "root");
        PluginHarness.setting(root, "config.yml", "storage.mysql.password", "");
        // Turning off the home GUI makes /homes answer in chat, where expect can read it.
        PluginHarness.setting(root, "modules/home.yml", "gui.enabled", false);
        // Turning off the first-join starter kit makes the /kit starter below the first claim, so
        // it succeeds and starts a cooldown.
        PluginHarness.setting(root, "modules/kit.yml", "kits.starter.first-join", false);

        try (PluginHarness harness = PluginHarness.started(root)) {
            // On the empty database the schema comes up at version 1.
            harness.expect(harness.server.console(), "/crownstudios database", "Type: mysql, healthy: yes, schema version: 1");
            StandinPlayer alice = harness.join("alice");
            harness.server.sync(() -> alice.setOp(true));
            harness.expect(alice, "/sethome base", "Home base set at 0, 65, 0");
            harness.expect(alice, "/setwarp shop", "Warp shop created");
            harness.expect(alice, "/kit starter", "You received the Starter Kit kit");
        }

        try (PluginHarness harness = PluginHarness.started(root)) {
            // The schema is already at the latest version: nothing is applied twice.
            harness.expect(harness.server.console(), "/crownstudios database", "schema version: 1");
            StandinPlayer alice = harness.join("alice");
            harness.server.sync(() -> alice.setOp(true));
            // The home, the warp and the kit cooldown each come back after the restart, read from
            // the database.
            harness.expect(alice, "/homes", "- base (world 0, 65, 0)");
            harness.expect(harness.server.console(), "/warps", "shop");
            harness.expect(alice, "/kit starter", "You can claim the Starter Kit kit again in");
            var entries = CrownAllInOne.get().services().get(AuditService.class).orElseThrow()
                    .recent(10, Long.MAX_VALUE, Optional.of(AuditService.ACTION_WARP)).join();
            assertEquals(1, entries.size(), entries::toString);
            assertEquals(Optional.of("shop"), entries.getFirst().target());
            assertTrue(entries.getFirst().actorId().isPresent());
        }
    }
}
