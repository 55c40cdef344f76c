// Stand-in for the server's plug-in API.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
