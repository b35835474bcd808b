// Stand-in for the Velocity API: a plugin message passing through the proxy, and whether it is forwarded.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

public class PluginMessageEvent {
    private final Object source;
    private final MinecraftChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result;

    public PluginMessageEvent(Object source, MinecraftChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    public Object getSource() {
        return source;
    }

    public MinecraftChannelIdentifier getIdentifier() {
        return identifier;
    }

    public byte[] getData() {
        return data;
    }

    public void setResult(ForwardResult result) {
        this.result = result;
    }

    /**
     * Only handled() exists here and the stored result is never read, while Velocity also offers
     * forward() and getResult().
     */
    public static final class ForwardResult {
        private ForwardResult() {
        }

        public static ForwardResult handled() {
            return new ForwardResult();
        }
    }
}
