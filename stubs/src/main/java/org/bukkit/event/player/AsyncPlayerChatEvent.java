// Stand-in for the server's plug-in API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
    public AsyncPlayerChatEvent(Player player, String message) {
        super(player, message);
    }
}
