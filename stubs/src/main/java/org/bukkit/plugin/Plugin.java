// Stand-in for the server's plug-in API.
package org.bukkit.plugin;

public interface Plugin {
}
