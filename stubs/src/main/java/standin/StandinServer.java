// Stand-in host: the server (one main thread ticking 20 times a second, players, worlds, plugin loading).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;
import io.papermc.paper.plugin.bootstrap.PluginProviderContext;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.loader.PluginLoader;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandinServer implements Server {

    private static final Logger LOG = LoggerFactory.getLogger("Server");
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final Path root;
    private final Thread main;
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Object tickLock = new Object();
    private volatile int currentTick;
    private volatile boolean running = true;
    private volatile boolean stopping;

    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinServices services = new StandinServices();
    private final StandinConsole console = new StandinConsole(this);
    private final StandinCommands commands = new StandinCommands();
    private final StandinCommandMap commandMap = new StandinCommandMap(this);
    private final List<World> worlds = new ArrayList<>();
    private final Map<UUID, StandinPlayer> online = new ConcurrentHashMap<>();
    private final List<StandinPlayer> joinOrder = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Map<UUID, StandinOfflinePlayer> offline = new ConcurrentHashMap<>();
    private UnsafeValues unsafe;
    private volatile Consumer<String> output = System.out::println;

    private StandinServer(Path root) {
        this.root = root;
        this.main = new Thread(this::run, "Server thread");
    }

    /** Starts a server rooted at {@code root}: worlds world, world_nether, world_the_end; the main thread ticking. */
    public static StandinServer start(Path root) {
        try {
            Files.createDirectories(root.resolve("plugins"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + root, e);
        }
        StandinServer server = new StandinServer(root.toAbsolutePath());
        server.readUserCache();
        Bukkit.setServer(server);
        server.worlds.add(new StandinWorld("world", World.Environment.NORMAL));
        server.worlds.add(new StandinWorld("world_nether", World.Environment.NETHER));
        server.worlds.add(new StandinWorld("world_the_end", World.Environment.THE_END));
        server.main.start();
        LOG.info("Stand-in server started in {}", server.root);
        return server;
    }

    /** The players seen before, kept in {@code usercache.txt} so that hasPlayedBefore outlives a restart. */
    private void readUserCache() {
        Path file = root.resolve("usercache.txt");
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    String[] part = line.split(" ");
                    StandinOfflinePlayer record = new StandinOfflinePlayer(UUID.fromString(part[0]), part[1]);
                    record.firstPlayed = Long.parseLong(part[2]);
                    record.lastSeen = Long.parseLong(part[3]);
                    offline.put(record.getUniqueId(), record);
                }
            }
        } catch (IOException | RuntimeException e) {
            LOG.warn("Could not read {}", file, e);
        }
    }

    private void writeUserCache() {
        List<String> lines = offline.values().stream()
                .map(r -> r.getUniqueId() + " " + r.name + " " + r.firstPlayed + " " + r.lastSeen).toList();
        try {
            Files.write(root.resolve("usercache.txt"), lines);
        } catch (IOException e) {
            LOG.warn("Could not write the user cache", e);
        }
    }

    // ================= main thread =================

    private void run() {
        long next = System.nanoTime();
        while (running) {
            next += TICK_NANOS;
            try {
                long wait;
                while ((wait = next - System.nanoTime()) > 0) {
                    Runnable job = queue.poll(wait, TimeUnit.NANOSECONDS);
                    if (job != null) {
                        runSafely(job);
                    }
                }
            } catch (InterruptedException e) {
                if (!running) {
                    break;
                }
            }
            currentTick++;
            scheduler.tick(currentTick);
            for (StandinPlayer player : joinOrder) {
                player.tick();
            }
            synchronized (tickLock) {
                tickLock.notifyAll();
            }
            if (System.nanoTime() - next > TimeUnit.SECONDS.toNanos(2)) {
                next = System.nanoTime(); // fell far behind: do not race to catch up
            }
        }
        Runnable job;
        while ((job = queue.poll()) != null) {
            runSafely(job);
        }
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
    }

    private static void runSafely(Runnable job) {
        try {
            job.run();
        } catch (Throwable e) {
            LOG.error("Exception on the main thread", e);
        }
    }

    /** Runs {@code task} on the main thread and waits for its result (inline when already on it). */
    public <T> T sync(Callable<T> task) {
        if (isPrimaryThread()) {
            try {
                return task.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (!running || !main.isAlive()) {
            throw new IllegalStateException("The server is not running");
        }
        FutureTask<T> future = new FutureTask<>(task);
        queue.add(future);
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the main thread", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        }
    }

    /** Runs {@code task} on the main thread and waits for it (inline when already on it). */
    public void sync(Runnable task) {
        sync(() -> {
            task.run();
            return null;
        });
    }

    /** Queues {@code task} for the main thread without waiting. */
    void post(Runnable task) {
        queue.add(task);
    }

    /** Waits (off the main thread) until {@code n} more ticks have run. */
    public void waitTicks(int n) {
        if (isPrimaryThread()) {
            throw new IllegalStateException("waitTicks cannot be called on the main thread");
        }
        long target = (long) currentTick + n;
        synchronized (tickLock) {
            while (currentTick < target && main.isAlive()) {
                try {
                    tickLock.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Paper's async catcher: Bukkit calls that must run on the main thread. */
    void checkMain(String reason) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous " + reason + "!");
        }
    }

    // ================= output =================

    /** Where recorded lines are printed ("[alice] text"); null prints nothing. Standard output by default. */
    public void output(Consumer<String> sink) {
        this.output = sink;
    }

    void echo(String line) {
        Consumer<String> sink = output;
        if (sink != null) {
            synchronized (this) {
                sink.accept(line);
            }
        }
    }

    // ================= host API =================

    public Path root() {
        return root;
    }

    public StandinCommands commands() {
        return commands;
    }

    public StandinConsole console() {
        return console;
    }

    /** Shows an enabled plugin of this name (no code of its own), e.g. PlaceholderAPI or Votifier. */
    public Plugin addPlugin(String name) {
        return sync(() -> {
            if (pluginManager.getPlugin(name) != null) {
                throw new IllegalStateException("A plugin named " + name + " is already loaded");
            }
            StandinFakePlugin plugin = new StandinFakePlugin(this, name, "1.0");
            pluginManager.add(plugin);
            pluginManager.enablePlugin(plugin);
            return plugin;
        });
    }

    /**
     * Loads a plugin: a jar, or with null the plugin on the class path (as tests do). Reads paper-plugin.yml,
     * runs its loader, creates the main class, then onLoad, onEnable and the COMMANDS lifecycle event.
     */
    public Plugin loadPlugin(Path jarOrNull) {
        return sync(() -> load(jarOrNull));
    }

    private Plugin load(Path jar) throws Exception {
        ClassLoader parent = StandinServer.class.getClassLoader();
        StandinPluginMeta meta;
        ClassLoader classLoader;
        if (jar == null) {
            try (InputStream in = parent.getResourceAsStream("paper-plugin.yml")) {
                if (in == null) {
                    throw new IllegalStateException("paper-plugin.yml is not on the class path");
                }
                meta = StandinPluginMeta.parse(in);
            }
            checkDependencies(meta);
            if (meta.loader() != null) {
                List<Path> jars = runLoader(parent, meta, null);
                LOG.info("[{}] Loader resolved {} libraries (already on the class path)", meta.getName(), jars.size());
            }
            classLoader = parent;
        } else {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                ZipEntry entry = zip.getEntry("paper-plugin.yml");
                if (entry == null) {
                    throw new IllegalArgumentException(jar + " has no paper-plugin.yml");
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    meta = StandinPluginMeta.parse(in);
                }
            }
            checkDependencies(meta);
            List<URL> urls = new ArrayList<>();
            urls.add(jar.toUri().toURL());
            if (meta.loader() != null) {
                try (URLClassLoader boot = new JarFirstLoader(meta.getName() + "-loader", new URL[] {jar.toUri().toURL()}, parent)) {
                    for (Path library : runLoader(boot, meta, jar)) {
                        urls.add(library.toUri().toURL());
                    }
                }
                LOG.info("[{}] Loader added {} libraries", meta.getName(), urls.size() - 1);
            }
            classLoader = new JarFirstLoader(meta.getName(), urls.toArray(new URL[0]), parent);
        }
        if (pluginManager.getPlugin(meta.getName()) != null) {
            throw new IllegalStateException("A plugin named " + meta.getName() + " is already loaded");
        }
        for (Permission permission : meta.getPermissions()) {
            try {
                pluginManager.addPermission(permission);
            } catch (IllegalArgumentException e) {
                LOG.warn("[{}] {}", meta.getName(), e.getMessage());
            }
        }
        Class<?> mainClass = Class.forName(meta.getMainClass(), true, classLoader);
        if (!JavaPlugin.class.isAssignableFrom(mainClass)) {
            throw new IllegalStateException(meta.getMainClass() + " does not extend JavaPlugin");
        }
        JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        plugin.standinInit(this, meta, root.resolve("plugins").resolve(meta.getName()), new StandinLifecycle(plugin));
        pluginManager.add(plugin);
        LOG.info("Loading server plugin {}", meta.getDisplayName());
        plugin.onLoad();
        LOG.info("Enabling {}", meta.getDisplayName());
        pluginManager.enablePlugin(plugin);
        reloadCommands();
        return plugin;
    }

    /** As Bukkit's plugin class loader: resources come from the plugin jar (and its libraries) only. */
    private static final class JarFirstLoader extends URLClassLoader {
        JarFirstLoader(String name, URL[] urls, ClassLoader parent) {
            super(name, urls, parent);
        }

        @Override
        public URL getResource(String name) {
            return findResource(name);
        }

        @Override
        public java.util.Enumeration<URL> getResources(String name) throws IOException {
            return findResources(name);
        }
    }

    private void checkDependencies(StandinPluginMeta meta) {
        List<String> missing = meta.getPluginDependencies().stream()
                .filter(name -> pluginManager.getPlugin(name) == null).toList();
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Could not load " + meta.getName() + ": missing dependency plugins " + missing);
        }
    }

    private List<Path> runLoader(ClassLoader loaderClasses, StandinPluginMeta meta, Path source) throws Exception {
        Class<?> type = Class.forName(meta.loader(), true, loaderClasses);
        PluginLoader pluginLoader = (PluginLoader) type.getDeclaredConstructor().newInstance();
        Path data = root.resolve("plugins").resolve(meta.getName());
        LibraryClasspath classpath = new LibraryClasspath(new PluginProviderContext() {
            @Override
            public PluginMeta getConfiguration() {
                return meta;
            }

            @Override
            public Path getDataDirectory() {
                return data;
            }

            @Override
            public Path getPluginSource() {
                return source;
            }
        });
        pluginLoader.classloader(classpath);
        return classpath.jars();
    }

    /** Rebuilds the command tree: clears it and fires COMMANDS for every enabled plugin. */
    public void reloadCommands() {
        sync(() -> {
            commands.clear();
            for (Plugin plugin : pluginManager.list()) {
                if (plugin.isEnabled() && plugin.getLifecycleManager() instanceof StandinLifecycle lifecycle) {
                    lifecycle.fireCommands(commands);
                }
            }
        });
    }

    /**
     * A player connects: AsyncPlayerPreLoginEvent on the calling thread (never the main thread), then the join on
     * the main thread. Returns null when the login is refused.
     */
    public StandinPlayer join(String name) {
        if (isPrimaryThread()) {
            throw new IllegalStateException("join fires the asynchronous pre-login; call it off the main thread");
        }
        if (!name.matches("[A-Za-z0-9_]{3,16}")) {
            throw new IllegalArgumentException("Invalid player name: " + name);
        }
        if (getPlayerExact(name) != null) {
            throw new IllegalStateException(name + " is already online");
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // Every player connects from the loopback address here, so plugins see the same address
        // for all of them.
        InetAddress address = InetAddress.getLoopbackAddress();
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, address, uuid);
        pluginManager.callEvent(pre);
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            echo("[" + name + "] (login refused) " + StandinSender.plain(pre.kickMessage()));
            pluginManager.callEvent(new PlayerConnectionCloseEvent(uuid, name, address, true));
            return null;
        }
        // Only the pre-login and join events fire here; a real server also fires PlayerLoginEvent
        // on the main thread before the join.
        return sync(() -> {
            StandinOfflinePlayer record = offline.computeIfAbsent(uuid, id -> new StandinOfflinePlayer(id, name));
            boolean playedBefore = record.hasPlayedBefore();
            if (!playedBefore) {
                record.firstPlayed = System.currentTimeMillis();
            }
            record.name = name;
            StandinPlayer player = new StandinPlayer(this, record, playedBefore, worlds.get(0).getSpawnLocation());
            player.setOnline(true);
            online.put(uuid, player);
            joinOrder.add(player);
            // The join message is literal English text here, where the server sends the
            // translatable multiplayer.player.joined message in yellow.
            PlayerJoinEvent event = new PlayerJoinEvent(player,
                    Component.text(name + " joined the game", NamedTextColor.YELLOW));
            pluginManager.callEvent(event);
            if (event.joinMessage() != null) {
                broadcastRaw(event.joinMessage());
            }
            return player;
        });
    }

    /** A player disconnects (closes its window, PlayerQuitEvent, then the connection-close event). */
    public void quit(StandinPlayer player) {
        // The leave message is literal text here too, not the server's translatable
        // multiplayer.player.left message.
        sync(() -> disconnect(player, PlayerQuitEvent.QuitReason.DISCONNECTED,
                Component.text(player.getName() + " left the game", NamedTextColor.YELLOW)));
    }

    void disconnect(StandinPlayer player, PlayerQuitEvent.QuitReason reason, Component leaveMessage) {
        checkMain("player disconnect");
        if (!player.isOnline()) {
            return;
        }
        player.closeInventory(org.bukkit.event.inventory.InventoryCloseEvent.Reason.DISCONNECT);
        PlayerQuitEvent event = new PlayerQuitEvent(player, leaveMessage, reason);
        pluginManager.callEvent(event);
        player.save();
        online.remove(player.getUniqueId());
        joinOrder.remove(player);
        player.setOnline(false);
        if (event.quitMessage() != null) {
            broadcastRaw(event.quitMessage());
        }
        pluginManager.callEvent(new PlayerConnectionCloseEvent(player.getUniqueId(), player.getName(),
                player.getAddress().getAddress(), false));
    }

    /** Runs a command line (without '/') for {@code sender}; false when no such command is registered. */
    public boolean dispatch(CommandSender sender, String line) {
        checkMain("command dispatch");
        String trimmed = line.startsWith("/") ? line.substring(1) : line;
        String label = trimmed.split(" ", 2)[0].toLowerCase(Locale.ROOT);
        // Only the command tree is rebuilt here; the server's own reload also reloads its data
        // packs.
        if (label.equals("minecraft:reload") && sender.isOp()) { // the server's own reload: COMMANDS fires again
            sender.sendMessage(Component.text("Reloading!"));
            reloadCommands();
            return true;
        }
        boolean known = commandMap.getCommand(label) != null;
        commands.execute(sender, trimmed);
        return known;
    }

    /** Sends a line to every online player and the console. */
    void broadcastRaw(Component message) {
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
    }

    /** Disables every plugin (last loaded first), drops the players, stops the main thread. */
    public void shutdown() {
        if (!running) {
            return;
        }
        try {
            sync(() -> {
                stopping = true;
                List<Plugin> loaded = new ArrayList<>(pluginManager.list());
                java.util.Collections.reverse(loaded);
                for (Plugin plugin : loaded) {
                    LOG.info("Disabling {}", plugin.getPluginMeta().getDisplayName());
                    pluginManager.disablePlugin(plugin);
                }
                for (StandinPlayer player : joinOrder) {
                    player.save();
                    player.setOnline(false);
                }
                online.clear();
                joinOrder.clear();
                writeUserCache();
            });
        } finally {
            running = false;
            main.interrupt();
            try {
                main.join(TimeUnit.SECONDS.toMillis(10));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            HandlerList.unregisterAll();
            me.clip.placeholderapi.PlaceholderAPI.unregisterAll();
            Bukkit.setServer(null);
            LOG.info("Stand-in server stopped");
        }
    }

    // ================= Server =================

    @Override
    public String getVersion() {
        // Fixed text here, shaped like a server version with the Minecraft version in parentheses
        // at its end.
        return "standin-1.0 (MC: 1.21.4)";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot here, so later joins and quits do not show in it; CraftBukkit returns an
        // unmodifiable view of its live player list.
        return List.copyOf(joinOrder);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandinPlayer player : joinOrder) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        for (StandinOfflinePlayer record : offline.values()) {
            if (name.equalsIgnoreCase(record.getName())) {
                return record;
            }
        }
        return null;
    }

    @Override
    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandinScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandinServices getServicesManager() {
        return services;
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    @Override
    public World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equalsIgnoreCase(name)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public StandinConsole getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return dispatch(sender, commandLine);
    }

    @Override
    public CommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots.");
        }
        return new StandinInventory(owner, size, title);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == main;
    }

    @Override
    public int getCurrentTick() {
        return currentTick;
    }

    @Override
    public boolean isStopping() {
        return stopping;
    }

    @Override
    public synchronized UnsafeValues getUnsafe() {
        if (unsafe == null) {
            unsafe = new StandinUnsafe();
        }
        return unsafe;
    }

    @Override
    public Iterable<? extends Audience> audiences() {
        List<Audience> all = new ArrayList<>(getOnlinePlayers());
        all.add(console);
        return all;
    }
}
