// Stand-in for the Bukkit API (org.bukkit.configuration.MemorySection); not the real library.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of values kept in memory. Paths use the root's separator ('.' by default). A value
 * missing here falls back to the root's defaults at the same full path.
 */
public class MemorySection implements ConfigurationSection {

    /**
     * Holds the raw values. Bukkit's protected map instead holds SectionPathData wrappers that
     * also carry each key's comments, which are kept in the two maps below here. A subclass
     * reading this map therefore sees different types than in Bukkit.
     */
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new LinkedHashMap<>();
    private final Map<String, List<String>> inlineComments = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** The root section; only a {@link Configuration} may call this. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.path = "";
        this.fullPath = "";
        this.parent = null;
        this.root = (Configuration) this;
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        if (parent == null || path == null) {
            throw new IllegalArgumentException("Parent and path cannot be null");
        }
        this.path = path;
        this.parent = parent;
        this.root = parent.getRoot();
        if (root == null) {
            throw new IllegalArgumentException("Path cannot be orphaned");
        }
        this.fullPath = createPath(parent, path);
    }

    private char separator() {
        return root == null ? '.' : root.options().pathSeparator();
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        if (root != null && root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.addAll(defaults.getKeys(deep));
            }
        }
        mapChildrenKeys(result, this, deep);
        return result;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (root != null && root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.putAll(defaults.getValues(deep));
            }
        }
        mapChildrenValues(result, this, deep);
        return result;
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public ConfigurationSection getDefaultSection() {
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults != null && defaults.isConfigurationSection(getCurrentPath())) {
            return defaults.getConfigurationSection(getCurrentPath());
        }
        return null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        if (path.isEmpty()) {
            return this;
        }
        char sep = separator();
        int i1 = -1;
        int i2;
        MemorySection section = this;
        while ((i1 = path.indexOf(sep, i2 = i1 + 1)) != -1) {
            Object child = section.map.get(path.substring(i2, i1));
            if (!(child instanceof MemorySection next)) {
                if (child instanceof ConfigurationSection other) {
                    return other.get(path.substring(i1 + 1), def);
                }
                return def;
            }
            section = next;
        }
        Object result = section.map.get(path.substring(i2));
        return result == null ? def : result;
    }

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        char sep = separator();
        int i1 = -1;
        int i2;
        MemorySection section = this;
        while ((i1 = path.indexOf(sep, i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            Object child = section.map.get(node);
            if (child instanceof MemorySection next) {
                section = next;
            } else if (child instanceof ConfigurationSection other) {
                other.set(path.substring(i1 + 1), value);
                return;
            } else {
                if (value == null) {
                    return;
                }
                section = (MemorySection) section.createSection(node);
            }
        }
        String key = path.substring(i2);
        if (value == null) {
            section.map.remove(key);
            section.comments.remove(key);
            section.inlineComments.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot create section at empty path");
        }
        char sep = separator();
        int i1 = -1;
        int i2;
        MemorySection section = this;
        while ((i1 = path.indexOf(sep, i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            Object child = section.map.get(node);
            if (child instanceof MemorySection next) {
                section = next;
            } else {
                section = (MemorySection) section.createSection(node);
            }
        }
        String key = path.substring(i2);
        MemorySection result = new MemorySection(section, key);
        section.map.put(key, result);
        return result;
    }

    // ---- typed getters ----

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override
    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean b ? b : false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    @Override
    public long getLong(String path) {
        Object def = getDefault(path);
        return getLong(path, def instanceof Number n ? n.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean isLong(String path) {
        return get(path) instanceof Long;
    }

    @Override
    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List<?> l ? l : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object val = get(path, def);
        return val instanceof List<?> l ? l : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    private static boolean isPrimitiveWrapper(Object input) {
        return input instanceof Integer || input instanceof Boolean || input instanceof Character
                || input instanceof Byte || input instanceof Short || input instanceof Double
                || input instanceof Long || input instanceof Float;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object object : list) {
            if (object instanceof String || isPrimitiveWrapper(object)) {
                result.add(String.valueOf(object));
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) {
            return val instanceof ConfigurationSection section ? section : null;
        }
        val = get(path, getDefault(path));
        return val instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    // ---- comments ----

    private MemorySection sectionFor(String path, boolean create) {
        int last = path.lastIndexOf(separator());
        if (last < 0) {
            return this;
        }
        String parentPath = path.substring(0, last);
        Object section = get(parentPath, null);
        if (section instanceof MemorySection m) {
            return m;
        }
        return create && section == null ? (MemorySection) createSection(parentPath) : null;
    }

    private static String leaf(String path, char sep) {
        return path.substring(path.lastIndexOf(sep) + 1);
    }

    @Override
    public List<String> getComments(String path) {
        MemorySection section = sectionFor(path, false);
        List<String> list = section == null ? null : section.comments.get(leaf(path, separator()));
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    @Override
    public List<String> getInlineComments(String path) {
        MemorySection section = sectionFor(path, false);
        List<String> list = section == null ? null : section.inlineComments.get(leaf(path, separator()));
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    /**
     * Unlike Bukkit, which stores comments only on a path that already holds a value, this stub
     * keeps comments for a key with no value. It also creates any missing parent sections through
     * sectionFor, so the call can add empty sections to the configuration.
     */
    @Override
    public void setComments(String path, List<String> comments) {
        MemorySection section = sectionFor(path, true);
        if (section == null) {
            return;
        }
        String key = leaf(path, separator());
        if (comments == null || comments.isEmpty()) {
            section.comments.remove(key);
        } else {
            section.comments.put(key, new ArrayList<>(comments));
        }
    }

    /**
     * As with setComments, this stub stores inline comments for a key that has no value and
     * creates missing parent sections, where Bukkit does nothing for such a path.
     */
    @Override
    public void setInlineComments(String path, List<String> comments) {
        MemorySection section = sectionFor(path, true);
        if (section == null) {
            return;
        }
        String key = leaf(path, separator());
        if (comments == null || comments.isEmpty()) {
            section.inlineComments.remove(key);
        } else {
            section.inlineComments.put(key, new ArrayList<>(comments));
        }
    }

    // ---- helpers ----

    protected Object getDefault(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    protected void mapChildrenKeys(Set<String> output, ConfigurationSection section, boolean deep) {
        if (section instanceof MemorySection sec) {
            for (Map.Entry<String, Object> entry : sec.map.entrySet()) {
                output.add(createPath(section, entry.getKey(), this));
                if (deep && entry.getValue() instanceof ConfigurationSection child) {
                    mapChildrenKeys(output, child, deep);
                }
            }
        } else {
            for (String key : section.getKeys(deep)) {
                output.add(createPath(section, key, this));
            }
        }
    }

    protected void mapChildrenValues(Map<String, Object> output, ConfigurationSection section, boolean deep) {
        if (section instanceof MemorySection sec) {
            for (Map.Entry<String, Object> entry : sec.map.entrySet()) {
                String childPath = createPath(section, entry.getKey(), this);
                output.remove(childPath);
                output.put(childPath, entry.getValue());
                if (deep && entry.getValue() instanceof ConfigurationSection child) {
                    mapChildrenValues(output, child, deep);
                }
            }
        } else {
            for (Map.Entry<String, Object> entry : section.getValues(deep).entrySet()) {
                output.put(createPath(section, entry.getKey(), this), entry.getValue());
            }
        }
    }

    public static String createPath(ConfigurationSection section, String key) {
        return createPath(section, key, section == null ? null : section.getRoot());
    }

    public static String createPath(ConfigurationSection section, String key, ConfigurationSection relativeTo) {
        if (section == null) {
            throw new IllegalArgumentException("Cannot create path without a section");
        }
        Configuration root = section.getRoot();
        if (root == null) {
            throw new IllegalStateException("Cannot create path without a root");
        }
        char separator = root.options().pathSeparator();
        StringBuilder builder = new StringBuilder();
        for (ConfigurationSection parent = section; parent != null && parent != relativeTo;
                parent = parent.getParent()) {
            if (builder.length() > 0) {
                builder.insert(0, separator);
            }
            builder.insert(0, parent.getName());
        }
        if (key != null && !key.isEmpty()) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(key);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        Configuration r = getRoot();
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', root='"
                + (r == null ? null : r.getClass().getSimpleName()) + "']";
    }
}
