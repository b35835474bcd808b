// The stand-in network: a stand-in Velocity proxy, and one stand-in Bukkit backend run in-process
// and registered with the proxy under its name. The proxy loads its plugin from
// velocity-plugin.json and builds it through its @Inject constructor; the backend runs the same
// jar in velocity mode. Plugin messages go both ways: the proxy's reach the backend through a
// player online there, the backend's reach the proxy as PluginMessageEvents from that player's
// ServerConnection. Console lines are those of the stand-in Bukkit server, with "join" and "quit"
// going through the proxy first and "proxy <command line>" running a proxy console command.
// Usage: java -jar velocity-standin-1.0-server.jar <work folder> <backend name> <plugin.jar>
package standin.velocity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInNetwork {
    private final File workDir;
    private final ProxyServer proxy;
    private final Server backend;
    private final RegisteredServer backendServer;
    private final AtomicInteger pendingDeliveries = new AtomicInteger();

    /** A proxy with its plugins under workDir/plugins and a backend named backendName under workDir/backendName. */
    public StandInNetwork(File workDir, String backendName, Consumer<String> out) {
        this.workDir = workDir;
        this.proxy = new ProxyServer(out);
        this.backend = new Server(new File(workDir, backendName), out);
        this.backendServer = proxy.registerServer(new ServerInfo(backendName));
        backendServer.setBackend(this::deliverToBackend);
        backend.getMessenger().setProxy(this::deliverToProxy);
    }

    public ProxyServer getProxy() {
        return proxy;
    }

    public Server getBackend() {
        return backend;
    }

    private boolean deliverToBackend(String channel, byte[] data) {
        org.bukkit.entity.Player carrier = backend.getOnlinePlayers().stream().findFirst().orElse(null);
        if (carrier == null) {
            return false;
        }
        pendingDeliveries.incrementAndGet();
        backend.getScheduler().schedule(() -> {
            try {
                backend.getMessenger().dispatchIncomingMessage(carrier, channel, data);
            } finally {
                pendingDeliveries.decrementAndGet();
            }
        }, false, 0L, 0L);
        return true;
    }

    private void deliverToProxy(String channel, org.bukkit.entity.Player source, byte[] data) {
        MinecraftChannelIdentifier identifier = MinecraftChannelIdentifier.from(channel);
        Player player = proxy.getPlayer(source.getUniqueId()).orElse(null);
        if (player != null && proxy.getChannelRegistrar().isRegistered(identifier)) {
            proxy.fireAndWait(new PluginMessageEvent(player.getCurrentServer().orElse(null), identifier, data));
        }
    }

    /** Builds the proxy plugin that the loader's velocity-plugin.json names. */
    public Object loadProxyPlugin(ClassLoader loader) throws Exception {
        JsonObject description;
        try (InputStream in = loader.getResourceAsStream("velocity-plugin.json")) {
            description = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String id = description.get("id").getAsString();
        Class<?> main = Class.forName(description.get("main").getAsString(), true, loader);
        Path dataDirectory = workDir.toPath().resolve("plugins").resolve(id);
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(proxy);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(main);
        proxy.addPlugin(plugin);
        return plugin;
    }

    /** Loads the backend plugin; a first start gets the jar's config.yml in velocity mode under the backend's name. */
    public JavaPlugin loadBackendPlugin(ClassLoader loader) throws Exception {
        JavaPlugin plugin = backend.loadPlugin(loader);
        File config = new File(plugin.getDataFolder(), "config.yml");
        if (!config.exists()) {
            YamlConfiguration yaml = new YamlConfiguration();
            try (InputStream in = loader.getResourceAsStream("config.yml")) {
                yaml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            yaml.set("velocity.enabled", true);
            yaml.set("velocity.serverId", backendServer.getServerInfo().getName());
            yaml.save(config);
        }
        return plugin;
    }

    public void start() {
        proxy.fireAndWait(new ProxyInitializeEvent());
        backend.enablePlugins();
    }

    /** Runs one console line and the plugin messages it sets off; false means the network is to stop. */
    public boolean console(String line) throws Exception {
        String[] words = line.strip().split("\\s+", 3);
        switch (words[0]) {
            case "stop" -> {
                return false;
            }
            case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
            case "quit" -> quit(words[1]);
            case "proxy" -> {
                String command = line.strip().substring("proxy".length()).strip();
                if (!proxy.getCommandManager().executeImmediately(proxy.getConsoleCommandSource(), command)) {
                    proxy.print("[proxy] Unknown command: " + command);
                }
            }
            case "as" -> {
                Player player = proxy.getPlayer(words[1]).orElse(null);
                String command = words.length > 2 ? words[2].replaceFirst("^/", "") : "";
                if (player == null || !proxy.getCommandManager().executeImmediately(player, command)) {
                    backend.console(line);
                }
            }
            case "op" -> {
                proxy.op(words[1]);
                backend.console(line);
            }
            case "perm" -> {
                proxy.grant(words[1], words[2]);
                backend.console(line);
            }
            default -> backend.console(line);
        }
        settle();
        return true;
    }

    private void join(String name, String ip) throws Exception {
        Player player = new Player(proxy, name, Server.offlinePlayerUuid(name), ip);
        proxy.addPlayer(player);
        proxy.fireAndWait(new PostLoginEvent(player));
        backend.getScheduler().callSync(() -> {
            org.bukkit.entity.Player connected = backend.connect(name, ip);
            player.setCurrentServer(new ServerConnection(backendServer));
            proxy.fireAndWait(new ServerConnectedEvent(player, backendServer));
            backend.getPluginManager().callEvent(new PlayerJoinEvent(connected));
            return null;
        });
    }

    private void quit(String name) {
        backend.console("quit " + name);
        proxy.getPlayer(name).ifPresent(player -> {
            proxy.fireAndWait(new DisconnectEvent(player));
            proxy.removePlayer(player);
        });
    }

    /** Waits until the plugin messages on their way to the backend have been handled. */
    public void settle() {
        while (pendingDeliveries.get() > 0) {
            backend.getScheduler().callSync(() -> null);
        }
    }

    public void stop() {
        backend.stop();
        proxy.fireAndWait(new ProxyShutdownEvent());
        proxy.getScheduler().shutdown();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        if (args.length < 3) {
            System.err.println("Usage: StandInNetwork <work folder> <backend name> <plugin.jar>");
            System.exit(2);
        }
        StandInNetwork network = new StandInNetwork(new File(args[0]), args[1], System.out::println);
        URL[] jar = {new File(args[2]).toURI().toURL()};
        network.loadProxyPlugin(new URLClassLoader(jar, StandInNetwork.class.getClassLoader()));
        network.loadBackendPlugin(new URLClassLoader(jar, StandInNetwork.class.getClassLoader()));
        network.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && network.console(line)) {
            // each line has run
        }
        network.stop();
        System.exit(0);
    }
}
