// Stand-in for the Paper API (io.papermc.paper.chat.ChatRenderer); not the real library.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {

    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** "&lt;name&gt; message", the vanilla chat line. */
    static ChatRenderer defaultRenderer() {
        return (source, sourceDisplayName, message, viewer) ->
                Component.text("<").append(sourceDisplayName).append(Component.text("> ")).append(message);
    }
}
