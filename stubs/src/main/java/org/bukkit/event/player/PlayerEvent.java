// Stand-in for the server's plug-in API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    private final Player player;
    private String message;

    protected PlayerEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    /**
     * No null or empty check, unlike Bukkit's command preprocess event.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
