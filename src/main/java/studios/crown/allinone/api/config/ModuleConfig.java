/*
 * Declares path-keyed access to one module's configuration, which has a module id and version.
 * Typed getters take a fallback value, contains and childKeys inspect the structure, set writes a
 * value at a path, and save persists the configuration and may throw IOException.
 */
package studios.crown.allinone.api.config;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Set;

public interface ModuleConfig {
    String moduleId();
    int version();

    boolean getBoolean(String path, boolean fallback);
    int getInt(String path, int fallback);
    int getInt(String path, int fallback, int min, int max);
    long getLong(String path, long fallback);
    double getDouble(String path, double fallback);
    String getString(String path, String fallback);
    List<String> getStringList(String path);

    Duration getSeconds(String path, Duration fallback);

    boolean contains(String path);

    Set<String> childKeys(String path);

    void set(String path, Object value);

    void save() throws IOException;
}
