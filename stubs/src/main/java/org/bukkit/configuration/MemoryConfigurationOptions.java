// Stand-in for the Bukkit API (org.bukkit.configuration.MemoryConfigurationOptions); not the real library.
package org.bukkit.configuration;

public class MemoryConfigurationOptions extends ConfigurationOptions {

    protected MemoryConfigurationOptions(MemoryConfiguration configuration) {
        super(configuration);
    }
}
