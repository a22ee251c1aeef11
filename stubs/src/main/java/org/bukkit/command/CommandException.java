// Stand-in for the Bukkit API (org.bukkit.command.CommandException); not the real library.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String msg) {
        super(msg);
    }
}
