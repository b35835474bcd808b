// Stand-in for the Velocity API: a player's connection to a backend server.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

public class ServerConnection {
    private final Player player;
    private final RegisteredServer server;

    public ServerConnection(Player player, RegisteredServer server) {
        this.player = player;
        this.server = server;
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getServer() {
        return server;
    }

    public ServerInfo getServerInfo() {
        return server.getServerInfo();
    }
}
