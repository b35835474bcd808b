// Stand-in for the Velocity API: the plugin-message channels the proxy listens on.
package com.velocitypowered.api.proxy.messages;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelRegistrar {
    private final Set<MinecraftChannelIdentifier> channels = ConcurrentHashMap.newKeySet();

    public void register(MinecraftChannelIdentifier... identifiers) {
        channels.addAll(Set.of(identifiers));
    }

    public boolean isRegistered(MinecraftChannelIdentifier identifier) {
        return channels.contains(identifier);
    }
}
