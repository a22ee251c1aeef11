// Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationOptions); not the real library.
package org.bukkit.configuration;

public class ConfigurationOptions {

    private char pathSeparator = '.';
    private boolean copyDefaults = false;
    private final Configuration configuration;

    protected ConfigurationOptions(Configuration configuration) {
        this.configuration = configuration;
    }

    public char pathSeparator() {
        return pathSeparator;
    }

    /** When true, the defaults count as set and are written out on save. */
    public boolean copyDefaults() {
        return copyDefaults;
    }
}
