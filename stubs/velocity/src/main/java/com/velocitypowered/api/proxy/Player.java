// Stand-in for the Velocity API: a player on the proxy; what it receives is printed as "[<name>] <text>".
package com.velocitypowered.api.proxy;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.UUID;

import com.velocitypowered.api.command.CommandSource;

import net.kyori.adventure.text.Component;

public class Player implements CommandSource {
    private final ProxyServer proxy;
    private final String username;
    private final UUID uniqueId;
    private final InetSocketAddress remoteAddress;
    private volatile ServerConnection currentServer;

    public Player(ProxyServer proxy, String username, UUID uniqueId, String ip) throws UnknownHostException {
        this.proxy = proxy;
        this.username = username;
        this.uniqueId = uniqueId;
        // The port is always 25565 here, where Velocity reports the port the player's connection
        // came from.
        this.remoteAddress = new InetSocketAddress(InetAddress.getByName(ip), 25565);
    }

    public String getUsername() {
        return username;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(currentServer);
    }

    public void setCurrentServer(ServerConnection connection) {
        this.currentServer = connection;
    }

    @Override
    public void sendMessage(Component message) {
        proxy.print("[" + username + "] " + ProxyServer.toText(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only ops and granted names pass here, where Velocity asks the player's permission
        // provider.
        return proxy.hasPermission(username, permission);
    }
}
