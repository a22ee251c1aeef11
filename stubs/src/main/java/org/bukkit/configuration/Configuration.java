// Stand-in for the Bukkit API (org.bukkit.configuration.Configuration); not the real library.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    ConfigurationOptions options();
}
