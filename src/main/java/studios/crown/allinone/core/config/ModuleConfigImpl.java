/*
 * Gives a module typed, forgiving reads over its YAML configuration. Each typed getter returns the
 * caller's default when the path is absent. On a value of the wrong type it logs a warning naming
 * the file and path, then returns the default. The range and seconds getters build on the plain
 * getters and add their own bounds checks. Values written through set stay in memory until save
 * writes the whole configuration to the file path.
 */
package studios.crown.allinone.core.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.slf4j.Logger;

import studios.crown.allinone.api.config.ModuleConfig;

/**
 * {@link ModuleConfig} over a Bukkit {@link FileConfiguration}.
 *
 * <p>Unlike the bare {@code FileConfiguration}, this logs and falls back to
 * the default when a value has the wrong type.
 */
public final class ModuleConfigImpl implements ModuleConfig {

    private final String moduleId;
    private final String fileName;
    private final Path file;
    /**
     * This is the same object ConfigManager caches for the module, so values put through set are
     * seen by every later view until a reload replaces it.
     */
    private final FileConfiguration configuration;
    private final Logger logger;

    public ModuleConfigImpl(String moduleId, String fileName, Path file, FileConfiguration configuration, Logger logger) {
        this.moduleId = moduleId;
        this.fileName = fileName;
        this.file = file;
        this.configuration = configuration;
        this.logger = logger;
    }

    @Override
    public void set(String path, Object value) {
        configuration.set(path, value);
    }

    @Override
    public void save() throws java.io.IOException {
        // The directory may not exist yet.
        Files.createDirectories(file.getParent());
        configuration.save(file.toFile());
    }

    @Override
    public String moduleId() {
        return moduleId;
    }

    @Override
    public int version() {
        return configuration.getInt("config-version", 0);
    }

    @Override
    public boolean getBoolean(String path, boolean defaultValue) {
        if (!configuration.contains(path)) {
            return defaultValue;
        }
        if (!configuration.isBoolean(path)) {
            warnType(path, "true or false");
            return defaultValue;
        }
        return configuration.getBoolean(path);
    }

    @Override
    public int getInt(String path, int defaultValue) {
        if (!configuration.contains(path)) {
            return defaultValue;
        }
        if (!configuration.isInt(path)) {
            warnType(path, "a whole number");
            return defaultValue;
        }
        return configuration.getInt(path);
    }

    @Override
    public int getInt(String path, int defaultValue, int min, int max) {
        // A missing or wrong-typed value yields defaultValue, which is then range-checked as well.
        // Example: with min 1 and max 10, a stored 15 logs a warning and gives 10, and a stored 0
        // gives 1.
        int value = getInt(path, defaultValue);
        if (value < min || value > max) {
            int clamped = Math.clamp(value, min, max);
            logger.warn("{}: '{}' is {} but must be between {} and {}; using {}.",
                    fileName, path, value, min, max, clamped);
            return clamped;
        }
        return value;
    }

    @Override
    public long getLong(String path, long defaultValue) {
        if (!configuration.contains(path)) {
            return defaultValue;
        }
        // YAML loads small whole numbers as Integer, so int-typed values must be accepted here and
        // widened.
        if (!configuration.isLong(path) && !configuration.isInt(path)) {
            warnType(path, "a whole number");
            return defaultValue;
        }
        return configuration.getLong(path);
    }

    @Override
    public double getDouble(String path, double defaultValue) {
        if (!configuration.contains(path)) {
            return defaultValue;
        }
        // A value written as 3 loads as an Integer or Long, not a Double, so both are accepted and
        // widened.
        if (!configuration.isDouble(path) && !configuration.isInt(path) && !configuration.isLong(path)) {
            warnType(path, "a number");
            return defaultValue;
        }
        return configuration.getDouble(path);
    }

    @Override
    public String getString(String path, String defaultValue) {
        // Unlike the other getters, this one does no type check, and a missing path logs nothing.
        String value = configuration.getString(path);
        return value != null ? value : defaultValue;
    }

    @Override
    public List<String> getStringList(String path) {
        if (!configuration.contains(path)) {
            return List.of();
        }
        if (!configuration.isList(path)) {
            warnType(path, "a list");
            return List.of();
        }
        return List.copyOf(configuration.getStringList(path));
    }

    @Override
    public Duration getSeconds(String path, Duration defaultValue) {
        if (!configuration.contains(path)) {
            return defaultValue;
        }
        // The path is known to be present here, so a wrong type falls back to the default
        // truncated to whole seconds. For example, a 1500 ms default becomes 1 s.
        long seconds = getLong(path, defaultValue.toSeconds());
        if (seconds < 0) {
            logger.warn("{}: '{}' is {} but must not be negative; using {}s.",
                    fileName, path, seconds, defaultValue.toSeconds());
            return defaultValue;
        }
        return Duration.ofSeconds(seconds);
    }

    @Override
    public Set<String> childKeys(String path) {
        ConfigurationSection section = configuration.getConfigurationSection(path);
        // Only direct children are listed, copied into an immutable set. A missing path or a
        // non-section value gives an empty set.
        return section == null ? Set.of() : Set.copyOf(section.getKeys(false));
    }

    @Override
    public boolean contains(String path) {
        return configuration.contains(path);
    }

    private void warnType(String path, String expected) {
        logger.warn("{}: '{}' should be {}; using the default instead.", fileName, path, expected);
    }
}
