package studios.crown.allinone;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.LicenseServer;
import standin.StandinPlayer;
import standin.StandinSender;
import standin.StandinServer;

import studios.crown.allinone.api.CrownAllInOne;
import studios.crown.allinone.api.economy.EconomyService;
import studios.crown.allinone.api.economy.TransactionResult;
import studios.crown.allinone.core.service.ServiceRegistryImpl;

/**
 * Test helper: the stand-in host with the plugin loaded from the class path against the refusing
 * licence server, so startup stops at the licence gate. {@link #started} then runs
 * {@code startCapabilities()} and rebuilds the command tree, and every job runs from there.
 */
public final class PluginHarness implements AutoCloseable {

    public static final String DATA = "plugins/CrownStudiosAllInOne";

    public final Path root;
    public final StandinServer server;
    public final CrownStudiosAllInOne plugin;
    private final LicenseServer licence;

    private PluginHarness(Path root) {
        this.root = root;
        this.licence = LicenseServer.start();
        System.setProperty("crownstudios.license.url", licence.url());
        this.server = StandinServer.start(root);
        this.plugin = (CrownStudiosAllInOne) server.loadPlugin(null);
    }

    /** The plugin as a server owner sees it with a refused licence. */
    public static PluginHarness blocked(Path root) {
        return new PluginHarness(root);
    }

    /** The plugin behind the licence gate: capabilities started, commands registered. */
    public static PluginHarness started(Path root, String... fakePlugins) {
        PluginHarness harness = new PluginHarness(root);
        // Shown as enabled before the start, so integrations bind to them.
        for (String fake : fakePlugins) {
            harness.server.addPlugin(fake);
        }
        harness.server.sync(harness.plugin::startCapabilities);
        harness.server.reloadCommands();
        // Spawns and warps load at enable without being awaited, and the load replaces their
        // caches: a second lets it finish before a test sets one.
        harness.server.waitTicks(20);
        return harness;
    }

    /**
     * Writes one setting before the start: the file in the data folder, else the shipped default,
     * with {@code path} set to {@code value}.
     */
    public static void setting(Path root, String file, String path, Object value) {
        Path target = root.resolve(DATA).resolve(file);
        try {
            YamlConfiguration config;
            if (Files.exists(target)) {
                config = YamlConfiguration.loadConfiguration(target.toFile());
            } else {
                config = new YamlConfiguration();
                try (InputStream in = PluginHarness.class.getClassLoader().getResourceAsStream(file)) {
                    config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
            config.set(path, value);
            Files.createDirectories(target.getParent());
            config.save(target.toFile());
        } catch (IOException | org.bukkit.configuration.InvalidConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public StandinPlayer join(String name) {
        return server.join(name);
    }

    /** A quit, then half a second for the modules' asynchronous saves that a rejoin reads back. */
    public void quit(StandinPlayer player) {
        server.quit(player);
        server.waitTicks(10);
    }

    /** Runs a command line for {@code sender} on the main thread, its earlier messages cleared. */
    public void run(CommandSender sender, String line) {
        ((StandinSender) sender).clearMessages();
        server.sync(() -> server.dispatch(sender, line));
    }

    /** Runs a command, then waits until the sender was sent a line containing {@code expected}. */
    public String expect(CommandSender sender, String line, String expected) {
        run(sender, line);
        return awaitMessage(sender, expected);
    }

    /** Waits until the sender was sent a line containing {@code expected}, and returns it. */
    public String awaitMessage(CommandSender sender, String expected) {
        // messages() is a copy, so it is read afresh on every poll.
        StandinSender seen = (StandinSender) sender;
        await(() -> sawLine(seen, expected), () -> "no message containing '" + expected + "' in " + seen.messages());
        return seen.messages().stream().filter(m -> m.contains(expected)).findFirst().orElseThrow();
    }

    /** Whether the sender was sent a line containing {@code text}. */
    public static boolean sawLine(StandinSender sender, String text) {
        return sender.messages().stream().anyMatch(m -> m.contains(text));
    }

    /** Waits until the player stands in block column {@code (x, z)}. */
    public void awaitAt(StandinPlayer player, int x, int z) {
        await(() -> player.getLocation().getBlockX() == x && player.getLocation().getBlockZ() == z,
                () -> player.getName() + " is at " + player.getLocation() + ", not " + x + " " + z);
    }

    /** A service of the running plugin, through its public API. */
    public static <T> T service(Class<T> type) {
        return CrownAllInOne.get().services().get(type).orElseThrow();
    }

    /** The first column of each row {@code sql} selects from the plugin's SQLite file under {@code root}. */
    public static List<String> query(Path root, String sql) {
        try (Connection connection = database(root);
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(sql)) {
            List<String> values = new ArrayList<>();
            while (rows.next()) {
                values.add(rows.getString(1));
            }
            return values;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs one statement on the plugin's SQLite file under {@code root}, as an operator would. */
    public static void execute(Path root, String sql) {
        try (Connection connection = database(root);
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Connection database(Path root) throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + root.resolve(DATA).resolve("data.db"));
    }

    /**
     * An economy as another plugin would register it through the API, for as long as {@code use}
     * runs: each withdrawal and deposit is noted in {@code ledger} and succeeds after {@code delay}.
     */
    public static void withEconomy(List<String> ledger, Duration delay, Runnable use) {
        EconomyService economy = (EconomyService) Proxy.newProxyInstance(EconomyService.class.getClassLoader(),
                new Class<?>[] {EconomyService.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "withdraw", "deposit" -> {
                        ledger.add(method.getName() + " " + args[2]);
                        yield CompletableFuture.supplyAsync(() -> new TransactionResult(TransactionResult.Status.SUCCESS,
                                Optional.empty(), (BigDecimal) args[2], OptionalLong.empty(), Optional.empty()),
                                CompletableFuture.delayedExecutor(delay.toMillis(), TimeUnit.MILLISECONDS));
                    }
                    case "cachedBalance" -> Optional.of(BigDecimal.valueOf(1_000_000));
                    case "format" -> Component.text(args[1].toString());
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
        CrownAllInOne.get().services().register(EconomyService.class, economy);
        try {
            use.run();
        } finally {
            // Registrations made through the API belong to "unknown".
            ((ServiceRegistryImpl) CrownAllInOne.get().services()).withdrawAll("unknown");
        }
    }

    /** Polls {@code condition} on the main thread for up to five seconds. */
    public void await(BooleanSupplier condition, java.util.function.Supplier<String> failure) {
        long end = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        while (!server.sync(condition::getAsBoolean)) {
            if (System.nanoTime() > end) {
                throw new AssertionError(failure.get());
            }
            server.waitTicks(1);
        }
    }

    @Override
    public void close() {
        server.shutdown();
        licence.stop();
        System.clearProperty("crownstudios.license.url");
    }
}
