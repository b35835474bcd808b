// Stand-in for the Velocity API: a backend server registered with the proxy. A plugin message sent to it reaches the backend through a player online there, when the stand-in network has linked one.
package com.velocitypowered.api.proxy.server;

import java.util.function.BiPredicate;

import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

public class RegisteredServer {
    private final ServerInfo serverInfo;
    private volatile BiPredicate<String, byte[]> backend = (channel, data) -> false;

    public RegisteredServer(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    /** Links the backend that receives plugin messages; it answers false when no player carries them. */
    public void setBackend(BiPredicate<String, byte[]> backend) {
        this.backend = backend;
    }

    public boolean sendPluginMessage(MinecraftChannelIdentifier identifier, byte[] data) {
        return backend.test(identifier.getId(), data);
    }
}
