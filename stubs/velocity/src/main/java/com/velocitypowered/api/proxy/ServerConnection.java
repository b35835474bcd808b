// Stand-in for the Velocity API: a player's connection to a backend server.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

public class ServerConnection {
    private final RegisteredServer server;

    public ServerConnection(RegisteredServer server) {
        this.server = server;
    }

    public RegisteredServer getServer() {
        return server;
    }

    public ServerInfo getServerInfo() {
        return server.getServerInfo();
    }
}
