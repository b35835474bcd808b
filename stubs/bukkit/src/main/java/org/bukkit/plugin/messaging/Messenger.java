// Stand-in for the Bukkit API: plugin-message channels. Messages that players send out go to the
// proxy attached by the stand-in network; without one they are dropped, as on a server with no proxy.
package org.bukkit.plugin.messaging;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginMessageListener> incoming = new ConcurrentHashMap<>();
    private volatile PluginMessageListener proxy;

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(channel);
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.put(channel, listener);
    }

    /** Attaches the proxy that receives what players send out. */
    public void setProxy(PluginMessageListener proxy) {
        this.proxy = proxy;
    }

    public void sendToProxy(Player source, String channel, byte[] message) {
        PluginMessageListener target = proxy;
        if (outgoing.contains(channel) && target != null) {
            target.onPluginMessageReceived(channel, source, message);
        }
    }

    /** Delivers a message that came from the proxy through the given player. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        PluginMessageListener listener = incoming.get(channel);
        if (listener != null) {
            listener.onPluginMessageReceived(channel, source, message);
        }
    }
}
