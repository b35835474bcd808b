// Stand-in for the Bukkit API: a player the server knows by UUID, online or not.
package org.bukkit;

public interface OfflinePlayer {
    /** The last name seen for this player, or null when the server never saw it. */
    String getName();
}
