// Stand-in for the Bukkit API (org.bukkit.command.CommandSender); not the real library.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {

    void sendMessage(String message);

    void sendMessage(String... messages);

    Server getServer();

    String getName();

    default Component name() {
        return Component.text(getName());
    }
}
