// Stand-in for the server's plug-in API.
package org.bukkit.event;

// What the events here have in common: each can be cancelled.
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
