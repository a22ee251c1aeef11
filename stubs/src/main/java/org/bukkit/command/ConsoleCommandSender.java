// Stand-in for the Bukkit API (org.bukkit.command.ConsoleCommandSender); not the real library.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
