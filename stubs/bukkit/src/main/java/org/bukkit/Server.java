// Stand-in for the Bukkit API's Server, and the state of the stand-in server that plays its part:
// loaded plugins, their commands, online players, permissions, the scheduler and the console lines
// the README lists. Everything sent to a player or to the console is printed through one output.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File workDir;
    private final Consumer<String> out;
    private final PluginManager pluginManager = new PluginManager();
    private final Messenger messenger = new Messenger();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<PluginCommand, Plugin> commandOwners = new ConcurrentHashMap<>();
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> permissions = new ConcurrentHashMap<>();
    private final Map<String, Consumer<String>> consoleHandlers = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /** A server whose plugins live under workDir/plugins and whose output goes to out. */
    public Server(File workDir, Consumer<String> out) {
        this.workDir = workDir;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static UUID offlinePlayerUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void print(String line) {
        synchronized (out) {
            out.accept(line);
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // A copy taken now; Bukkit gives an unmodifiable live view of the online players.
        return new ArrayList<>(online.values());
    }

    public Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    public Player getPlayer(String name) {
        // Only a whole name matches, ignoring case; Bukkit's getPlayer(String) falls back to a
        // name prefix when no name matches exactly.
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return () -> knownNames.get(uuid);
    }

    public boolean hasPermission(String playerName, String permission) {
        return ops.contains(playerName.toLowerCase()) || permissions.getOrDefault(playerName.toLowerCase(), Set.of()).contains(permission);
    }

    /** Lets a stand-in plugin answer the console lines that begin with the word. */
    public void addConsoleHandler(String word, Consumer<String> handler) {
        consoleHandlers.put(word, handler);
    }

    public PluginCommand getPluginCommand(Plugin plugin, String name) {
        PluginCommand command = commands.get(name.toLowerCase());
        return command != null && commandOwners.get(command) == plugin ? command : null;
    }

    /** Loads the plugin that the loader's plugin.yml names, with its data folder under plugins/. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<?, ?> yaml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml found");
            }
            yaml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        addPlugin(plugin, description);
        return plugin;
    }

    /** Adds a plugin made here, such as a stand-in of another plugin. */
    public void addPlugin(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(this, description, new File(new File(workDir, "plugins"), description.getName()));
        for (String name : description.getCommands()) {
            PluginCommand command = new PluginCommand(name);
            commands.put(name.toLowerCase(), command);
            commandOwners.put(command, plugin);
        }
        pluginManager.addPlugin(plugin);
    }

    public void enablePlugins() {
        scheduler.callSync(() -> {
            for (Plugin plugin : pluginManager.getPlugins()) {
                print("[server] enabling " + plugin.getName());
                ((JavaPlugin) plugin).setEnabled(true);
            }
            return null;
        });
    }

    /** Disables every plugin, last loaded first, then stops the scheduler. */
    public void stop() {
        scheduler.callSync(() -> {
            Plugin[] plugins = pluginManager.getPlugins();
            for (int i = plugins.length - 1; i >= 0; i--) {
                ((JavaPlugin) plugins[i]).setEnabled(false);
            }
            return null;
        });
        scheduler.shutdown();
    }

    /** Runs a command line as the sender: a plugin command, or any other command, which is only printed. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.trim().replaceFirst("^/", "");
        String[] words = line.split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        // An unknown command is printed and gives true; Bukkit sends the sender an unknown-command
        // message and returns false.
        if (command == null) {
            print("[server] ran: " + line);
            return true;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Error running /" + line, e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Runs one console line on the main thread; false means the server is to stop. */
    public boolean console(String line) {
        String[] words = line.stripLeading().split("\\s+", 3);
        if (words[0].isEmpty()) {
            return true;
        }
        if (words[0].equals("stop")) {
            return false;
        }
        return scheduler.callSync(() -> {
            runConsoleLine(words, line.strip());
            return true;
        });
    }

    private void runConsoleLine(String[] words, String line) throws UnknownHostException {
        String name = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "join" -> join(name, words.length > 2 ? words[2] : "127.0.0.1");
            case "quit" -> quit(name);
            case "op" -> ops.add(name.toLowerCase());
            case "perm" -> permissions.computeIfAbsent(name.toLowerCase(), k -> ConcurrentHashMap.newKeySet()).add(words[2]);
            case "as" -> {
                Player player = getPlayer(name);
                if (player == null) {
                    print("[server] " + name + " is not online");
                } else {
                    dispatchCommand(player, words[2]);
                }
            }
            case "tab" -> tab(name.equalsIgnoreCase("console") ? console : getPlayer(name), words.length > 2 ? words[2] : "");
            default -> {
                Consumer<String> handler = consoleHandlers.get(words[0]);
                if (handler != null) {
                    handler.accept(line.substring(words[0].length()).strip());
                } else {
                    dispatchCommand(console, line);
                }
            }
        }
    }

    public Player join(String name, String ip) throws UnknownHostException {
        Player player = connect(name, ip);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The player's connection: online from now on, before PlayerJoinEvent is sent. */
    public Player connect(String name, String ip) throws UnknownHostException {
        Player player = new Player(this, name, offlinePlayerUuid(name), ip);
        knownNames.put(player.getUniqueId(), name);
        online.put(player.getUniqueId(), player);
        return player;
    }

    public void quit(String name) {
        Player player = getPlayer(name);
        if (player != null) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            online.remove(player.getUniqueId());
        }
    }

    private void tab(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (sender == null || command == null) {
            print("[tab] no such player or command");
            return;
        }
        List<String> answer = command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("[tab] " + String.join(", ", answer));
    }
}
