// Stand-in host: a plugin's paper-plugin.yml as Paper's PluginMeta (read with SnakeYAML).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class StandinPluginMeta implements PluginMeta {

    private final String name;
    private final String version;
    private final String main;
    private final String loader;
    private final String description;
    private final List<String> authors;
    private final List<String> dependencies;
    private final List<String> softDependencies;
    private final List<Permission> permissions = new ArrayList<>();
    private PermissionDefault permissionDefault = PermissionDefault.OP;

    StandinPluginMeta(String name, String version, String main, String loader, String description,
                      List<String> authors, List<String> dependencies, List<String> softDependencies) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.loader = loader;
        this.description = description;
        this.authors = List.copyOf(authors);
        this.dependencies = List.copyOf(dependencies);
        this.softDependencies = List.copyOf(softDependencies);
    }

    /** Reads a paper-plugin.yml. */
    public static StandinPluginMeta parse(InputStream in) throws IOException {
        Map<?, ?> root;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            if (!(loaded instanceof Map<?, ?> map)) {
                throw new IOException("paper-plugin.yml is not a map");
            }
            root = map;
        }
        String name = required(root, "name");
        if (!name.matches("[A-Za-z0-9 _.-]+")) {
            throw new IOException("Invalid plugin name '" + name + "'");
        }
        List<String> authors = new ArrayList<>();
        if (root.get("author") != null) {
            authors.add(String.valueOf(root.get("author")));
        }
        if (root.get("authors") instanceof List<?> list) {
            list.forEach(a -> authors.add(String.valueOf(a)));
        }
        List<String> required = new ArrayList<>();
        List<String> optional = new ArrayList<>();
        if (root.get("dependencies") instanceof Map<?, ?> deps && deps.get("server") instanceof Map<?, ?> server) {
            server.forEach((dep, settings) -> {
                boolean isRequired = true;
                if (settings instanceof Map<?, ?> s && s.get("required") != null) {
                    isRequired = Boolean.parseBoolean(String.valueOf(s.get("required")));
                }
                (isRequired ? required : optional).add(String.valueOf(dep));
            });
        }
        StandinPluginMeta meta = new StandinPluginMeta(name, required(root, "version"), required(root, "main"),
                root.get("loader") == null ? null : String.valueOf(root.get("loader")),
                root.get("description") == null ? null : String.valueOf(root.get("description")),
                authors, required, optional);
        if (root.get("default-permission") != null) {
            PermissionDefault value = PermissionDefault.getByName(String.valueOf(root.get("default-permission")));
            if (value != null) {
                meta.permissionDefault = value;
            }
        }
        if (root.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> entry : perms.entrySet()) {
                meta.permissions.add(permission(String.valueOf(entry.getKey()), entry.getValue(), meta.permissionDefault));
            }
        }
        return meta;
    }

    private static Permission permission(String node, Object settings, PermissionDefault fallback) throws IOException {
        String description = null;
        PermissionDefault value = fallback;
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (settings instanceof Map<?, ?> map) {
            if (map.get("description") != null) {
                description = String.valueOf(map.get("description"));
            }
            if (map.get("default") != null) {
                value = PermissionDefault.getByName(String.valueOf(map.get("default")));
                if (value == null) {
                    throw new IOException("'default' of permission " + node + " is not a valid value: " + map.get("default"));
                }
            }
            Object kids = map.get("children");
            if (kids instanceof Map<?, ?> kidMap) {
                // A child value that is not a boolean, such as a nested map, becomes false here
                // through Boolean.parseBoolean. Bukkit's permission loading instead treats a
                // nested map as a child permission definition granted as true, and rejects other
                // values with an IllegalArgumentException.
                kidMap.forEach((k, v) -> children.put(String.valueOf(k), Boolean.parseBoolean(String.valueOf(v))));
            } else if (kids instanceof List<?> kidList) {
                kidList.forEach(k -> children.put(String.valueOf(k), true));
            }
        }
        return new Permission(node, description, value, children);
    }

    private static String required(Map<?, ?> root, String key) throws IOException {
        Object value = root.get(key);
        if (value == null) {
            throw new IOException("paper-plugin.yml has no '" + key + "'");
        }
        return String.valueOf(value);
    }

    /** The {@code loader} class name, or null. */
    public String loader() {
        return loader;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMainClass() {
        return main;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public List<String> getPluginDependencies() {
        return dependencies;
    }

    @Override
    public List<Permission> getPermissions() {
        return List.copyOf(permissions);
    }
}
