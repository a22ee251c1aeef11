/*
 * Covers start-up and shut-down cases that each need a fresh server: a refused licence, a full
 * start with every module, a restart that keeps the schema and the players, dependency ordering,
 * tasks after a disable, a config backup and migrations. Each test opens its own harness in
 * try-with-resources, so closing it runs the plugin's shutdown inside the test. The first test
 * shows that PluginHarness.blocked leaves only the license command registered and the API
 * unavailable, and the tests that only need the plugin loaded use it.
 */
package studios.crown.allinone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import studios.crown.allinone.api.CrownAllInOne;
import studios.crown.allinone.api.event.ModuleStateChangeEvent;
import studios.crown.allinone.api.module.ModuleState;
import studios.crown.allinone.api.teleport.HomeService;
import studios.crown.allinone.core.module.DependencyGraph;
import studios.crown.allinone.core.module.DependencyGraph.Node;
import studios.crown.allinone.core.storage.MigrationRunner;
import studios.crown.allinone.core.storage.SqliteDialect;
import studios.crown.allinone.core.task.TaskServiceImpl;

class CoreStartupTest {

    /**
     * An instance field, so each test gets an empty directory of its own.
     */
    @TempDir
    Path root;

    @Test
    void refusedLicenceLeavesOnlyTheLicenceCommand() {
        // A key the licence check does not accept.
        PluginHarness.setting(root, "config.yml", "license.key", "TEST-KEY-1234");
        try (PluginHarness harness = PluginHarness.blocked(root)) {
            assertEquals(Set.of("license"), harness.server.commands().names());
            assertFalse(CrownAllInOne.isAvailable());
            // The plugin stays enabled even when refused, so the license command can still report.
            assertTrue(harness.plugin.isEnabled());
            harness.expect(harness.server.console(), "license", "BLOCKED");
            // The reason for the refusal arrives after the status line.
            harness.awaitMessage(harness.server.console(), "Key not recognised");
        }
    }

    @Test
    void behindTheGateEveryModuleRunsAndTheSchemaAndPlayersAreKept() throws Exception {
        try (PluginHarness harness = PluginHarness.started(root)) {
            var console = harness.server.console();
            harness.expect(console, "crownstudios modules", "21 enabled, 0 with problems");
            assertTrue(CrownAllInOne.get().services().get(HomeService.class).isPresent());
            assertTrue(harness.server.commands().has("home"));
            // The join and quit leave a players row for alice, which the restart below finds by
            // name.
            harness.quit(harness.join("alice"));
        }
        // onDisable took the API facade down and closed storage.
        assertFalse(CrownAllInOne.isAvailable());
        // Read after close, from the file the first start left.
        assertEquals(List.of("1"), PluginHarness.query(root, "SELECT version FROM schema_version"));

        // An operator file that only has the legacy key decides, whatever the bundled preset says.
        PluginHarness.setting(root, "modules.yml", "modules.nick", null);
        PluginHarness.setting(root, "modules.yml", "modules.basics.nick", false);
        // A thread-safe list, because the listener fills it during close and the assertion reads
        // it afterwards.
        List<String> disabled = new CopyOnWriteArrayList<>();
        try (PluginHarness again = PluginHarness.started(root)) {
            var console = again.server.console();
            again.expect(console, "crownstudios modules", "20 enabled");
            // Enabled on demand, the module is reloaded and disabled with the others.
            again.expect(console, "cs modules enable nick", "Module nick enabled.");
            // Twenty-one modules now, because nick was enabled just before.
            again.expect(console, "cs reload", "files and 21 modules");
            // Offline players are found by name in any letter case, as on MySQL.
            again.expect(console, "whois ALICE", "About alice");
            // Registered just before close, so it sees only the shutdown's DISABLED events; nick
            // has to be among them.
            again.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                void on(ModuleStateChangeEvent event) {
                    if (event.newState() == ModuleState.DISABLED) {
                        disabled.add(event.descriptor().id());
                    }
                }
            }, again.plugin);
        }
        assertTrue(disabled.contains("nick"), disabled::toString);
        // A second start on the same database does not add a version: it stays at 1.
        assertEquals(List.of("1"), PluginHarness.query(root, "SELECT version FROM schema_version"));
    }

    @Test
    void dependencyOrderSkipsMissingAndCyclicModules() {
        Map<String, Node> nodes = new LinkedHashMap<>();
        nodes.put("home", new Node("home", Set.of("teleport"), Set.of()));
        // Teleport lists profile only in its third set, and that alone still has to put profile
        // before teleport.
        nodes.put("teleport", new Node("teleport", Set.of(), Set.of("profile")));
        nodes.put("profile", new Node("profile", Set.of(), Set.of()));
        // Kit needs economy, which is not in the map, so kit is skipped.
        nodes.put("kit", new Node("kit", Set.of("economy"), Set.of()));
        // A and b need each other, and c needs a, so all three are skipped along with kit.
        nodes.put("a", new Node("a", Set.of("b"), Set.of()));
        nodes.put("b", new Node("b", Set.of("a"), Set.of()));
        nodes.put("c", new Node("c", Set.of("a"), Set.of()));

        DependencyGraph.Result result = DependencyGraph.resolve(nodes);

        List<String> order = result.order();
        assertTrue(order.indexOf("profile") < order.indexOf("teleport"));
        assertTrue(order.indexOf("teleport") < order.indexOf("home"));
        assertEquals(Set.of("kit", "a", "b", "c"), result.skipped().keySet());
        assertFalse(order.contains("c"));
    }

    /** A main-thread task asked for off the main thread once the plugin is disabled fails instead of hanging. */
    @Test
    void mainThreadTaskAfterTheDisableFailsItsFuture() {
        try (PluginHarness harness = PluginHarness.blocked(root)) {
            // The disable runs on the server thread, as Bukkit requires.
            harness.server.sync(() -> harness.server.getPluginManager().disablePlugin(harness.plugin));
            TaskServiceImpl tasks = new TaskServiceImpl(harness.plugin, LoggerFactory.getLogger("test"), 1);
            // Called from the test thread after the disable, both futures must already have
            // failed, not be left pending.
            assertTrue(tasks.runSync(() -> { }).isCompletedExceptionally());
            assertTrue(tasks.supplySync(() -> 1).isCompletedExceptionally());
            // A zero wait, because there is no work left to finish.
            tasks.shutdown(Duration.ZERO);
        }
    }

    @Test
    void olderConfigVersionIsBackedUp() throws Exception {
        // A config-version of 0 makes start-up keep a copy named config.yml.<something>.bak in the
        // data folder.
        PluginHarness.setting(root, "config.yml", "config-version", 0);
        try (PluginHarness harness = PluginHarness.blocked(root)) {
            try (Stream<Path> files = Files.list(root.resolve(PluginHarness.DATA))) {
                assertTrue(files.anyMatch(f -> f.getFileName().toString().matches("config\\.yml\\..*\\.bak")));
            }
        }
    }

    @Test
    void migrationsRefuseADatabaseNewerThanTheBuild() throws Exception {
        var runner = new MigrationRunner(new SqliteDialect(), getClass().getClassLoader(),
                LoggerFactory.getLogger("test"));
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + root.resolve("t.db"))) {
            // A new database file migrates up to version 1.
            assertEquals(1, runner.migrate(connection));
            try (Statement statement = connection.createStatement()) {
                // A schema_version row of 99 makes the database newer than any migration in this
                // build, so the second migrate has to throw rather than run.
                statement.execute("INSERT INTO schema_version VALUES (99, 'future', 'x', 0)");
            }
            assertThrows(SQLException.class, () -> runner.migrate(connection));
        }
    }
}
