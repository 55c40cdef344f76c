// Stand-in for the game server, which can't be had here: it loads one plug-in, fires its events
// and runs its commands for console lines, as a real server would do for them.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, ConsoleCommandSender {
    // "NAME: text" is player NAME typing text.
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\w+): (.*)");

    private final Map<String, OnlinePlayer> players = new HashMap<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final PrintStream out;
    private final Map<?, ?> commands;
    private final JavaPlugin plugin;

    public StandInServer(ClassLoader loader, File pluginsFolder, OutputStream out) throws Exception {
        this.out = new PrintStream(out, true, StandardCharsets.UTF_8);
        Map<?, ?> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        commands = (Map<?, ?>) description.get("commands");
        String name = (String) description.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, name), name);
        plugin.onEnable();
    }

    // Takes the plugin jar's path and reads console lines from standard input.
    public static void main(String[] args) throws Exception {
        URL jar = new File(args[0]).toURI().toURL();
        new StandInServer(new URLClassLoader(new URL[] {jar}, StandInServer.class.getClassLoader()), new File("plugins"), System.out)
                .run(System.in);
    }

    public void run(InputStream in) throws Exception {
        BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = lines.readLine(); line != null && !line.equals("stop"); line = lines.readLine()) {
            handle(line);
        }
        plugin.onDisable();
    }

    public void handle(String line) throws Exception {
        String[] words = line.split(" ");
        Matcher typed = PLAYER_LINE.matcher(line);
        if (words.length == 4 && words[0].equals("perm")) {
            // As a permissions plugin would
            player(words[1]).permissions.put(words[2], Boolean.valueOf(words[3]));
        } else if (typed.matches()) {
            OnlinePlayer player = player(typed.group(1));
            String text = typed.group(2);
            PlayerEvent event = text.startsWith("/") ? new PlayerCommandPreprocessEvent(player, text) : new AsyncPlayerChatEvent(player, text);
            if (!fire(event)) return;
            if (event instanceof AsyncPlayerChatEvent) {
                out.println("<" + player.name + "> " + event.getMessage());
            } else {
                dispatch(player, event.getMessage().substring(1));
            }
        } else if (fire(new ServerCommandEvent(this, line))) {
            dispatch(this, line);
        }
    }

    // Calls each handler that takes this event; true when none cancelled it.
    private boolean fire(Event event) throws Exception {
        for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
            // Handlers run in registration order with no priorities, and later handlers still get
            // cancelled events, where Bukkit sorts by EventPriority and skips handlers marked
            // ignoreCancelled.
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) handler.getKey().invoke(handler.getValue(), event);
        }
        return !event.isCancelled();
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (commands.containsKey(label)) {
            // The return value is dropped, and the command's permission and aliases from
            // plugin.yml are ignored, unlike Bukkit, which matches aliases, tests the permission
            // first and sends the usage text when onCommand gives false.
            plugin.onCommand(sender, new Command(label) {}, words[0], args);
        } else if (label.equals("op") && args.length == 1) {
            player(args[0]).op = true;
        } else {
            sender.sendMessage("Unknown command.");
        }
    }

    private OnlinePlayer player(String name) {
        return players.computeIfAbsent(name, OnlinePlayer::new);
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public void registerEvents(Listener listener, Plugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) handlers.put(method, listener);
        }
    }

    // The console holds every permission.
    public void sendMessage(String message) {
        out.println(message);
    }

    public boolean hasPermission(String name) {
        return true;
    }

    public String getName() {
        return "CONSOLE";
    }

    private class OnlinePlayer implements Player {
        private final String name;
        private final Map<String, Boolean> permissions = new HashMap<>();
        private boolean op;

        OnlinePlayer(String name) {
            this.name = name;
        }

            public void sendMessage(String message) {
            out.println("[to " + name + "] " + message);
        }

        // A permission nobody set is held by operators only.
            public boolean hasPermission(String node) {
            return permissions.getOrDefault(node, op);
        }

            public String getName() {
            return name;
        }

            public boolean isOp() {
            return op;
        }

            public void setOp(boolean value) {
            op = value;
        }
    }
}
