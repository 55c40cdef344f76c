// Stand-in for the server's plug-in API.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    boolean isOp();

    void setOp(boolean value);
}
