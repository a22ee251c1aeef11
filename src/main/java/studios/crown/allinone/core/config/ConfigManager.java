package studios.crown.allinone.core.config;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.slf4j.Logger;

import studios.crown.allinone.api.config.ModuleConfig;

/**
 * Loads the main configuration files, and hands modules access to their own
 * configuration for validation and defaults.
 *
 * <p>A global file whose {@code config-version} is older than this build's
 * is backed up with a timestamp and reported.
 */
public final class ConfigManager {

    /**
     * Version of this build's shipped global configuration files. The three
     * files share one version.
     */
    public static final int CURRENT_CONFIG_VERSION = 1;

    /**
     * Second resolution: two backups of one file in the same second share a name, and the later
     * copy replaces the earlier.
     */
    private static final DateTimeFormatter BACKUP_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Plugin plugin;
    private final Logger logger;
    private final Path dataFolder;

    /**
     * One holder per module id, created on first request and replaced only by reload.
     */
    private final Map<String, ModuleConfigHolder> moduleConfigs = new ConcurrentHashMap<>();

    private FileConfiguration mainConfig;
    private FileConfiguration modulesConfig;
    private FileConfiguration messagesConfig;

    public ConfigManager(Plugin plugin, Logger logger) {
        this.plugin = plugin;
        this.logger = logger;
        this.dataFolder = plugin.getDataPath();
        // Runs in the constructor, so a bundled preset that cannot be written makes construction
        // fail with ConfigException.
        loadGlobalFiles();
    }

    /** The main {@code config.yml}. */
    public FileConfiguration main() {
        return mainConfig;
    }

    /** {@code modules.yml}. */
    public FileConfiguration modules() {
        return modulesConfig;
    }

    /** {@code messages.yml}. */
    public FileConfiguration messages() {
        return messagesConfig;
    }

    /**
     * Whether a module is enabled.
     *
     * <p>Reads {@code modules.<id>} from {@code modules.yml}, falling back to
     * the legacy {@code modules.basics.<id>} key when only that one is set.
     * Missing entries use the module default.
     */
    public boolean isModuleEnabled(String moduleId, boolean defaultEnabled) {
        // Only the operator's file counts here: the bundled preset, installed as defaults, always
        // holds the current key.
        if (!modulesConfig.contains("modules." + moduleId, true) && modulesConfig.contains("modules.basics." + moduleId, true)) {
            return modulesConfig.getBoolean("modules.basics." + moduleId, defaultEnabled);
        }
        return modulesConfig.getBoolean("modules." + moduleId, defaultEnabled);
    }

    /**
     * A typed view over {@code modules/<id>.yml}, or an empty view if the
     * module ships no configuration file.
     */
    public ModuleConfig moduleConfig(String moduleId) {
        // Every call wraps the same cached configuration, so set() through one view is seen by the
        // others. After reload, views obtained earlier keep the old object.
        ModuleConfigHolder holder = moduleConfigs.computeIfAbsent(moduleId, this::loadModuleConfig);
        return new ModuleConfigImpl(
                moduleId,
                holder.fileName(),
                dataFolder.resolve(holder.fileName()),
                holder.configuration(),
                logger);
    }

    /**
     * Re-reads every configuration file from disk.
     *
     * @return the number of files reloaded.
     */
    public int reload() {
        loadGlobalFiles();
        // The three global files plus one per cached module: with two modules already requested
        // this returns 5.
        int reloaded = 3;
        // Iterate a copy so that entries added concurrently do not interfere
        // with the reload loop.
        for (String moduleId : Map.copyOf(moduleConfigs).keySet()) {
            moduleConfigs.put(moduleId, loadModuleConfig(moduleId));
            reloaded++;
        }
        return reloaded;
    }

    private void loadGlobalFiles() {
        mainConfig = loadOrCopy("config.yml");
        modulesConfig = loadOrCopy("modules.yml");
        messagesConfig = loadOrCopy("messages.yml");

        // These only log and back up. The loaded contents are kept whatever the version.
        mainConfig = checkVersion("config.yml", mainConfig);
        modulesConfig = checkVersion("modules.yml", modulesConfig);
        messagesConfig = checkVersion("messages.yml", messagesConfig);
    }

    private ModuleConfigHolder loadModuleConfig(String moduleId) {
        String resourcePath = "modules/" + moduleId + ".yml";
        // A module without a bundled file gets an empty in-memory configuration. Nothing is
        // written to disk until its save().
        // Looked up without opening it, so no stream is left open.
        if (plugin.getClass().getClassLoader().getResource(resourcePath) == null) {
            logger.debug("Module {} has no bundled configuration; using defaults.", moduleId);
            return new ModuleConfigHolder(resourcePath, new YamlConfiguration());
        }
        return new ModuleConfigHolder(resourcePath, loadOrCopy(resourcePath));
    }

    /**
     * Loads a file from the data folder, writing the bundled preset first if
     * the file does not exist yet.
     *
     * <p>The bundled preset is also installed as this file's <em>defaults</em>,
     * so a key added in a later release is visible without the operator having
     * to regenerate the file.
     */
    private FileConfiguration loadOrCopy(String resourcePath) {
        Path target = dataFolder.resolve(resourcePath);
        // Must run before the existence check, so a renamed legacy file counts as existing and is
        // not overwritten by the preset.
        adoptLegacyName(resourcePath, target);

        if (!Files.exists(target)) {
            try {
                // The modules/ subfolder may not exist yet. With false, saveResource never
                // replaces an existing file.
                Files.createDirectories(target.getParent());
                plugin.saveResource(resourcePath, false);
                logger.info("Created {}", resourcePath);
            } catch (java.io.IOException | IllegalArgumentException e) {
                // saveResource throws IllegalArgumentException when the
                // resource does not exist.
                throw new ConfigException("Could not write default " + resourcePath, e);
            }
        }
        // Bukkit logs invalid YAML and returns an empty configuration instead of throwing, so a
        // broken file reads as the bundled defaults only.
        FileConfiguration loaded = YamlConfiguration.loadConfiguration(target.toFile());
        applyBundledDefaults(resourcePath, loaded);
        return loaded;
    }

    /**
     * Module configuration files used to carry a {@code basics.} prefix.
     * Renames such a file to its current name so tuned values carry over
     * instead of being replaced by fresh defaults.
     */
    private void adoptLegacyName(String resourcePath, Path target) {
        // Only module files have a legacy name, and an existing current file is never replaced.
        if (Files.exists(target) || !resourcePath.startsWith("modules/")) {
            return;
        }
        // For "modules/warps.yml" this looks for "modules/basics.warps.yml".
        Path legacy = dataFolder.resolve("modules/basics." + resourcePath.substring("modules/".length()));
        if (!Files.exists(legacy)) {
            return;
        }
        try {
            Files.createDirectories(target.getParent());
            Files.move(legacy, target);
            logger.info("Renamed {} to {} (the basics. prefix was removed).", legacy.getFileName(), target.getFileName());
        } catch (java.io.IOException e) {
            // A failed rename must not stop the module loading: it simply loads its
            // bundled defaults. Say so, and say how to fix it.
            logger.warn("Could not rename {} to {}; the bundled defaults will be used until you rename it yourself: {}",
                    legacy.getFileName(), target.getFileName(), e.getMessage());
        }
    }

    private void applyBundledDefaults(String resourcePath, FileConfiguration loaded) {
        try (InputStream stream = plugin.getResource(resourcePath)) {
            if (stream == null) {
                return;
            }
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new java.io.InputStreamReader(stream, java.nio.charset.StandardCharsets.UTF_8));
            loaded.setDefaults(defaults);
        } catch (java.io.IOException e) {
            logger.warn("Could not read bundled defaults for {}: {}", resourcePath, e.getMessage());
        }
    }

    /**
     * Compares a file's {@code config-version} to this build's.
     *
     * <p>Silent when the file is current. A newer file is only reported; an
     * older one is backed up and reported.
     */
    private FileConfiguration checkVersion(String fileName, FileConfiguration configuration) {
        // A file without config-version counts as 0 and is therefore treated as older.
        int found = configuration.getInt("config-version", 0);
        if (found == CURRENT_CONFIG_VERSION) {
            return configuration;
        }
        if (found > CURRENT_CONFIG_VERSION) {
            // A newer plugin wrote this; unknown settings are ignored.
            logger.warn("{} is version {} but this build expects {}. It was probably written by a newer version of the plugin; unknown settings are ignored.",
                    fileName, found, CURRENT_CONFIG_VERSION);
            return configuration;
        }

        // Only a copy is made. The file itself and the loaded contents are left unchanged.
        Path backup = backup(fileName);
        logger.warn("{} is version {} but this build expects {}. A copy was saved to {} — compare it against the current defaults and re-apply any settings you rely on.",
                fileName, found, CURRENT_CONFIG_VERSION, backup == null ? "(backup failed)" : backup.getFileName());
        return configuration;
    }

    private Path backup(String fileName) {
        Path source = dataFolder.resolve(fileName);
        // Null also covers a missing file, which the caller reports as "(backup failed)".
        if (!Files.exists(source)) {
            return null;
        }
        String stamp = java.time.LocalDateTime.now().format(BACKUP_STAMP);
        Path target = source.resolveSibling(fileName + "." + stamp + ".bak");
        try {
            Files.copy(source, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (java.io.IOException e) {
            logger.error("Could not back up {}", fileName, e);
            return null;
        }
    }

    public java.io.File dataFolder() {
        return dataFolder.toFile();
    }

    private record ModuleConfigHolder(String fileName, FileConfiguration configuration) {
    }
}
