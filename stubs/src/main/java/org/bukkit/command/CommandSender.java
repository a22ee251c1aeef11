// Stand-in for the Bukkit API (org.bukkit.command.CommandSender); not the real library.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {

    Server getServer();

    String getName();
}
