// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfigurationOptions); not the real library.
package org.bukkit.configuration.file;

import java.util.List;

public class YamlConfigurationOptions extends FileConfigurationOptions {

    /**
     * Indent and width stay fixed at 2 and 80 in this stub, while Bukkit lets indent(int) and
     * width(int) change them.
     */
    private int indent = 2;
    private int width = 80;

    protected YamlConfigurationOptions(YamlConfiguration configuration) {
        super(configuration);
    }

    @Override
    public YamlConfigurationOptions setHeader(List<String> value) {
        super.setHeader(value);
        return this;
    }

    @Override
    public YamlConfigurationOptions setFooter(List<String> value) {
        super.setFooter(value);
        return this;
    }

    public int indent() {
        return indent;
    }

    public int width() {
        return width;
    }
}
