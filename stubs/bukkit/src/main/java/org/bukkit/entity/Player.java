// Stand-in for the Bukkit API: a player online on the stand-in server; what it receives is printed
// as "[<name>] <text>".
package org.bukkit.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class Player implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final InetSocketAddress address;

    public Player(Server server, String name, UUID uniqueId, String ip) throws UnknownHostException {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
        // The port is fixed at 25565 and ip is resolved by InetAddress.getByName; Bukkit's
        // getAddress gives the client's own remote port.
        this.address = new InetSocketAddress(InetAddress.getByName(ip), 25565);
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public boolean isOnline() {
        return server.getPlayer(uniqueId) == this;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(name, permission);
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        server.getMessenger().sendToProxy(this, channel, message);
    }
}
