/*
 * Filters player commands, player chat and console commands on a Bukkit server. Configured command
 * names are cancelled outright. Text that looks like a URL, IPv4 address or hostname is then
 * blocked, masked or warned about. Settings are loaded into fields by reloadSettings at enable and
 * on "/zedantiip reload", and every event handler reads those fields. Players holding a configured
 * bypass permission or the admin permission skip the checks; the console never does.
 */
package com.evsatix.antiip;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class ZedAntiIP extends JavaPlugin implements Listener {

    /**
     * Holds command names trimmed and lowercased with no leading slash, so a lookup needs only the
     * lowercased first word of a command.
     */
    private Set<String> blockedCommands = new HashSet<>();
    /**
     * Holds permission nodes trimmed but with case kept; holding any one of them lets a player
     * skip both the command and link checks.
     */
    private Set<String> allowedBypassPermissions = new HashSet<>();
    private boolean notifyOnBlock;
    private String blockMessage;
    private String consoleBlockMessage;

    // Settings for links/IP handling
    private boolean detectLinks;
    private boolean blockLinks;
    private boolean maskLinks;
    private String linkWarningMessage;
    private String linkMaskText;

    // Regex patterns
    private Pattern urlPattern;
    private Pattern ipPattern;
    private Pattern hostnamePattern;

    @Override
    public void onEnable() {
        // The config must exist before reloadSettings reads it, and listeners are registered only
        // after the fields are filled, so no handler sees unset patterns.
        saveDefaultConfig();
        reloadSettings();
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("Zed Anti IP enabled.");
    }

    @Override
    public void onDisable() {
        getLogger().info("Zed Anti IP disabled.");
    }

    // Async chat reads the bypass set that a reload refills.
    private synchronized void reloadSettings() {
        FileConfiguration cfg = getConfig();

        // Clearing before refilling lets a reload drop entries removed from the file; blank and
        // null entries are skipped, so the empty string never becomes a blocked name.
        blockedCommands.clear();
        for (String s : cfg.getStringList("blocked-commands")) {
            if (s == null) continue;
            if (s.trim().isEmpty()) continue;
            blockedCommands.add(s.trim().toLowerCase());
        }

        allowedBypassPermissions.clear();
        for (String p : cfg.getStringList("bypass-permissions")) {
            if (p == null) continue;
            if (p.trim().isEmpty()) continue;
            allowedBypassPermissions.add(p.trim());
        }

        notifyOnBlock = cfg.getBoolean("notify-on-block", true);
        blockMessage = cfg.getString("messages.blocked", "&cThat command is blocked to protect player IPs.");
        consoleBlockMessage = cfg.getString("messages.console-blocked", "Blocked command that would reveal IP: %cmd%");

        detectLinks = cfg.getBoolean("links.detect", true);
        blockLinks = cfg.getBoolean("links.block", true);
        maskLinks = cfg.getBoolean("links.mask", false);
        linkWarningMessage = cfg.getString("links.warning-message", "\u2694 WARNING \u2694 &cYou are NOT allowed to send links here");
        linkMaskText = cfg.getString("links.mask-text", "[link removed]");

        // Compile regex patterns
        // url - simple pattern for http/https/www
        urlPattern = Pattern.compile("(?i)\\b((?:https?://|www\\.)\\S+)");
        // ip - simple IPv4 pattern
        ipPattern = Pattern.compile("\\b(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d{1,5})?\\b");
        // hostname (subdomain.tldish) simple pattern
        hostnamePattern = Pattern.compile("\\b(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}(?::\\d{1,5})?\\b");
    }

    private synchronized boolean playerHasAnyPerm(CommandSender sender) {
        // Console and other non-player senders always get false here, so only players can use the
        // bypass list.
        if (!(sender instanceof Player)) return false;
        for (String p : allowedBypassPermissions) {
            if (sender.hasPermission(p)) return true;
        }
        return false;
    }

    /**
     * Example: " /Op  Steve " is trimmed, loses one slash and splits to "Op", which is lowercased
     * to "op" and looked up. A lone "/" gives an empty first word, which never matches because
     * blank entries are not stored.
     */
    private boolean isBlockedCommand(String rawCmd) {
        if (rawCmd == null || rawCmd.isEmpty()) return false;
        String cmd = rawCmd.trim();
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        String[] parts = cmd.split("\\s+");
        if (parts.length == 0) return false;
        String base = parts[0].toLowerCase();
        return blockedCommands.contains(base);
    }

    private boolean containsUrlOrIp(String message) {
        if (message == null || message.isEmpty()) return false;
        // Checks run in order and stop at the first hit; a null or empty message counts as clean.
        if (urlPattern.matcher(message).find()) return true;
        if (ipPattern.matcher(message).find()) return true;
        if (hostnamePattern.matcher(message).find()) return true;
        return false;
    }

    private String maskUrlsAndIps(String message) {
        if (message == null) return null;
        // quoteReplacement makes "$" and "\" in the configured mask text literal rather than group
        // references.
        String mask = Matcher.quoteReplacement(linkMaskText);
        String result = urlPattern.matcher(message).replaceAll(mask);
        result = ipPattern.matcher(result).replaceAll(mask);
        result = hostnamePattern.matcher(result).replaceAll(mask);
        return result;
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent ev) {
        String message = ev.getMessage();
        Player sender = ev.getPlayer();

        // Blocked-commands logic
        if (isBlockedCommand(message)) {
            // A blocked command from a player with a bypass or admin permission falls through to
            // the return below, so it runs without a link check.
            if (!playerHasAnyPerm(sender) && !sender.hasPermission("zedantiip.admin")) {
                ev.setCancelled(true);
                if (notifyOnBlock) {
                    sender.sendMessage(colorize(blockMessage));
                }
                getLogger().log(Level.INFO, "[ZedAntiIP] Blocked {0} from player {1}", new Object[]{message, sender.getName()});

                // De-op the player if they are op
                if (sender.isOp()) {
                    sender.setOp(false);
                    sender.sendMessage(colorize("&cYou have been de-opped for trying to use a blocked command!"));
                    getLogger().log(Level.WARNING, "[ZedAntiIP] De-opped {0} for trying blocked command: {1}", new Object[]{sender.getName(), message});
                }
            }
            return;
        }

        // Links & IP detection for commands
        if (detectLinks && containsUrlOrIp(message)) {
            if (playerHasAnyPerm(sender) || sender.hasPermission("zedantiip.bypasslinks") || sender.hasPermission("zedantiip.admin")) {
                // bypass links
                return;
            }
            if (blockLinks) {
                ev.setCancelled(true);
                sender.sendMessage(colorize(linkWarningMessage));
                getLogger().log(Level.INFO, "[ZedAntiIP] Blocked command containing link/IP from {0}: {1}", new Object[]{sender.getName(), message});
            } else if (maskLinks) {
                // The masked text is only echoed back to the sender; the command itself is
                // cancelled, not rewritten.
                ev.setCancelled(true);
                String masked = maskUrlsAndIps(message);
                sender.sendMessage(colorize("&eYour message contained links/IPs and was masked: &r" + masked));
                getLogger().log(Level.INFO, "[ZedAntiIP] Masked command from {0}: {1} -> {2}", new Object[]{sender.getName(), message, masked});
            } else {
                // warn only
                sender.sendMessage(colorize(linkWarningMessage));
            }
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent ev) {
        // This handler runs off the main thread, which is why the permission lookup it calls is
        // synchronized with reloadSettings.
        if (!detectLinks) return;
        Player sender = ev.getPlayer();
        String msg = ev.getMessage();

        if (!containsUrlOrIp(msg)) return;

        if (playerHasAnyPerm(sender) || sender.hasPermission("zedantiip.bypasslinks") || sender.hasPermission("zedantiip.admin")) {
            // bypass link checks
            return;
        }

        if (blockLinks) {
            ev.setCancelled(true);
            sender.sendMessage(colorize(linkWarningMessage));
            getLogger().log(Level.INFO, "[ZedAntiIP] Blocked chat with link/IP from {0}: {1}", new Object[]{sender.getName(), msg});
        } else if (maskLinks) {
            String masked = maskUrlsAndIps(msg);
            // In mask mode the chat is rewritten in place, so other players receive the masked
            // text and the message is not cancelled.
            ev.setMessage(masked);
            sender.sendMessage(colorize("&eYour message contained links/IPs and was masked."));
            getLogger().log(Level.INFO, "[ZedAntiIP] Masked chat from {0}: {1} -> {2}", new Object[]{sender.getName(), msg, masked});
        } else {
            // warn only
            sender.sendMessage(colorize(linkWarningMessage));
            getLogger().log(Level.INFO, "[ZedAntiIP] Warned {0} for posting link/IP: {1}", new Object[]{sender.getName(), msg});
        }
    }

    @EventHandler
    public void onServerCommand(ServerCommandEvent ev) {
        String message = ev.getCommand();

        // Stays null for senders that are not the server console, so those get no reply, although
        // the block is still logged.
        ConsoleCommandSender console = (ev.getSender() instanceof ConsoleCommandSender) ? (ConsoleCommandSender) ev.getSender() : null;

        // Blocked-commands logic
        if (isBlockedCommand("/" + message)) {
            ev.setCancelled(true);
            if (console != null) {
                console.sendMessage(colorize(consoleBlockMessage.replace("%cmd%", message)));
            }
            getLogger().log(Level.INFO, "[ZedAntiIP] Blocked console command: {0}", message);
            return;
        }

        // Console link/IP detection
        if (detectLinks && containsUrlOrIp(message)) {
            // console commands that include links/IPs are always blocked
            ev.setCancelled(true);
            if (console != null) {
                console.sendMessage(colorize("[ZedAntiIP] Console command contained link/IP and was blocked."));
            }
            getLogger().log(Level.INFO, "[ZedAntiIP] Blocked console command with link/IP: {0}", message);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("zedantiip")) {
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("zedantiip.admin")) {
                    sender.sendMessage(colorize("&cYou don't have permission to use this command."));
                    return true;
                }
                // The file must be re-read before reloadSettings, since getConfig otherwise
                // returns the values cached at load.
                reloadConfig();
                reloadSettings();
                sender.sendMessage(colorize("&aZedAntiIP configuration reloaded!"));
                getLogger().info("Configuration reloaded by " + sender.getName());
                return true;
            }
            sender.sendMessage(colorize("&eUsage: /zedantiip reload"));
            return true;
        }
        // Returning false for other command names leaves them to Bukkit's default handling.
        return false;
    }

    private String colorize(String s) {
        // Turns "&" colour codes, as used in the config messages, into Minecraft formatting codes.
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
