// Stand-in for the Velocity API: the proxy: its players, backend servers, channels, commands, scheduler and the plugins whose @Subscribe methods receive its events. Everything sent to a player or to the console is printed through one output.
package com.velocitypowered.api.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class ProxyServer {
    private final Consumer<String> out;
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<String, RegisteredServer> servers = new ConcurrentHashMap<>();
    private final List<Object> plugins = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> permissions = new ConcurrentHashMap<>();
    private final ChannelRegistrar channelRegistrar = new ChannelRegistrar();
    private final CommandManager commandManager = new CommandManager();
    private final Scheduler scheduler = new Scheduler();
    private final CommandSource console = new CommandSource() {
        @Override
        public void sendMessage(Component message) {
            print("[proxy] " + toText(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String toString() {
            return "CONSOLE";
        }
    };

    public ProxyServer(Consumer<String> out) {
        this.out = out;
    }

    /** The text of a component, with section-sign colour codes. */
    public static String toText(Component component) {
        return LegacyComponentSerializer.legacySection().serialize(component);
    }

    public void print(String line) {
        synchronized (out) {
            out.accept(line);
        }
    }

    public ChannelRegistrar getChannelRegistrar() {
        return channelRegistrar;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public CommandSource getConsoleCommandSource() {
        return console;
    }

    public Optional<Player> getPlayer(String username) {
        return players.values().stream().filter(p -> p.getUsername().equalsIgnoreCase(username)).findFirst();
    }

    public Optional<Player> getPlayer(UUID uuid) {
        return Optional.ofNullable(players.get(uuid));
    }

    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name));
    }

    /**
     * A second server under the same name is handed back as it is even when its address differs,
     * where Velocity throws IllegalArgumentException. Names here are also case-sensitive, while
     * Velocity ignores case.
     */
    public RegisteredServer registerServer(ServerInfo info) {
        return servers.computeIfAbsent(info.getName(), name -> new RegisteredServer(info));
    }

    public void addPlayer(Player player) {
        players.put(player.getUniqueId(), player);
    }

    public void removePlayer(Player player) {
        players.remove(player.getUniqueId());
    }

    public void op(String username) {
        ops.add(username.toLowerCase());
    }

    public void grant(String username, String permission) {
        permissions.computeIfAbsent(username.toLowerCase(), k -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    public boolean hasPermission(String username, String permission) {
        return ops.contains(username.toLowerCase()) || permissions.getOrDefault(username.toLowerCase(), Set.of()).contains(permission);
    }

    public void addPlugin(Object plugin) {
        plugins.add(plugin);
    }

    /** Hands the event to every @Subscribe method of the plugins whose parameter type it has. */
    public <E> E fireAndWait(E event) {
        // Every handler runs on the calling thread before the event itself is returned, in the
        // order plugins were added and then the order reflection lists their methods, with no post
        // order. Velocity's EventManager.fireAndWait instead returns a CompletableFuture of the
        // event.
        for (Object plugin : plugins) {
            for (Method method : plugin.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(plugin, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                        print("[proxy] error passing " + event.getClass().getSimpleName() + ": " + cause);
                    }
                }
            }
        }
        return event;
    }
}
