// Stand-in for the Bukkit API (org.bukkit.command.CommandMap); not the real library.
package org.bukkit.command;

import org.jetbrains.annotations.Nullable;

public interface CommandMap {

    @Nullable Command getCommand(String name);
}
