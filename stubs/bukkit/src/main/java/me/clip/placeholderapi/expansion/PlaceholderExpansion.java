// Stand-in for PlaceholderAPI: an expansion that answers the placeholders of its identifier.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    public boolean register() {
        if (!canRegister()) {
            return false;
        }
        // Only stores this under the lowercased identifier; PlaceholderAPI also fires
        // ExpansionRegisterEvent here.
        PlaceholderAPI.getExpansions().put(getIdentifier().toLowerCase(), this);
        return true;
    }

    public boolean unregister() {
        return PlaceholderAPI.getExpansions().remove(getIdentifier().toLowerCase(), this);
    }
}
