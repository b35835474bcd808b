// Stand-in for the Velocity API: a plugin-message channel named namespace:name.
package com.velocitypowered.api.proxy.messages;

/**
 * Holds namespace:name as one id, while Velocity's class also offers create, getNamespace and
 * getName.
 */
public final class MinecraftChannelIdentifier {
    private final String id;

    private MinecraftChannelIdentifier(String id) {
        this.id = id;
    }

    public static MinecraftChannelIdentifier from(String identifier) {
        if (!identifier.matches("[a-z0-9_.-]+:[a-z0-9/_.-]+")) {
            throw new IllegalArgumentException("Invalid channel identifier " + identifier);
        }
        return new MinecraftChannelIdentifier(identifier);
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MinecraftChannelIdentifier && ((MinecraftChannelIdentifier) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
