// Stand-in for the Bukkit API (org.bukkit.command.CommandMap); not the real library.
package org.bukkit.command;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface CommandMap {

    @Nullable Command getCommand(String name);

    Map<String, Command> getKnownCommands();
}
