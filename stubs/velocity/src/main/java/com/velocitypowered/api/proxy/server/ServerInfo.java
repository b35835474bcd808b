// Stand-in for the Velocity API: the name of a backend server.
package com.velocitypowered.api.proxy.server;

public class ServerInfo {
    private final String name;

    public ServerInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
